/*
 * Lets the user restore earlier in-app purchases and shows them as a list of cards. A tap on the
 * restore button, or the auto-start argument, calls the inherited retrievePurchasedItems. The
 * store result arrives in onInAppInformationRetrieved or onBillingNotSupported, which hand a
 * purchase list to GuideManager's asynchronous restore. GuideManager answers through EventBus with
 * a success or failure event, handled on the main thread. Screen orientation stays locked from the
 * request until a handler or dialog releases it. Two saved flags decide whether leaving the screen
 * restarts MainActivity on its guides page.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.guide.GuideRestoredPurchaseCardModel;
import com.garsavex.activities.guide.PackageRestoredPurchaseCardModel;
import com.garsavex.activities.guide.RestoredPurchaseCardModel;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.adapters.RestorePurchasesListAdapter;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.guide.RestorePurchasesFailedEvent;
import com.garsavex.guide.RestorePurchasesSuccessfulEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.RestoredPurchaseCardModelDateExtractor;
import com.garsavex.view.DividerItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RestorePurchasesFragment extends AbstractGuideBillingFragment
{

    /**
     * Read only when there is no saved state, so a recreated fragment does not start a second
     * restore.
     */
    public static final String KEY_START_RESTORE_AUTOMATICALLY = "KEY_START_RESTORE_AUTOMATICALLY";

    private RecyclerView mRecyclerView;
    private RestorePurchasesListAdapter mAdapter;
    private View mButtonRestore;
    /**
     * Set by the success event, even when nothing was found; together with
     * mReturnToGuideListAfterRestore it makes up-navigation and back restart MainActivity.
     */
    private boolean mPurchasesRestored;

    private TextView mDescription;

    private boolean mReturnToGuideListAfterRestore;

    /**
     * Tag of the header card that is always placed first in the result list.
     */
    private static final String TEXT_CARD_TAG_RESULT_MESSAGE = "RESULT_MESSAGE";
    public static final String
                               KEY_RETURN_TO_GUIDE_LIST_AFTER_RESTORE
                                       = "RETURN_TO_GUIDE_LIST_AFTER_RESTORE";
    public static final String KEY_PURCHASES_RESTORED = "KEY_PURCHASES_RESTORED";

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.fragment_restore_purchases;
    }



    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so it outlives view recreation; it is attached
        // to the RecyclerView only once a restore succeeds.
        mAdapter = new RestorePurchasesListAdapter(getActivity());

        setHasOptionsMenu(true);
        // Must run before the auto-start check so the flags are set before any restore result can
        // arrive.
        parseArguments(savedInstanceState);

        if (savedInstanceState == null
                && getArguments() != null
                && getArguments().getBoolean(KEY_START_RESTORE_AUTOMATICALLY)) {
            retrievePurchasedItems();
        }
    }



    /**
     * Prefers the saved state over the arguments so that a restored mPurchasesRestored survives
     * recreation; both flags default to false when neither bundle has them.
     */
    private void parseArguments(final Bundle savedInstanceState)
    {
        final Bundle arguments;

        if (savedInstanceState != null) {
            arguments = savedInstanceState;
        } else {
            arguments = getArguments();
        }

        if (arguments != null) {
            mReturnToGuideListAfterRestore
                    = arguments.getBoolean(KEY_RETURN_TO_GUIDE_LIST_AFTER_RESTORE, false);
            mPurchasesRestored = arguments.getBoolean(KEY_PURCHASES_RESTORED, false);
        }
    }



    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mRecyclerView = (RecyclerView)findViewById(R.id.RestorePurchaseFragment_RecyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The 0.5dp divider is converted to pixels and truncated by the int cast: at density 3.0
        // it becomes 1.5, so 1px; at density 1.0 it becomes 0.5, so 0px.
        mRecyclerView.addItemDecoration(
                new DividerItemDecoration(
                        ContextCompat.getColor(getActivity(), R.color.list_item_divider),
                        (int)TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                0.5f,
                                getResources().getDisplayMetrics())));
        mRecyclerView.setHasFixedSize(true);

        mButtonRestore = findViewById(R.id.RestorePurchaseFragment_RestoreButton);
        mButtonRestore.setOnClickListener(this);

        mDescription = (TextView)findViewById(R.id.RestorePurchaseFragment_Description);

        // Registered with the view and unregistered in onDestroyView, because the event handlers
        // touch the view fields that are nulled there.
        EventBus.getDefault().register(this);

        return mContentView;
    }



    @Override
    public void onStart()
    {
        super.onStart();

        // Refreshed on every start, so the adapter uses whichever user is signed in at that
        // moment.
        mAdapter.setCurrentUserId(UserAccountManager.getInstance().getSignedInUserId());
    }



    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The same boolean resource also decides whether the result dialogs offer a help button.
        if (getResources().getBoolean(R.bool.restore_purchases_show_help_action)) {
            inflater.inflate(R.menu.menu_restore_purchases_fragment, menu);
        }
    }



    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up-navigation restarts MainActivity only after a restore has succeeded in a flow
                // that asked for it; the fragment finishes in every case.
                if (mReturnToGuideListAfterRestore && mPurchasesRestored) {
                    returnToGuideList();
                }
                finish();
                break;
            case R.id.action_help:
                // The help page is external, so without a network only an info dialog is shown.
                if (!getNetworkManager().isActiveNetworkConnected()) {
                    getDialogManager().showInfo(
                            getString(R.string.dialog_need_to_go_online));
                } else {
                    startActivity(ActivityHelper.createExternalUrlIntent(
                            getString(R.string.zendesk_restore_purchases_help_url)));
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }



    @Override
    public void onDestroyView()
    {
        // Unregistering first ensures no event handler runs against the views that are cleared
        // next.
        EventBus.getDefault().unregister(this);

        mRecyclerView = null;
        mDescription = null;
        mButtonRestore = null;

        super.onDestroyView();
    }



    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored as Boolean objects; parseArguments reads them back with getBoolean on the next
        // creation.
        outState.putSerializable(KEY_RETURN_TO_GUIDE_LIST_AFTER_RESTORE,
                mReturnToGuideListAfterRestore);
        outState.putSerializable(KEY_PURCHASES_RESTORED, mPurchasesRestored);
    }



    @Override
    public void refreshAfterPurchase(final Bundle purchaseInformation)
    {
        // Empty
    }



    @Override
    public void onClick(final View view)
    {
        switch (view.getId()) {
            case R.id.RestorePurchaseFragment_RestoreButton:
                // A restore starts only when this check returns true; it is passed the network
                // error text.
                if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                    retrievePurchasedItems();
                }
                break;
        }
    }



    @Override
    public void onBillingNotSupported()
    {
        // Without billing the restore still runs, with an empty store purchase list.
        restoreAsync(Collections.<InAppPurchaseInformation>emptyList());
    }



    @Override
    public void onInAppInformationRetrieved(
            final List<InAppPurchaseInformation> allPlayPurchases)
    {
        // A result arriving after the view is gone is dropped, since the dialog manager and views
        // are tied to the view.
        if (!isViewDestroyed()) {
            // A null list is treated as a network failure: the open dialog is dismissed and an
            // error is shown, and no restore is started.
            if (allPlayPurchases == null) {
                final IDialogManager dialogManager = getDialogManager();
                dialogManager.dismissDialog();
                dialogManager.showError(getString(R.string.common_network_error));
            } else {
                super.onInAppInformationRetrieved(allPlayPurchases);
                restoreAsync(allPlayPurchases);
            }
        }
    }



    /**
     * Locks orientation and shows the waiting dialog; both are undone by whichever
     * RestorePurchasesFailedEvent or RestorePurchasesSuccessfulEvent follows.
     */
    private void restoreAsync(final List<InAppPurchaseInformation> allOwnedItems)
    {
        ActivityHelper.lockOrientation(getActivity());

        showWaitingDialog();

        GuideManager.getInstance().restorePurchasesAsync(
                allOwnedItems,
                false,
                UserAccountManager.getInstance().getSignedInUserId(),
                getLanguage());
    }



    /**
     * Locks orientation again for the dialog's lifetime and unlocks it on dismiss; the neutral
     * help button exists only when the help resource is true.
     */
    private void showInfoWithRestorePurchaseHelpOption(final String message)
    {
        ActivityHelper.lockOrientation(getActivity());
        getDialogManager().showPromptUser(
                null,
                message,
                null,
                getString(R.string.dialog_ok),
                null,
                getResources().getBoolean(R.bool.restore_purchases_show_help_action)
                        ? getString(R.string.common_help) : null)
                .setOnClickListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which)
            {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    startActivity(ActivityHelper.createExternalUrlIntent(
                            getString(R.string.zendesk_restore_purchases_help_url)));
                }
            }
        })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(final DialogInterface dialog)
            {
                ActivityHelper.unlockOrientation(getActivity());
            }
        });
    }



    /**
     * The failure path unlocks and dismisses the waiting dialog before the message dialog takes
     * over the orientation lock.
     */
    public void onEventMainThread(final RestorePurchasesFailedEvent event)
    {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showInfoWithRestorePurchaseHelpOption(
                getString(R.string.restore_purchase_fragment_error_message));
    }



    /**
     * Marks the purchases as restored before checking the results, so the return-to-guides
     * behaviour applies even when nothing was found.
     */
    public void onEventMainThread(final RestorePurchasesSuccessfulEvent event)
    {
        mPurchasesRestored = true;
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();

        final List<GuideRestoredPurchase> guides = event.getGuideRestoredPurchases();
        final List<PackageRestoredPurchase> packages = event.getPackageRestoredPurchases();

        final int size1 = guides.size();
        final int size2 = packages.size();
        // With no guides and no packages the list stays hidden and only a dialog explains the
        // result.
        if (size1 == 0 && size2 == 0) {
            showInfoWithRestorePurchaseHelpOption(
                    getString(R.string.restore_purchase_fragment_no_purchases_found));
        } else {
            // One extra slot of capacity for the header card added after sorting; for example, 2
            // guides and 3 packages give a capacity of 6.
            final List<RestoredPurchaseCardModel> cards = new ArrayList<>(size1 + size2 + 1);

            for (int i = 0; i < size2; ++i) {
                cards.add(new PackageRestoredPurchaseCardModel(packages.get(i)));
            }
            for (int i = 0; i < size1; ++i) {
                cards.add(new GuideRestoredPurchaseCardModel(guides.get(i)));
            }

            // Sorting by the date each card yields through the extractor interleaves package and
            // guide cards, so the add order above does not decide their final order.
            Collections.sort(
                    cards,
                    ComparatorFactory.newDateComparator(
                            new RestoredPurchaseCardModelDateExtractor(),
                            false));

            // Inserted after the sort so the success message always stays at index 0, whatever the
            // dates are.
            cards.add(
                    0,
                    new TextCardModel(
                            TEXT_CARD_TAG_RESULT_MESSAGE,
                            getString(R.string.restore_purchase_fragment_success)));

            // Once results are shown, the intro text and the restore button are hidden.
            mDescription.setVisibility(View.GONE);
            mButtonRestore.setVisibility(View.GONE);

            // The adapter is attached only on the first success, or after the view was recreated,
            // instead of being reset on every event.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }

            mAdapter.setDataSource(cards);
            mAdapter.notifyDataSetChanged();
        }
    }



    @Override
    public boolean onBackPressed()
    {
        // Back restarts MainActivity under the same condition as up-navigation, then still defers
        // to the parent's handling.
        if (mPurchasesRestored && mReturnToGuideListAfterRestore) {
            returnToGuideList();
        }


        return super.onBackPressed();
    }



    /**
     * Clears the task and starts MainActivity fresh; the event is posted sticky so the new
     * activity can receive it after it registers and open the guides page.
     */
    private void returnToGuideList()
    {
        final Intent restartIntent = new Intent(getActivity(), MainActivity.class);
        restartIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(restartIntent);
        EventBus.getDefault().postSticky(
                new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
    }

}
