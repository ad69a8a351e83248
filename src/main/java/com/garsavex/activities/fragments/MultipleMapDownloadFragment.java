/*
 * Lists the map downloads for one guide and lets the user download a map or manage one already
 * downloaded, then refreshes when background tasks report back. updateExistingEntries merges the
 * entries stored in the core database for the guide's locations with mAvailableMapEntries. It
 * takes out the entry whose location matches the guide's own location as mMainEntry, shown in the
 * list header, and hands the rest to the adapter. onCreate runs it before onCreateView, because
 * the header and the adapter read mCombinedEntries and mMainEntry. A click locks the orientation
 * and remembers the pending entry. Task events from the event bus, filtered by guide id, then
 * show, advance and dismiss a progress dialog, and the finish event unlocks the orientation.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.adapters.MapDownloadListAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DateHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class MultipleMapDownloadFragment extends AbstractDownloadFragment implements AdapterView.OnItemClickListener {

	/**
	 * Entry last clicked; a successful MAP_DOWNLOAD_INSTALL finish reads it to name the map in the
	 * done message, then clears it.
	 */
	private LocationMapEntry mPendingEntry;

	private ProgressDialogFragment mProgressDialog;

	/**
	 * Existing and available entries with no duplicates, in first-seen order, without the main
	 * entry; onCreateView also passes it to the adapter as its data source.
	 */
	private List<LocationMapEntry> mCombinedEntries;

	/**
	 * Entry whose location id equals the guide's location id; while it is null, initHeader skips
	 * the full download section.
	 */
	private LocationMapEntry mMainEntry;

	private ListView mListView;

	private MapDownloadListAdapter mAdapter;

	/**
	 * Both views are assigned only in initFullDownloadSection.
	 */
	private TextView mMainEntrySubTitle;
	private View mMainEntryDownloadedCheck;

    @Override
    protected void updateExistingEntries() {
        // A LinkedHashSet drops entries that compare equal to one already added and keeps
        // first-seen order; existing entries are added first, so for a duplicate the database
        // instance is the one kept.
        LinkedHashSet<LocationMapEntry> entrySet = new LinkedHashSet<>();
        try {
            // Two queries: the mapping rows for this guide id give the location ids, then the map
            // entries for those ids are loaded.
            List<LocationMapGuideMapping> guideMapping = DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapGuideMappingDao().queryBuilder().where().eq("guideId", mGuide.getGuideId()).query();
            List<Integer> locationIds = new ArrayList<>(guideMapping.size());
            for (LocationMapGuideMapping locationMapGuideMapping : guideMapping) {
                locationIds.add(locationMapGuideMapping.getLocationId());
            }
            mExistingMapEntries = new ArrayList<>(DBHelperFactory.getHelper(DatabaseType.CORE).getLocationMapEntryDao().queryBuilder().where().in("locationId", locationIds).query());
        } catch (SQLException e) {
            // On failure both lists are emptied and the method returns before the adapter is
            // touched, so the visible list and mMainEntry keep their previous values.
            mExistingMapEntries = new ArrayList<>();
            mCombinedEntries = new ArrayList<>();
            TwLog.e(getClass(), "Could not fetch entries!", e);
            return;
        }
        entrySet.addAll(mExistingMapEntries);
        entrySet.addAll(mAvailableMapEntries);
        mCombinedEntries = new ArrayList<>(entrySet);
        // An explicit iterator allows removal during the loop without a
        // ConcurrentModificationException. The loop never breaks, so if several entries share the
        // guide's location id, all are removed and the last becomes mMainEntry; if none matches,
        // mMainEntry keeps its old value.
        final Iterator<LocationMapEntry> iterator = mCombinedEntries.iterator();
        while (iterator.hasNext()) {
            LocationMapEntry entry = iterator.next();
            if (entry.getLocationId() == mGuide.getLocationId()) {
                mMainEntry = entry;
                // Remove from list so we don't get a double entry
                iterator.remove();
            }
        }
        // The adapter's data set is refilled in place and notified. invalidateViews is guarded
        // because this method also runs from onCreate, before the list view exists.
        mAdapter.getDataSet().clear();
        mAdapter.getDataSet().addAll(mCombinedEntries);
        mAdapter.notifyDataSetChanged();
        if (mListView != null) {
            mListView.invalidateViews();
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position counts header rows, so the header count is subtracted first; with one
		// header, position 1 maps to adapter item 0.
		onMapEntryClick(mAdapter.getItem(position - mListView.getHeaderViewsCount()));
	}

	private void onMapEntryClick(LocationMapEntry mapEntry) {
		// Stays locked until a TaskFinishEvent for this guide unlocks it.
		ActivityHelper.lockOrientation(getActivity());
		mPendingEntry = mapEntry;
		// A lastUpdated of 0 is taken to mean the map has never been downloaded; any other value
		// leads to the manage dialog.
		if (mapEntry.getLastUpdated() == 0) {
			// map has not been downloaded yet
			AnalyticsManager.getInstance().logDownloadMapClicked(mGuide);
			downloadEntry(mapEntry);
		} else {
			showMapManageDialog(mapEntry);
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.MultipleMapDownloadFragment_FullContainer:
			onMapEntryClick(mMainEntry);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MapDownloadListAdapter(getActivity());
		updateExistingEntries();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = super.onCreateView(inflater, container, savedInstanceState);
		mListView = (ListView) findViewById(R.id.MultipleMapFragment_ListView);
		// The header is added before setAdapter, which older ListView versions require.
		initHeader();
		mAdapter.setDataSource(mCombinedEntries);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);

		return mContentView;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_multiple_map_download;
	}

	private void initHeader() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View headerView = inflater.inflate(R.layout.mupltiple_map_download_fragment_header, mListView, false);

		TextView individualDescriptionTv = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_IndividualDescriptionText);

		// With no other entries the description is hidden; otherwise the text depends on whether a
		// main entry exists.
		if (!mCombinedEntries.isEmpty()) {
			String individualText = getString(mMainEntry != null ? R.string.multiple_map_download_description_download_individual_maps
					: R.string.multiple_map_download_description_download_no_full_available, mGuide.getName());
			individualDescriptionTv.setText(individualText);
		} else {
			individualDescriptionTv.setVisibility(View.GONE);
		}
		// Show the guide's main map separately from the list as a single download
		if (mMainEntry != null) {
			initFullDownloadSection(headerView);
		}

		// Added as non-selectable, so the header never fires onItemClick; the full container
		// reaches onMapEntryClick through onClick instead.
		mListView.addHeaderView(headerView, null, false);
	}

	private void initFullDownloadSection(View headerView) {
		final View fullDownloadContainer = headerView.findViewById(R.id.MultipleMapDownloadFragment_FullContainer);

		TextView fullDescriptionTv = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_FullDescriptionText);
		TextView mapDownloadTitle = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_UpdateTitle);
		mMainEntrySubTitle = (TextView) headerView.findViewById(R.id.MultipleMapDownloadFragment_UpdateSubtitle);

		mMainEntryDownloadedCheck = headerView.findViewById(R.id.MultipleMapDownloadFragment_CheckDownloaded);

		mapDownloadTitle.setText(mMainEntry.getName());

		fullDownloadContainer.setVisibility(View.VISIBLE);
		fullDownloadContainer.setOnClickListener(this);

		String guideName = mGuide.getName();
		// The guide name fills three format arguments.
		String full = getString(R.string.multiple_map_download_description_main_map_not_downloaded, guideName, guideName, guideName);
		fullDescriptionTv.setVisibility(View.VISIBLE);
		fullDescriptionTv.setText(full);

		setMainDownloadSectionTexts();
	}

	private void setMainDownloadSectionTexts() {
		if (mMainEntry == null) {
			return;
		}
		// A downloaded map shows its last update date and the check mark; otherwise the readable
		// file size shows and the check becomes INVISIBLE, which keeps its layout space.
		if (mMainEntry.getLastUpdated() > 0) {
			long updatedates = mMainEntry.getLastUpdated();
			String updated = DateHelper.getFormattedDate(getActivity(), new Date(updatedates));
			String updatedText = getString(R.string.data_mgmt_download_last_update, updated);
			mMainEntrySubTitle.setText(updatedText);
			mMainEntryDownloadedCheck.setVisibility(View.VISIBLE);
		} else {
			String localeSizeString = StringUtils.getReadableFileSize(mMainEntry.getFileSize(), "#");
			mMainEntrySubTitle.setText(localeSizeString);
			mMainEntryDownloadedCheck.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Events for other guides are ignored. Removing the sticky event stops it from being delivered
	 * again on re-registration. The title and message start generic, are replaced for downloads
	 * and deletions, and name the guide's pending entry when there is one; the dialog's maximum is
	 * 100.
	 */
	public void onEventMainThread(GuideTaskEvent.TaskStartEvent taskStartCommand) {
		if (taskStartCommand.getTask().getGuideId() != mGuide.getGuideId()) {
			return;
		}
		LocationMapEntry entry = mGuide.getPendingMapEntry();
		EventBus.getDefault().removeStickyEvent(taskStartCommand);
		String progressMessage = getString(R.string.dialog_wait_text);
		String progressTitle = getString(R.string.dialog_wait_title);
		String progressCancel = getString(R.string.dialog_cancel);
		switch (taskStartCommand.getTask().getTaskType()) {
		case MAP_DOWNLOAD_INSTALL:
			progressTitle = getString(R.string.guide_download_download_maps);
			if (entry != null) {
				progressMessage = getString(R.string.service_download_map, entry.getName());
			}
			break;
		case MAP_DELETE:
			progressTitle = getString(R.string.guide_download_delete_maps);
			if (entry != null) {
				progressMessage = getString(R.string.dialog_delete_map, entry.getName());
			}
			break;
		default:
			break;
		}
		IDialogManager dialogManager = getDialogManager();
		mProgressDialog = dialogManager.buildProgress(progressTitle, progressMessage, 100, progressCancel);
		dialogManager.show(mProgressDialog, "AbstractDownloadActivity_Progress");
	}

	public void onEventMainThread(GuideTaskEvent.TaskFinishEvent taskFinishCommand) {
		// Also ignored once detached, because the strings and dialogs below need the activity; in
		// that case the sticky event is not removed.
		if (taskFinishCommand.getTask().getGuideId() != mGuide.getGuideId() || getActivity() == null) {
			return;
		}
		EventBus.getDefault().removeStickyEvent(taskFinishCommand);
		ActivityHelper.unlockOrientation(getActivity());
		if (mProgressDialog != null) {
			getDialogManager().dismissDialog();
			mProgressDialog = null;
		}
		// After a failed task, only the dialog and orientation are reset and the list is not
		// reloaded.
		if (taskFinishCommand.getTask().isSuccess()) {
			if (taskFinishCommand.getTask().getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL) {
				// The clicked entry is preferred, with the guide's pending entry as the fallback.
				LocationMapEntry doneEntry = mPendingEntry != null ? mPendingEntry : mGuide.getPendingMapEntry();
				if (doneEntry != null) {
					getDialogManager().showInfo(getString(R.string.service_download_map_done, doneEntry.getName()));
				}
				mPendingEntry = null;
			}
			// The list is reloaded first, so the header texts reflect the updated main entry.
			updateExistingEntries();
			setMainDownloadSectionTexts();
		}
	}

	public void onEventMainThread(GuideTaskEvent.TaskProgressEvent taskProgressCommand) {
		if(taskProgressCommand.getTask().getGuideId() != mGuide.getGuideId()){
			return;
		}
		EventBus.getDefault().removeStickyEvent(taskProgressCommand);
		// Progress is dropped when no dialog is open.
		if (mProgressDialog != null) {
			mProgressDialog.setProgress(taskProgressCommand.getTask().getProgress());
		}
	}
}
