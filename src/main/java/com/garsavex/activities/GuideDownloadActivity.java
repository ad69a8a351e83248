/*
 * Download screen on top of AbstractDownloadActivity that sets the download title and names
 * GuideDownloadFragment as the fragment to host. newIntent takes the base class's guide intent and
 * points it at this activity, so callers pass only the guide and the launching activity.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogFragmentCallbacks;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.GuideDownloadFragment;
import com.garsavex.models.Guide;

public class GuideDownloadActivity extends AbstractDownloadActivity implements DialogFragmentCallbacks
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setTitle(R.string.data_mgmt_download_btn_download);
  }

  @Override
  protected Class<? extends AbstractFragment> getFragmentClass()
  {
    return GuideDownloadFragment.class;
  }

  public static Intent newIntent(Guide guide, Activity context)
  {
    Intent intent = newIntent(guide);
    intent.setClass(context, GuideDownloadActivity.class);
    return intent;
  }
}
