/*
 * Base activity for server-side chapter screens: it hosts a chapter fragment and titles itself
 * from the parent chapter carried in the launch intent. The static newIntent packs the guide,
 * parent chapter and path under fixed keys, and subclasses reuse it with their own class so the
 * same extras and title logic apply to them.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public class SscActivity extends SingleFragmentActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return SscFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final ServerSideChapter chapter = (ServerSideChapter)getIntent().getSerializableExtra("KEY_PARENT_CHAPTER");
        // With no parent chapter, or one with an empty title, the title set by the superclass is
        // kept.
        if(chapter != null && !TextUtils.isEmpty(chapter.getTitle()))
            setTitle(chapter.getTitle());
    }

    /**
     * The class argument decides which activity starts; every variant gets the same three keys,
     * which onCreate and the fragments rely on.
     */
    public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, String sscPath, Activity caller, Class<? extends SscActivity> supposedToBeCalledClass)
    {
        Intent intent = new Intent(caller, supposedToBeCalledClass);
        intent.putExtra("KEY_SSC_PATH", sscPath);
        intent.putExtra("KEY_GUIDE", guide);
        intent.putExtra("KEY_PARENT_CHAPTER", parentChapter);
        return intent;
    }

    public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, String sscPath, Activity caller)
    {
        return newIntent(guide, parentChapter, sscPath, caller, SscActivity.class);
    }
}
