/*
 * Downloads a guide's facilities database and installs it. The response stream is written to a
 * temp file beside the database, the old database is deleted, the temp file is renamed into place,
 * and a fresh helper is opened and closed before the guide manager records the download. Progress
 * messages from the storage helper arrive on a main-thread handler that scales them into this
 * task's progress range.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TimedLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.GetNearMeNowRequest;
import com.garsavex.network.api.GetNearMeNowResponse;

import java.io.File;

public class DownloadFacilitiesTask extends AbstractGuideTask {

	/**
	 * Returned by the getProgressHandler override, so any code that asks this task for its handler
	 * gets this one, not the base class's.
	 */
	private final Handler mProgressHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 36:
					// Integer scaling: arg1 80 becomes 20 and arg1 100 becomes 25.
					updateFacilitiesProgress(msg.arg1 / 4); // It's really 0-25%
					break;
				case 37:
					// arg1 80 becomes 70; messages with any other what value are ignored.
					updateFacilitiesProgress(50 + (msg.arg1 / 4)); // It's 50-75%
					break;
			}
		}
	};

	private void updateFacilitiesProgress(int progress) {
		TwLog.d(getClass(), "updateFacilitiesProgress: " + progress);
		setProgress(progress);
		postProgress();
	}

	@Override
	public Handler getProgressHandler() {
		return mProgressHandler;
	}

	//region Constructors

	public DownloadFacilitiesTask(Guide guide, Context context) {
		super(guide, context);
	}

	//endregion

	//region Methods

	@Override
	public AbstractGuideTask performTaskWork() {
		// Handle facilities download and install
		final GetNearMeNowRequest request = new GetNearMeNowRequest(mContext, mGuide.getLanguage(), mGuide.getGuideId());
		final TimedLogger logger = new TimedLogger("DOWNLOAD_TIMES").message("Requesting facilities...");
		// A null response or a failed request skips the whole block and leaves success false as
		// reset by run.
		final GetNearMeNowResponse response = NetworkManager.getInstance().execute(request);
		logger.progress("Received facilities DB response");

		try {
			if (response != null && !response.requestFailed()) {
				final int statusCode = response.getHttpStatusCode();

				// 304 and 404 still reach setSuccess(true) below and leave the existing database
				// untouched.
				if (statusCode == 304) {
					logger.message("facilities DB was not modified");
				} else if (statusCode == 404) {
					logger.message("facilities DB not available");
				} else if (statusCode == 200) {
					DatabaseHelper helper = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.FACILITIES);
					final Context dbContext = helper.getDatabaseContext();
					final String facilityDBName = helper.getDatabaseName();

					final File dbFile = dbContext.getDatabasePath(facilityDBName);
					final File tmpDbFile = dbContext.getDatabasePath(facilityDBName + ".tmp");

					// write to temp file then move on success
					logger.message("Writing facilities DB response to temp file...");
					// taskKillSwitch lets the write abort on cancel before the old database is
					// touched, and 36 is the what value that the handler above maps to progress.
					StorageHelper.writeInputStreamToFile(
							response.getStream(),
							tmpDbFile,
							response.getContentLength(),
							getProgressHandler(),
							36,
							mGuide,
							taskKillSwitch);

					logger.progress("Wrote facilities DB response to file").message("Deleting old facilities DB...");

					final boolean deleted = helper.deleteDatabase();

					// Installation continues only when one of the two deletes reports true; when
					// both report false the else branch throws.
					if (deleted || tmpDbFile.delete()) {
						logger.progress("Deleted old facilities DB").message("Renaming facilities DB temp file to valid file...");
						// rename the temp file to permanent location
						final boolean rename = tmpDbFile.renameTo(dbFile);

						// Discard the temp file if it cannot be renamed
						if (!rename) {
							tmpDbFile.delete();
							throw new IllegalStateException("Could not rename facilities DB file to real one for guide: " + mGuide.getGuideId());
						}

						// Remove the old helper
						logger.progress("Renamed facilities DB temp file to valid file");
						// The old helper is dropped so that the next getHelper call builds a new
						// one over the renamed file.
						DBHelperFactory.removeHelper(helper);

						// Force the db file to be created now
						helper = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.FACILITIES);
						helper.close();
						DBHelperFactory.removeHelper(helper);

						// Update the guide list for guide
						GuideManager.getInstance().updateFacilitiesDownloaded(mGuide.getGuideId());
						logger.total("Finished facilities download!");
					} else {
						throw new IllegalStateException("Could not delete old facilities DB for guide " + mGuide.getGuideId());
					}
				}

				setSuccess(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			TwLog.e(getClass(), "adding Guide failed", e);
		}

		return this;
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.FACILITIES_DOWNLOAD_INSTALL;
	}

	//endregion
}
