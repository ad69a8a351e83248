/*
 * Shows the POI grid fragment inside the shared chapter activity. newIntent routes the guide,
 * parent chapter and path through SscActivity.newIntent with this class as the target, so the
 * parent chapter's title handling applies.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.PoiGridFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public class PoiGridActivity extends SscActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return PoiGridFragment.class;
    }

    public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, String sscPath, Activity caller)
    {
        return SscActivity.newIntent(guide, parentChapter, sscPath, caller, PoiGridActivity.class);
    }
}
