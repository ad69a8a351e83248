/*
 * Shows guide cards in a grid and sends each tap to a screen chosen from the card's guide data.
 * The list is built off the main thread by a single AsyncTask that calls the subclass hook
 * onLoadGuides; its result then replaces the loading indicator with either the grid or an empty
 * message. Subclasses can also push a list directly through setGuides. A card tap leads to the
 * purchase screen, the account screen, a storage prompt, or opening the guide, and opening first
 * compares the guide's stored key with a freshly calculated one. The fragment is registered with
 * EventBus from onCreateView until onDestroyView, and each onStart requests a new load.
 */
package com.garsavex.activities.guide;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.activities.purchase.PurchasePresenter;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.background.tasks.DeleteGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.AcquireGuideFailedEvent;
import com.garsavex.guide.AcquireGuideSuccessfulEvent;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.Consumer;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.GetImageInfoRequest;
import com.garsavex.network.api.GetImageInfoResponse;
import com.garsavex.singleguideapp.SingleGuideAppGuideUpdatedEvent;
import com.garsavex.singleguideapp.SingleGuideAppUtils;
import com.garsavex.view.GridSpacingItemDecoration;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Subclasses must supply getScreenView, and may override onLoadGuides, onGetEmptyMessage,
 * supportsSwipeRefresh, onRefresh and onGuideLoadingComplete to shape what the grid shows.
 */
