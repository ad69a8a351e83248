/*
 * Sets up a toolbar app bar that is kept transparent and, on first creation, places a
 * GuideStartFragment into the fragment container with the launch intent's extras as its arguments.
 * The fragment can reach the app bar's color, shadow and blurred-image views through getters, and
 * can switch its container between sitting below the app bar and overlaying it. The three
 * newIntent variants build on each other: the base one stores the guide and the download flag, the
 * next adds a one-time first-open flag, the last adds chapter data.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.GuideStartFragment;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

/**
 * <p>
 * Hosts the GuideStartFragment below a transparent app bar.
 */
public class GuideStartActivity extends AbstractFragmentActivity
{

  private Toolbar mAppBar;
  private TextView mAppBarTitle;
  private ViewGroup mFragmentContentView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);


    setContentView(R.layout.activity_guide_start);


    // Look up the views.
    mAppBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
    // The title view is looked up inside the toolbar; if it is not found the field stays null and
    // setTitle then updates only the activity title.
    mAppBarTitle = (TextView) mAppBar.findViewById(android.R.id.title);
    mAppBar.setBackgroundColor(Color.TRANSPARENT);
    mFragmentContentView = (ViewGroup) findViewById(R.id.SingleFragmentActivity_FragmentContainer);

    setSupportActionBar(mAppBar);

    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // no shadow under the appbar
      mAppBar.setElevation(0f);
    }



    // Only on a fresh start, because after recreation the fragment manager restores the existing
    // fragment and replacing it again would discard that restored state.
    if (savedInstanceState == null)
    {
      GuideStartFragment fragment = new GuideStartFragment();
      fragment.setArguments(getIntent().getExtras());
      FragmentManager fragmentManager = getSupportFragmentManager();
      fragmentManager.beginTransaction().replace(R.id.SingleFragmentActivity_FragmentContainer, fragment, GuideStartFragment.class.getSimpleName()).commit();
      // Runs the commit at once so the fragment exists by the time onCreate returns.
      fragmentManager.executePendingTransactions();
    }
  }

  public View getAppBarColorView()
  {
    return findViewById(R.id.RedesignGuideStartActivity_AppBar_Color);
  }

  public View getAppBarShadowView()
  {
    return findViewById(R.id.RedesignGuideStartActivity_AppBar_Shadow);
  }

  public ImageView getFakeGuideStartBlurredImageView()
  {
    return (ImageView) findViewById(R.id.fake_guide_start_blurred_image);
  }

  public View getActivityContentView()
  {
    return findViewById(R.id.activity_content_view);
  }

  /**
   * Overlay adds the parent-top rule; the other branch removes it by passing 0 and adds a
   * below-the-toolbar rule, and setLayoutParams applies the changed rules.
   */
  public void overlayAppBar(boolean overlay)
  {
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFragmentContentView.getLayoutParams();
    if (overlay)
    {
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    }
    else
    {
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
      layoutParams.addRule(RelativeLayout.BELOW, R.id.garsavex_AppBar);
    }
    mFragmentContentView.setLayoutParams(layoutParams);
  }

  @Override
  protected void onDestroy()
  {
    // setTitle and setPrimaryColor null-check these fields, so calls after destruction leave the
    // views alone.
    mAppBar = null;
    mAppBarTitle = null;
    mFragmentContentView = null;
    super.onDestroy();
  }

  @Override
  public void setTitle(CharSequence title)
  {
    super.setTitle(title);
    if (mAppBarTitle != null)
    {
      mAppBarTitle.setText(title);
    }
  }

  @Override
  public void setTitle(int titleId)
  {
    setTitle(getString(titleId));
  }



  @Override
  public void setPrimaryColor(final int color)
  {
    // Whatever the base call does, the toolbar background is set back to transparent afterwards.
    super.setPrimaryColor(color);
    if (mAppBar != null)
    {
      mAppBar.setBackgroundColor(Color.TRANSPARENT);
    }
  }

  public static Intent newIntent(Guide guide, boolean openedForDownload, Context context)
  {
    Intent intent = new Intent(context, GuideStartActivity.class);
    intent.putExtra("KEY_GUIDE", guide);
    intent.putExtra("OPENED_FOR_DOWNLOAD", openedForDownload);
    return intent;
  }

  /**
   * In a single-guide app the first call adds KEY_FIRST_OPEN and records in preferences that the
   * guide was opened, so only that first intent carries the flag, even if it is never started.
   */
  public static Intent newIntent(Guide guide, Context context)
  {
    Intent intent = newIntent(guide, false, context);
    UserSharedPreferences preferences = UserSharedPreferences.get();
    if (SingleGuideAppUtils.isSingleGuideApp(context) && !preferences.isSingleGuideAppGuideOpened())
    {
      intent.putExtra("KEY_FIRST_OPEN", true);
      preferences.setSingleGuideAppGuideOpened(true);
    }
    return intent;
  }

  public static Intent newIntent(Guide guide, ServerSideChapter chapter, String sscPath, Context context)
  {
    Intent intent = newIntent(guide, context);
    intent.putExtra("KEY_SSC_PATH", sscPath);
    intent.putExtra("KEY_SUB_GUIDE", chapter);
    return intent;
  }
}
