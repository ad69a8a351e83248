package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ServerSideChapterGalleryFragment;

/**
 * Shows the gallery of a chapter (extra SSC_Gallery__ParentChapter) in a
 * ServerSideChapterGalleryFragment.
 */
public class ServerSideChapterGalleryActivity extends SingleFragmentActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return ServerSideChapterGalleryFragment.class;
    }
}
