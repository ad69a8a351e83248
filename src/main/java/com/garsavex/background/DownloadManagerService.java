/*
 * Android service that turns start intents into guide background tasks and hands them to a
 * download manager that is created in onCreate and shut down in onDestroy. Callers build intents
 * with prepareTaskStartIntent or prepareTaskCancelIntent. onStartCommand reads the guide, mode and
 * task type extras, and checkStartConditions then either cancels a guide's tasks or builds the
 * task that matches the type and posts it. Bound clients in the same process get the service
 * object itself through LocalBinder.
 */
package com.garsavex.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garsavex.background.tasks.AbstractGuideTask;
import com.garsavex.background.tasks.DeleteGuideTask;
import com.garsavex.background.tasks.DeleteImagesTask;
import com.garsavex.background.tasks.DeleteMapTask;
import com.garsavex.background.tasks.DownloadFacilitiesTask;
import com.garsavex.background.tasks.DownloadGuideTask;
import com.garsavex.background.tasks.DownloadImagesTask;
import com.garsavex.background.tasks.DownloadMapTask;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.services.AbstractLocalBinder;
import com.garsavex.services.download.Mode;

public class DownloadManagerService extends Service {

	/**
	 * Exists only between onCreate and onDestroy; Android calls onCreate before any
	 * onStartCommand, so the start path uses it without a null check.
	 */
	private IDownloadManager mDownloadManager;

	// region Constants

	public static final String EXTRA_TASK_TYPE = "extra_task_type";
	public static final String EXTRA_DOWNLOAD_MODE = "download_mode";
	public static final String EXTRA_GUIDE = "guide";
	public static final String ACTION_START_TASK = DownloadManagerService.class.getName() + ".START_TASK";
	public static final String ACTION_CANCEL_TASKS = DownloadManagerService.class.getName() + ".CANCEL_TASKS";

	//endregion

	//region Life Cycle Management

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final Guide guide = (Guide) intent.getSerializableExtra(EXTRA_GUIDE);
		final Mode mode = (Mode) intent.getSerializableExtra(EXTRA_DOWNLOAD_MODE);
		final IGuideTask.TaskType type = (IGuideTask.TaskType) intent.getSerializableExtra(EXTRA_TASK_TYPE);

		// Without a guide nothing is started or cancelled; START_NOT_STICKY asks the system not to
		// recreate the service for this command after it is killed.
		return guide == null ? START_NOT_STICKY : checkStartConditions(intent.getAction(), guide, mode, type);
	}

	/**
	 * Any action other than the two known ones does nothing; both known actions need the guide,
	 * but only the start action reads type and mode.
	 */
	private int checkStartConditions(String action, Guide guide, Mode mode, IGuideTask.TaskType type) {

		if (ACTION_CANCEL_TASKS.equals(action)) {
			TwLog.i(getClass(), "canceling tasks for GuideId: " + guide);
			mDownloadManager.cancelTasks(guide);
		} else if (ACTION_START_TASK.equals(action)) {

			final AbstractGuideTask task;

			// type must be non-null here, because switching on a null enum throws
			// NullPointerException, so a start intent without EXTRA_TASK_TYPE fails the command.
			switch (type) {
				case GUIDE_DELETE:
					task = new DeleteGuideTask(guide, this);
					break;
				case GUIDE_DOWNLOAD_INSTALL:
					// Only the guide download task takes the mode; prepareTaskStartIntent never
					// sets EXTRA_DOWNLOAD_MODE, so intents built by it pass null here.
					task = new DownloadGuideTask(guide, this, mode);
					break;
				case IMAGES_DOWNLOAD:
					task = new DownloadImagesTask(guide, this);
					break;
				case IMAGES_DELETE:
					task = new DeleteImagesTask(guide, this);
					break;
				case MAP_DOWNLOAD_INSTALL:
					task = new DownloadMapTask(guide, this);
					break;
				case MAP_DELETE:
					task = new DeleteMapTask(guide, this);
					break;
				case FACILITIES_DOWNLOAD_INSTALL:
					task = new DownloadFacilitiesTask(guide, this);
					break;
				default:
					// Reached for any other TaskType constant; the exception propagates out of
					// onStartCommand.
					throw new RuntimeException("Cannot create background task for type: " + type);
			}

			mDownloadManager.postTask(task);

		}

		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mDownloadManager = DownloadManager.newInstance();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The manager is stopped before the reference is dropped; any later call on the service
		// would meet a null manager.
		mDownloadManager.shutdown();
		mDownloadManager = null;
	}

	//endregion

	//region Bindings

	@Override
	public IBinder onBind(Intent intent) {
		return mIBinder;
	}

	/**
	 * Created together with the service, so every onBind returns the same binder instance.
	 */
	private final IBinder mIBinder = new LocalBinder();

	public class LocalBinder extends AbstractLocalBinder {
		public DownloadManagerService getService() {
			return DownloadManagerService.this;
		}
	}

	//endregion

	//region Helpers

	public static Intent prepareTaskStartIntent(Context context, Guide guide, IGuideTask.TaskType taskType) {
		final Intent intent = new Intent(context, DownloadManagerService.class);
		// The action selects the start branch in checkStartConditions; no download mode is added.
		intent.setAction(ACTION_START_TASK);
		intent.putExtra(EXTRA_GUIDE, guide);
		intent.putExtra(EXTRA_TASK_TYPE, taskType);
		return intent;
	}

	public static Intent prepareTaskCancelIntent(Context context, Guide guide) {
		final Intent intent = new Intent(context, DownloadManagerService.class);
		// Cancel intents carry only the guide, which is all the cancel branch reads.
		intent.setAction(ACTION_CANCEL_TASKS);
		intent.putExtra(EXTRA_GUIDE, guide);
		return intent;
	}

	//endregion
}
