/*
 * Fetches a guide's cover image and the card image of every location that has images, then blocks
 * until each of those locations is accounted for before marking the photos downloaded. A location
 * either starts an async fetch, whose callback bumps a shared atomic counter, or counts at once
 * when no fetch starts. The task thread then waits on a monitor, and a callback notifies it once
 * the counter reaches the total. The network timeout divider is raised for the bulk run and reset
 * to 1 in finally.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.ImageFormat;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadImagesTask extends AbstractGuideTask {

    /**
     * Lock used for the wait/notify handshake between the task thread and the fetch callbacks.
     */
    private final Object mMonitor = new Object();
    /**
     * Number of locations finished or skipped so far; created anew on each run and shared with
     * callbacks that run on other threads.
     */
    private AtomicInteger mCounter;
 
	public DownloadImagesTask(final Guide guide, final Context context) {
		super(guide, context);
	}
	
	@Override
	public TaskType getTaskType() {
		return IGuideTask.TaskType.IMAGES_DOWNLOAD;
	}
	
	@Override
	public AbstractGuideTask performTaskWork() {
		final NetworkManager networkManager = NetworkManager.getInstance();
		final PhotoManagerInterface photoManager = PhotoManager.getInstance();
		
        try {
            final List<GuideLocation> locationsWithImages = mGuide.getLocationsWithImages();

            networkManager.setTimeoutDivider(mContext.getResources().getInteger(R.integer.network_socket_timeout_bulk_download_divider));
            
            final ImageFormat thumbFormat = photoManager.getStandardCardImageFormat();
            
            // Fetch hero image for this guide
            final ImageFormat heroFormat = photoManager.getCoverFormat();
            // The cover fetch has no callback and is not counted in max, so the wait below does
            // not depend on it.
            photoManager.fetchAsyncIfModified(mContext, mGuide.getGuideId(), heroFormat, null);
            
            final int max = locationsWithImages.size();
            mCounter = new AtomicInteger();

            for (final GuideLocation guideLocation : locationsWithImages) {
                final int locationId = guideLocation.getLocationId();
                TwLog.d(getClass(), "loading photo "+(mCounter.get()+1)+" of "+max+" loc:"+locationId);
                
                final Callable<Void> callback = new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                    	// After a kill request the callback returns before counting or notifying.
                    	if(taskKillSwitch.shouldKill()) return null;
                    	 
                    	TwLog.d(getClass(), "callback called for photo "+(mCounter.get()+1)+" of "+max+" loc:"+locationId);
                        setProgress(mCounter.incrementAndGet(), max);
                        postProgress();
                        TwLog.i(getClass(), "Photo download progress: " + mCounter.get() + " of " + max);

                        synchronized (mMonitor) {
                            // notify is sent under the lock, and the waiter rechecks the count in
                            // its while loop.
                            if (mCounter.get() >= max) mMonitor.notify();
                        }
                        
                        return null;
                    }
                };
                
                
                boolean isBeingFetched = photoManager.fetchAsyncIfModified(mContext, locationId, thumbFormat, callback);
                
                if (!isBeingFetched) {
                    // download not started
                    setProgress(mCounter.incrementAndGet(), max);
                }
                
                postProgress();
                
                taskKillSwitch.killIfRequired();
            }

            // The count is checked under the same lock the callbacks notify under, so a notify
            // cannot slip in between check and wait; with max 0 it never waits.
            synchronized (mMonitor) {
            	// meanwhile guide pois with images are in a queue, wait
            	// for their images to finish being fetched
            	while (mCounter.get() < max) {
            		mMonitor.wait();
            	}
            }

            TwLog.i(getClass(), "Photo fetching complete");
            GuideManager.getInstance().updatePhotosDownloaded(mGuide.getGuideId());

            setSuccess(true);
        } catch (Exception ex) {
            // purge the image queue, so we can download again later on
            photoManager.clearDownloadQueue(mContext);
            TwLog.e(getClass(), "Photo fetching failed", ex);
        } finally {
        	// Reset in finally so the bulk timeout setting never outlives this task, even on
        	// failure.
        	networkManager.setTimeoutDivider(1);
        }

        
		return this;
	}
	
}
