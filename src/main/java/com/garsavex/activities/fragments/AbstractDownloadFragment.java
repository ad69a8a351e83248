/*
 * Base for fragments that manage a guide's map downloads. It holds the guide, its name, existing
 * and available map entries, and a pending-task count. These are read from the arguments or from
 * saved state, and saved again in onSaveInstanceState. The instance is retained across
 * configuration changes and is registered for sticky EventBus events only between onStart and
 * onStop. Subclasses call downloadEntry or showMapManageDialog, and both first mark the entry as
 * pending on mGuide.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public abstract class AbstractDownloadFragment extends AbstractFragment {

    public static final String ARG_GUIDE = "RedesignAbstractDownloadFragment_Guide";
    public static final String ARG_GUIDE_NAME = "RedesignAbstractDownloadFragment_GuideName";
    public static final String ARG_EXISTING_MAP_ENTRIES = "RedesignAbstractDownloadFragment_ExistingMapEntries";
    public static final String ARG_AVAILABLE_MAP_ENTRIES = "RedesignAbstractDownloadFragment_AvailableMapEntries";

    private static final String KEY_PENDING_DOWNLOADS = "KEY_PENDING_DOWNLOADS";

    protected Guide mGuide;
    protected String mGuideName;

    /**
     * Never null after parseArguments; a missing list becomes an empty one.
     */
    protected ArrayList<LocationMapEntry> mExistingMapEntries;
    protected ArrayList<LocationMapEntry> mAvailableMapEntries;

    /**
     * Changed only through incrementPendingTasks and decrementPendingTasks. It has no bounds check
     * and can go below zero.
     */
    private int mPendingTasks;

    protected abstract void updateExistingEntries();

    protected void showMapManageDialog(LocationMapEntry mapEntry) {
        // Stores the entry on the guide so whichever code handles the dialog's update or delete
        // answer can tell which map it is about.
        mGuide.setPendingMapEntry(mapEntry);

        IDialogManager dm = getDialogManager();
        AlertDialogFragment dialog = dm
                .buildQuestion(getString(R.string.dialog_title_manage_map),
                        getString(R.string.multiple_map_download_item_dialog_message, mapEntry.getName()),
                        getString(R.string.data_mgmt_download_btn_update),
                        getString(R.string.data_mgmt_download_btn_delete),
                        getString(R.string.CANCEL));

        dm.show(dialog, "AbstractDownloadActivity_MapManageDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parseArguments(savedInstanceState);

        // Retained, so onCreate and parseArguments do not run again on rotation, and the fields
        // carry over as they are.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sticky registration delivers the latest sticky event of each subscribed type right away.
        // Unregistering in onStop stops events reaching a fragment that is not visible.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    protected Bundle parseArguments(Bundle savedInstanceState) {
        // Saved state wins over arguments for the lists and the pending count. The guide and its
        // name always come from the arguments, which therefore must be set.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();

        mGuide = (Guide) getArguments().getSerializable(ARG_GUIDE);
        mGuideName = getArguments().getString(ARG_GUIDE_NAME);
        mExistingMapEntries = (ArrayList<LocationMapEntry>) args.getSerializable(ARG_EXISTING_MAP_ENTRIES);
        mExistingMapEntries = mExistingMapEntries != null ? mExistingMapEntries : new ArrayList<LocationMapEntry>();
        mAvailableMapEntries = (ArrayList<LocationMapEntry>) args.getSerializable(ARG_AVAILABLE_MAP_ENTRIES);
        mAvailableMapEntries = mAvailableMapEntries != null ? mAvailableMapEntries : new ArrayList<LocationMapEntry>();
        // Defaults to 0 when neither bundle holds a count.
        mPendingTasks = args.getInt(KEY_PENDING_DOWNLOADS, 0);

        return args;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(ARG_EXISTING_MAP_ENTRIES, mExistingMapEntries);
        outState.putSerializable(ARG_AVAILABLE_MAP_ENTRIES, mAvailableMapEntries);
        outState.putInt(KEY_PENDING_DOWNLOADS, mPendingTasks);
    }

    protected void downloadEntry(LocationMapEntry entry) {
        // Set before the intent is built from mGuide, so the install task started from it carries
        // this entry.
        mGuide.setPendingMapEntry(entry);

        Intent downloadIntent = DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL);
        getActivity().startService(downloadIntent);
    }

    public void incrementPendingTasks() {
        ++mPendingTasks;
    }

    public void decrementPendingTasks() {
        --mPendingTasks;
    }

    public int getPendingTaskCount() {
        return mPendingTasks;
    }
}
