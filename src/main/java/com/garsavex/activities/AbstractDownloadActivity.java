package com.garsavex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogFragmentCallbacks;
import com.garsavex.activities.fragments.AbstractDownloadFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

/**
 * An abstract activity that downloads a Guide and the associated map to the device.
 */
public abstract class AbstractDownloadActivity extends AbstractFragmentActivity implements DialogFragmentCallbacks {

    /**
     * This currently handles map downloading, installing and deleting.
     */
    private DialogInterface.OnClickListener mMapDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            LocationMapEntry mapEntry = mGuide.getPendingMapEntry();
            // Positive downloads or updates, negative deletes, and any other button just clears
            // the pending entry.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    AnalyticsManager.getInstance().logDownloadMapClicked(mGuide);
                    if (!getNetworkManager().isActiveNetworkConnected()) {
                        // The network is not connected, so cancel downloading map.
                        getDialogManager().showError(getString(R.string.common_network_error));
                    } else if (mSkobblerMaxVersion.equals(mapEntry.getVersion())
                            && mapEntry.getLastUpdated() >= mapEntry.getLastGenerated()) {
                        // The map entry is already up to date, cancel updating.
                        getDialogManager().showInfo(
                                getString(R.string.multiple_map_entry_update_not_necessary_title),
                                getString(R.string.multiple_map_entry_update_not_necessary_message)
                        );
                    } else {
                        // Reached only when the version differs from the current max version or
                        // the map was generated after its last update; e.g. lastUpdated 0 after a
                        // delete is below any positive lastGenerated.
                        downloadMapEntry(mapEntry);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Delete the installed map.
                    deleteMapEntry(mapEntry);
                    break;
                default:
                    mGuide.setPendingMapEntry(null);
                    break;
            }
        }
    };

    /**
     * The tag used to show the dialog asking the user if to download / install / update the map.
     */
    public static final String DIALOG_TAG_MAP_MANAGE = "AbstractDownloadActivity_MapManageDialog";
    /**
     * The tag used to show the progress dialog while installing the map.
     */
    public static final String DIALOG_TAG_PROGRESS = "AbstractDownloadActivity_Progress";

    /**
     * The guide whose content and map is downloaded.
     */
    protected Guide mGuide;

    /**
     * The display name for the guide.
     */
    protected String mGuideName;

    /**
     * The current skobbler version for offline maps.
     */
    private String mSkobblerMaxVersion;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_download);

        // Read before parsing and before the fragment is added, since the dialog listener compares
        // against it.
        mSkobblerMaxVersion = getString(R.string.skobbler_max_version);
        // Throws when the guide extra is missing, so the activity fails before any fragment is
        // added.
        parseArguments(savedInstanceState);

        final Toolbar appBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(appBar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setupMainFragment();
    }

    protected void parseArguments(final Bundle savedInstanceState) {
        final Bundle args = getIntent().getExtras();
        mGuide = (Guide) args.getSerializable("RedesignAbstractDownloadFragment_Guide");
        if (mGuide == null) {
            throw new IllegalArgumentException("You must provide Guide extra to this activity!");
        }

        // Falls back to the guide's name when no display name extra was given.
        mGuideName = args.getString("RedesignAbstractDownloadFragment_GuideName", mGuide.getName());
    }

    /**
     * Sets up the main fragment into the main fragment container.
     */
    private void setupMainFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        Class<? extends AbstractFragment> fragmentClass = getFragmentClass();
        // The tag is the fragment class's simple name; after recreation the restored fragment is
        // found and reused, so no second copy is added.
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentClass.getSimpleName());

        if (fragment == null) {
            try {
                // The fragment class needs an accessible no-argument constructor; failures are
                // only logged and the activity stays without a main fragment.
                fragment = fragmentClass.newInstance();
                fragment.setArguments(getIntent().getExtras());
                fragmentManager.beginTransaction()
                        .add(R.id.GuideDownloadActivity_MainFragmentContainer, fragment, fragmentClass.getSimpleName())
                        .commit();
                // Executes the add at once so findFragmentByTag, as in deleteMapEntry, sees the
                // fragment right after onCreate.
                fragmentManager.executePendingTransactions();
            } catch (InstantiationException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                e.printStackTrace();
            }
        }
    }

    @Override
    public DialogInterface.OnClickListener getOnClickListener(String dialogFragmentTag) {
        TwLog.d(getClass(), "getOnClickListener: " + dialogFragmentTag);

        if (DIALOG_TAG_MAP_MANAGE.equals(dialogFragmentTag)) {
            return mMapDialogOnClickListener;
        }

        // Every other dialog tag gets a listener whose negative button cancels this guide's
        // download task.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TwLog.d(getClass(), "onClick, dialog: " + which);
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Cancel the downloading of the guide
                    TwLog.d(getClass(), "Cancelling dialog: " + dialog);
                    Intent serviceIntent = DownloadManagerService.prepareTaskCancelIntent(getActivity(), mGuide);
                    getActivity().startService(serviceIntent);
                }
            }
        };
    }

    @Override
    public DialogInterface.OnDismissListener getOnDismissListener(String dialogFragmentTag) {
        return null;
    }

    @Override
    public DialogInterface.OnCancelListener getOnCancelListener(String dialogFragmentTag) {
        return null;
    }

    /**
     * Performs downloading of map.
     */
    protected void downloadMapEntry(LocationMapEntry mapEntry) {
        // Stored on the guide before the intent is built, so the guide handed to the service
        // carries the entry.
        mGuide.setPendingMapEntry(mapEntry);
        Intent downloadIntent =
                DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL);
        getActivity().startService(downloadIntent);
    }

    /**
     * Deletes the previously downloaded offline map.
     */
    protected void deleteMapEntry(LocationMapEntry mapEntry) {
        final AbstractDownloadFragment fragment = (AbstractDownloadFragment) getSupportFragmentManager()
                .findFragmentByTag(getFragmentClass().getSimpleName());
        // The pending task count is raised only when the main fragment is present.
        if (fragment != null) {
            fragment.incrementPendingTasks();
        }

        mGuide.setPendingMapEntry(mapEntry);
        // Resetting to 0 keeps a later download from being judged up to date by the dialog check.
        mapEntry.setLastUpdated(0L);
        Intent downloadIntent =
                DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, IGuideTask.TaskType.MAP_DELETE);
        getActivity().startService(downloadIntent);
    }

    /**
     * Static constructor that instantiates a new intent and puts the {@link Guide} to it.
     *
     * @param guide The guide to be put in the intent.
     * @return The new {@link Intent}.
     */
    protected static Intent newIntent(final Guide guide) {
        final Intent intent = new Intent();
        final Bundle extras = new Bundle();
        extras.putSerializable("RedesignAbstractDownloadFragment_Guide", guide);
        // Keys must match parseArguments; the name stored here is the guide's title.
        extras.putSerializable("RedesignAbstractDownloadFragment_GuideName", guide.getTitle());
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Gets the fragment class to be used by this activity.
     */
    protected abstract Class<? extends AbstractFragment> getFragmentClass();
}
