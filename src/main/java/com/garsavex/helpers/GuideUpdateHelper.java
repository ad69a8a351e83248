/*
 * Asks the user about updating a guide, runs the update through DownloadManagerService and reacts
 * to the outcome through EventBus. tryUpdate checks an optional condition, then shows a prompt or
 * starts the download at once. startDownload registers this object on the default EventBus, locks
 * the orientation, shows a waiting dialog and starts a facilities task and a guide task.
 * onEventMainThread handles their finish events: a failure of either task ends the update with a
 * toast, while success of the guide task ends it with an optional message and an optional jump to
 * GuideStartActivity. The activity is held weakly, so each step first checks that it still exists.
 */
package com.garsavex.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.CustomViewDialogFragment;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.models.Guide;
import com.garsavex.services.download.Mode;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class GuideUpdateHelper
{
	private final Guide guide;
	/**
	 * A weak reference keeps this helper from holding a gone activity in memory, and each use
	 * re-reads it and handles null.
	 */
	private final WeakReference<AbstractFragmentActivity> activityReference;

	private final Callable<Boolean> condition;
	private final String message;
	private final String buttonPositive;
	private final String buttonNegative;
	private final String buttonNeutral;
	private final String successMessage;
	private final boolean goToGuideStartWhenFinished;
	private final boolean onlyDownloadOnPositive;

	/**
	 * Set when the downloads start and cleared when the guide task succeeds, when either task
	 * fails, or when the activity is gone. tryUpdate only logs a warning when it is set.
	 */
	private boolean updateInProgress;

	public GuideUpdateHelper(Guide guide, AbstractFragmentActivity activity, Callable<Boolean> condition, String message,
	                         String buttonPositive, String buttonNegative, String buttonNeutral,
	                         String successMessage, boolean goToGuideStartWhenFinished, boolean onlyDownloadOnPositive)
	{
		this.guide = guide;
		this.activityReference = new WeakReference<AbstractFragmentActivity>(activity);
		this.condition = condition;
		this.message = message;
		this.buttonPositive = buttonPositive;
		this.buttonNegative = buttonNegative;
		this.buttonNeutral = buttonNeutral;
		this.successMessage = successMessage;
		this.goToGuideStartWhenFinished = goToGuideStartWhenFinished;
		this.onlyDownloadOnPositive = onlyDownloadOnPositive;
	}

	public boolean tryUpdate()
	{
		// True means a prompt was shown or the download started, not that the update finished or
		// that the user agreed. False means the condition refused or threw, or the activity is
		// gone.
		boolean result = false;

		if(updateInProgress)
		{
			// Only warns, the update is still attempted
			TwLog.w(getClass(), "Calling tryUpdate while an update is already in progress!");
		}

		if(condition != null)
		{
			try
			{
				Boolean dltResult = condition.call();

				if(dltResult == null || !dltResult)
				{
					return result;
				}
			}
			catch(Exception e)
			{
				TwLog.e(getClass(), "Guide download condition caused an error: ", e);
				return result;
			}
		}

		AbstractFragmentActivity activity = activityReference.get();
		if(activity == null)
		{
			TwLog.e(getClass(), "Activity is null!");
		}
		else
		{
			if(message != null && !message.isEmpty())
			{
				CustomViewDialogFragment dialog = activity.getDialogManager().showPromptUser(null,
						message, null, buttonPositive, buttonNegative, buttonNeutral);

				// With onlyDownloadOnPositive only the positive button starts the download;
				// without it the download starts at once and the prompt only informs.
				if(onlyDownloadOnPositive)
				{
					dialog.setOnClickListener(new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The negative and neutral buttons start nothing.
							if(which == DialogInterface.BUTTON_POSITIVE)
							{
								startDownload();
							}
						}
					});
				}
				else
				{
					startDownload();
				}
			}
			else
			{
				// No message
				// Just start the download right away.
				startDownload();
			}

			result = true;
		}

		return result;
	}

	private void startDownload()
	{
		AbstractFragmentActivity activity = activityReference.get();
		if(activity == null)
		{
			TwLog.e(getClass(), "Activity is null!");
		}
		else
		{
			// Start listening to download complete notifications
			if(!EventBus.getDefault().isRegistered(this))
			{
				EventBus.getDefault().register(this);
			}
			updateInProgress = true;

			// Locking orientation to prevent app restart while downloading
			ActivityHelper.lockOrientation(activity);

			// Show indeterminate progress dialog
			activity.showWaitingDialog();

			Intent downloadFacilities = DownloadManagerService.prepareTaskStartIntent(activity, guide,
					IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL);

			activity.startService(downloadFacilities);

			Intent downloadGuide = DownloadManagerService.prepareTaskStartIntent(activity, guide,
					IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);

			// Only the guide task gets the update mode; the facilities task starts without it.
			downloadGuide.putExtra("download_mode", Mode.update);

			activity.startService(downloadGuide);
		}
	}

	/**
	 * EventBus delivers this event on the main thread because of the onEventMainThread name, so
	 * the UI calls here are allowed.
	 */
	@SuppressWarnings("unused")  // Called from EventBus
	public void onEventMainThread(GuideTaskEvent.TaskFinishEvent taskFinishEvent)
	{
		IGuideTask task = taskFinishEvent.getTask();

		IGuideTask.TaskType taskType = task.getTaskType();

		if(taskType == IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL ||
				taskType == IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL)
		{
			AbstractFragmentActivity activity = activityReference.get();
			if(activity == null)
			{
				TwLog.e(getClass(), "Activity is null!");
				EventBus.getDefault().unregister(this);
				updateInProgress = false;
			}
			else if(!task.isSuccess())
			{
				// A failure of either task ends the whole update and unregisters this object, so
				// the other task's finish event is no longer handled.
				ActivityHelper.unlockOrientation(activity);

				Toast.makeText(activity, R.string.common_general_error, Toast.LENGTH_SHORT).show();

				EventBus.getDefault().unregister(this);
				updateInProgress = false;
			}
			else
			{
				// A successful facilities task changes nothing and keeps listening, so the
				// orientation stays locked until the guide task reports.
				if(task.getTaskType() == IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL)
				{
					EventBus.getDefault().unregister(this);
					updateInProgress = false;

					// Guide was updated successfully

					if(successMessage != null && !successMessage.isEmpty())
					{
						// Unlocking the orientation and navigating wait until this success dialog
						// is dismissed.
						AlertDialogFragment dialog = activity.getDialogManager().showInfo(successMessage);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								ActivityHelper.unlockOrientation(activity);

								if(goToGuideStartWhenFinished)
								{
									Intent guideStart = GuideStartActivity.newIntent(guide, activity);
									// FLAG_ACTIVITY_CLEAR_TOP clears the activities above an
									// existing GuideStartActivity in the task rather than stacking
									// another copy on top.
									guideStart.setFlags(guideStart.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									activity.startActivity(guideStart);
								}
							}
						});
					}
					else if(goToGuideStartWhenFinished)
					{
						ActivityHelper.unlockOrientation(activity);

						// Reload the guide by going to the opening activity
						Intent guideStart = GuideStartActivity.newIntent(guide, activity);
						guideStart.setFlags(guideStart.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(guideStart);
					}
					else
					{
						ActivityHelper.unlockOrientation(activity);
					}
				}
			}
		}
	}
}
