package com.garsavex.activities.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

/**
 * Lets the user pick a guide from all listed guides, e.g. from a package's purchase screen.
 */
public class SearchGuidesActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tab_title_guides);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return AllGuidesGridFragment.class;
    }

    public static Intent newIntent(Activity caller) {
        return new Intent(caller, SearchGuidesActivity.class);
    }
}
