/*
 * Removes a guide and everything downloaded for it. deleteGuideContents runs the map, facilities
 * and photo deletion tasks inline on the current thread by calling performTaskWork directly, so
 * those sub-tasks post no start or finish events. deleteGuide then marks the guide deleted for the
 * signed-in user and deletes the guide database. Any exception that reaches performTaskWork from
 * either step sets success to false.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.account.UserAccountManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

import java.sql.SQLException;
import java.util.List;

public class DeleteGuideTask extends AbstractGuideTask {
	public DeleteGuideTask(Guide guide, Context context) {
		super(guide, context);
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.GUIDE_DELETE;
	}

	@Override
	public AbstractGuideTask performTaskWork() {
		boolean success = true;

		try {
			deleteGuideContents();
			deleteGuide();
		} catch (Exception e) {
			e.printStackTrace();
			TwLog.e(getClass(), "Guide deletion failed", e);
			success = false;
		}

		setSuccess(success);
		return this;
	}

	private void deleteGuideContents() {
		// A null data model skips the facilities and photo checks below.
		final GuideDataModel dataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(mGuide.getGuideId());
		List<LocationMapEntry> downloadedMaps = null;
		try {
			downloadedMaps = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().getDownloaded(mGuide.getGuideId());
		} catch (SQLException e) {
			// A failed query leaves downloadedMaps null, so map deletion is skipped and the rest
			// continues.
			TwLog.e(getClass(), "Could not check for downloaded maps!", e);
		}

		// Delete Maps if any exist locally
		if (downloadedMaps != null && !downloadedMaps.isEmpty()) {

			for (LocationMapEntry mapEntry : downloadedMaps) {
				// Each DeleteMapTask shares mGuide, whose pending map entry is set to one
				// downloaded entry at a time; the entry is reset to null after the loop.
				mGuide.setPendingMapEntry(mapEntry);
				final DeleteMapTask deleteMapTask = new DeleteMapTask(mGuide, mContext) {
					@Override
					protected void postProgress() {
						// Ignore Map progress updates
					}
				};

				deleteMapTask.performTaskWork();
			}

			mGuide.setPendingMapEntry(null);
		}

		// Check for facilities DB
		if (dataModel != null && dataModel.getLastDownloadedFacilities() != null) {
			// This override only calls super, so facilities progress events are still posted,
			// unlike those of the map and photo sub-tasks.
			final DeleteFacilitiesTask deleteFacilitiesTask = new DeleteFacilitiesTask(mGuide, mContext){
			      @Override
				protected synchronized void postProgress() {
				  super.postProgress();
			      }
            };
			deleteFacilitiesTask.performTaskWork();
		}

		// Check for downloaded photos
		if (dataModel != null && dataModel.getLastDownloadedPhotos() != null) {
			final DeleteImagesTask deleteImagesTask = new DeleteImagesTask(mGuide, mContext) {
				@Override
				protected void postProgress() {
					// Ignore Photo progress updates
				}
			};
			deleteImagesTask.performTaskWork();
		}
	}

	private void deleteGuide() throws SQLException {
		GuideManager.getInstance().updateGuideDeleted(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
		DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES).deleteDatabase();
	}
}
