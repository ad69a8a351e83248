/*
 * Map deletion task whose map operation asks the context's map provider to remove the guide's
 * offline map.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;

public class DeleteMapTask extends AbstractMapTask {

	// region Constructors

	public DeleteMapTask(Guide guide, Context context) {
		super(guide, context);
	}

	// endregion

	// region Methods

	@Override
	public TaskType getTaskType() {
		return TaskType.MAP_DELETE;
	}

	@Override
	void performMapOperation() {
		final MapProvider provider = MapProviderFactory.getMapProvider(mContext);
		// The provider's boolean result becomes the task's success; progress goes through the
		// handler returned by getProgressHandler.
		setSuccess(provider.removeOfflineMap(mGuide, getProgressHandler()));
	}

	// endregion
}
