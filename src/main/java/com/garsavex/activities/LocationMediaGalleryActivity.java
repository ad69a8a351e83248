package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.LocationMediaGalleryFragment;

/**
 * Shows the images of a place (extras LocationMediaGallery__Location and
 * LocationMediaGallery__ParentChapter) in a LocationMediaGalleryFragment.
 */
public class LocationMediaGalleryActivity extends SingleFragmentActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return LocationMediaGalleryFragment.class;
    }
}
