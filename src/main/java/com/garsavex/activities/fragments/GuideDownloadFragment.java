package com.garsavex.activities.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.network.api.AvailableMapsRequest;
import com.garsavex.network.api.AvailableMapsResponse;

import java.util.Collections;
import java.util.List;

/**
 * Map download screen of one guide, hosted by GuideDownloadActivity: the guide's main map and its
 * individual map entries, as listed by {@link MultipleMapDownloadFragment}, together with the maps
 * the server offers for the guide; below them the switch that downloads or removes the guide's
 * photos.
 */
public class GuideDownloadFragment extends MultipleMapDownloadFragment {

	private CompoundButton mPhotosSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asked for once; the entries stay with the retained fragment and its saved state.
		if (mAvailableMapEntries.isEmpty()) {
			new AvailableMapEntriesFetcher(getString(R.string.skobbler_max_version)).execute();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState);
		ListView listView = (ListView) findViewById(R.id.MultipleMapFragment_ListView);
		mPhotosSwitch = (CompoundButton) inflater.inflate(R.layout.guide_download_photos, listView, false);
		mPhotosSwitch.setOnClickListener(this);
		listView.addHeaderView(mPhotosSwitch, null, false);
		showPhotosState();
		return contentView;
	}

	@Override
	public void onClick(View view) {
		if (view == mPhotosSwitch) {
			if (mPhotosSwitch.isChecked()) {
				AnalyticsManager.getInstance().logDownloadPhotosClicked(mGuide);
			}
			// The switch shows the wanted state at once; the task's end shows the real one.
			getActivity().startService(DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide,
					mPhotosSwitch.isChecked() ? IGuideTask.TaskType.IMAGES_DOWNLOAD : IGuideTask.TaskType.IMAGES_DELETE));
		} else {
			super.onClick(view);
		}
	}

	@Override
	public void onEventMainThread(GuideTaskEvent.TaskFinishEvent taskFinishCommand) {
		super.onEventMainThread(taskFinishCommand);
		showPhotosState();
	}

	/**
	 * The photos count as downloaded as the guide's download status card counts them.
	 */
	private void showPhotosState() {
		GuideDataModel guideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(mGuide.getGuideId());
		mPhotosSwitch.setChecked(guideDataModel != null && guideDataModel.getLastDownloadedPhotos() != null);
	}

	/**
	 * Fetches the maps the server offers for the guide's location, then builds the list anew with
	 * them.
	 */
	private class AvailableMapEntriesFetcher extends AsyncTask<Void, Void, List<LocationMapEntry>> {

		private final String mMapVersion;

		AvailableMapEntriesFetcher(String mapVersion) {
			mMapVersion = mapVersion;
		}

		@Override
		protected List<LocationMapEntry> doInBackground(Void... params) {
			AvailableMapsRequest request = new AvailableMapsRequest(getApplicationContext(), getLanguage(), mGuide.getLocationId());
			request.addQueryParams("map_provider_id", MapProviderFactory.MapProviderName.SKOBBLER.id);
			request.addQueryParams("map_version", mMapVersion);
			AvailableMapsResponse response = getNetworkManager().execute(request);
			return response != null ? response.getEntries() : Collections.<LocationMapEntry>emptyList();
		}

		@Override
		protected void onPostExecute(List<LocationMapEntry> entries) {
			if (entries.isEmpty() || !isAdded()) {
				return;
			}
			mAvailableMapEntries.addAll(entries);
			updateExistingEntries();
			// The list header with the main map is built with the view
			getFragmentManager().beginTransaction().detach(GuideDownloadFragment.this).attach(GuideDownloadFragment.this).commitAllowingStateLoss();
		}
	}
}
