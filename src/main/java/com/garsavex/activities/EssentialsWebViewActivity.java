package com.garsavex.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.EssentialsWebViewFragment;
import com.garsavex.activities.fragments.WebViewFragment;

/**
 * Shows the text of an essentials chapter in an EssentialsWebViewFragment, titled with the
 * chapter's title.
 */
public class EssentialsWebViewActivity extends SingleFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra(WebViewFragment.TITLE_KEY);
        if (!TextUtils.isEmpty(title))
            setTitle(title);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return EssentialsWebViewFragment.class;
    }
}
