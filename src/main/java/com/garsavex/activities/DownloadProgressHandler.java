/*
 * Reacts to numeric status codes posted to this Handler by turning them into UI work on the
 * hosting IActivity. Start codes show one shared indeterminate progress dialog, completion codes
 * refresh the billing fragment and the guide list and then dismiss that dialog, and failure codes
 * close the dialog and show an error. mProgressDialog is kept between messages so repeated start
 * codes reuse one dialog, and a coupon stored from code 34 is carried into later completion
 * refreshes.
 */
package com.garsavex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.activities.fragments.AbstractGuideBillingFragment;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.CreateCouponModel;
import com.garsavex.models.Guide;

public class DownloadProgressHandler extends Handler
{
  public static final int MAX_PROGRESS = 100;

  private IActivity mActivity;
  /**
   * The dialog this handler last opened; it is compared with the dialog manager's current dialog
   * so ours is neither shown twice nor dismissed while another dialog is on top.
   */
  private ProgressDialogFragment mProgressDialog;
  private boolean mDownloadFailure = false;
  /**
   * Set only by code 34 and never cleared here, so once stored it is attached to every later
   * completion refresh.
   */
  private CreateCouponModel mCreateCouponModel = null;

  public DownloadProgressHandler(IActivity guideListActivity)
  {
    super();
    mActivity = guideListActivity;
  }

  @Override
  public void handleMessage(Message msg)
  {
    // Exceptions from the preference, dialog or cast calls are logged instead of thrown, so one
    // bad message cannot break the Handler's looper.
    try
    {
      UserSharedPreferences userPreferences = DataController.getInstance().getUserSharedPreferences();
      switch (msg.what)
      {
        case 5:
        case 11:
        case 15:
        case 18:
        case 19:
        case 20:
        case 29:
        case 33:
          showIndeterminateProgress();
          break;
        // Code 6 marks the download finished, then shares the completion path below; from then on
        // code 34 no longer replaces the stored coupon.
        case 6:
          userPreferences.setGuideDownloadFinished(true);
          // fall through
        case 12:
        case 16:
        case 22:
        case 25:
          // Only a billing fragment host is refreshed; the bundle carries the triggering code and,
          // if one was stored, the coupon.
          if (mActivity instanceof AbstractGuideBillingFragment)
          {
            Bundle args = new Bundle();
            args.putInt("GuideBillingRefreshAfterPurchase_Message", msg.what);
            if (mCreateCouponModel != null)
            {
              args.putSerializable("GuideBillingRefreshAfterPurchase_CreatedCouponModel", mCreateCouponModel);
            }
            ((AbstractGuideBillingFragment) mActivity).refreshAfterPurchase(args);
          }

          // The guide list is refreshed for the signed-in user and app language whatever the host
          // type, then our dialog is closed if it is current.
          GuideManager.getInstance().updateGuideListAsync(UserAccountManager.getInstance().getSignedInUserId(),LanguageManager.getInstance().getAppLanguage());
          dismissIndeterminateProgress();
          break;
        // Unlike the completion codes, code 24 also clears mProgressDialog, so the next start code
        // always opens a new dialog.
        case 24:
          dismissProgressDialog();
          break;
        case 41:
          showIndeterminateProgress();
          break;
        case 42:
          dismissIndeterminateProgress();
          break;
        case 7:
        case 13:
          handleFailure(R.string.service_download_guide_failed, msg.what);
          break;
        case 23:
          handleFailure(R.string.service_delete_failed, msg.what);
          break;
        case 31:
          handleFailure(R.string.service_download_guide_node_index_db_failed,msg.what);
          break;
        case 8:
          handleFailure(R.string.service_download_no_space_left,msg.what);
          break;
        case 34:
          // msg.obj must be a CreateCouponModel; otherwise the cast throws and the catch logs it.
          if (!userPreferences.isGuideDownloadFinished())
          {
            mCreateCouponModel = (CreateCouponModel) msg.obj;
          }
          break;
      }
    }
    catch (Exception e)
    {
      TwLog.e(getClass(), "Could not handle message " + msg, e);
    }

  }

  /**
   * Does nothing while the host has no activity, and opens a dialog only when ours is not the
   * current one, so a burst of start codes yields a single dialog.
   */
  private void showIndeterminateProgress()
  {
    if (mActivity != null && mActivity.getActivity() != null)
    {
      IDialogManager dialogManager = mActivity.getDialogManager();
      if (mProgressDialog == null || !dialogManager.isCurrentDialog(mProgressDialog))
      {
        mProgressDialog = dialogManager.showProgress(mActivity.getString(R.string.common_downloading), mActivity.getString(R.string.dialog_wait_text), -1, null);
      }
    }
  }

