/*
 * Marks a guide's facilities as deleted in the guide manager, then deletes its facilities
 * database, and reports failure only for a SQLException.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import java.sql.SQLException;

class DeleteFacilitiesTask extends AbstractGuideTask {

	//region Constructors

	DeleteFacilitiesTask(Guide guide, Context context) {
		super(guide, context);
	}

	//endregion

	//region Methods

	@Override
	public TaskType getTaskType() {
		return TaskType.GUIDE_DELETE;
	}

	@Override
	public AbstractGuideTask performTaskWork() {
		// Other exceptions are not caught here and leave performTaskWork.
		boolean success = true;

		try {
			deleteFacilities();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Could not delete facilities!", e);
			success = false;
		}

		setSuccess(success);
		return this;
	}

	private void deleteFacilities() throws SQLException {
		// The guide manager is updated before the database is removed, so a failed database delete
		// still leaves the facilities marked deleted.
		GuideManager.getInstance().updateFacilitiesDeleted(mGuide.getGuideId());
		DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.FACILITIES).deleteDatabase();
	}

	//endregion
}
