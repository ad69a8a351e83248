/*
 * Shows the tours filtering fragment inside the chapter activity, using the shared extras and the
 * title from the parent chapter.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ToursFilteringFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public class ToursGridActivity extends SscActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return ToursFilteringFragment.class;
    }

    /**
     * Unlike the sibling activities, this method takes the caller before the path.
     */
    public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, Activity caller, String sscPath)
    {
        return SscActivity.newIntent(guide, parentChapter, sscPath, caller, ToursGridActivity.class);
    }
}