  /**
   * Keeps the reference after dismissing, so a later show finds it is no longer current and opens
   * a fresh dialog.
   */
  private void dismissIndeterminateProgress()
  {
    if (mActivity != null && mActivity.getActivity() != null)
    {
      IDialogManager dialogManager = mActivity.getDialogManager();
      if (mProgressDialog != null && dialogManager.isCurrentDialog(mProgressDialog))
      {
        dialogManager.dismissDialog();
      }
    }
  }

  /**
   * Works only when the host's activity is an AbstractFragmentActivity and uses that activity's
   * dialog manager; a missing activity leaves a null, which fails the instanceof test and returns
   * early.
   */
  private void dismissProgressDialog()
  {
    Activity a = null;
    if (mActivity != null)
    {
      a = mActivity.getActivity();
    }
    if (!(a instanceof AbstractFragmentActivity))
    {
      return;
    }

    if (mProgressDialog != null)
    {
      AbstractFragmentActivity activity = (AbstractFragmentActivity) a;
      IDialogManager dialogManager = activity.getDialogManager();
      if (dialogManager.isCurrentDialog(mProgressDialog))
      {
        dialogManager.dismissDialog();
      }
      mProgressDialog = null;
    }
  }


  private void updateProgressBar(Message msg)
  {
    if (mProgressDialog != null)
    {
      mProgressDialog.setProgress(msg.arg1);
      mProgressDialog.setMax(msg.arg2);
      if (msg.what == 14)
      {
        mProgressDialog.setTitle(mActivity.getString(R.string.dialog_downloading_photos, ((Guide) msg.obj).getName(), msg.arg1, msg.arg2));
      }
      else if (msg.what == 10)
      {
        mProgressDialog.setTitle(mActivity.getString(R.string.dialog_downloading_map, ((Guide) msg.obj).getPendingMapEntry().getName()));
      }
    }
  }

  @SuppressLint("StringFormatMatches")
  private ProgressDialogFragment buildProgressDialog(Message msg)
  {
    // Create the progress dialog
    // It is built differently depending on the TYPE of progress needed
    int roid = R.string.dialog_downloading_guide;
    boolean indeterminate = false;
    switch (msg.what)
    {
      case 18:
        roid = R.string.dialog_delete_guide;
        break;
      case 11:
        roid = R.string.dialog_downloading_map;
        indeterminate = true;
        break;
      case 20:
        roid = R.string.dialog_delete_map;
        break;
      case 15:
        roid = R.string.dialog_downloading_photos;
        indeterminate = true;
        break;
      case 19:
        roid = R.string.dialog_delete_photos;
        indeterminate = true;
        break;
      case 29:
        roid = R.string.dialog_downloading_guide_node_index_db;
        break;
      case 33:
        roid = R.string.dialog_delete_guide_node_index_db;
        break;
    }
    String message;
    if (msg.obj != null && msg.obj instanceof Guide)
    {
      Guide g = (Guide) msg.obj;
      String name;
      if (g.getPendingMapEntry() != null)
      {
        name = g.getPendingMapEntry().getName();
      }
      else
      {
        name = g.getName();
      }
      message = mActivity.getActivity().getString(roid, name, msg.arg1, msg.arg2);
    }
    else
    {
      message = mActivity.getString(roid);
    }
    ProgressDialogFragment dialog = mActivity.getDialogManager().showProgress(message, null, MAX_PROGRESS, indeterminate == false ? null : mActivity.getString(R.string.CANCEL));
    if (indeterminate == true)
    {
      dialog.setOnClickListener(new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          if (mActivity instanceof AbstractGuideBillingFragment)
          {
            ((AbstractGuideBillingFragment) mActivity).cancelRequest();
          }
        }
      });
    }
    return dialog;
  }

  /**
   * The refresh and error dialog go through runOnUiThread, so they run on the UI thread whichever
   * thread delivered the failure code.
   */
  private void handleFailure(int resId, final int message)
  {
    mDownloadFailure = true;
    dismissProgressDialog();
    mActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (mActivity instanceof AbstractGuideBillingFragment)
        {
          Bundle args = new Bundle();
          args.putInt("GuideBillingRefreshAfterPurchase_Message", message);
          ((AbstractGuideBillingFragment)mActivity).refreshAfterFail(args);
        }
        mActivity.getDialogManager().showError(mActivity.getString(resId));
      }
    });
  }
}
