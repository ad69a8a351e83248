/*
 * Downloads a guide's database for a given mode and installs it in place of the old one, as the
 * work of a background guide task. performTaskWork runs addGuide, which requests the database and
 * streams it to a temp file. It then swaps that file in, refreshes the cached database helpers,
 * records the download and, depending on the mode, seeds restriction metadata, a destination list
 * and gallery images. Stream progress arrives as message code 3 on a main-looper handler, which
 * passes it to updateGuideProgress. The outcome goes to setSuccess, and the sticky update event is
 * posted only on success.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.database.dao.GuideMetaDataDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TimedLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.api.GuideDownloadRequest;
import com.garsavex.network.api.GuideDownloadResponse;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.notification.TwNotificationManager;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.PreviewRestrictionMode;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.services.download.GalleryImagePrefetcher;
import com.garsavex.services.download.Mode;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class DownloadGuideTask extends AbstractGuideTask {
    private NetworkManagerInterface mNetworkManager;
    private Mode mCurrentMode;

	/**
	 * Same guide that is passed to the super constructor; performTaskWork and the restriction
	 * loading read it from here.
	 */
	private Guide mCurrentGuide;
	
	private final Handler mProgressHandler;
	
	public DownloadGuideTask(final Guide guide, final Context context, final Mode mode) {
		super(guide, context);
		// Bound to the main looper, so progress messages sent from the download thread are handled
		// on the UI thread; any code other than 3 or 4 is ignored.
		mProgressHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 3:
					// download progress takes the whole progress range
					updateGuideProgress(msg.arg1);
					break;
				case 4:
					// uncompress progress is mapped onto the second half
					updateGuideProgress(msg.arg1/2 + 50);
					break;
				}
			}
		};
		
		mCurrentGuide = guide;
		mCurrentMode = mode;
		// The network singleton is captured once per task and used by addGuide to run the download
		// request.
		mNetworkManager = NetworkManager.getInstance();
		
	}
	
	@Override
	public Handler getProgressHandler() {
		return mProgressHandler;
	}
	
	@Override
	public TaskType getTaskType() {
		return TaskType.GUIDE_DOWNLOAD_INSTALL;
	}
	
	@Override
	public AbstractGuideTask performTaskWork() {
		// The boolean from addGuide is dropped here; callers see the outcome through isSuccess,
		// set at the end of addGuide.
		addGuide(mCurrentGuide, mCurrentMode);
		return this;
	}
	
	/**
	 * update the task progress
	 */
	private void updateGuideProgress(int progress) {
		TwLog.d(getClass(), "updateGuideProgress: "+progress);
		// setProgress stores the value first so that postProgress publishes the new number, not
		// the previous one.
		setProgress(progress);
		postProgress();
	}
	
	
	/**
     * Downloads the guide database and installs it
     *
     * @return true on success
     */
    private boolean addGuide(Guide guide, Mode mode) {
        boolean success = false;
        
        // Progress is reset to 0 before any network work, so a restarted task does not show a
        // stale value.
        updateGuideProgress(0);
        
        // load the cover image for the guide, to have it available
		PhotoManagerInterface pMan = PhotoManager.getInstance();
		ImageFormat coverFormat = pMan.getCoverFormat();
		// The cover fetch is started with no callback and is not awaited, so its outcome never
		// affects this task's success.
		pMan.fetchCoverAsyncIfModified(mContext.getApplicationContext(), guide.getLocationId(), coverFormat, null);
		
        GuideDownloadRequest request = new GuideDownloadRequest(mContext.getApplicationContext(), guide, mode, UserAccountManager.getInstance().getSignedInUser());
        GuideDownloadResponse response = null;

        TimedLogger logger = new TimedLogger("DOWNLOAD_TIMES").message("Requesting guide...");
        // The request runs on the task thread; a null or failed response is caught by the check
        // below instead of throwing.
        response = mNetworkManager.execute(request);
        logger.progress("Received guide DB response");
        try {
            // A null or failed response, or an HTTP error (whose body is no database), skips the
            // whole install without an exception, leaving success false.
            if (response != null && !response.requestFailed() && response.isHttpStatusOk()) {
                final DatabaseHelper helper = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES);
                Context ctx = helper.getDatabaseContext();
                final String databaseName = helper.getDatabaseName();
                final File outFile = ctx.getDatabasePath(databaseName);
                
                // Writing to a sibling .tmp file keeps the existing database untouched until the
                // new one is fully on disk.
                final File tmpFile = ctx.getDatabasePath(databaseName + ".tmp");
                
                logger.message("Writing guide DB response to temp file...");
                // Message code 3 routes the writer's progress into the handler's download case;
                // the task's kill switch is handed over as well.
                StorageHelper.writeInputStreamToFile(response.getStream(), tmpFile, response.getContentLength(), getProgressHandler(), 3, guide, taskKillSwitch);
                
                
                logger.progress("Wrote guide DB response to file").message("Deleting old guide DB...");
                if (!helper.deleteDatabase()) {
                	if (!tmpFile.delete()) { // as last thing delete the tmp file
                		throw new IllegalStateException("Could not delete old guide DB for guide "+guide.getGuideId());
                	}
                }
                logger.progress("Deleted old guide DB").message("Renaming guide DB temp file to valid file...");

                // On a failed rename the temp file is removed and an exception is thrown.
                // Both exceptions are caught below and end with success false.
                if (!tmpFile.renameTo(outFile)) {
                	tmpFile.delete();
                	throw new IllegalStateException("Could not rename temp guide DB file to real one for guide: "+guide.getGuideId());
                }
                logger.progress("Renamed guide DB temp file to valid file");
                        
                // drop the cached helpers so the new database file is used
                DBHelperFactory.removeHelper(helper);
                // A new helper is opened and closed once against the renamed file, then removed
                // too, so later getHelper calls start from a fresh instance.
                final DatabaseHelper freshHelper = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES);
                freshHelper.close();
                DBHelperFactory.removeHelper(freshHelper);

            	// insert guide data
            	long userId = UserAccountManager.getInstance().getSignedInUserId();
                // Records the guide as downloaded for the signed-in user, with its language, name
                // and product type.
                GuideManager.getInstance().updateGuideDownloaded(guide.getGuideId(), userId, guide.getLanguage(), guide.getName(), guide.getProductType());

                if(mode == Mode.download) {
                	final GuideMetaDataDao metaDataDao = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getGuideMetaDataDao();
                	// Enum names are lowercased with Locale.US, e.g. BY_POSITION_IN_POI_LIST is
                	// stored as "by_position_in_poi_list" whatever the device locale.
                	metaDataDao.update(guide.getGuideId(), guide.getLanguage(), "pgr_restriction_mode", PreviewRestrictionMode.BY_POSITION_IN_POI_LIST.name().toLowerCase(Locale.US));
                	metaDataDao.update(guide.getGuideId(), guide.getLanguage(), "pgr_restricted_poi_list_display_mode", RestrictedPoiDisplayMode.VISIBLE.name().toLowerCase(Locale.US));
                	metaDataDao.update(guide.getGuideId(), guide.getLanguage(), "pgr_is_guide_restricted_remote", "1");
                	
                	// A default destination list is created only when the user has no place lists
                	// for this guide, so reinstalling does not add duplicates.
                	if (!TripPlannerDataHelper.hasAnyPlaceLists(guide.getGuideId(), userId)) {
                		TripPlannerDataHelper.createMyDestinationList(guide.getGuideId(), userId, guide.getName(), guide.getLanguage(), mContext, false);
                	}
                	
                	// Fetch Guide Gallery images, so they are available offline
                	logger.message("Prefetching guide gallery images");
                	GalleryImagePrefetcher galleryImagePrefetcher = new GalleryImagePrefetcher(mContext);
                	galleryImagePrefetcher.fetch(guide);
                	logger.progress("Prefetching guide gallery images completed!");
                }
                
                // mCurrentMode holds the same value as the mode argument, since performTaskWork
                // passes it in.
                if ((mCurrentMode == Mode.download) || (mCurrentMode == Mode.update) || (mCurrentMode == Mode.upgrade)) {                	
					PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
					previewRestrictionManager.loadGuideRestrictions(mCurrentGuide);
					
			        // Purchase reminders are scheduled only for guides the user has not bought.
			        if (!GuideManager.getInstance().getCurrentGuideList().isPurchased(guide.getGuideId(), userId)) {
			        	TwNotificationManager.schedulePreviewPurchaseReminders(mContext, guide);
			        }
                }

                // we post a sticky message so that subscribers of this EventBus will be notified when they subscribe
                EventBus bus = EventBus.getDefault();
                bus.postSticky(new GuideDao.GuideUpdatedEvent(guide, new Date()));

                logger.total("Finished guide download!");
                success = true;
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	TwLog.e(getClass(), "adding Guide failed", ex);
            success = false;
        }
        // Runs on every path, so the task's success flag always matches the returned value.
        setSuccess(success);
        return success;
    }

}
