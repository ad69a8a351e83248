/*
 * Base for guide background tasks. run resets success, the cancel flag and progress, posts a
 * sticky start event, calls the subclass's performTaskWork on the calling thread, then refreshes
 * the guide list and posts a sticky finish event. Subclasses report progress through setProgress
 * and postProgress, which posts progress events only in steps larger than PROGRESS_UPDATE_STEP,
 * and they check for cancellation through taskKillSwitch. Two tasks are equal when they share task
 * type and guide id, which lets a queue drop duplicates.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsavex.account.UserAccountManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import de.greenrobot.event.EventBus;

/** Base implementation of a guide background task. **/
public abstract class AbstractGuideTask implements IGuideTask {

	//region Variables

	public final int PROGRESS_UPDATE_STEP = 5;

	/**
	 * These fields are volatile so the main-thread handler, the worker thread and cancel callers
	 * see each other's writes.
	 */
	private volatile int mProgress;
	private volatile int mLastProgressFired;
	private volatile boolean mSuccess;
	private volatile boolean mCanceled;
	private Handler mProgressHandler;

	protected final Guide mGuide;
	protected Context mContext;

	//endregion

	//region Constructors

	protected AbstractGuideTask(Guide guide, Context context) {
		// The handler runs on the main looper, so progress messages sent from worker threads are
		// applied on the main thread; arg1 is the count and arg2 the total, which must be nonzero.
		mProgressHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				setProgress(msg.arg1, msg.arg2);
				postProgress();
			}
		};

		mGuide = guide;
		// Keeps the application context rather than the passed one, so a running task does not
		// hold on to the service that created it.
		mContext = context.getApplicationContext();
	}

	//endregion

	//region Methods

	/**
	 * Used for updating progress
	 */
	protected Handler getProgressHandler() {
		return mProgressHandler;
	}

	/**
	 * Allows the progress handler to be replaced
	 */
	public void setProgressHandler(Handler progressHandler) {
		this.mProgressHandler = progressHandler;
	}

	protected final synchronized void setProgress(int count, int max) {
		// Integer percentage: count 3 of max 8 gives 300 / 8 = 37; a max of 0 throws
		// ArithmeticException.
		mProgress = count * 100 / max;
	}

	protected final synchronized void setProgress(int progress) {
		mProgress = progress;
	}

	private synchronized void setLastProgressFired(int lastProgressFired) {
		mLastProgressFired = lastProgressFired;
	}

	public final synchronized void setSuccess(boolean isSuccess) {
		mSuccess = isSuccess;
	}

	/**
	 * Overwrite only if task uses more than 100 progress points
	 */
	@Override
	public int getMaxProgress() {
		return 100;
	}

	@Override
	public int getGuideId() {
		// A task without a guide reports guide id 0.
		return mGuide != null ? mGuide.getGuideId() : 0;
	}

	@Override
	public int getProgress() {
		return mProgress;
	}

	@Override
	public boolean isSuccess() {
		return mSuccess;
	}

	/**
	 * Performs the work of this task; called from {@link AbstractGuideTask#run()}
	 * @return this task
	 */
	public abstract AbstractGuideTask performTaskWork();

	@Override
	public synchronized void cancel() {
		TwLog.i(getClass(), "Guide task cancel: " + this);
		// Only sets the flag; the work stops when the subclass next consults taskKillSwitch.
		mCanceled = true;
	}

	private synchronized void setCanceled(boolean isCanceled) {
		this.mCanceled = isCanceled;
	}

	/**
	 * Posts a progress event once progress has advanced by more than {@link #PROGRESS_UPDATE_STEP}
	 */
	protected synchronized void postProgress() {
		if (detectNeedPostProgress()) {
			EventBus.getDefault().postSticky(new GuideTaskEvent.TaskProgressEvent(this));
			mLastProgressFired = getProgress();
		}
	}

	private boolean detectNeedPostProgress() {
		// The test is strictly greater than the step: with 20 last fired, progress 25 posts
		// nothing and 26 posts.
		return getProgressPercent() - mLastProgressFired > PROGRESS_UPDATE_STEP;
	}

	private int getProgressPercent() {
		return getProgress() * 100 / getMaxProgress();
	}

	/**
	 * Update the guide list and post an event to the Event bus on task finish
	 */
	private synchronized void taskFinish() {
		// Needs a non-null guide, unlike getGuideId, because the guide's language is read here.
		GuideManager.getInstance().updateGuideList(UserAccountManager.getInstance().getSignedInUserId(), mGuide.getLanguage());
		EventBus.getDefault().postSticky(new GuideTaskEvent.TaskFinishEvent(this));
	}

	private void taskStart() {
		EventBus.getDefault().postSticky(new GuideTaskEvent.TaskStartEvent(this));
	}

	//endregion

	//region Overrides

	protected final StorageHelper.TaskKillSwitch taskKillSwitch = new StorageHelper.TaskKillSwitch() {

		@Override
		public boolean shouldKill() {
			// mCanceled is volatile, so a cancel from another thread is seen by the worker on its
			// next check.
			return mCanceled;
		}

		@Override
		public void killIfRequired() throws IllegalStateException {
			// Throws to unwind the subclass's work from inside a loop or a storage helper; the
			// shown subclasses catch it, so success stays false.
			if (mCanceled) {
				throw new IllegalStateException(getExceptionMessage());
			}
		}

		@Override
		public String getExceptionMessage() {
			return "Task " + AbstractGuideTask.this + " was cancelled";
		}
	};

	//endregion

	//region Background Thread

	@Override
	public final void run() {
		// All state is reset first, so a task object that runs again starts from zero and a cancel
		// from an earlier run no longer applies.
		setSuccess(false);
		setCanceled(false);
		setProgress(0);
		setLastProgressFired(0);
		taskStart();
		TwLog.d(getClass(), "Starting Task: " + this +", currentThread: " + Thread.currentThread());
		// If performTaskWork throws, taskFinish is skipped and the exception leaves run; the
		// returned task is ignored.
		performTaskWork();
		taskFinish();
	}

	//endregion

	//region Equals

	@Override
	public boolean equals(Object object) {

		if (null == object) {
			return false;
		} else if (this == object) {
			return true;
		}

		// Equality ignores the concrete class, so two different task classes that report the same
		// task type and guide id are equal.
		return object instanceof AbstractGuideTask
				&& this.getTaskType() == (((AbstractGuideTask) object).getTaskType())
				&& this.getGuideId() == (((AbstractGuideTask) object).getGuideId());
	}

	//endregion
}