public abstract class AbstractGuideGridFragment extends AbstractFragment
    implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener, SwipeRefreshLayout.OnRefreshListener,
               BaseRecyclerViewAdapter.OnItemPopupMenuListener
{
    /**
     * Created in onCreate rather than onCreateView, so the adapter and its data outlive view
     * destruction. onDestroyView only detaches it from the RecyclerView.
     */
    private GuideGridCardModelAdapter mAdapter;
    /**
     * Holds at most one load at a time. It is cancelled and set to null in onDestroyView.
     */
    private LoadGuidesTask mLoadGuidesTask;
    /**
     * Null until the first load or setGuides. doInBackground replaces the reference from a worker
     * thread, while setGuides refills the existing list in place.
     */
    private List<GuideGridCardModel> mGuides;

    // Views
    private RecyclerView mRecyclerView;
    private View mLoadingIndicator;
    private TextView mEmptyMessage;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Volatile because onPostExecute and setGuides write it, while doInBackground reads it on a
     * worker thread to decide whether the load is the initial one.
     */
    private volatile boolean mInitialLoadingCompleted;
    /**
     * Bound to the hosting activity. onCreate casts that activity to AbstractFragmentActivity, so
     * any other host fails with a ClassCastException.
     */
    private PurchasePresenter mPurchasePresenter;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.guide_grid_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new GuideGridCardModelAdapter(getActivity());
        mAdapter.setOnItemPrimaryActionListener(this);
        mAdapter.setOnItemPopupMenuListener(this);
        mPurchasePresenter = new PurchasePresenter((AbstractFragmentActivity)getActivity());
        // The interstitial is requested here and again on every onStart.
        mPurchasePresenter.loadInterstitial();
    }

    @TargetApi(21)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRecyclerView = (RecyclerView)findViewById(R.id.GuideGridFragment_RecyclerView);
        mRecyclerView.setHasFixedSize(true);
        // The column count comes from resources. The adapter's span lookup receives the same count
        // so it can size items against it, and the spacing decoration uses it too.
        final int columnCount = getResources().getInteger(R.integer.full_width_grid_column_count);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), columnCount);
        gridLayoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(columnCount));
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(
            columnCount,
            getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider),
            false
        ));
        mLoadingIndicator = findViewById(R.id.GuideGridFragment_LoadingIndicator);
        mEmptyMessage = (TextView)findViewById(R.id.GuideGridFragment_EmptyMessage);

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.GuideGridFragment_SwipeRefreshLayout);
        // Posted so that it runs after layout, when the progress circle diameter is available. The
        // isAdded and isViewDestroyed guard skips it if the view is gone by then. Worked example:
        // at density 2.0, 36dp is 72px; with a 224px app bar and an 80px circle, the spinner moves
        // from 144px to 296px.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && !isViewDestroyed()) {
                    int appBarHeight = getResources().getDimensionPixelSize(R.dimen.app_bar_height_double);
                    // The progress view slides in from below the app bar and ends 36dp further down
                    mSwipeRefreshLayout.setProgressViewOffset(
                        false,
                        appBarHeight - mSwipeRefreshLayout.getProgressCircleDiameter(),
                        (int)(appBarHeight + TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics()
                        ))
                    );
                }
            }
        });

        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.color_accent));
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Swipe-to-refresh stays disabled unless a subclass returns true from
        // supportsSwipeRefresh.
        mSwipeRefreshLayout.setEnabled(supportsSwipeRefresh());
        // The empty message stays hidden until setupViewsPostLoading decides between the grid and
        // the message.
        mEmptyMessage.setVisibility(View.GONE);

        // When the view is recreated after data already arrived, for example on returning from the
        // back stack, the loaded state is shown at once instead of waiting for the next load.
        if (mInitialLoadingCompleted) {
            setupViewsPostLoading();
        }
        // Registration is paired with the unregister call in onDestroyView, so the event handlers
        // run only while views exist. The isRegistered check stops the same subscriber from being
        // registered twice.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        // Cancelling keeps onPostExecute from running against views that are being released.
        // doInBackground may still finish and reassign mGuides.
        if (mLoadGuidesTask != null) {
            mLoadGuidesTask.cancel(true);
        }
        mLoadGuidesTask = null;
        // Detaching the adapter from the RecyclerView lets the retained adapter drop its ties to
        // the destroyed view hierarchy.
        mRecyclerView.setAdapter(null);
        mRecyclerView = null;
        mSwipeRefreshLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This requests a load on every start. startGuidesLoading skips the request while a
        // previous task is still pending or running.
        startGuidesLoading();
        mPurchasePresenter.loadInterstitial();
    }

    protected abstract ScreenView getScreenView();

    @Override
    public void onItemPrimaryAction(int position) {
        // The position comes from the adapter's own click callback. A card without a data model is
        // ignored.
        final GuideDataModel dataModel = mAdapter.getItem(position).getGuideDataModel();
        if (dataModel != null) {
            final TransientGuide guide = dataModel.getTransientGuide();
            final long linkedUserId = dataModel.getLinkedUserId();
            final long currentUserId = UserAccountManager.getInstance().getSignedInUserId();
            final File path = new File(UserSharedPreferences.get().getUserPreferredStoragePath());

            // -1: guide not linked to any user, 0: no user
            if (linkedUserId == -1L) {
                // A guide linked to no user (-1) always goes to the purchase screen. The
                // linked-user checks come before the deleted and downloaded checks, so even a
                // downloaded guide linked to someone else reaches the sign-in prompt.
                startActivity(PurchaseActivity.newPurchaseIntent(dataModel.getTransientGuide(),
                        PurchaseSource.GUIDE_PURCHASE, getActivity()));
            } else if (linkedUserId != currentUserId && linkedUserId != 0L) {
                // Clicked guide is linked to another user
                ActivityHelper.lockOrientation(getActivity());

                // The orientation stays locked while the dialog is shown, and the dismiss listener
                // unlocks it. The linked users' emails are listed one per line, after a blank
                // line, inside the message.
                getDialogManager()
                        .showPromptUser(dataModel.getName(), getString(R.string.sync_guide_linked_to_others_message,
                                "\n\n" + StringUtils.join(dataModel.getLinkedUserEmails(), '\n')), null,
                                getString(R.string.signed_out_account_fragment_action_sign_in),
                                getString(R.string.dialog_no_thanks), null)
                        .setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button leads to sign-in. Any other choice,
                                // including "no thanks", goes to the purchase screen, but only if
                                // the guide still has a transient guide.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startActivity(AccountActivity.newIntent(getActivity()));
                                } else {
                                    TransientGuide transientGuide = dataModel.getTransientGuide();
                                    if (transientGuide != null) {
                                        startActivity(PurchaseActivity.newPurchaseIntent(transientGuide,
                                                PurchaseSource.GUIDE_PURCHASE, getActivity()));
                                    }
                                }
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ActivityHelper.unlockOrientation(getActivity());
                            }
                        });
            } else if (dataModel.isDeleted()) {
                // A deleted guide is treated like an unpurchased one and goes to the purchase
                // screen.
                startActivity(PurchaseActivity.newPurchaseIntent(dataModel.getTransientGuide(),
                        PurchaseSource.GUIDE_PURCHASE, getActivity()));
            } else if (dataModel.isDownloaded()) {
                // A downloaded guide opens directly. If the data model has no transient guide, one
                // is built from the model.
                openGuide(guide != null ? guide : TransientGuide.fromGuideDataModel(dataModel));
            } else if (dataModel.getTransientGuide() != null) {
                // A guide that is not downloaded but belongs to the current user, and passes
                // isValue, gets a prompt when the preferred storage path is missing, unreadable or
                // unwritable. Note that linkedUserId 0 equals a current id of 0 when nobody is
                // signed in.
                if (linkedUserId == currentUserId && dataModel.isValue() && (
                        !path.exists() || !path.canRead() || !path.canWrite())) {
                    ActivityHelper.lockOrientation(getActivity());
                    // Three choices: download (positive) switches to internal storage, cancel does
                    // nothing, and restart (neutral) relaunches the app.
                    getDialogManager()
                            .showPromptUser(null,
                                    getString(R.string.setting_external_storage_inaccessible_warning), null,
                                    getString(R.string.coverflow_download), getString(R.string.dialog_cancel),
                                    getString(R.string.common_restart_app))
                            .setOnClickListener(new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialogInterface, int i) {
                                    if (i == DialogInterface.BUTTON_POSITIVE) {
                                        // download to internal storage
                                        UserSharedPreferences.get().setUserPreferredStoragePath(
                                                StorageManager.getInstance().getInternalFilesDir().getAbsolutePath());
                                        // This runs right after the storage path is changed and
                                        // before the purchase screen opens, so the order of these
                                        // three steps matters.
                                        DBHelperFactory.removeHelpers();
                                        startActivity(PurchaseActivity.newPurchaseIntent(dataModel.getTransientGuide(),
                                                PurchaseSource.GUIDE_PURCHASE, getActivity()));
                                    } else if (i == DialogInterface.BUTTON_NEUTRAL) {
                                        // clear task stack so this activity cannot be navigated back to
                                        final Intent restartIntent = new Intent(getActivity(), Main.class);
                                        // NEW_TASK together with CLEAR_TASK replaces the whole
                                        // task with Main, and NO_ANIMATION hides the transition.
                                        restartIntent.setFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        getActivity().startActivity(restartIntent);
                                    }
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override public void onDismiss(DialogInterface dialogInterface) {
                                    ActivityHelper.unlockOrientation(getActivity());
                                }
                            });
                } else {
                    // Every other case for a non-downloaded guide with a transient guide opens the
                    // purchase screen.
                    startActivity(PurchaseActivity.newPurchaseIntent(dataModel.getTransientGuide(),
                            PurchaseSource.GUIDE_PURCHASE, getActivity()));
                }
            }
        }
    }

    @Override
    public String getTitle(Resources resources) {
        return null;
    }

    /**
     * Marks loading as complete even when the fragment is not added, so a later onCreateView shows
     * the data. The first call copies the guides into a new list; later calls clear and refill
     * that same list, keeping its identity.
     */
    public void setGuides(List<? extends GuideGridCardModel> guides) {
        setInitialLoadingCompleted(true);
        if (mGuides == null) {
            mGuides = new ArrayList<GuideGridCardModel>(guides);
        } else {
            mGuides.clear();
            mGuides.addAll(guides);
        }
        if (isAdded()) {
            // This compares references. After a background load has reassigned mGuides, the
            // adapter may still hold the old list and needs the new one.
            if (mAdapter != null && mGuides != mAdapter.getDataSource()) {
                mAdapter.setDataSource(mGuides);
            }
            setupViewsPostLoading();
        }
    }

    @Override
    public View getMainScrollableView() {
        return mRecyclerView;
    }

    /**
     * Does nothing when the views are not bound. It shows only the loading indicator.
     */
    private void setupViewsPreLoading() {
        if (mRecyclerView != null && mLoadingIndicator != null) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyMessage.setVisibility(View.GONE);
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void setupViewsPostLoading() {
        if (mRecyclerView != null && mLoadingIndicator != null && mEmptyMessage != null) {
            // The adapter is attached here, lazily, so the grid has no adapter until the first
            // load finishes. onDestroyView detaches it again.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // The signed-in user id is refreshed on every pass so that the cards reflect sign-in
            // changes made since the last load.
            mAdapter.setCurrentUserId(UserAccountManager.getInstance().getSignedInUserId());

            // An empty adapter shows the subclass's empty message instead of the grid. Only a
            // non-empty grid is notified of the data change.
            boolean isEmpty = mAdapter.isEmpty();
            if (isEmpty) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyMessage.setText(onGetEmptyMessage());
                mEmptyMessage.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyMessage.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
            // The loading indicator is hidden in both the empty and the non-empty case.
            mLoadingIndicator.setVisibility(View.GONE);
        }
    }

    protected boolean isInitialLoadingCompleted() {
        return mInitialLoadingCompleted;
    }

    protected final RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    protected final GuideGridCardModelAdapter getAdapter() {
        return mAdapter;
    }

    protected List<GuideGridCardModel> getGuides() {
        // Returns a read-only view backed by the live list, so later refills made by setGuides
        // show through it. It returns an empty list when nothing has been loaded yet.
        return mGuides == null ? Collections.<GuideGridCardModel>emptyList() :
                Collections.<GuideGridCardModel>unmodifiableList(mGuides);
    }

    protected void startGuidesLoading() {
        // An AsyncTask instance can run only once, so each new load needs a fresh task. A task
        // that is pending or running is left alone. THREAD_POOL_EXECUTOR lets the load run
        // alongside other AsyncTasks instead of queuing on the serial default executor.
        if (mLoadGuidesTask == null || mLoadGuidesTask.getStatus() == AsyncTask.Status.FINISHED) {
            mLoadGuidesTask = new LoadGuidesTask();
            mLoadGuidesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Called when the fragment needs to load the list of guides to display
     *
     * @param initial whether this is the initial load or not
     * @return this method should return a non-null list, or an empty list if no
     * guides should be loaded
     */
    protected List<GuideGridCardModel> onLoadGuides(boolean initial) {
        // The default returns an empty list, which leads to the empty message being shown.
        return new ArrayList<GuideGridCardModel>();
    }

    /**
     * Called immediately after the guide loading process is complete.
     */
    protected void onGuideLoadingComplete() {}

    /**
     * Returns a user-friendly message to be displayed when there are no
     * guides to display
     */
    protected String onGetEmptyMessage() {
        // The default is an empty string, so the empty-message view shows no text unless a
        // subclass overrides this.
        return "";
    }

    @Override
    public void onRefresh() {
        // Stub for subclasses to implement
    }

    /**
     * Returns whether this fragment supports the swipe-to-refresh gesture
     * @return {@code true} if the swipe-to-refresh gesture is supported, {@code false} otherwise
     */
    protected boolean supportsSwipeRefresh() {
        // The default is false, which keeps the gesture disabled in onCreateView.
        return false;
    }

    /**
     * Sets the swipe refresh layout's refresh state
     * @param refreshing whether or not a refresh operation is taking place
     */
    protected final void setRefreshing(boolean refreshing) {
        // Only valid between onCreateView and onDestroyView, because the field is set to null when
        // the view is destroyed.
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a pool
     * thread.
     */
    private class LoadGuidesTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            setupViewsPreLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Passes true until the first completion. For example, the first load calls
            // onLoadGuides(true); after onPostExecute or setGuides, later loads call
            // onLoadGuides(false).
            mGuides = onLoadGuides(!mInitialLoadingCompleted);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mAdapter.setDataSource(mGuides);
            // The flag is set before the views are updated and before the hook runs, so subclasses
            // see isInitialLoadingCompleted as true inside onGuideLoadingComplete.
            setInitialLoadingCompleted(true);
            setupViewsPostLoading();
            onGuideLoadingComplete();
        }
    }

    /**
     * The guide opens only when this fragment is user-visible and an update waiting dialog was
     * actually dismissed. This pairs with the dialog that openGuide shows while an update is in
     * progress.
     */
    public synchronized void onEventMainThread(SingleGuideAppGuideUpdatedEvent event) {
        if (getUserVisibleHint() && SingleGuideAppUtils.dismissUpdateWaitingDialog(
                getActivity())) {
            openGuide(event.getGuide());
        }
    }

    private void openGuide(final Guide guide) {
        // In a single-guide app with an update running, the guide does not open yet. A waiting
        // dialog is shown, and the updated event reopens the guide later.
        if (SingleGuideAppUtils.isSingleGuideApp(getActivity()) && SingleGuideAppUtils
                .isUpdateInProgress()) {

            SingleGuideAppUtils.showUpdateWaitingDialog(getDialogManager(), getActivity());
        } else {
            GuideManager guideManager = GuideManager.getInstance();
            final GuideDataModel dataModel = guideManager.getCurrentGuideList()
                    .getGuideDataModel(guide.getGuideId());
            // For guides where isValue holds, a stored key that differs from calculateGuideKey is
            // reported as corrupt data. The user can then delete the guide and repurchase it.
            if (dataModel != null && dataModel.isValue() &&
                    !guideManager.getCurrentGuideList().getGuideDataModel(guide.getGuideId()).getKey()
                            .equals(guideManager.calculateGuideKey(dataModel))) {
                ActivityHelper.lockOrientation(getActivity());
                getDialogManager()
                        .showQuestion(null,
                                getString(R.string.common_corrupt_data),
                                getString(R.string.restore_purchase_fragment_restore_now),
                                getString(R.string.dialog_cancel))
                        .setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Only the positive button starts the delete; cancel just
                                    // closes the dialog.
                                    deleteGuideAndOpenPurchase(dataModel);
                                }
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override public void onDismiss(DialogInterface dialog) {
                                ActivityHelper.unlockOrientation(getActivity());
                            }
                        });
            } else {
                // The guide passed the check or is not a value guide, so it opens through
                // GuideStartActivity.
                startActivity(GuideStartActivity.newIntent(guide, getActivity()));
            }
        }
    }

    private void deleteGuideAndOpenPurchase(final GuideDataModel dataModel) {
        // Without an internet connection the user sees only a generic error toast.
        if (!isInternetConnectionAvailable(null)) {
            showGenericErrorToast();
        } else {
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();
            // The background step deletes the guide through DeleteGuideTask, removes the
            // CloudGuide row that matches both the guideId and the linkedUserId, syncs down again,
            // and returns whether the guide is accessible once more. Any failure along the way
            // returns false.
            Asyncer.doAsync(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    final DeleteGuideTask deleteTask = new DeleteGuideTask(
                            dataModel.getTransientGuide(), getApplicationContext());
                    deleteTask.performTaskWork();

                    // Returning early keeps the database row when the file deletion failed.
                    if (!deleteTask.isSuccess()) {
                        return false;
                    }

                    try {
                        DeleteBuilder<CloudGuide, Void> deleteBuilder = DBHelperFactory
                                .getHelper(DatabaseType.CORE).getCloudGuideDao().deleteBuilder();
                        deleteBuilder.where().eq("guideId", dataModel.getGuideId()).and()
                                .eq("linkedUserId", dataModel.getLinkedUserId());
                        deleteBuilder.delete();
                    } catch (Exception e) {
                        // A failure to delete the row is logged and reported as false, which sends
                        // the user to restore purchases.
                        TwLog.e(AbstractGuideGridFragment.class, "Failed to remove guide row!", e);
                        return false;
                    }

                    GuideManager guideManager = GuideManager.getInstance();
                    guideManager.syncDown(dataModel.getLinkedUserId(), true, getLanguage());
                    // Success means only that the guide is accessible again after the sync, not
                    // merely that the delete steps worked.
                    return guideManager.getCurrentGuideList()
                            .isAccessible(dataModel.getGuideId(), dataModel.getLinkedUserId());
                }
            }, new Consumer<Boolean>() {
                @Override public void consume(Boolean success) {
                    dismissWaitingDialog();
                    ActivityHelper.unlockOrientation(getActivity());
                    // On failure the user is sent to restore purchases; on success the purchase
                    // screen opens for the guide.
                    if (!success) {
                        startActivity(
                                RestorePurchasesActivity.newIntent(true, true, getApplicationContext()));
                    } else {
                        startActivity(PurchaseActivity.newPurchaseIntent(dataModel.getTransientGuide(),
                                PurchaseSource.GUIDE_PURCHASE, getActivity()));
                    }
                }
            });
        }
    }

    @Override
    public boolean onItemPopupMenuClicked(final int itemPosition, MenuItem menuItem) {
        boolean itemClickHandled = false;

        switch (menuItem.getItemId()) {
            case R.id.action_copyright:
                final GuideGridCardModel item = mAdapter.getItem(itemPosition);
                // Cards that are not GuideCardModel instances have no guide ID, so an error toast
                // is shown and the case is logged.
                if (!(item instanceof GuideCardModel)) {
                    showGenericErrorToast();
                    TwLog.w(getClass(), "Clicked card at position " + itemPosition + " is not a " +
                        "guide, can't show image copyright info!");
                    break;
                }

                final GuideCardModel guideCard = (GuideCardModel)item;
                final GuideDataModel guideData = guideCard.getGuideDataModel();
                if (guideData == null) {
                    showGenericErrorToast();
                    TwLog.w(getClass(), "Guide card at position " + itemPosition + " has a null" +
                        " data model, can't show image copyright info!");
                    break;
                }

                // The action counts as handled only when a guide ID was found and the request was
                // started.
                showCopyrightInfo(guideData.getGuideId());
                itemClickHandled = true;

                break;
        }

        return itemClickHandled;
    }

    /**
     * Sends a request to the API server to get the relevant photo attribution information for
     * the guide whose ID is given, and shows the author name in a dialog window if the request
     * is successful. A generic error message will be shown if the request attempt fails.
     * @param guideId the ID of the guide to get the image attribution info for
     */
    private void showCopyrightInfo(final int guideId) {
        // Nothing happens offline except the network-error message passed to the check.
        if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            getNetworkManager().executeAsync(
                new GetImageInfoRequest(guideId, getApplicationContext()),
                new ConnectionListener<GetImageInfoResponse>() {
                    @Override
                    public void onStart(Request<GetImageInfoResponse> request) {
                        // Stub implementation
                    }

                    @Override
                    public void onCancel(Request<GetImageInfoResponse> request) {
                        // Stub implementation
                    }

                    @Override
                    public void onError(Request<GetImageInfoResponse> request, Exception exception) {
                        // Callbacks can arrive after the fragment is detached, so the error is
                        // shown only while it is still added.
                        if (isAdded()) {
                            showGenericErrorToastOnUiThread();
                        }
                    }

                    @Override
                    public void onFinish(Request<GetImageInfoResponse> request,
                                         final GetImageInfoResponse response) {
                        if (isAdded()) {
                            // A response whose API status is not OK is reported with a generic
                            // error toast.
                            if (!response.isApiStatusOK()) {
                                showGenericErrorToastOnUiThread();
                            } else {
                                final String author = response.getAuthor();
                                // The author is read on the network callback thread and then shown
                                // on the UI thread. An empty or null author counts as an error.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (TextUtils.isEmpty(author)) {
                                            showGenericErrorToast();
                                            TwLog.w(getClass(), "Guide with ID " + guideId +
                                                " has a null or empty author name, can't show" +
                                                " image copyright info!");
                                        } else {
                                            getDialogManager().showInfo(
                                                    getString(R.string.common_copyright),
                                                    response.getAuthor());
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            );
        }
    }

    /**
     * Synchronized, and it writes a volatile field. It is called from setGuides and from
     * onPostExecute.
     */
    private synchronized void setInitialLoadingCompleted(boolean initialLoadingCompleted) {
        mInitialLoadingCompleted = initialLoadingCompleted;
    }

    /**
     * Acts only while the fragment is visible. It releases the orientation lock and the waiting
     * dialog, then shows an error toast.
     */
    public void onEventMainThread(AcquireGuideFailedEvent event) {
        if (isVisibleToUser()) {
            ActivityHelper.unlockOrientation(getActivity());
            dismissWaitingDialog();
            showGenericErrorToast();
        }
    }

    /**
     * Acts only while the fragment is visible. It looks up the cached server-listed guide for the
     * event's guide ID in the current language, then hands it to the purchase presenter to start
     * the download.
     */
    public void onEventMainThread(AcquireGuideSuccessfulEvent event) {
        if (isVisibleToUser()) {
            getActivity();
            Guide guide = GuideManager.getInstance().getCachedServerListedGuide(
                event.getGuideId(), getLanguage());
            dismissWaitingDialog();
            TwLog.i("REALFREEMIUM", "Starting download from guide list fragment");
            mPurchasePresenter.startRealFreemiumDownload(guide);
        }
    }
}
