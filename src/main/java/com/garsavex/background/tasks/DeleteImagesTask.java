/*
 * Deletes a guide's cover photo and the standard card photo of each guide location with images,
 * reporting progress and checking for cancellation after each photo, then marks the guide's photos
 * deleted.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.network.api.ImageFormat;

import java.io.File;
import java.util.List;

public class DeleteImagesTask extends AbstractGuideTask {

	// region Constructors

	public DeleteImagesTask(Guide guide, Context context) {
		super(guide, context);
	}

	//endregion

	//region Methods

	@Override
	public TaskType getTaskType() {
		return TaskType.IMAGES_DELETE;
	}

	@Override
	public AbstractGuideTask performTaskWork() {
		try {
			final List<GuideLocation> boundImageLocations = mGuide.getLocationsWithImages();
			final PhotoManagerInterface photoManager = PhotoManager.getInstance();
			final ImageFormat standardCardFormat = photoManager.getStandardCardImageFormat();

			File guideCover = StorageHelper.preparePhotoPath(
					mContext, mGuide.getGuideId(), photoManager.getCoverFormat());

			// File.delete results are ignored here and in the loop, so missing files do not stop
			// the deletion.
			guideCover.delete();

			final int totalImages = boundImageLocations.size();
			int imagesDeleted = 0;

			for (GuideLocation location : boundImageLocations) {
				final int locationId = location.getLocationId();

				TwLog.d(getClass(), "deleting photo " + (imagesDeleted + 1) + " of " + totalImages + " loc:" + locationId);

				final File photoFile = StorageHelper.preparePhotoPath(
						mContext, locationId, standardCardFormat);

				photoFile.delete();

				// Progress is set before the counter advances: with 4 photos it goes 0, 25, 50, 75
				// and never reaches 100 here.
				setProgress(imagesDeleted, totalImages);
				postProgress();

				// A cancel throws here after the current photo is removed; the catch below then
				// skips updatePhotosDeleted and does not set success.
				taskKillSwitch.killIfRequired();

				imagesDeleted++;
			}

			GuideManager.getInstance().updatePhotosDeleted(mGuide.getGuideId());
			setSuccess(true);
		} catch (Exception e) {
			TwLog.e(getClass(), "Photo deletion failed", e);
		}

		return this;
	}

	// endregion
}
