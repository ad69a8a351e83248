package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.LocationChapterFragment;

/**
 * Shows a guide chapter (extras LocationChapterActivity_Chapter and
 * LocationChapterActivity_B64_Deflate) in a LocationChapterFragment.
 */
public class LocationChapterActivity extends SingleFragmentActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return LocationChapterFragment.class;
    }
}
