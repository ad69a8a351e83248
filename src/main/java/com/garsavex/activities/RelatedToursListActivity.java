/*
 * Shows the related tours list fragment inside the shared chapter activity, reusing its intent
 * extras and its title from the parent chapter.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.RelatedToursListFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public class RelatedToursListActivity extends SscActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return RelatedToursListFragment.class;
    }

    public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, Activity caller)
    {
        // This screen always receives an empty chapter path.
        return SscActivity.newIntent(guide, parentChapter, "", caller, RelatedToursListActivity.class);
    }
}
