/*
 * Shows one saved pin (a place list item) with editable sections, a trip button and a navigate
 * button, and lets the user change its icon, address, notes and name. onCreate reads the arguments
 * and registers on the EventBus. onCreateView binds the views, then loads the item from the core
 * database off the main thread and builds the trip panel and content sections from it. Until that
 * load ends, mPlaceListItem and tripPanel are null, so many methods check them or isViewDestroyed
 * first. Edits change the in-memory item and are saved through UpdatePlaceListItemDataTask, and
 * the added-to-trip count is kept current through EventBus events. onPause records the scroll
 * position, onDestroyView drops the view references, and onDestroy unregisters from the bus.
 */
package com.garsavex.activities.placedetail;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.tripplanner.DetermineAddedToTripCountTask;
import com.garsavex.activities.tripplanner.DeterminedAddedToTripCountEvent;
import com.garsavex.activities.tripplanner.ItemAddedToPlaceListEvent;
import com.garsavex.activities.tripplanner.ItemRemovedFromPlaceListsEvent;
import com.garsavex.activities.tripplanner.SimplePlaceListItemProvider;
import com.garsavex.activities.tripplanner.TripManagementPanel;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.activities.tripplanner.UpdatePlaceListItemDataTask;
import com.garsavex.ads.AdType;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.TripFilterOption;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.location.ElneViaAddress;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * A fragment which displays a GarsaVex pin detail screen.
 */
