/*
 * Hosts PoiFeedbackFragment as its only page. newIntent leaves building the intent, with the guide
 * and the location id, to the fragment and names this activity as the one to open.
 */
package com.garsavex.activities.placedetail;

import android.content.Context;
import android.content.Intent;

import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.Guide;

/**
 * The form on which users report wrong or missing details of a place.
 */
public class PoiFeedbackActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return PoiFeedbackFragment.class;
    }

    public static Intent newIntent(Guide guide, int locationId, Context context) {
        return PoiFeedbackFragment.newIntent(guide, locationId, PoiFeedbackActivity.class, context);
    }
}
