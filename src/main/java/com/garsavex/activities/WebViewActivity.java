package com.garsavex.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.WebViewFragment;

/**
 * Shows a web page, an HTML string or an HTML resource in a WebViewFragment. The fragment does not
 * read the title extra, so the title is set here.
 */
public class WebViewActivity extends SingleFragmentActivity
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
        return WebViewFragment.class;
    }
}