public class PinDetailFragment extends AbstractFragment
        implements PlaceDetailTitleEditListener {

    /**
     * Alpha for the navigate icon when the item lacks a latitude or longitude; set in
     * updateNavigateButtonEnabled.
     */
    public static final float BUTTON_DISABLED_ALPHA = .5f;

    /**
     * Alpha for the navigate icon when both coordinates are present.
     */
    public static final float BUTTON_ENABLED_ALPHA = 1f;

    //Bundle keys
    private static final String KEY_GUIDE = "GUIDE";

    /**
     * The same key serves the saved state and the arguments: parseArguments reads the factor from
     * whichever bundle it uses, and onSaveInstanceState writes it.
     */
    private static final String KEY_SCROLL_FACTOR = "SCROLL_VIEW_POSITION";

    //Permission request code
    private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE =
            1;

    //Views
    private ScrollView mScrollView;

    /**
     * Its background is cleared in onDestroyView before the reference is dropped.
     */
    private View mCoverContainer;

    /**
     * Holds the navigate and trip buttons. It is hidden in limited mode or when the resource flag
     * is off, and applyColorSet paints its background in the primary color.
     */
    private View mButtonToolbar;

    private ImageView mCoverImage;

    /**
     * Shows the drawable of the selected pin type over the cover. It is tinted with the fragment's
     * primary color and swapped as soon as another icon is tapped.
     */
    private ImageView mCustomPinCoverImage;

    /**
     * Colored with the primary color in applyColorSet.
     */
    private View mCoverImageScrim;

    /**
     * Built only after the background load succeeds and null before that, so onResume and the trip
     * button click check it.
     */
    private TripManagementPanel tripPanel;

    /**
     * May be null when the layout has no such container; the trip panel is then placed in the
     * content container.
     */
    private ScrollView tripPanelContainer;

    /**
     * Shows either the plain add-to-trip label or the formatted count, chosen in
     * updateMangeTripsButtonText.
     */
    private TextView mTripText;

    private ImageView mNavigateIcon;

    private TextView mNavigateText;

    /**
     * Inflated on the first edit and reused for later edit dialogs. onDestroyView drops it when an
     * edit dialog is still open.
     */
    private EditText mDataEditText;

    /**
     * Emptied and released in onDestroyView.
     */
    private ViewGroup mColorOverlayContainer;

    //Views that should be colored in color primary on update
    private List<TextView> mColorPrimaryTextViews;

    //Views that should be colored in color primary dark on update
    private List<TextView> mColorPrimaryDarkTextViews;

    //Permission helper
    private PermissionHelper mPermissionHelper;

    //Tells whether the fragment is in limited mode
    private boolean mLimitedMode;

    //Parent color
    private int mPrimaryColor;

    //Specifies the scroll factor (0,1) from which the fragment should be scrolled to
    private float mScrollFactor;

    /**
     * Its getData() UUID is the database id used to load the item. It is also the key used to
     * match trip-count and place-list events to this fragment.
     */
    private PlaceDetailItem<UUID> mPlaceDataDetailItem;

    /**
     * Null until the background query in onCreateView finishes.
     */
    private PlaceListItem mPlaceListItem;

    private Guide mGuide;

    /**
     * Optional. When present, showOnMap passes a trip filter built from it to the map.
     */
    private PlaceList mPlaceList;

    /**
     * Set from DeterminedAddedToTripCountEvent and then adjusted by add and remove events.
     * Decrements stop at zero.
     */
    private int mAddedToTripCount;

    /**
     * Set when an edit dialog opens and cleared when it is dismissed. onDestroyView uses it to
     * know whether a dialog must be closed.
     */
    private PlaceListItemDataType mPendingDataTypeEdit;

    /**
     * The hosting activity, cast in onAttach and cleared in onDetach.
     */
    private PlaceDetailListener mPlaceDetailListener;


    /**
     * False until the first tap on the ElneVia section. After that, rebuilds of the content
     * container show the words instead of the label. It is not written to the saved state.
     */
    private boolean mIsWhat3WordVisible;



    /**
     * Represents various sections in the items detail view screen.
     */
    private enum PinDetailSection
    {
        /**
         * Declaration order is display order, because updateContentContainer walks values() and
         * adds each section that yields a view.
         */
        ICON,
        /**
         * Present only when getAdView decides ads may be shown.
         */
        NATIVE_BANNER,
        /**
         * Omitted when the item has no address string.
         */
        ADDRESS,
        /**
         * Omitted when reverse geocoding the item's location gives ElneViaAddress.EMPTY.
         */
        ELNEVIA,
        /**
         * Omitted when the item has no notes string.
         */
        NOTES
    }

    @Override
    protected int getContentViewResourceId()
    {
        // The layout whose views onCreateView looks up by id.
        return R.layout.fragment_pin_detail;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        mPermissionHelper = new PermissionHelper();
        // Shows "add to trip" until DeterminedAddedToTripCountEvent reports the real count.
        mAddedToTripCount = 0;

        // Runs before the view exists, so onCreateView already has the color and limited-mode
        // flag.
        parseArguments( savedInstanceState );

        mColorPrimaryTextViews = new ArrayList< TextView >();
        mColorPrimaryDarkTextViews = new ArrayList< TextView >();

        // Without this, onCreateOptionsMenu would not be called and the map action could not
        // appear.
        setHasOptionsMenu( true );
        // Registration lasts from onCreate to onDestroy, longer than the view does. For that
        // reason updateMangeTripsButtonText checks isViewDestroyed before touching mTripText.
        EventBus.getDefault().register( this );
    }

    private void parseArguments( Bundle savedInstanceState )
    {
        // Guide, detail item and place list always come from the fragment arguments. Color,
        // limited mode and scroll factor come from the saved state when there is one; all three
        // are written back in onSaveInstanceState.
        Bundle arguments = savedInstanceState == null ? getArguments() : savedInstanceState;

        mGuide = (Guide) getArguments().getSerializable( KEY_GUIDE );
        mPlaceDataDetailItem = (PlaceDetailItem<UUID>) getArguments().getSerializable( "FRAGMENT_PLACE_DETAIL_ITEM" );
        mPlaceList = (PlaceList) getArguments().getSerializable( "PARENT_PLACE_LIST" );
        // A missing color reads as 0, which validateArgsAndThrow rejects once the item has loaded.
        mPrimaryColor = arguments.getInt( "PARENT_COLOR" );
        mLimitedMode = arguments.getBoolean( "KEY_LIMITED_MODE" );
        mScrollFactor = arguments.getFloat( KEY_SCROLL_FACTOR );
    }

    /**
     * Called twice: by newInstance before the fragment exists, and after the background load. In
     * the second call, a null item means the query failed or found nothing, and the fragment
     * throws instead of showing an empty screen.
     */
    private static void validateArgsAndThrow( Guide guide, PlaceListItem placeListItem, int primaryColor )
    {
        if ( guide == null )
        {
            throw new IllegalArgumentException( "The passed guide must not be null!" );
        }
        if ( placeListItem == null )
        {
            throw new IllegalArgumentException( "The passed placeListItem must not be null" );
        }
        if ( primaryColor == 0 )
        {
            throw new IllegalArgumentException( "A default primary color must be passed!" );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Only these three values go into the saved state; guide, item and place list are always
        // re-read from the arguments.
        outState.putInt( "PARENT_COLOR", mPrimaryColor );
        outState.putBoolean( "KEY_LIMITED_MODE", mLimitedMode );

        // Holds the factor last computed in onPause, so a recreated fragment scrolls back to the
        // same relative position.
        outState.putFloat( KEY_SCROLL_FACTOR, mScrollFactor );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The base call comes first because the lookups below and the returned mContentView depend
        // on it.
        super.onCreateView( inflater, container, savedInstanceState );

        tripPanelContainer = (ScrollView) findViewById( R.id.trip_management_panel_container );

        mScrollView = (ScrollView) findViewById( R.id.PinDetailFragment_ScrollView );
        mButtonToolbar = findViewById( R.id.PinDetailFragment_ButtonToolbar );
        mCustomPinCoverImage = (ImageView) findViewById( R.id.PinDetailFragment_CustomPinCoverImage );
        final View navigateButton = mButtonToolbar.findViewById( R.id.PinDetailFragment_ButtonNavigate );
        mNavigateIcon = (ImageView) navigateButton.findViewById( R.id.PinDetailFragment_IconNavigate );
        mNavigateText = (TextView) navigateButton.findViewById( R.id.PinDetailFragment_TextNavigate );
        // Routing can be turned off per build through a boolean resource; the button is then
        // removed from the layout flow.
        navigateButton.setVisibility( getResources().getBoolean( R.bool.enable_routing ) ? View.VISIBLE : View.GONE );
        final View tripButton = mButtonToolbar.findViewById( R.id.PinDetailFragment_ButtonTrip );
        mTripText = (TextView) tripButton.findViewById( R.id.PinDetailFragment_TextTrip );
        // The count is still zero here, so this shows the plain add-to-trip label.
        updateMangeTripsButtonText();

        // Both buttons are handled in onClick by view id.
        navigateButton.setOnClickListener( this );
        tripButton.setOnClickListener( this );

        // The toolbar and its two shadows share one visibility, so no shadow is left showing
        // without its toolbar.
        final boolean showToolbar = !mLimitedMode && getResources().getBoolean( R.bool.poi_detail_show_button_toolbar );
        mButtonToolbar.setVisibility( showToolbar ? View.VISIBLE : View.GONE );
        findViewById( R.id.PinDetailFragment_ButtonToolbar_ShadowTop ).setVisibility( showToolbar ? View.VISIBLE : View.GONE );
        findViewById( R.id.PinDetailFragment_ButtonToolbar_ShadowBottom ).setVisibility( showToolbar ? View.VISIBLE : View.GONE );
        mCoverImageScrim = findViewById( R.id.PinDetailFragment_CoverImageScrim );
        mCoverContainer = findViewById( R.id.PinDetailFragment_CoverContainer );
        mColorOverlayContainer = (ViewGroup) findViewById( R.id.PinDetailFragment_ColorOverlayContainer );
        mCoverImage = (ImageView) findViewById( R.id.PinDetailFragment_CoverImage );
        // A tap on the cover opens the map without routing, via onClick.
        mCoverImage.setOnClickListener( this );

        // Colors the toolbar, scrim and pin image now. The header lists are still empty here;
        // headers get their color when updateContentContainer calls applyColorSet again.
        applyColorSet( new ColorManager.ColorSet( getPrimaryColor() ) );

        // The first runnable queries the item by UUID; the second builds everything that needs it.
        Asyncer.doAsync( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if ( mPlaceDataDetailItem != null )
                    {
                        // The detail item's data is the UUID primary key of the place list item.
                        mPlaceListItem = DBHelperFactory.getHelper( DatabaseType.CORE ).getPlaceListItemDao().queryForId( mPlaceDataDetailItem.getData() );
                    }
                }
                catch ( SQLException e )
                {
                    // The failure is only printed. mPlaceListItem stays null, and
                    // validateArgsAndThrow in the next runnable then throws.
                    e.printStackTrace();
                }
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                // The view may have been destroyed while the query ran; in that case nothing is
                // built.
                if ( !isViewDestroyed() )
                {
                    validateArgsAndThrow( mGuide, mPlaceListItem, mPrimaryColor );

                    // The predicate matches this item's id, the provider hands the panel this
                    // item, and the callback reruns the trip count after the panel changes
                    // membership.
                    tripPanel =
                            new TripManagementPanel(
                                    mGuide,
                                    new PlaceListItemIdPredicated( mPlaceListItem.getPlaceListItemId() ),
                                    new SimplePlaceListItemProvider( mPlaceListItem ),
                                    tripPanelContainer != null ? tripPanelContainer : (ViewGroup) findViewById( R.id.PinDetailFragment_ContentContainer ),
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            determineAddedToTripCountAsync();
                                        }
                                    } );

                    // An invisible tab skips the cover here; setUserVisibleHint loads it later,
                    // once the item exists and the cover is still empty.
                    if ( getUserVisibleHint() )
                    {
                        loadCoverImage();
                    }
                    // Enables navigation, rebuilds the menu and sections, reports the title and
                    // restores the scroll position.
                    updateViewsPostLoad();
                    // The result comes back as DeterminedAddedToTripCountEvent on the main thread.
                    determineAddedToTripCountAsync();
                }
            }
        } );

        return mContentView;
    }

    private void determineAddedToTripCountAsync()
    {
        // The task is keyed by item UUID, guide id and signed-in user id; the event handler
        // compares the same three values. The thread pool executor lets it run alongside other
        // AsyncTasks.
        new DetermineAddedToTripCountTask( mPlaceDataDetailItem.getData(), mGuide.getGuideId(),
                UserAccountManager.getInstance().getSignedInUserId() )
                .executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    private void updateMangeTripsButtonText()
    {
        if ( !isViewDestroyed() )
        {
            // Zero gives the plain label; for example, a count of 2 is formatted into the counted
            // string.
            if ( mAddedToTripCount == 0 )
            {
                mTripText.setText( R.string.trip_planner_add_to_trip );
            }
            else
            {
                mTripText.setText( getString( R.string.trip_planner_added_to_trip_count, mAddedToTripCount ) );
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread( DeterminedAddedToTripCountEvent event )
    {
        // Every registered fragment receives every event of this type, so events for other items,
        // guides or users are ignored.
        if ( event.isFor( mPlaceDataDetailItem.getData(), mGuide.getGuideId(),
                UserAccountManager.getInstance().getSignedInUserId() ) )
        {
            mAddedToTripCount = event.getAddedToTripCount();
            updateMangeTripsButtonText();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread( ItemRemovedFromPlaceListsEvent event )
    {
        // The zero check keeps the count from going negative, for example when a remove event
        // comes before the first count.
        if ( event.isFor( mPlaceDataDetailItem.getData() ) && mAddedToTripCount != 0 )
        {
            --mAddedToTripCount;
            updateMangeTripsButtonText();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread( ItemAddedToPlaceListEvent event )
    {
        // Each add event for this item raises the count by one, whichever list it was added to.
        if ( event.isFor( mPlaceDataDetailItem.getData() ) )
        {
            ++mAddedToTripCount;
            updateMangeTripsButtonText();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Logged on every resume, so returning from the map counts as another view.
        AnalyticsManager.getInstance().logScreenView( StaticScreenView.PIN_DETAIL, getActivity() );

        // Null until the background load has built the panel.
        if ( tripPanel != null )
        {
            tripPanel.refresh();
        }
    }

    @Override
    public void setUserVisibleHint( boolean isVisibleToUser )
    {
        super.setUserVisibleHint( isVisibleToUser );

        // Runs whatever the new visibility value is, but only once both the view and the loaded
        // item exist and the cover still has no drawable. This keeps the call from loading twice
        // or loading too early.
        if ( mCoverImage != null && mCoverImage.getDrawable() == null && mPlaceListItem != null )
        {
            loadCoverImage();
        }

        if ( isVisibleToUser )
        {
            // Visibility can change before the data loads; updateViewsPostLoad schedules the
            // tutorial again in that case.
            scheduleAddToTripTutorial();
        }
    }

    private void scheduleAddToTripTutorial()
    {
        // The one-second delay gives a pager tab time to lay out the toolbar before the button's
        // position is measured.
        if ( isAdded() && !isViewDestroyed() )
        {
            // If we are a tab of the parent view pager, the add to trip button will not
            // yet be visible -> the tutorial overlay cannot be initiated.
            mContentView.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again because the fragment may have been detached, or its view
                    // destroyed, during the delay.
                    if ( isAdded() && !isViewDestroyed() )
                    {
                        final View addToTripButton = findViewById( R.id.PinDetailFragment_ButtonTrip );
                        if ( addToTripButton != null )
                        {
                            Rect rect = new Rect();
                            addToTripButton.getGlobalVisibleRect( rect );
                            // A rect with zero height, zero width or a top of zero counts as not
                            // laid out; the tutorial is then skipped for this attempt.
                            if ( rect.height() != 0 && rect.width() != 0 && rect.top != 0 ) // has been laid out
                            {
                                // The overlay is anchored at the add-to-trip button and sized from
                                // the small list-thumbnail dimension.
                                showTutorialOverlay( PlaceDetailActivity.newAddToTripOnPlaceDetailOpenTutorial( mGuide ), addToTripButton,
                                        getResources().getDimensionPixelSize( R.dimen.square_size_list_item_thumbnail_small ), null );
                            }
                        }
                    }
                }
            }, 1000 );
        }
    }

    private void loadCoverImage()
    {
        // The cover always shows the fallback snapshot drawable, and the pin icon is drawn over it
        // by the separate image view.
        Glide.with( this ).load( R.drawable.bg_map_snapshot_fallback ).into( mCoverImage );

        // A missing pin type falls back to id 0, the same default getIconView uses when marking
        // the selected icon.
        Integer pinTypeId = mPlaceListItem.getIntData( PlaceListItemDataType.PIN_TYPE_ID );
        if ( pinTypeId == null )
        {
            pinTypeId = 0;
        }

        mCustomPinCoverImage.setImageResource( PlaceItemPinType.getById( pinTypeId ).getDrawableResId() );
    }

    @Override
    public void onPause()
    {
        // Without a view there is no position to record, and the previous factor is kept.
        if ( mScrollView == null )
        {
            super.onPause();
            return;
        }

        final int childHeight = mScrollView.getChildAt( 0 ).getHeight();
        // With an empty child the division would give NaN, so the previous factor is kept instead.
        if ( childHeight == 0 )
        {
            super.onPause();
            return;
        }

        // Stored as a fraction, not pixels. For example, scrollY 600 with a child height of 2400
        // gives 0.25, and updateViewsPostLoad multiplies it by the new height.
        mScrollFactor = (float) mScrollView.getScrollY() / childHeight;
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // An open edit dialog still points to mDataEditText from this view, so it is dismissed and
        // the pending state reset.
        if ( mPendingDataTypeEdit != null )
        {
            mPendingDataTypeEdit = null;
            mDataEditText = null;
            getDialogManager().dismissDialog();
        }

        // Do all things we can do to prevent cyclic references
        Glide.with( getApplicationContext() ).clear( mCoverImage );

        // The background is cleared before the container reference is dropped.
        mCoverContainer.setBackground( null );
        mCoverContainer = null;

        mCustomPinCoverImage = null;
        mScrollView = null;
        mButtonToolbar = null;
        mCoverImage = null;
        mCoverImageScrim = null;
        mTripText = null;
        mNavigateIcon = null;
        mNavigateText = null;

        // The header TextViews in these lists belong to the destroyed view. applyColorSet checks
        // isViewDestroyed before iterating them.
        mColorPrimaryTextViews.clear();
        mColorPrimaryTextViews = null;

        mColorPrimaryDarkTextViews.clear();
        mColorPrimaryDarkTextViews = null;

        // Removes any child views of the overlay container before the reference is dropped.
        mColorOverlayContainer.removeAllViews();
        mColorOverlayContainer = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Matches the registration in onCreate, so no event reaches the fragment after it is
        // destroyed.
        EventBus.getDefault().unregister( this );
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        super.onCreateOptionsMenu( menu, inflater );
        // Before the load, hasCoordinates is false. updateViewsPostLoad invalidates the menu so
        // this runs again once the item is known.
        if ( hasCoordinates() && !mLimitedMode )
        {
            inflater.inflate( R.menu.menu_action_map, menu );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case R.id.action_map:
                // Opens the map on this item without routing.
                showOnMap( false );
                return true;

            default:
                // Returning false lets the activity or other fragments handle the item.
                return false;
        }
    }

    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        try
        {
            // The host must implement the interface; notifyTitleListener reports the loaded title
            // to it.
            mPlaceDetailListener = (PlaceDetailListener) activity;
        }
        catch ( ClassCastException e )
        {
            // Rethrown with the activity's name so the failure shows which host lacks the
            // interface.
            throw new ClassCastException( activity.toString() + " must implement PlaceDetailListener interface!" );
        }
    }

    @Override
    public void onDetach()
    {
        // Cleared so a title reported after detach reaches no activity.
        mPlaceDetailListener = null;
        super.onDetach();
    }

    private boolean hasCoordinates()
    {
        // The item is loaded in the background; until then there are no coordinates.
        if ( mPlaceListItem == null )
        {
            return false;
        }
        final Double longitude = mPlaceListItem.getDoubleData( PlaceListItemDataType.LONGITUDE );
        final Double latitude = mPlaceListItem.getDoubleData( PlaceListItemDataType.LATITUDE );
        // Both coordinates must be set; a latitude without a longitude counts as no position.
        return longitude != null && latitude != null;
    }

    private void updateContentContainer()
    {
        // Rebuilds every section from the current item state; it runs after loading and after each
        // saved edit.
        final ViewGroup contentContainer = (ViewGroup) findViewById( R.id.PinDetailFragment_ContentContainer );
        findViewById( R.id.PinDetailFragment_ContentLoadingIndicator ).setVisibility( View.GONE );

        final int childCount = contentContainer.getChildCount();
        // Walks backward so each removal leaves the indices still to be visited unchanged. The
        // trip panel is the only child kept across rebuilds.
        for ( int i = childCount - 1; i >= 0; --i )
        {
            final View child = contentContainer.getChildAt( i );
            if ( child.getId() != R.id.trip_management_panel )
            {
                contentContainer.removeView( child );
            }
        }

        PinDetailSection[] elements = PinDetailSection.values();
        // Each section gets a shadow below it, and every section after the first also gets one
        // above it. For ICON and NOTES the order is ICON, down-shadow, up-shadow, NOTES,
        // down-shadow.
        boolean hasViewBefore = false;

        for ( PinDetailSection p : elements )
        {
            final View section = getView( p, contentContainer );
            if ( section == null )
            {
                continue;
            }

            if ( hasViewBefore )
            {
                contentContainer.addView( getActivity().getLayoutInflater().inflate(
                        R.layout.edge_shadow_bottom_to_top, contentContainer, false ) );
            }

            contentContainer.addView( section );

            contentContainer.addView( getActivity().getLayoutInflater().inflate(
                    R.layout.edge_shadow_top_to_bottom, contentContainer, false ) );

            hasViewBefore = true;
        }

        // The section builders have just added new header TextViews to the color lists; this
        // colors them.
        applyColorSet( new ColorManager.ColorSet( mPrimaryColor ) );
    }

    private View getView( PinDetailSection element, ViewGroup parent )
    {
        // A null result means the section is left out.
        switch ( element )
        {
            case ICON:
                return getIconView( parent );
            case NOTES:
                return getNotesView( parent );
            case ADDRESS:
                return getAddressView( parent );
            case NATIVE_BANNER:
                return getAdView( parent );
            case ELNEVIA:
                return getElneViaView( parent );
            default:
                // Reached only by a constant that has no builder.
                return null;
        }
    }

    private View getAddressView( ViewGroup parent )
    {
        PlaceListItemDataType dataType = PlaceListItemDataType.ADDRESS;

        final String address = mPlaceListItem.getStringData( dataType );
        if ( address == null )
        {
            // With no address the section is left out, so there is no field to tap and add an
            // address from here.
            return null;
        }

        final ViewGroup container = (ViewGroup) getActivity().getLayoutInflater().inflate(
                R.layout.poi_detail_section, parent, false );
        decorateSectionHeader( container, getString( R.string.common_address ) );

        final TextView addressView = (TextView) getActivity().getLayoutInflater().inflate(
                R.layout.poi_detail_flowing_text, parent, false );
        addressView.setHint( getString( R.string.pin_detail_hint_address ) );
        addressView.setText( address );
        // The data-type tag is what onClick checks to open the edit dialog for this field.
        addressView.setTag( dataType );
        addressView.setOnClickListener( this );

        container.addView( addressView );

        return container;
    }

    private View getElneViaView( ViewGroup parent )
    {
        // The item's location is reverse-geocoded into a words address. The result is compared by
        // reference with the EMPTY constant.
        final ElneViaAddress address = ElneViaSdkManager.getInstance()
                .reverseGeocode( mPlaceListItem.getAndroidLocation() );

        if ( address == ElneViaAddress.EMPTY )
        {
            return null;
        }

        View elneViaView = getActivity().getLayoutInflater()
                .inflate( R.layout.poi_detail_elnevia, parent, false );

        View imageView = elneViaView.findViewById( R.id.icon_tap_detector_elnevia );
        imageView.setOnClickListener( this );

        TextView textView = (TextView) elneViaView.findViewById( R.id.text );
        // Shows the fact label until the user taps once; after that, the words.
        if ( mIsWhat3WordVisible )
        {
            textView.setText( address.words );
        }
        else
        {
            textView.setText( getString( R.string.elnevia_address_fact_label ) );
        }
        // The tag holds the words as a String, so onClick's data-type check passes it by and the
        // id below selects the copy case.
        elneViaView.setTag( address.words );
        elneViaView.setId( R.id.elnevia_address_copy_on_tap_view );

        elneViaView.setOnClickListener( this );

        return elneViaView;
    }

    private void updatePlaceListItemDataAsync( PlaceListItemDataType... types )
    {
        // Passes the item and the changed field types to UpdatePlaceListItemDataTask, which runs
        // on the shared thread pool.
        new UpdatePlaceListItemDataTask( mPlaceListItem,
                Arrays.asList( types ) ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    private View getNotesView( ViewGroup parent )
    {
        PlaceListItemDataType dataType = PlaceListItemDataType.NOTES;

        final String note = mPlaceListItem.getStringData( dataType );
        if ( note == null )
        {
            // Missing notes hide the section the same way a missing address does.
            return null;
        }

        final ViewGroup container = (ViewGroup) getActivity().getLayoutInflater().inflate(
                R.layout.poi_detail_section, parent, false );
        decorateSectionHeader( container, getString( R.string.pin_detail_title_notes ) );

        final TextView noteView = (TextView) getActivity().getLayoutInflater().inflate(
                R.layout.poi_detail_flowing_text, parent, false );
        noteView.setHint( getString( R.string.pin_detail_notes_section_hint ) );
        noteView.setText( note );
        noteView.setTag( dataType );
        noteView.setOnClickListener( this );

        container.addView( noteView );

        return container;
    }

    private View getIconView( ViewGroup parent )
    {
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final ViewGroup container = (ViewGroup) layoutInflater.inflate(
                R.layout.poi_detail_section, parent, false );
        decorateSectionHeader( container, getString( R.string.pin_detail_title_icon ) );

        // With attachToRoot true, inflate returns the section container, not the icons layout; the
        // lookup below still finds the icon row inside it.
        final View iconsContainerView = layoutInflater.inflate(
                R.layout.pin_detail_icons_container, container, true );

        final ViewGroup iconsContainer = (ViewGroup) iconsContainerView.
                findViewById( R.id.PinDetailFragment_CustomIconContainer );

        // A missing pin type counts as id 0.
        Integer selectedPinTypeId = mPlaceListItem.getIntData( PlaceListItemDataType.PIN_TYPE_ID );

        if ( selectedPinTypeId == null )
        {
            selectedPinTypeId = 0;
        }

        // Every click listener shares this list to clear the previous selection.
        final List< View > iconsList = new ArrayList<>();

        for ( PlaceItemPinType pinType : PlaceItemPinType.values() )
        {
            final ImageView icon = (ImageView) layoutInflater.
                    inflate( R.layout.pin_detail_custom_icon_item, iconsContainer, false );

            iconsList.add( icon );

            // Only the icon whose id matches is selected; an unknown id leaves none selected.
            if ( pinType.getId() == selectedPinTypeId )
            {
                icon.setSelected( true );
            }

            // Every icon is tinted with the fragment's primary color.
            icon.setColorFilter( mPrimaryColor );
            icon.setImageResource( pinType.getDrawableResId() );
            icon.setTag( pinType );
            icon.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    // The tag holds the pin type set on the icon at build time, so the listener
                    // knows which icon was tapped.
                    final PlaceItemPinType pinType = (PlaceItemPinType) view.getTag();
                    // Stored as the decimal string of the id; for example, id 3 is stored as "3".
                    mPlaceListItem.setDataValue( String.valueOf( pinType.getId() ),
                            PlaceListItemDataType.PIN_TYPE_ID );

                    for ( View iconForReset : iconsList )
                    {
                        iconForReset.setSelected( false );
                    }
                    view.setSelected( true );

                    // The cover updates at once and the new id is saved in the background. The
                    // section is not rebuilt, because the selection state was already changed by
                    // hand.
                    mCustomPinCoverImage.setImageResource( pinType.getDrawableResId() );
                    updatePlaceListItemDataAsync( PlaceListItemDataType.PIN_TYPE_ID );
                }
            } );
            iconsContainer.addView( icon );
        }

        return container;
    }

    private View getAdView( ViewGroup parent )
    {
        // No ads for the "A" variant or for purchased guides
        if ( "A".equals( AbTestConfig.get().getVariant( "bannerVsNativeAds2" ) )
                || GuideManager.getInstance().getCurrentGuideList().isPurchased( mGuide.getGuideId(),
                UserAccountManager.getInstance().getSignedInUserId() ) )
        {
            return null;
        }

        // Only languages listed as native ads enabled get ads
        if ( !Arrays.asList( getResources().getStringArray( R.array.native_ads_enabled_languages ) ).contains( getLanguage().getKey() ) )
        {
            return null;
        }

        // The layout holds a loading indicator, and the ad view is added on top of it.
        final View native_ad_banner = getActivity().getLayoutInflater().inflate(
                R.layout.ssc_native_ad_banner_item, parent, false );
        final ProgressBar loading_indicator = (ProgressBar) native_ad_banner.findViewById( R.id.loading_indicator );

        // Created in code to fill the banner.
        final NativeExpressAdView adView = new NativeExpressAdView( getActivity() );

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

        adView.setLayoutParams( params );
        ( (ViewGroup) native_ad_banner ).addView( adView );

        final View capturedItemView = native_ad_banner;

        // Posted so the banner has been laid out and its width can be read.
        native_ad_banner.post( new Runnable()
        {
            @Override
            public void run()
            {
                adView.setAdUnitId( AdsHelper.getAdUnit(
                        adView.getContext().getApplicationContext(),
                        AdType.NATIVE_BANNER ) );
                // The width is converted from pixels to dp; for example, 1080 px at density 3.0
                // gives 360 dp, with a fixed height of 80 dp.
                adView.setAdSize( new AdSize(
                                (int) ( capturedItemView.getWidth() /
                                        capturedItemView.getResources().
                                                getDisplayMetrics().density ),
                                80
                        )
                );

                adView.setAdListener( new AdListener()
                {
                    @Override
                    public void onAdLoaded()
                    {
                        // The ad may finish loading after the fragment's view is gone; nothing is
                        // animated then.
                        if ( !isViewDestroyed() && isAdded() )
                        {
                            // The indicator fades out over 300 ms and is set to GONE after 400 ms,
                            // so the fade ends before it disappears.
                            loading_indicator.animate().alpha( 0.f ).setDuration( 300 ).start();
                            loading_indicator.postDelayed( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if ( !isViewDestroyed() && isAdded() )
                                    {
                                        loading_indicator.setVisibility( View.GONE );
                                    }
                                }
                            }, 400 );

                            // The ad starts transparent and fades in over the same 300 ms as the
                            // indicator fades out.
                            adView.setAlpha( 0.f );
                            adView.animate().alpha( 1.f ).setDuration( 300 ).start();
                        }
                    }
                } );

                final AdRequest.Builder adBuilder = new AdRequest.Builder();

                adView.loadAd( adBuilder.build() );
            }
        } );

        return native_ad_banner;
    }

    private void decorateSectionHeader( ViewGroup sectionContainer, String text )
    {
        final TextView headerText = (TextView) sectionContainer.findViewById( R.id.PoiDetailSection_HeaderText );
        headerText.setText( text );
        // Registering the header here lets applyColorSet give it the dark primary color.
        mColorPrimaryDarkTextViews.add( headerText );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    }

    @Override
    public void onClick( View v )
    {
        // The base class handles the click first, then this method dispatches on tag and id.
        super.onClick( v );
        final Object tag = v.getTag();

        // The address and notes fields carry their data type as tag and open the edit dialog.
        if ( tag != null && tag instanceof PlaceListItemDataType )
        {
            handleDataTypeFieldTap( (PlaceListItemDataType) tag );
            return;
        }

        switch ( v.getId() )
        {
            case R.id.elnevia_address_copy_on_tap_view:
                // The words are copied and shown in place. The flag keeps them shown after later
                // rebuilds.
                copyToClipboard( getString( R.string.elnevia_section_header ), v.getTag().toString() );
                mIsWhat3WordVisible = true;
                final TextView textView = (TextView) v.findViewById( R.id.text );
                textView.setText( v.getTag().toString() );
                break;

            case R.id.PinDetailFragment_ButtonNavigate:
                // The button stays clickable without coordinates and explains the problem instead.
                if ( !hasCoordinates() )
                {
                    getDialogManager().showInfo( getString( R.string.error_location_unknown ) );
                }
                else
                {
                    navigateTo();
                }
                break;

            case R.id.PinDetailFragment_ButtonTrip:
                // Before the load there is no panel, and the tap is ignored.
                if ( tripPanel == null )
                {
                    break;
                }
                if ( tripPanel.isShown() )
                {
                    tripPanel.hide();
                }
                else
                {
                    tripPanel.show();
                }

                if ( tripPanelContainer != null )
                {
                    // Scrolls the panel's container back to the top after the panel is shown or
                    // hidden.
                    tripPanelContainer.scrollTo( 0, 0 );
                }
                break;

            case R.id.PinDetailFragment_CoverImage:
                showOnMap( false );
                break;

            default:
                // Other ids, such as the ElneVia icon, need nothing beyond the base class
                // handling.
                return;
        }
    }

    private void copyToClipboard( CharSequence label, CharSequence message )
    {
        // The label names the clip and the message is the copied text; a toast confirms the copy.
        ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                .getSystemService( Context.CLIPBOARD_SERVICE );
        ClipData clip = ClipData.newPlainText( label, message );
        clipboard.setPrimaryClip( clip );
        Toast.makeText( getApplicationContext(), R.string.common_copied, Toast.LENGTH_LONG ).show();
    }

    private void handleDataTypeFieldTap( final PlaceListItemDataType type )
    {
        // Cleared by the dismiss listener below; onDestroyView reads it to close a dialog left
        // open.
        mPendingDataTypeEdit = type;

        String hint = null;

        // Address and notes get their own hints; any other type opens with a null hint.
        switch ( type )
        {
            case ADDRESS:
                hint = getString( R.string.pin_detail_hint_address );
                break;

            case NOTES:
                hint = getString( R.string.pin_detail_notes_section_hint );
                break;

            default:
                break;
        }

        // Created once and reused. Multi-line input with up to 100 lines lets long notes fit.
        if ( mDataEditText == null )
        {
            mDataEditText = (EditText) getActivity().getLayoutInflater().inflate(
                    R.layout.dialog_edit_text, null, false ).findViewById( R.id.Dialog_EditText );

            mDataEditText.setSingleLine( false );
            mDataEditText.setMaxLines( 100 );
        }

        // Prefilled with the current value, which is non-null because only existing fields are
        // tappable.
        mDataEditText.setText( mPlaceListItem.getStringData( type ) );
        // Posted so the selection is applied after the text is set and the view is shown; typing
        // then replaces the whole value.
        mDataEditText.post( new Runnable()
        {
            @Override
            public void run()
            {
                mDataEditText.setSelection( 0, mDataEditText.getText().length() );
            }
        } );

        // The parent of the edit text, its inflated dialog layout, is what the prompt shows.
        final AlertDialogFragment fragment = getDialogManager().showPromptUser( hint, null, (View) mDataEditText.getParent(),
                getString( R.string.action_save ), getString( R.string.dialog_cancel ), null );

        fragment.setOnClickListener( new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // Only Save stores the text; cancel and other buttons leave the item unchanged.
                if ( which != DialogInterface.BUTTON_POSITIVE )
                {
                    return;
                }

                // The text is trimmed before saving; for example, "  Cafe  " is saved as "Cafe".
                // An empty result is stored as an empty string, so the section stays visible.
                mPlaceListItem.setDataValue( mDataEditText.getText().toString().trim(), type );
                updateContentContainer();
                updatePlaceListItemDataAsync( type );
            }
        } ).setOnDismissListener( new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss( DialogInterface dialog )
            {
                mPendingDataTypeEdit = null;
            }
        } );

        // Opens the keyboard with the dialog so the user can type at once.
        fragment.setWindowSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
    }

    private void navigateTo()
    {
        // Continues only when checkAndRequest returns true. Otherwise the answer comes back
        // through onRequestPermissionsResult with this request code.
        if ( mPermissionHelper.checkAndRequest( Manifest.permission.ACCESS_FINE_LOCATION,
                PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE,
                getString( R.string.permission_rationale_location ),
                getString( R.string.error_location_unknown ), this ) )
        {
            LocationManager locationManager = LocationManager.getInstance();
            Location lastLocation = locationManager.getLastKnownLocation();
            // With no known location, a dialog asks for location access and calls navigateTo again
            // through its callback.
            if ( lastLocation == null )
            {
                new LocationRequiredDialog( locationManager, getActivity(), null )
                        .checkLocationAvailability( true, false, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                navigateTo();
                            }
                        } );
            }
            else
            {
                // route=true asks the map to route to the item when it opens.
                showOnMap( true );
            }
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        final PermissionHelper.PermissionCheckResult permissionCheckResult = mPermissionHelper.
                onRequestPermissionsResult( requestCode, permissions, grantResults, this );

        // The helper judges whether this result is valid; anything else is not handled here.
        if ( !permissionCheckResult.isValid() )
        {
            return;
        }

        final boolean granted = permissionCheckResult.isGranted();
        if ( granted )
        {
            LocationManager.getInstance().getLastKnownLocation();
            // Retries the whole check, which now passes the permission step.
            navigateTo();
        }

        // The request is logged unless it was denied with don't-ask-again checked and no rationale
        // shown.
        if ( granted || permissionCheckResult.isPermissionRationaleShown() || !permissionCheckResult.isDontAskAgainChecked() )
        {
            AnalyticsManager.getInstance().logPermissionRequested(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    "PLACE_DETAIL",
                    "ROUTE",
                    granted
            );
        }
    }

    private void updateNavigateButtonEnabled()
    {
        if ( isViewDestroyed() )
        {
            return;
        }

        // Only the look changes; onClick still receives taps and shows an info message when
        // coordinates are missing.
        boolean enabled = hasCoordinates();

        int buttonColor;
        if ( enabled )
        {
            buttonColor = getResources().getColor( R.color.poi_detail_button_enabled );
        }
        else
        {
            buttonColor = getResources().getColor( R.color.poi_detail_button_disabled );
        }

        float alpha;
        if ( enabled )
        {
            alpha = BUTTON_ENABLED_ALPHA;
        }
        else
        {
            alpha = BUTTON_DISABLED_ALPHA;
        }

        mNavigateIcon.setAlpha( alpha );
        mNavigateIcon.setColorFilter( buttonColor );
        mNavigateText.setTextColor( buttonColor );
    }

    private void showOnMap( boolean route )
    {
        final Intent mapActivity = new Intent( getActivity(), MapActivity.class );
        // The guide and item let the map open centered on this item.
        mapActivity.putExtra( "current_guide", mGuide );

        mapActivity.putExtra( "OPENED_FROM_DETAIL", true );
        mapActivity.putExtra( "preselected_place_list_item", mPlaceListItem );

        mapActivity.putExtra( "route_to_selected_on_open", route );

        try
        {
            // The trip filter is added only when a parent place list was passed. If loading its
            // day ids throws, the error is logged and the map opens without a filter.
            if ( mPlaceList != null )
            {
                mapActivity.putExtra( "key_place_filter_options", new PlaceFilterOptions.Builder().
                        setTripFilterOptions( new HashSet<>( Collections.singletonList( new TripFilterOption( mPlaceList.getPlaceListId(),
                                mPlaceList.isMyPinsList(), TripPlannerDataHelper.getPlaceListDayIds( mPlaceList ) ) ) ) ).build() );
            }
        }
        catch ( SQLException e )
        {
            TwLog.e( getClass(), "Could not load day Ids", e );
        }

        mapActivity.putExtra( "current_guide", mGuide );

        startActivity( mapActivity );
    }

    private void notifyTitleListener( String title )
    {
        // Does nothing before onAttach or after onDetach.
        if ( mPlaceDetailListener != null )
        {
            mPlaceDetailListener.onTitleLoaded( mPlaceDataDetailItem, title );
        }
    }

    @Override
    public void applyColorSet( ColorManager.ColorSet colorSet )
    {
        // Also called from onCreateView and updateContentContainer; after the view is gone there
        // is nothing to color.
        if ( isViewDestroyed() )
        {
            return;
        }

        //Update custom pin color
        mCustomPinCoverImage.setColorFilter( getPrimaryColor() );

        //Update button toolbar color
        mButtonToolbar.setBackgroundColor( colorSet.getPrimary() );

        //Update cover image scrim color
        mCoverImageScrim.setBackgroundColor( colorSet.getPrimary() );

        //Update primary dark text views
        for ( TextView textView : mColorPrimaryDarkTextViews )
        {
            textView.setTextColor( colorSet.getPrimaryDark() );
        }

        //Update primary text views
        for ( TextView textView : mColorPrimaryTextViews )
        {
            textView.setTextColor( colorSet.getPrimary() );
        }
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @param guide The guide.
     * @param placeListItem The place data item to use data from. See also {@link PlaceListItem}.
     * @param primaryColor The color to use for background scrim etc.
     * @param limitedMode Whether or not this fragment should work in "limited" mode.
     *
     */
    public static PinDetailFragment newInstance( Guide guide, PlaceListItem placeListItem, int primaryColor, boolean limitedMode )
    {
        // Fails fast with invalid arguments, before any bundle is built.
        validateArgsAndThrow( guide, placeListItem, primaryColor );

        final Bundle arguments = new Bundle();
        arguments.putSerializable( KEY_GUIDE, guide );
        arguments.putSerializable( "FRAGMENT_PLACE_DETAIL_ITEM", placeListItem );
        arguments.putInt( "PARENT_COLOR", primaryColor );
        arguments.putBoolean( "KEY_LIMITED_MODE", limitedMode );
        final PinDetailFragment poiDetailFragment = new PinDetailFragment();
        poiDetailFragment.setArguments( arguments );

        return poiDetailFragment;
    }

    private void updateViewsPostLoad()
    {
        if ( isViewDestroyed() )
        {
            return;
        }

        // Runs after the load: button state, menu, title, sections, tutorial, then the scroll
        // restore.
        updateNavigateButtonEnabled();
        // The menu was built before coordinates were known, so it is rebuilt now that
        // hasCoordinates can be true.
        getActivity().supportInvalidateOptionsMenu();
        notifyTitleListener( mPlaceListItem.getStringData( PlaceListItemDataType.NAME ) );
        updateContentContainer();

        if ( getUserVisibleHint() )
        {
            scheduleAddToTripTutorial();
        }

        // A factor of zero means the top, so no scroll is needed.
        if ( mScrollFactor != 0 )
        {
            mScrollView.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    // Removed on the first call so the scroll is restored only once.
                    mScrollView.getViewTreeObserver().removeOnPreDrawListener( this );
                    // For example, a child 2000 px tall with factor 0.25 scrolls to 500.
                    mScrollView.scrollTo( 0, (int) ( mScrollView.getChildAt( 0 ).getHeight() * mScrollFactor ) );
                    return true;
                }
            } );
        }
    }

    @Override
    public boolean shouldAutoHideNavigationBar()
    {
        // The navigation bar stays visible on this screen.
        return false;
    }

    @Override
    public View getMainScrollableView()
    {
        // The scroll view the base class uses as the main scrolling content.
        return mScrollView;
    }

    @Override
    public String getTitle( Resources resources )
    {
        // Shows a loading text until the item is known.
        return mPlaceListItem != null ? mPlaceListItem.getStringData( PlaceListItemDataType.NAME ) :
            resources.getString( R.string.common_loading_data );
    }

    @Override
    public int getPrimaryColor()
    {
        return mPrimaryColor;
    }

    @Override
    public void onTitleEditCompleted( String newTitle )
    {
        // The name is changed in memory and saved in the background; the sections are not rebuilt,
        // since none of them shows the name.
        mPlaceListItem.setDataValue( newTitle, PlaceListItemDataType.NAME );
        updatePlaceListItemDataAsync( PlaceListItemDataType.NAME );
    }

    @Override
    public boolean canEditTitle()
    {
        // The title is editable on every pin.
        return true;
    }
}
