/*
 * Finishes deleting a guide from an activity: before the background work it clears the current
 * guide, its preview restrictions and its reminder notifications and shows a progress dialog; in
 * the background it polls the guide list until the guide is reported as not downloaded; afterwards
 * it closes the dialog and returns to MainActivity. The activity and dialog are held through weak
 * references so the task does not keep them alive, and each step skips its UI work when the
 * activity is gone.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.dialogs.AbstractDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.notification.TwNotificationManager;
import com.garsavex.preview.PreviewRestrictionManager;

import java.lang.ref.WeakReference;

public class OnGuideDeletedTask extends AsyncTask<Void, Void, Void> {

    private Guide mGuide;
    private Context mApplicationContext;
    private WeakReference<AbstractFragmentActivity> mActivityWeakReference;
    private WeakReference<AbstractDialogFragment> mDialogWeakReference;

    public OnGuideDeletedTask(Guide guide, AbstractFragmentActivity activity) {
        mGuide = guide;
        mApplicationContext = activity.getApplicationContext();
        mActivityWeakReference = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        // These clean-up calls run on the main thread before doInBackground starts, and they
        // happen even if the activity is already gone.
        DataController.getInstance().setCurrentGuide(null);
        PreviewRestrictionManager.getInstance().clearDeletedGuideRestrictions(mGuide);
        TwNotificationManager.cancelPreviewPurchaseReminders(mApplicationContext, mGuide, true);

        AbstractFragmentActivity activity = mActivityWeakReference.get();
        if (activity != null) {
            // The weak reference to the returned dialog lets onPostExecute dismiss exactly this
            // dialog later.
            final AbstractDialogFragment dialog = activity.getDialogManager().showProgress(null, activity.getString(R.string.dialog_wait_text), -1, null);
            mDialogWeakReference = new WeakReference<>(dialog);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        AbstractFragmentActivity activity = mActivityWeakReference.get();
        if (activity != null) {
            int guideId = mGuide.getGuideId();
            GuideManager guideManager = GuideManager.getInstance();
            GuideDataModel model;
            try {
                // waits until the guide is listed again as not downloaded
                do {
                    model = guideManager.getCurrentGuideList().getGuideDataModel(guideId);
                    // Keeps waiting while the guide is missing from the current list or still
                    // marked downloaded, checking every 100 ms; there is no time limit, and only
                    // an interrupt ends the loop early.
                    if (model == null || model.isDownloaded()) {
                        Thread.sleep(100);
                    } else {
                        break;
                    }
                } while (true);
            } catch (InterruptedException e) {
                TwLog.e(getClass(), "Failed to wait for guide purchase state to be fully removed!", e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        mGuide = null;
        mApplicationContext = null;
        AbstractFragmentActivity activity = mActivityWeakReference.get();
        if (activity != null) {
            final IDialogManager dialogManager = activity.getDialogManager();
            final AbstractDialogFragment dialog = mDialogWeakReference.get();
            // Dismisses only when this progress dialog is still the current one, so a dialog shown
            // since then is left open.
            if (dialog != null && dialogManager.isCurrentDialog(dialog)) {
                dialogManager.dismissDialog();
            }
            mDialogWeakReference.clear();

            Intent intent = new Intent(activity, MainActivity.class);
            // CLEAR_TOP removes activities above an existing MainActivity in the task, and this
            // activity is then finished as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
            mActivityWeakReference.clear();
        }
    }

}
