package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.EssentialsWebViewFragment;

/**
 * Shows the text of an essentials chapter in an EssentialsWebViewFragment, titled with the
 * chapter's title.
 */
public class EssentialsWebViewActivity extends WebViewActivity
{
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return EssentialsWebViewFragment.class;
    }
}
