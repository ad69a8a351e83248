/*
 * Shows the virtual chapter grid fragment inside the chapter activity. Its intent carries the
 * usual chapter extras plus a grandparent chapter.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.VirtualChapterGridFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public class VirtualChapterGridActivity extends SscActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return VirtualChapterGridFragment.class;
    }

    public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, ServerSideChapter grandparentChapter, String sscPath, Activity caller)
    {
        final Intent intent = SscActivity.newIntent(guide, parentChapter, sscPath, caller, VirtualChapterGridActivity.class);
        // Stored under its own key on top of the standard guide, parent and path extras.
        intent.putExtra("KEY_GRANDPARENT_CHAPTER", grandparentChapter);
        return intent;
    }
}
