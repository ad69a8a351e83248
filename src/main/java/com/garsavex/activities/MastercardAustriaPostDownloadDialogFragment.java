/*
 * Full-screen fragment in which every exit (close icon, back, explore button) stores the current
 * time as last shown, and shouldShow uses that time to hold the screen back for seven days.
 * shouldShow also requires that the server config does not blacklist a fixed chapter id, that the
 * guide's id is in a resource list of guide ids, and, when a chapter list is given, that at least
 * one chapter reports isMasterCardAustriaChapter.
 */
package com.garsavex.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A dialog that is shown only for specific guides when they have been downloaded
 */
public class MastercardAustriaPostDownloadDialogFragment extends AbstractFragment
{
  @Override protected int getContentViewResourceId()
  {
    return R.layout.fragment_mastercard_austria_post_download_dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    mContentView = super.onCreateView(inflater, container, savedInstanceState);

    AppCompatActivity activity = (AppCompatActivity) getActivity();
    ActionBar supportActionbar = activity.getSupportActionBar();
    // Opaque black, alpha FF, as the primary color.
    setPrimaryColor(0xFF000000);
    if (supportActionbar != null)
    {
      // The close icon replaces the up arrow; pressing it arrives as android.R.id.home in
      // onOptionsItemSelected.
      supportActionbar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
      supportActionbar.setDisplayHomeAsUpEnabled(true);
      supportActionbar.setHomeButtonEnabled(true);
    }

    // Like close and back, this button updates the last-shown time.
    findViewById(R.id.fragment_mastercard_austria_explore_guide).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        DataController.getInstance().getUserSharedPreferences().setMastercardAustriaPostDownloadDialogLastShown(System.currentTimeMillis());
        ActivityHelper.transitionSlideDown(getActivity());
        finish();
      }
    });
    return mContentView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case android.R.id.home:
        DataController.getInstance().getUserSharedPreferences().setMastercardAustriaPostDownloadDialogLastShown(System.currentTimeMillis());
        ActivityHelper.transitionSlideDown(getActivity());
        finish();
        handled = true;
        break;
    }
    return handled;
  }

  @Override
  public boolean onBackPressed()
  {
    DataController.getInstance().getUserSharedPreferences().setMastercardAustriaPostDownloadDialogLastShown(System.currentTimeMillis());
    ActivityHelper.transitionSlideDown(getActivity());
    // Returns false after recording the time, so back is reported as not consumed by this
    // fragment.
    return false;
  }

  /**
   * Passes a null chapter list, which makes the chapter condition pass without a check.
   */
  public static boolean shouldShow(Guide guide)
  {
    return shouldShow(guide, null);
  }

  /**
   * Checks if mastercard austria guide dialog needs to be shown
   */
  public static boolean shouldShow(Guide guide, List<? extends ServerSideChapter> serverSideChapters)
  {
    boolean shouldShow = false;
    AppState appState = AppState.getInstance();
    // When the server config blacklists this chapter id, no further check runs and the result is
    // false.
    if (!appState.getServerConfig().isChapterBlacklisted(1000000613))
    {
      int[] prioritizedGuideIds = appState.getResources().getIntArray(R.array.mastercard_austria_guides);
      boolean isPrioritizedGuide = CollectionUtils.intArrayToList(prioritizedGuideIds).contains(guide.getGuideId());

      // Without a chapter list no chapter check is needed
      boolean masterCardAustriaChapterDownloaded = serverSideChapters == null;
      if (serverSideChapters != null)
      {
        for (ServerSideChapter chapter : serverSideChapters)
        {
          if (chapter.isMasterCardAustriaChapter())
          {
            masterCardAustriaChapterDownloaded = true;
            break;
          }
        }
      }

      if (isPrioritizedGuide && masterCardAustriaChapterDownloaded)
      {
        // Check if seven days have passed since the dialog was last shown.
        long lastShown = DataController.getInstance().getUserSharedPreferences().getMastercardAustriaPostDownloadDialogLastShown();
        long difference = System.currentTimeMillis() - lastShown;
        // Days are whole and truncated: 6 days 23 hours gives 6 and keeps the screen hidden, while
        // 7 days or more shows it.
        if (7L <= TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS))
        {
          shouldShow = true;
        }
      }
    }
    return shouldShow;
  }
}
