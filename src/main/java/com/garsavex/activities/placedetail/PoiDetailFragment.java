/*
 * Shows the detail screen for one place of a guide: a cover image whose colors can tint the page,
 * a button row for routing, trips, related tours and reviews, and a stack of content sections
 * rebuilt from loaded data. The location id comes from the arguments, then LoadPoiDetailAsync
 * posts a PoiDetailLoadedEvent over EventBus; its handler stores mData, rebuilds the sections and,
 * when online with nothing downloaded yet, fetches location details that fill DownloadableContent
 * and trigger another rebuild. Trip counts follow EventBus events, taps are dispatched by view id
 * or by tags set while building sections, and restriction overlays follow
 * PreviewRestrictionManager.
 */
package com.garsavex.activities.placedetail;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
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
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.LocationChapterActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.RelatedToursListActivity;
import com.garsavex.activities.ToursGridActivity;
import com.garsavex.activities.WebViewActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.CustomViewDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ToursFilteringFragment;
import com.garsavex.activities.purchase.PurchaseActivity;
import com.garsavex.activities.tripplanner.DetermineAddedToTripCountTask;
import com.garsavex.activities.tripplanner.DeterminedAddedToTripCountEvent;
import com.garsavex.activities.tripplanner.ItemAddedToPlaceListEvent;
import com.garsavex.activities.tripplanner.ItemRemovedFromPlaceListsEvent;
import com.garsavex.activities.tripplanner.LocationPlaceListItemProvider;
import com.garsavex.activities.tripplanner.TripManagementPanel;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.ads.AdType;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.Analyzer;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.AccommodationBookingHelper;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CurrencyConverter;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.filtering.TripFilterOption;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.location.ElneViaAddress;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.models.AccommodationBookingProvider;
import com.garsavex.models.Affiliate;
import com.garsavex.models.AffiliatePartner;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.Language;
import com.garsavex.models.LocationDetails;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.Publisher;
import com.garsavex.models.Review;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;
import com.garsavex.models.Tour;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.AddReviewRequest;
import com.garsavex.network.api.AddReviewResponse;
import com.garsavex.network.api.GetContentSourceInfoRequest;
import com.garsavex.network.api.GetContentSourceInfoResponse;
import com.garsavex.network.api.GetImageInfoRequest;
import com.garsavex.network.api.GetImageInfoResponse;
import com.garsavex.network.api.LocationDetailsRequest;
import com.garsavex.network.api.LocationDetailsResponse;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.sscdisplay.SscVisualIdentityManager;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The host activity must implement PlaceDetailListener, which onAttach enforces by a cast. The
 * fragment is subscribed to EventBus from onCreateView until onDestroyView. It is its own click
 * listener for almost every view it builds. onClick tells the views apart first by view id and
 * then by the tag attached while the view was created.
 */
public class PoiDetailFragment extends AbstractFragment {
    /***** Constants *****/
    private static final String DIALOG_REQUEST_CODE_TAG = "DIALOG_REQUEST_CODE_TAG";
    /**
     * Request code handed to PermissionHelper when navigateTo asks for fine location.
     * onRequestPermissionsResult passes the same code back to the helper to match the answer.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE = 1;

    /**
     * Alpha pair used by updateRelatedTourButtonEnabled and updateNavigateButtonEnabled. A dimmed
     * button keeps its click listener, and its handler deals with the empty case itself.
     */
    public static final float BUTTON_ENABLED_ALPHA = 1f;
    public static final float BUTTON_DISABLED_ALPHA = 0.5f;
    /**
     * Shared character budget for teaser plus shortened description in the About section. An
     * 80-character teaser leaves 220 characters for the description, and 300 is also the length
     * above which a MORE link is appended.
     */
    private static final int DESCRIPTION_MAX_LENGTH = 300;

    private static final String SHARING_PROVIDER_EMAIL = "E-MAIL";
    private static final String SHARING_PROVIDER_SMS = "SMS";

    /**
     * Separator placed between several values of one fact type in the offline feedback e-mail,
     * which gives lines such as "TYPE: a, b".
     */
    private static final String FACT_COLLATION_STRING = ", ";

    public static final int USER_ACTION_VOTE = 1;
    public static final int USER_ACTION_ADD_REVIEW = 2;

    private static final int SHARE_VIA_TWITTER = 2;
    private static final int SHARE_VIA_EMAIL = 3;
    private static final int SHARE_VIA_SMS = 4;

    /**
     * Saved-state key for mOpenedYelpPage. The return from the rating page is then still logged
     * when the activity was recreated while the browser was in front.
     */
    private static final String STATE_KEY_OPENED_YELP_PAGE = "OPENED_YELP_PAGE";

    /**
     * Saved-state key for mScrollFactor, the scroll offset stored as a fraction of the content
     * height.
     */
    private static final String KEY_SCROLL_FACTOR = "SCROLL_VIEW_POSITION";

    /**
     * Saved-state key for mPoiOpenedEventSent, so a recreated page that is already visible does
     * not log the open event a second time.
     */
    private static final String STATE_KEY_SENT_POI_OPENED_EVENT = "SENT_POI_OPENED_EVENT ";

    /**
     * Label passed to AccommodationBookingHelper.getFormattedBookingUrl when the downloaded
     * booking URL is formatted.
     */
    private static final String ACCOMMODATION_BOOKING_URL_LABEL_POI = "POI";

    /**
     * Saved-state key for mDownloadableData. Restoring a non-null value makes tourFetchNeeded()
     * false, so the location details are not downloaded again after recreation.
     */
    private static final String STATE_KEY_DOWNLOADABLE_DATA = "DOWNLOADABLE_DATA";

    /**
     * Argument key for the chapter this screen was opened from. The value is forwarded to
     * MapActivity and printed in the validation error for a bad location id.
     */
    private static final String KEY_PARENT_CHAPTER = "PARENT_CHAPTER";

    /***** Static data *****/
    private static final Set<Publisher> FREE_CONTENT_PUBLISHERS = new HashSet<>(Arrays.asList(
            Publisher.BOOKING_COM, Publisher.WIKIPEDIA, Publisher.WIKIVOYAGE,
            Publisher.QUANDOO));

    /***** Variables *****/
    private PlaceDetailListener mPlaceDetailListener;
    /**
     * Argument item whose data is either an Integer location id or the UUID of a trip list entry.
     * The same object is passed back to the listener together with the title and the color.
     */
    private PlaceDetailItem mDataItem;
    /**
     * In limited mode the navigate and trip buttons are hidden and the map menu action is not
     * offered.
     */
    private boolean mLimitedMode;
    private Guide mGuide;
    /**
     * Location shown by this page. It is validated to lie between 1 and 999,999,999 and is used to
     * filter every EventBus event this instance receives.
     */
    private int mLocationId;
    private boolean mIsWhat3WordVisible = false;
    private ServerSideChapter mParentChapter;
    /**
     * Set once logPOIOpen fired while the page was visible. It is reset when the page stops being
     * visible, so each new appearance logs again.
     */
    private boolean mPoiOpenedEventSent;
    /**
     * Number of trips holding this place. DetermineAddedToTripCountTask sets it, add and remove
     * events then adjust it by one, and it decides the trip button text.
     */
    private int mAddedToTripCount;

    // UI stuff
    private PoiDetail mData;
    private ScrollView mScrollView;
    private ImageView mCoverImage;
    private View mCoverImageScrim;
    private View mGalleryButton;
    private ViewGroup mColorOverlayContainer;
    private View mImageCopyrightButton;
    private View mPreviewRestrictionOverlay;
    private View mPreviewRestrictionUpgradeButton;
    private TextView mTripText;
    private ImageView mRelatedToursIcon;
    private TextView mRelatedToursText;
    private ImageView mNavigateIcon;
    private TextView mNavigateText;

    private AlertDialogFragment mQuestionFragment;
    /**
     * At most one review upload is kept. A new upload cancels the previous one, and onDestroyView
     * cancels the last.
     */
    private SendReview mSendReview;

    // Helper objects
    private UserSharedPreferences mUserPreferences;
    /**
     * Starts as the parent's color and must not be 0. It can be replaced by the focus color taken
     * from the cover image, and it is reported to the listener and passed on to screens opened
     * from here.
     */
    private int mPrimaryColor;
    /**
     * True when the screen was opened with a trip list entry UUID. Such screens keep the parent
     * color instead of extracting one from the cover image.
     */
    private boolean mOpenedInTrip;
    private View mButtonToolbar;
    private View mCoverContainer;
    /**
     * Background check that decides whether the gallery button and cover tap are enabled. It is
     * restarted on every updateViewsPostLoad, and a check still running is cancelled first.
     */
    private UpdateGalleryButton mUpdateGalleryOptionsMenu;
    /**
     * TextViews registered by the section builders so applyColorSet can tint them. This list gets
     * the primary or accent color, the dark list gets section headers.
     */
    private List<TextView> mColorPrimaryTextViews;
    private List<TextView> mColorPrimaryDarkTextViews;
    private Uri mImageAttachmentURI;
    private DownloadImageAttachmentAndStartEmailTask mShareEmailTask;
    /**
     * Extras from the location details request: promoted tour, rating, restaurant and booking
     * data. It is null until fetched, and it survives recreation through saved state.
     */
    private DownloadableContent mDownloadableData;
    /**
     * Date format taken from the device settings, used in the review headers and in the full
     * review view.
     */
    private DateFormat mUserPreferredDateFormat;
    /**
     * Tours returned for this place. Whether it is empty decides how the related tours button
     * looks, and its first entry can become the promoted tour.
     */
    private List<Tour> mRelatedTours;
    /**
     * Future of the pending location details request. A new request starts only when this is null,
     * cancelled or done.
     */
    private Future<?> mToursListFuture;
    /**
     * Trip list this screen was opened from, if any. Together with item it lets the map filter to
     * that trip and preselect the entry.
     */
    private PlaceList mPlaceList;
    /**
     * Trip list entry loaded in parseArguments when the argument data is a UUID; it stays null for
     * plain location ids.
     */
    private PlaceListItem item;
    private boolean mOpenedYelpPage;
    /**
     * navigateTo uses this helper to ask for location permission, and onRequestPermissionsResult
     * uses it to read the answer.
     */
    private PermissionHelper mPermissionHelper;
    /**
     * Action to resume after sign-in; 0 means there is none. onResume runs it once a user is
     * signed in and then resets it.
     */
    private int mPendingUserAction;
    /**
     * Optional scroll container made for the trip panel. When the layout has none it is null, and
     * the panel is placed in the content container instead.
     */
    private ScrollView tripPanelContainer;
    private TripManagementPanel tripPanel;
    /**
     * Scroll offset divided by content height. onPause saves it and updateViewsPostLoad reapplies
     * it, e.g. 600 px of 2400 px gives 0.25.
     */
    private float mScrollFactor;

    /***** Lifecycle methods *****/

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_poi_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPermissionHelper = new PermissionHelper();
        // Arguments are parsed first because parsing validates them and throws before any other
        // state is set up.
        parseArguments(savedInstanceState);

        // onCreateView recomputes the count. Until then zero makes the trip button show the
        // add-to-trip text.
        mAddedToTripCount = 0;
        mUserPreferences = UserSharedPreferences.get();
        mColorPrimaryTextViews = new ArrayList<>();
        mColorPrimaryDarkTextViews = new ArrayList<>();
        // Follows the device's date setting, not the guide language.
        mUserPreferredDateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        mRelatedTours = new ArrayList<>();

        // Without this, onCreateOptionsMenu is never called and the map action is not offered.
        setHasOptionsMenu(true);
    }

    /**
     * Reads configuration from the saved state when there is one, else from the arguments. The
     * guide, data item, parent chapter and place list always come from the arguments. The flags,
     * color, scroll factor and downloaded data come from whichever bundle was chosen.
     */
    private void parseArguments(Bundle savedInstanceState) {
        Bundle source = savedInstanceState != null ? savedInstanceState : getArguments();
        mGuide = (Guide) getArguments().getSerializable("GUIDE");
        mDataItem = (PlaceDetailItem) getArguments().getSerializable("FRAGMENT_PLACE_DETAIL_ITEM");
        // An Integer is taken as the location id itself. A UUID names a trip list entry, whose
        // location id is looked up in the CORE database.
        Serializable data = mDataItem.getData();
        if (data instanceof Integer) {
            mLocationId = (Integer) data;
        } else if (data instanceof UUID) {
            // Set before the lookup, so a trip entry keeps the parent color even when the lookup
            // fails.
            mOpenedInTrip = true;
            try {
                item = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().queryForId((UUID) data);
                mLocationId = item.getIntData(PlaceListItemDataType.LOCATION_ID);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            // Any other data type cannot be shown, so creation stops here with an exception.
            throw new IllegalArgumentException("Place detail item+ " + mDataItem + "is unacceptable for this fragment");
        }

        // Missing keys read as false or 0. A bundle without PARENT_COLOR therefore fails the color
        // check during validation.
        mLimitedMode = source.getBoolean("KEY_LIMITED_MODE");
        mPrimaryColor = source.getInt("PARENT_COLOR");

        mScrollFactor = source.getFloat(KEY_SCROLL_FACTOR);

        mParentChapter = (ServerSideChapter) getArguments().getSerializable(KEY_PARENT_CHAPTER);

        mPlaceList = (PlaceList) getArguments().getSerializable("PARENT_PLACE_LIST");
        // Runs after the parent chapter has been read, so the location id error can include it.
        validateArgsAndThrow(mGuide, mLocationId, mPrimaryColor);

        mOpenedYelpPage = source.getBoolean(STATE_KEY_OPENED_YELP_PAGE);
        mPoiOpenedEventSent = source.getBoolean(STATE_KEY_SENT_POI_OPENED_EVENT);

        // Guarded with containsKey. On a first creation from arguments the key is normally absent,
        // the field stays null, and a download is scheduled later.
        if (source.containsKey(STATE_KEY_DOWNLOADABLE_DATA)) {
            mDownloadableData = (DownloadableContent) source.getSerializable(STATE_KEY_DOWNLOADABLE_DATA);
        }
    }


    /**
     * Throws for a null guide, for a location id outside 1..999,999,999 (the message names
     * 1,000,000,000 as the POI location id offset) and for a primary color of 0. Each message
     * carries enough context to trace which screen passed the bad value.
     */
    private void validateArgsAndThrow(Guide guide, int locationId, int primaryColor) {
        if (guide == null) {
            throw new IllegalArgumentException("The passed guide must not be null!");
        }

        if (locationId <= 0 || locationId >= 1000000000) {
            throw new IllegalArgumentException("The passed location ID must be greater than 0 and "
                    + "less than the POI location id offset of" + " "
                    + 1000000000
                    + ". You passed locationId = " + locationId + ", guide = " + guide + ", "
                    + "parent chapter = " + mParentChapter + ", launched from = " +
                    getLaunchedFromActivityName());
        }

        if (primaryColor == 0) {
            throw new IllegalArgumentException("A default primary color must be passed!");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PARENT_COLOR", mPrimaryColor);
        outState.putBoolean("KEY_LIMITED_MODE", mLimitedMode);
        outState.putFloat(KEY_SCROLL_FACTOR, mScrollFactor);
        outState.putBoolean(STATE_KEY_OPENED_YELP_PAGE, mOpenedYelpPage);
        outState.putBoolean(STATE_KEY_SENT_POI_OPENED_EVENT, mPoiOpenedEventSent);
        // May store null. parseArguments then restores null, so a new download is started once the
        // data has loaded.
        outState.putSerializable(STATE_KEY_DOWNLOADABLE_DATA, mDownloadableData);
    }

    /**
     * Finds and wires the views, applies the starting colors, then registers for EventBus and
     * starts the detail load and the trip count. onDestroyView undoes the registration and the
     * view references.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        tripPanelContainer = (ScrollView) findViewById(R.id.trip_management_panel_container);
        // The predicate and item provider both key on this location. The panel goes into its own
        // scroll container when the layout has one, otherwise into the content container. Its
        // callback recounts the trips after the user changes them.
        tripPanel = new TripManagementPanel(mGuide,
                new PlaceLocationPredicate(getLocationId()),
                new LocationPlaceListItemProvider(getLocationId(), mGuide.getGuideId(), getLanguage()),
                tripPanelContainer != null ? tripPanelContainer : (ViewGroup) findViewById(R.id.PoiDetailFragment_ContentContainer), () -> determineAddedToTripCountAsync());
        mScrollView = (ScrollView) findViewById(R.id.PoiDetailFragment_ScrollView);
        mButtonToolbar = findViewById(R.id.PoiDetailFragment_ButtonToolbar);

        View navigate = mButtonToolbar.findViewById(R.id.PoiDetailFragment_ButtonNavigate);
        mNavigateIcon = (ImageView) navigate.findViewById(R.id.PoiDetailFragment_IconNavigate);
        mNavigateText = (TextView) navigate.findViewById(R.id.PoiDetailFragment_TextNavigate);
        // Routing needs both the enable_routing resource and full mode.
        navigate.setVisibility(
                getResources().getBoolean(R.bool.enable_routing) && !mLimitedMode ?
                        View.VISIBLE : View.GONE
        );

        View trip = mButtonToolbar.findViewById(R.id.PoiDetailFragment_ButtonTrip);
        trip.setVisibility(!mLimitedMode ? View.VISIBLE : View.GONE);
        mTripText = (TextView) trip.findViewById(R.id.PoiDetailFragment_TextTrip);


        View relTours = mButtonToolbar.findViewById(R.id.PoiDetailFragment_ButtonRelatedTours);
        mRelatedToursIcon = (ImageView) relTours.findViewById(R.id.PoiDetailFragment_ImageRelatedTours);
        mRelatedToursText = (TextView) relTours.findViewById(R.id.PoiDetailFragment_TextRelatedTours);
        View review = mButtonToolbar.findViewById(R.id.PoiDetailFragment_ButtonReview);
        // Buttons switched off by resource flags are hidden, not merely left without a listener.
        if (getResources().getBoolean(R.bool.poi_detail_show_related_tours_button)) {
            relTours.setOnClickListener(this);
        } else {
            relTours.setVisibility(View.GONE);
        }
        navigate.setOnClickListener(this);
        trip.setOnClickListener(this);
        if (getResources().getBoolean(R.bool.poi_detail_show_add_review_button)) {
            review.setOnClickListener(this);
        } else {
            review.setVisibility(View.GONE);
        }
        View detector = findViewById(R.id.cover_tap_detector);
        // The cover tap detector exists only in some layouts. It stays disabled until
        // UpdateGalleryButton finds gallery images.
        if (detector != null) {
            detector.setOnClickListener(this);
            detector.setEnabled(false);
        }
        // The two toolbar shadows follow the toolbar's visibility.
        boolean showToolbar = getResources().getBoolean(R.bool.poi_detail_show_button_toolbar);
        mButtonToolbar.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        findViewById(R.id.PoiDetailFragment_ButtonToolbar_ShadowTop).setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        findViewById(R.id.PoiDetailFragment_ButtonToolbar_ShadowBottom).setVisibility(showToolbar ? View.VISIBLE : View.GONE);

        mCoverImageScrim = findViewById(R.id.PoiDetailFragment_CoverImageScrim);
        mCoverImage = (ImageView) findViewById(R.id.PoiDetailFragment_CoverImage);
        mCoverContainer = findViewById(R.id.PoiDetailFragment_CoverContainer);
        mGalleryButton = findViewById(R.id.PoiDetailFragment_ButtonGallery);
        mColorOverlayContainer = (ViewGroup) findViewById(R.id.PoiDetailFragment_ColorOverlayContainer);
        mCoverImage = (ImageView) findViewById(R.id.PoiDetailFragment_CoverImage);
        mImageCopyrightButton = findViewById(R.id.PoiDetailFragment_ButtonImageCopyright);
        mPreviewRestrictionOverlay = findViewById(R.id.PreviewRestrictionOverlay_FullScreen);
        // Hidden until data has loaded; updatePreviewRestrictionOverlayVisibility decides after
        // that.
        mPreviewRestrictionOverlay.setVisibility(View.GONE);
        mPreviewRestrictionUpgradeButton = findViewById(R.id.PreviewRestrictionOverlay_FullScreen_Upgrade);
        mPreviewRestrictionUpgradeButton.setOnClickListener(this);

        // Starting colors come from the parent color; loadCoverImage can replace them later.
        applyColorSet(new ColorManager.ColorSet(getPrimaryColor()));
        // Not really part of the colors but needs updating too
        if (getUserVisibleHint()) {
            // Only a visible page loads its cover here. setUserVisibleHint loads it later for a
            // page that becomes visible with an empty image.
            loadCoverImage();
        }

        updateMangeTripsButtonText();
        // Registering before the async load starts makes sure the PoiDetailLoadedEvent it posts
        // finds a subscriber.
        EventBus.getDefault().register(this);
        loadPoiDetailAsync();
        determineAddedToTripCountAsync();
        return mContentView;
    }

    /**
     * Runs on the shared thread pool. The result comes back as a DeterminedAddedToTripCountEvent
     * keyed by location, guide and signed-in user.
     */
    private void determineAddedToTripCountAsync() {
        new DetermineAddedToTripCountTask(mLocationId, mGuide.getGuideId(),
                UserAccountManager.getInstance().getSignedInUserId()).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Skipped when the views are gone, because mTripText is nulled in onDestroyView.
     */
    private void updateMangeTripsButtonText() {
        if (!isViewDestroyed()) {
            if (mAddedToTripCount == 0) {
                mTripText.setText(R.string.trip_planner_add_to_trip);
            } else {
                mTripText.setText(getString(R.string.trip_planner_added_to_trip_count, mAddedToTripCount));
            }
        }
    }

    public void onEventMainThread(DeterminedAddedToTripCountEvent event) {
        // Counts for another place, another guide or a different signed-in user are ignored, so
        // they cannot overwrite this page's number.
        if (event.isFor(mLocationId, mGuide.getGuideId(),
                UserAccountManager.getInstance().getSignedInUserId())) {
            mAddedToTripCount = event.getAddedToTripCount();
            updateMangeTripsButtonText();
        }
    }

    public void onEventMainThread(ItemRemovedFromPlaceListsEvent event) {
        // Decrements only from a positive count, so the button never shows a negative number.
        if (event.isFor(mLocationId) && mAddedToTripCount != 0) {
            mAddedToTripCount--;
            updateMangeTripsButtonText();
        }
    }

    public void onEventMainThread(ItemAddedToPlaceListEvent event) {
        // Adjusted by one per add event instead of being counted again.
        if (event.isFor(mLocationId)) {
            mAddedToTripCount++;
            updateMangeTripsButtonText();
        }
    }

    /**
     * Dims icon and text while mRelatedTours is empty. The button stays clickable, and
     * openRelatedTours shows a dialog in that case.
     */
    private void updateRelatedTourButtonEnabled() {
        if (!isViewDestroyed()) {
            boolean enabled = isRelatedToursEnabled();
            int color = enabled ? getResources().getColor(R.color.poi_detail_button_enabled) :
                    getResources().getColor(R.color.poi_detail_button_disabled);
            float alpha = enabled ? BUTTON_ENABLED_ALPHA : BUTTON_DISABLED_ALPHA;

            mRelatedToursIcon.setAlpha(alpha);
            mRelatedToursIcon.setColorFilter(color);
            mRelatedToursText.setTextColor(color);
        }
    }

    /**
     * Dims the navigate button while hasCoordinates() is false. A tap then shows an
     * unknown-location info instead of routing.
     */
    private void updateNavigateButtonEnabled() {
        if (!isViewDestroyed()) {
            boolean enabled = hasCoordinates();
            int color = enabled ? getResources().getColor(R.color.poi_detail_button_enabled) :
                    getResources().getColor(R.color.poi_detail_button_disabled);
            float alpha = enabled ? BUTTON_ENABLED_ALPHA : BUTTON_DISABLED_ALPHA;

            mNavigateIcon.setAlpha(alpha);
            mNavigateIcon.setColorFilter(color);
            mNavigateText.setTextColor(color);
        }
    }

    /**
     * Related tours count as available only after a download or a local load has filled
     * mRelatedTours.
     */
    private boolean isRelatedToursEnabled() {
        return !mRelatedTours.isEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the return from the rating page opened by openYelpUrl.
        checkAndSendReturnedFromYelpEvent();

        // The restriction state is read again on every resume, so the overlays match it when the
        // user comes back.
        boolean isRestricted = PreviewRestrictionManager.getInstance().isGuideRestricted();
        updatePreviewRestrictionOverlayVisibility(isRestricted);
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.POI_DETAIL,
                getActivity());

        // Resumes an action deferred by showReviewInput once sign-in has succeeded. Without a
        // signed-in user it stays pending for a later resume.
        if (mPendingUserAction != 0 && UserAccountManager.getInstance().getSignedInUser() != null) {
            runPendingUserAction(mPendingUserAction);
            mPendingUserAction = 0;
        }
        // The trip panel re-reads its data, since trips may have changed on another screen.
        tripPanel.refresh();
    }

    private void checkAndSendReturnedFromYelpEvent() {
        // Logs only after openYelpUrl set the flag and while both the data and the rating exist.
        // Clearing the flag makes it one log per visit.
        if (mOpenedYelpPage && mData != null && mDownloadableData != null &&
                mDownloadableData.getYelpRating() != null) {
            AnalyticsManager.getInstance().logReturnedFromYelp(mDownloadableData.getYelpRating(),
                    mData.getGuideLocation(), mGuide);
            mOpenedYelpPage = false;
        }
    }

    /**
     * Chooses between the full-screen overlay and an inline overlay inside the About section,
     * depending on display mode and publisher.
     */
    @Override
    public void updatePreviewRestrictionOverlayVisibility(boolean isRestricted) {
        // Nothing to decide before the views exist and the data has loaded.
        if (mPreviewRestrictionOverlay == null || mData == null) {
            return;
        }

        RestrictedPoiDisplayMode displayMode =
                PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode();

        // The full-screen overlay handles LOCKED mode and texts whose publisher, looked up through
        // the server config, is in FREE_CONTENT_PUBLISHERS. All other cases restrict inside the
        // About section.
        if (displayMode == RestrictedPoiDisplayMode.LOCKED || FREE_CONTENT_PUBLISHERS.contains(
                AppState.getInstance().getServerConfig().getPublisherForAuthorId(
                        mData.getTexts().getAuthorId()))) {
            // Free publishers never get the overlay. Otherwise it needs a location that can be
            // restricted and a restricted guide. While shown, it also swallows touches so the
            // content below cannot be used.
            boolean visible =
                    mData.getGuideLocation().isPreviewRestrictable() && isRestricted &&
                            !FREE_CONTENT_PUBLISHERS.contains(
                                    AppState.getInstance().getServerConfig().getPublisherForAuthorId(
                                    mData.getTexts().getAuthorId()));
            mPreviewRestrictionOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
            mPreviewRestrictionOverlay.setOnTouchListener(visible ?
                    ViewHelper.newBlockingTouchListener() : null);
        } else {
            // Inline mode: the About section carries its own overlay. The sections are reloaded
            // when that overlay's presence disagrees with isRestricted.
            Texts texts = mData.getTexts();
            boolean hasTeaser = texts != null && !TextUtils.isEmpty(texts.getTeaser());
            boolean hasDescription =
                    texts != null && !TextUtils.isEmpty(texts.getDescription());
            View detailRestrictionOverlay = findViewById(
                    R.id.PreviewRestrictionOverlay_PoiDetail_Description);
            // Reloads when restricted with a teaser or description but no inline overlay, or when
            // unrestricted while an overlay remains (&& binds before ||). updateViewsPostLoad
            // calls this before it rebuilds the sections, so the check looks at the previous
            // build.
            if (isRestricted && (hasTeaser || hasDescription) &&
                    detailRestrictionOverlay == null || (!isRestricted &&
                    detailRestrictionOverlay != null)) {
                loadPoiDetailAsync();
            }
        }
    }

    /**
     * The framework can call this before onCreate or before views and data exist, hence the checks
     * on mLocationId, mData and mCoverImage.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // mLocationId is still 0 when the call comes before onCreate has parsed the arguments.
        if (isVisibleToUser && mLocationId != 0) {
            if (mData != null && !mPoiOpenedEventSent) {
                AnalyticsManager.getInstance().logPOIOpen(this, mGuide, mData.getGuideLocation());
                mPoiOpenedEventSent = true;
            }

            boolean isRestricted = PreviewRestrictionManager.getInstance().isGuideRestricted();
            updatePreviewRestrictionOverlayVisibility(isRestricted);

            AppPrompter prompter = new AppPrompter((AbstractFragmentActivity) getActivity());
            // The add-to-trip tutorial is scheduled only when handlePoiView() returns false and
            // the data has loaded.
            if (!prompter.handlePoiView()) {
                if (mData != null) {
                    scheduleAddToTripTutorial();
                }
            }

            // Loads the cover that onCreateView skipped while the page was not visible.
            if (mCoverImage != null && mCoverImage.getDrawable() == null) {
                loadCoverImage();
            }

        } else {
            // Fragment has been scrolled out of view
            mPoiOpenedEventSent = false;
        }
    }

    /**
     * Waits 1000 ms, then checks again that the fragment is attached, has views and is visible.
     * The tutorial then needs the trip button to have a non-empty on-screen rectangle.
     */
    private void scheduleAddToTripTutorial() {
        if (!isAdded() || isViewDestroyed()) {
            return;
        }

        mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PoiDetailFragment.this.isAdded() && !isViewDestroyed() &&
                        PoiDetailFragment.this.getUserVisibleHint()) {
                    View addToTripButton = findViewById(R.id.PoiDetailFragment_ButtonTrip);
                    if (addToTripButton != null) {
                        Rect rect = new Rect();
                        addToTripButton.getGlobalVisibleRect(rect);
                        // A zero height or width, or a top of 0, is taken to mean the button is
                        // not laid out or not on screen yet, so no tutorial shows.
                        if (rect.height() == 0 || rect.width() == 0 || rect.top == 0) {
                            return;
                        }
                        showTutorialOverlay(PlaceDetailActivity.newAddToTripOnPlaceDetailOpenTutorial(mGuide),
                                addToTripButton,
                                getResources().getDimensionPixelSize(R.dimen.square_size_list_item_thumbnail_small),
                                null);
                    }
                }
            }
        }, 1000);
    }

    /**
     * Saves the scroll position as a fraction of the child's height so it still fits when the
     * height differs. For example, scrollY 600 of 2400 gives 0.25, and later 0.25 × 3000 scrolls
     * to 750. With a zero height the old factor is kept.
     */
    @Override
    public void onPause() {
        if (mScrollView == null) {
            super.onPause();
        } else {
            View scrollChild = mScrollView.getChildAt(0);
            int childHeight = scrollChild.getHeight();
            float scrollPos;
            if (childHeight == 0) {
                super.onPause();
            } else {
                scrollPos = (float) mScrollView.getScrollY() / childHeight;
                mScrollFactor = scrollPos;
                super.onPause();
            }
        }
    }

    /**
     * Undoes onCreateView: leaves EventBus, clears the Glide request, cancels background work and
     * drops every view reference held in fields.
     */
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        Glide.with(getApplicationContext()).clear(mCoverImage);
        if (mSendReview != null) {
            mSendReview.cancel(true);
            mSendReview = null;
        }

        if (mUpdateGalleryOptionsMenu != null) {
            mUpdateGalleryOptionsMenu.cancel(true);
            mUpdateGalleryOptionsMenu = null;
        }

        if (mShareEmailTask != null) {
            mShareEmailTask.cancel(true);
            mShareEmailTask = null;
        }

        mShareEmailTask = null;
        if (mImageAttachmentURI != null) {
            getActivity().getContentResolver().delete(mImageAttachmentURI, null, null);
            mImageAttachmentURI = null;
        }

        mCoverContainer.setBackground(null);

        mCoverContainer = null;
        mScrollView = null;
        mButtonToolbar = null;
        mCoverImage = null;
        mCoverImageScrim = null;
        mGalleryButton = null;
        mImageCopyrightButton = null;
        mPreviewRestrictionOverlay = null;
        mPreviewRestrictionUpgradeButton = null;
        mTripText = null;
        mRelatedToursIcon = null;
        mRelatedToursText = null;
        mNavigateIcon = null;
        mNavigateText = null;

        mColorPrimaryTextViews.clear();
        mColorPrimaryTextViews = null;
        mColorPrimaryDarkTextViews.clear();
        mColorPrimaryDarkTextViews = null;

        // The overlay container loses its children before its reference is dropped.
        mColorOverlayContainer.removeAllViews();
        mColorOverlayContainer = null;

        // A running location details request is cancelled. If its callback still runs, it checks
        // isViewDestroyed before touching views.
        if (mToursListFuture != null) {
            mToursListFuture.cancel(true);
        }
        mToursListFuture = null;

        super.onDestroyView();
    }

    /***** Options menu methods *****/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Before the data loads, hasCoordinates() is false. updateViewsPostLoad therefore
        // invalidates the menu so the map action appears later.
        super.onCreateOptionsMenu(menu, inflater);
        if (hasCoordinates() && !mLimitedMode) {
            inflater.inflate(R.menu.menu_action_map, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The map opens on this place without routing.
            case R.id.action_map:
                showOnMap(false);
                handled = true;
                break;
            default:
        }
        return handled;
    }

    /***** Fragment-external interface methods *****/

    @Override
    public void onAttach(Context context) {
        // Fails at once when the host does not implement PlaceDetailListener. The listener
        // receives title and color updates.
        super.onAttach(context);
        try {
            mPlaceDetailListener = (PlaceDetailListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement PlaceDetailListener and interface!");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so notifyTitleListener and notifyColorListener do nothing after detach.
        mPlaceDetailListener = null;
        super.onDetach();
    }

    /**
     * The result arrives as a PoiDetailLoadedEvent. The same call reloads the sections when the
     * inline restriction state changes.
     */
    private void loadPoiDetailAsync() {
        Asyncer.doAsync(new LoadPoiDetailAsync(mGuide, mLocationId));
    }

    public void onEventMainThread(PoiDetailLoadedEvent event) {
        // Every registered instance receives every loaded event, so the location id keeps other
        // places' results out.
        if (event.poiDetail.getGuideLocation().getLocationId() == mLocationId) {
            mData = event.poiDetail;
            if (!isViewDestroyed()) {
                if (mData != null) {
                    updateViewsPostLoad();


                    // Logs the open event here when the page was already visible before the data
                    // arrived; setUserVisibleHint covers the opposite order.
                    if (getUserVisibleHint() && !mPoiOpenedEventSent) {
                        AnalyticsManager.getInstance().logPOIOpen(this, mGuide, mData.getGuideLocation());
                        mPoiOpenedEventSent = true;
                    }

                    checkAndSendReturnedFromYelpEvent();
                }
                // Starts the details download when online and nothing was downloaded or restored
                // yet.
                if (tourFetchNeeded()) {
                    fetchLocationDetails();
                }
            }
        }
    }

    /***** Private interface methods *****/

    private boolean hasCoordinates() {
        // False before the data loads, and also when either coordinate is exactly 0.
        GuideLocation locationEntry = mData != null ? mData.getGuideLocation() : null;
        return locationEntry != null && locationEntry.getLatitude() != 0 && locationEntry.getLongitude() != 0;
    }

    /**
     * Loads the stored card-format image for this location as a bitmap with a 300 ms cross-fade.
     * On error an image icon drawable is shown instead.
     */
    private void loadCoverImage() {
        String imagePath = PhotoManager.getLocationImagePath(getApplicationContext(), mLocationId,
                PhotoManager.getInstance().getStandardCardImageFormat());
        Glide.with(getApplicationContext()).asBitmap().load(imagePath).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // On failure the listener still receives the current color and the spinner is
                // hidden. CENTER keeps the error icon at its natural size, and returning false
                // lets Glide show the error drawable.
                notifyColorListener(mPrimaryColor);
                findViewById(R.id.PoiDetailFragment_CoverLoadingIndicator).setVisibility(View.INVISIBLE);
                mCoverImage.setScaleType(ImageView.ScaleType.CENTER);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // The color is extracted only when dynamic colors are on and the screen was not
                // opened from a trip. A result of 0 keeps the previous color.
                if (ColorManager.getInstance().areDynamicColorsEnabled() && !mOpenedInTrip) {
                    int color = FocusColorExtractor.getFocusColor(resource);
                    mPrimaryColor = color != 0 ? color : mPrimaryColor;
                    applyColorSet(new ColorManager.ColorSet(mPrimaryColor));
                }
                notifyColorListener(mPrimaryColor);
                findViewById(R.id.PoiDetailFragment_CoverLoadingIndicator).setVisibility(View.INVISIBLE);

                // Runs once, after the next layout pass. When the container is wider or taller
                // than the image, a blurred copy of the bitmap fills the container background
                // around it.
                mCoverImage.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                mCoverImage.getViewTreeObserver().removeOnPreDrawListener(this);
                                if (mCoverContainer.getMeasuredWidth() > mCoverImage.getMeasuredWidth()
                                        || mCoverContainer.getMeasuredHeight()
                                        > mCoverImage.getMeasuredHeight()) {
                                    new ShowBlurredImageAsCoverContainer().executeOnExecutor
                                            (AsyncTask.THREAD_POOL_EXECUTOR, resource);
                                }
                                return true;
                            }
                        }
                );
                // Returning false lets Glide put the bitmap into the view as usual.
                return false;
            }
        }).apply(new RequestOptions().error(R.drawable.ic_image_white_large)).transition(BitmapTransitionOptions.withCrossFade(300)).into(mCoverImage);
    }

    /**
     * Rebuilds every section from scratch, so it can be called again whenever data, downloads or
     * connectivity change.
     */
    private void updateContentContainer(PoiDetail data, DownloadableContent downloadableContent) {
        ViewGroup contentContainer = (ViewGroup) findViewById(R.id.PoiDetailFragment_ContentContainer);
        findViewById(R.id.PoiDetailFragment_ContentLoadingIndicator).setVisibility(View.GONE);

        // Clear all sections except the trip panel
        for (int idx = contentContainer.getChildCount() - 1; idx >= 0; --idx) {
            // Walks backwards so that removing a child does not shift the children not yet
            // visited. The trip panel is kept because it lives across rebuilds.
            View child = contentContainer.getChildAt(idx);
            if (child.getId() != R.id.trip_management_panel) {
                contentContainer.removeView(child);
            }
        }

        // Add layout sections according to PoiDetailSection.values()
        boolean sectionWasPrinted = false;
        // Sections appear in the declaration order of PoiDetailSection. Each shown section is
        // followed by a top-to-bottom shadow, and each one after the first also gets a
        // bottom-to-top shadow before it. Two sections give: section, shadow, shadow, section,
        // shadow.
        for (PoiDetailSection section : PoiDetailSection.values()) {
            View view = getView(section, contentContainer, data, downloadableContent);
            if (view != null) {
                if (sectionWasPrinted) {
                    contentContainer.addView(getActivity().getLayoutInflater().inflate(
                            R.layout.edge_shadow_bottom_to_top, contentContainer, false));
                }
                contentContainer.addView(view);
                contentContainer.addView(getActivity().getLayoutInflater().inflate(
                        R.layout.edge_shadow_top_to_bottom, contentContainer, false));
                sectionWasPrinted = true;
            }
        }

        // Colors are applied after building, because the builders have just registered new
        // TextViews in the color lists.
        applyColorSet(new ColorManager.ColorSet(mPrimaryColor));
        updateColorsOverlay(data.getOverlayColors());
    }

    private void updateColorsOverlay(List<Integer> overlayColors) {
        // Skipped when the views are gone or the data carries no overlay colors.
        if (mColorOverlayContainer != null && overlayColors != null) {
            DecorationHelper.decoratePoiDetailColorOverlayLayout(mColorOverlayContainer,
                    overlayColors);
        }
    }

    /**
     * Maps a section to its builder; null means the section is left out. TRIP_MANAGEMENT_LAYOUT
     * has no builder here and always yields null.
     */
    private View getView(PoiDetailSection element, ViewGroup parent, PoiDetail data,
                         DownloadableContent dlContent) {
        View view;
        switch (element) {
            case PROMOTED_TOUR:
                view = getPromotedTourView(parent, dlContent);
                break;
            case HOTEL_BOOKING:
                view = getAccommodationBookingView(parent, data, dlContent);
                break;
            case RESTAURANT_BOOKING:
                view = getRestaurantBookingView(parent, data, dlContent);
                break;
            case ABOUT:
                view = getAboutView(parent, data);
                break;
            case NATIVE_AD:
                view = getAdView(parent);
                break;
            case HARD_FACTS:
                view = getHardFactsView(parent, data, dlContent);
                break;
            case REVIEWS:
                view = getReviewsView(parent, data);
                break;
            default:
                view = null;
                break;
        }

        return view;
    }

    private View getAdView(ViewGroup parent) {
        View itemView = null;

        final String abTest = AbTestConfig.get().getVariant("bannerVsNativeAds2");

        // The ad row is built only when the "bannerVsNativeAds2" variant is not "A", the guide is
        // not purchased by the signed-in user and the current language key is in
        // native_ads_enabled_languages. Otherwise null is returned and the section is skipped.
        if (!"A".equals(abTest) &&
                !GuideManager.getInstance().getCurrentGuideList().isPurchased(
                        mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId()) &&
                Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages))
                        .contains(getLanguage().getKey())) {
            itemView = getActivity().getLayoutInflater().inflate(R.layout.ssc_native_ad_banner_item, parent, false);
            final ProgressBar loadingIndicator =
                    (ProgressBar) itemView.findViewById(R.id.loading_indicator);
            final NativeExpressAdView adView = new NativeExpressAdView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            adView.setLayoutParams(params);
            ((ViewGroup) itemView).addView(adView);
            final View adItemView = itemView;

            // Delay ad loading until after the view was full rendered
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after the row is laid out, so its width is known. The ad width is that
                    // width in dp, e.g. 1080 px at density 3.0 gives 360, and the height is fixed
                    // at 80.
                    adView.setAdUnitId(AdsHelper.getAdUnit(adView.getContext().getApplicationContext(),
                            AdType.NATIVE_BANNER));
                    adView.setAdSize(new AdSize(
                            (int) (adItemView.getWidth()
                                    / adItemView.getResources().getDisplayMetrics().density),
                            80));
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // The ad can load after the fragment lost its views, so nothing is
                            // animated then. The spinner fades over 300 ms and is removed after
                            // 400 ms, just after the fade, while the ad fades in.
                            if (!isViewDestroyed() && isAdded()) {
                                loadingIndicator.animate().alpha(0f).setDuration(300).start();
                                loadingIndicator.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isViewDestroyed() && isAdded()) {
                                            loadingIndicator.setVisibility(View.GONE);
                                        }
                                    }
                                }, 400);
                                adView.setAlpha(0f);
                                adView.animate().alpha(1f).setDuration(300).start();
                            }
                        }
                    });
                    AdRequest.Builder adRequest = new AdRequest.Builder();
                    adView.loadAd(adRequest.build());
                }
            });

        }
        return itemView;
    }

    private View getPromotedTourView(ViewGroup parent, DownloadableContent dlContent) {
        View view;
        // Returns null unless the downloaded data holds a promoted tour.
        Tour promotedTour = dlContent != null ? dlContent.getPromotedTour() : null;
        if (promotedTour == null) {
            view = null;
        } else {
            view = getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_promoted_tour, parent, false);
            TextView name = (TextView) view.findViewById(R.id.PoiDetailPromotedTour_Name);
            TextView desc = (TextView) view.findViewById(R.id.PoiDetailPromotedTour_Description);
            ImageView image = (ImageView) view.findViewById(R.id.PoiDetailPromotedTour_Image);

            name.setText(promotedTour.getTitle());
            // The euro price is formatted locally first. If that and the server's formatted string
            // are both null, the generic book-now text is used.
            String price = PriceDecorationHelper.formatEuroPriceAsLocal(promotedTour.getPrice(),
                    getApplicationContext(), true);
            // Fall back to the price formatted string provided by the server
            if (price == null) {
                price = promotedTour.getPriceFormatted();
            }
            // With a price the template embeds it. Without one, the plain book-now string simply
            // ignores the extra format argument.
            String descText = getString(
                    price != null ? R.string.poi_detail_promoted_tour_desc_template :
                            R.string.common_book_now, price);
            desc.setText(descText);
            mColorPrimaryTextViews.add(desc);

            String image_url = promotedTour.getImageUrl();
            if (!TextUtils.isEmpty(image_url)) {
                Glide.with(this).load(image_url).transition(DrawableTransitionOptions.withCrossFade(300)).into(image);
            }

            // The tag routes the click through onClick's tag branch to showPromotedTourDetails.
            view.setOnClickListener(this);
            view.setTag(PoiDetailAction.OPEN_PROMOTED_TOUR);
        }

        return view;
    }

    /**
     * Picks a booking link in priority order: the downloaded provider and URL first, else the
     * first EXTERNAL_LINK or EMAIL fact whose value maps to a provider. Returns null when no link
     * is found, so the section is skipped.
     */
    public View getAccommodationBookingView(ViewGroup parent, PoiDetail data,
                                            DownloadableContent downloadableContent) {
        final View view;
        final GuideLocation locationEntry = data != null ? data.getGuideLocation() : null;

        if (locationEntry == null) {
            view = null;
        } else {
            AccommodationBookingLink bookingLink = null;
            AccommodationBookingProvider bookingProvider = AccommodationBookingProvider.NONE;
            LinkedHashMap<Integer, LinkedHashSet<Fact>> factMap = data.getFactTypeToFactsMap();

            // Downloaded data wins only when it names a known provider and carries a URL.
            if (downloadableContent != null &&
                    downloadableContent.getAccommodationBookingProvider() !=
                            AccommodationBookingProvider.NONE &&
                    downloadableContent.getAccommodationBookingUrl() != null) {
                bookingProvider = downloadableContent.getAccommodationBookingProvider();
                String bookingUrl = AccommodationBookingHelper.getFormattedBookingUrl(
                        downloadableContent.getAccommodationBookingUrl(),
                        ACCOMMODATION_BOOKING_URL_LABEL_POI,
                        mGuide.getGuideId(), getActivity());
                bookingLink = new AccommodationBookingLink(bookingUrl);

            } else if (factMap != null && !factMap.isEmpty()) {
                List<Fact> urlFacts = new ArrayList<>();
                LinkedHashSet<Fact> externalLinkFacts = factMap.get(FactType.EXTERNAL_LINK.id);
                LinkedHashSet<Fact> emailFacts = factMap.get(FactType.EMAIL.id);
                if (externalLinkFacts != null) {
                    urlFacts.addAll(externalLinkFacts);
                }
                if (emailFacts != null) {
                    urlFacts.addAll(emailFacts);
                }
                if (!urlFacts.isEmpty()) {
                    // External links are checked before e-mail facts, and the loop stops at the
                    // first value that maps to a provider.
                    for (Fact fact : urlFacts) {
                        bookingProvider = AccommodationBookingProvider.fromUrl(fact.getValue());
                        if (bookingProvider != AccommodationBookingProvider.NONE) {
                            bookingLink = new AccommodationBookingLink(fact.getValue());
                            break;
                        }
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }

            if (bookingLink == null) {
                view = null;
            } else {
                String price = null;
                // The from-price is stored in a fact as euro cents. With 2 fraction digits
                // reported for EUR, 12950 becomes 129.50 before local formatting. Without such a
                // fact the price line is hidden.
                LinkedHashSet<Fact> factSet = factMap != null ?
                        factMap.get(FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.id) : null;
                if (factSet != null && !factSet.isEmpty()) {
                    long priceLong =
                            Long.parseLong(factSet.iterator().next().getValue());
                    int defaultFractionDigits =
                            CurrencyConverter.CURRENCY_EUR.getDefaultFractionDigits();
                    Double priceAsDouble =
                            BigDecimal.valueOf(priceLong, defaultFractionDigits).doubleValue();
                    price = getString(R.string.accommodation_booking_price_teaser,
                            PriceDecorationHelper.formatEuroPriceAsLocal(priceAsDouble,
                                    getActivity(), true));
                }
                int brandingLogoResId = AccommodationBookingHelper.getDarkLogoResId(bookingProvider);
                view = getActivity().getLayoutInflater().inflate(
                        R.layout.poi_detail_accommodation_booking, parent, false);
                TextView callToAction = (TextView) view.findViewById(
                        R.id.PoiDetailHotelBooking_CallToAction);
                TextView pricePerAdult = (TextView) view.findViewById(
                        R.id.PoiDetailHotelBooking_Price);
                ImageView brandingLogo = (ImageView) view.findViewById(
                        R.id.PoiDetailHotelBooking_ProviderLogo);
                TextView brandingName = (TextView) view.findViewById(
                        R.id.PoiDetailHotelBooking_ProviderName);

                // Setup branding logo
                if (brandingLogoResId != R.drawable.empty) {
                    // R.drawable.empty means the provider has no logo, so its domain text is shown
                    // instead.
                    brandingName.setVisibility(View.GONE);
                    brandingLogo.setVisibility(View.VISIBLE);
                    brandingLogo.setImageResource(brandingLogoResId);
                } else {
                    brandingName.setVisibility(View.VISIBLE);
                    brandingLogo.setVisibility(View.GONE);
                    brandingName.setText(bookingProvider.domain);
                }

                // Show price in case it's provided, hide the element otherwise
                if (price != null) {
                    pricePerAdult.setText(price);
                    pricePerAdult.setVisibility(View.VISIBLE);
                } else {
                    pricePerAdult.setVisibility(View.GONE);
                }

                callToAction.setText(R.string.common_book_now);
                mColorPrimaryTextViews.add(callToAction);

                // Tagged with the link object, so onClick opens it through
                // showAccommodationBookingLink.
                view.setOnClickListener(this);
                view.setTag(bookingLink);
            }
        }

        return view;
    }

    public View getRestaurantBookingView(ViewGroup parent, PoiDetail data,
                                         DownloadableContent dlContent) {
        View view;
        // Shown only when downloaded data carries a restaurant with a non-empty URL. The
        // background color follows the restaurant's partner.
        if (dlContent != null && !dlContent.getRestaurant().url.isEmpty()) {
            final Affiliate restaurant = dlContent.getRestaurant();
            // When the container holds fewer than two children at this point, a top-to-bottom and
            // a bottom-to-top shadow are added directly, ahead of the returned section view.
            if (parent.getChildCount() < 2) {
                parent.addView(getActivity().getLayoutInflater().inflate(
                        R.layout.edge_shadow_top_to_bottom, parent, false));
                parent.addView(getActivity().getLayoutInflater().inflate(
                        R.layout.edge_shadow_bottom_to_top, parent, false));
            }
            view = getLayoutInflater().inflate(R.layout.poi_detail_restaurant_booking,
                    parent, false);
            view.setBackgroundColor(ContextCompat.getColor(getActivity(),
                    DecorationHelper.getRestaurantBookingBackgroundColorResId(
                            restaurant.partner)));
            View tapDetector = view.findViewById(R.id.primary_tap_detector);
            // Logs the click with the label "book now", then handles it like any other
            // OPEN_RESTAURANT_BOOKING action.
            tapDetector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsManager.getInstance().logRestaurantBookingClicked("book now");
                    onActionItemClick(PoiDetailAction.OPEN_RESTAURANT_BOOKING);
                }
            });
        } else {
            view = null;
        }

        return view;
    }

    private View getAboutView(ViewGroup parent, PoiDetail pdm) {
        ViewGroup view = null;

        // Returns null when there is neither teaser nor description. The header is the capitalized
        // category sub-name of the texts.
        Texts texts = pdm.getTexts();
        boolean needsDescription = texts != null && !TextUtils.isEmpty(texts.getDescription());
        boolean needsTeaser = texts != null && !TextUtils.isEmpty(texts.getTeaser());
        Publisher publisher = pdm.getTexts() != null
                ? Publisher.fromAuthorId(pdm.getTexts().getAuthorId()) : Publisher.NONE;
        if (needsDescription || needsTeaser) {
            view = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_section, parent, false);
            String headerTitle = StringUtils.capitalize(pdm.getTexts().getCategorySubName());
            decorateSectionHeader(view, headerTitle);

            PreviewRestrictionManager previewRestrictionManager =
                    PreviewRestrictionManager.getInstance();

            // Inline restriction applies when the guide is restricted, the mode is not LOCKED and
            // the publisher is not free. LOCKED mode is covered by the full-screen overlay
            // instead.
            boolean displayingRestrictionInDescription = previewRestrictionManager.isGuideRestricted()
                    && previewRestrictionManager.getRestrictedPoiDisplayMode() !=
                    RestrictedPoiDisplayMode.LOCKED &&
                    !FREE_CONTENT_PUBLISHERS.contains(publisher);
            // The teaser is shown in bold, followed by a blank line, ahead of the description.
            String teasingTextHeader = needsTeaser ?
                    "<b>" + pdm.getTexts().getTeaser() + "</b><br/><br/>" : "";

            String description = pdm.getTexts().getDescription();

            long fullDescriptionSize = description != null ? description.length() : 0;
            // The description gets what the teaser leaves of the budget, e.g. 300 − 80 = 220
            // characters for an 80-character teaser. After shortening, simple HTML is stripped.
            description = needsDescription ? StringUtils.stripSimpleHtml(
                    StringUtils.ellipsizeText(
                            description, DESCRIPTION_MAX_LENGTH - (needsTeaser ?
                                    pdm.getTexts().getTeaser().length() : 0), true)) : "";

            // A colored MORE link is added when the full description is over 300 characters. It is
            // also added when the text was shortened (ends with …) and the author is QUANDOO or a
            // read-more URL exists.
            if (fullDescriptionSize > DESCRIPTION_MAX_LENGTH ||
                    description.endsWith("…") && (Publisher.fromAuthorId(
                            pdm.getTexts().getAuthorId()) == Publisher.QUANDOO || !mData.getReadMoreUrl().isEmpty())) {
                description += " " + getString(R.string.html_color,
                        ContextCompat.getColor(getActivity(), R.color.color_accent),
                        getString(R.string.common_more).toUpperCase(getLanguage().getLocale()));
            }

            // Restricted text is shown inside a fake description under an overlay whose button
            // opens the upgrade purchase. Otherwise the text becomes a clickable item.
            if (displayingRestrictionInDescription) {
                View previewRestrictionOverlay = getActivity().getLayoutInflater().inflate(
                        R.layout.preview_restriction_overlay_poi_detail_description, view, false);
                View poiDetailRestrictionButton = previewRestrictionOverlay.findViewById(
                        R.id.PreviewRestrictionOverlay_PoiDetail_Description_Button);
                TextView fakeDescription = (TextView) previewRestrictionOverlay.findViewById(
                        R.id.PreviewRestrictionOverlay_FakeDescription);
                fakeDescription.setText(Html.fromHtml(teasingTextHeader + description));
                ViewHelper.setSelectorBackgroundColor(poiDetailRestrictionButton, getPrimaryColor());
                poiDetailRestrictionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(PurchaseActivity.newPurchaseIntent(mGuide, PurchaseSource.GUIDE_UPGRADE, getActivity()));
                    }
                });
                view.addView(previewRestrictionOverlay);
            } else {
                TextView aboutItem = (TextView) getActivity().getLayoutInflater().inflate(
                        R.layout.poi_detail_flowing_text, view, false);
                aboutItem.setText(Html.fromHtml(teasingTextHeader + description));
                aboutItem.setOnClickListener(this);
                aboutItem.setTag(PoiDetailAction.OPEN_DESCRIPTION);
                // Texts from WIKIPEDIA authors get a different tag, so a tap opens the wiki
                // chapter instead of the full description.
                if (Publisher.fromAuthorId(pdm.getTexts().getAuthorId()) == Publisher.WIKIPEDIA) {
                    aboutItem.setTag(PoiDetailAction.OPEN_WIKI_DESCRIPTION);
                }
                view.addView(aboutItem);
            }


            // When the publisher has a logo, it is appended, and a tap on it opens the publisher
            // info.
            if (DecorationHelper.getPublisherPoiDetailLogoResId(publisher) !=
                    R.drawable.empty) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View poiDetailPublisherLogoContainer = inflater.inflate(
                        R.layout.poi_detail_publisher_logo, view, false);
                ImageView publisherLogo = (ImageView) poiDetailPublisherLogoContainer.findViewById(
                        R.id.PublisherBrandLogo);
                publisherLogo.setImageResource(
                        DecorationHelper.getPublisherPoiDetailLogoResId(publisher));
                poiDetailPublisherLogoContainer.setOnClickListener(this);
                view.addView(poiDetailPublisherLogoContainer);
            }
        }

        return view;
    }

    private View getHardFactsView(ViewGroup parent, PoiDetail data,
                                  DownloadableContent downloadableContent) {
        // Builds the facts section: an optional rating row, the facts grouped by type, the ElneVia
        // row, a wiki link, a card badge and a feedback action. Returns null when nothing beyond
        // the header was added.
        ViewGroup container = (ViewGroup) getActivity().getLayoutInflater().inflate(
                R.layout.poi_detail_section, parent, false);
        decorateSectionHeader(container, getString(R.string.poi_detail_section_title_hard_facts));

        // Only one rating row is shown: the getYelpRating() result wins over a QUANDOO restaurant
        // rating.
        if (downloadableContent != null && downloadableContent.getYelpRating() != null) {
            final Affiliate yelpRating = downloadableContent.getYelpRating();

            // Add Yelp rating
            View yelpRatingView = getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_yelp_rating, container, false);
            TextView caption = (TextView) yelpRatingView.findViewById(
                    R.id.PoiDetail_YelpRating_Text);
            caption.setText(yelpRating.reviewText);

            ImageView ratingIcon = (ImageView) yelpRatingView.
                    findViewById(R.id.PoiDetail_YelpRating_Stars);
            // Ratings become image levels in tenths, e.g. 4.5 gives level 45.
            int ratingLevel = (int) Math.round(yelpRating.rating * 10);
            ratingIcon.setImageLevel(ratingLevel);
            container.addView(yelpRatingView);

            // Make it clickable in case an URL is provided
            if (!yelpRating.url.isEmpty()) {
                // Clickable only when a URL exists. The tap is dispatched by the container's view
                // id in onClick.
                yelpRatingView.setClickable(true);
                yelpRatingView.setOnClickListener(this);
            }
        } else if (downloadableContent != null &&
                downloadableContent.getRestaurant().partner == AffiliatePartner.QUANDOO) {
            final Affiliate quandooRating = downloadableContent.getRestaurant();

            // Add Quandoo rating
            View quandooRatingView = getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_quandoo_rating, container, false);
            TextView caption = (TextView) quandooRatingView.findViewById(
                    R.id.PoiDetail_QuandooRating_Text);
            caption.setText(quandooRating.reviewText);

            ImageView ratingIcon = (ImageView) quandooRatingView.
                    findViewById(R.id.PoiDetail_QuandooRating_Stars);
            int ratingLevel = (int) Math.round(quandooRating.rating * 10);
            ratingIcon.setImageLevel(ratingLevel);
            container.addView(quandooRatingView);

            // Make it clickable in case an URL is provided
            if (!quandooRating.url.isEmpty()) {
                quandooRatingView.setClickable(true);
                quandooRatingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsManager.getInstance().logRestaurantBookingClicked("rating");
                        onActionItemClick(PoiDetailAction.OPEN_RESTAURANT_BOOKING);
                    }
                });
            }
        }

        LinkedHashMap<Integer, LinkedHashSet<Fact>> factMap = data.getFactTypeToFactsMap();
        if (factMap == null || factMap.isEmpty()) {
            // Without facts, only the ElneVia row can be added.
            createElneViaEntry(container);
            // The check treats a count of one as the bare section header.
            if (container.getChildCount() <= 1) {
                container = null;
            }
        } else {
            Set<Integer> keySet = factMap.keySet();
            boolean showMastercardFact = false;
            boolean addedElneVia = false;
            // Facts are iterated in the map's insertion order. The type name is written once,
            // before the first shown fact of each type.
            for (int factTypeId : keySet) {
                boolean isFirst = true;
                boolean haveFacts = false;
                LinkedHashSet<Fact> facts = factMap.get(factTypeId);
                if (facts != null && !facts.isEmpty()) {
                    for (Fact fact : facts) {
                        // An accepted-card fact with value "1" is not listed; it becomes a single
                        // badge at the end. Other values of that type are handled like ordinary
                        // facts.
                        if (factTypeId == FactType.MASTERCARD_ACCEPTED.id && "1".equals(fact.getValue())) {
                            // Handle the 'Mastercard accepted' fact later on
                            showMastercardFact = true;
                            continue;
                        } else if (fact.isUserFacing() && fact.getValue() != null &&
                                (factTypeId != FactType.EXTERNAL_LINK.id && factTypeId !=
                                        FactType.EMAIL.id || AccommodationBookingProvider.fromUrl(
                                        fact.getValue()) == AccommodationBookingProvider.NONE)) {
                            // A fact is listed when it is user-facing and has a value. Link and
                            // e-mail facts that map to a booking provider are left out, since the
                            // booking section already shows them.
                            haveFacts = true;
                            if (isFirst) {
                                isFirst = false;
                                TextView hardFactType = (TextView) getActivity().
                                        getLayoutInflater().inflate(
                                        R.layout.poi_detail_hard_fact_type, container, false);
                                hardFactType.setText(fact.getTypeName());
                                container.addView(hardFactType);
                            }
                            TextView hardFactValue = (TextView) getActivity().getLayoutInflater().inflate(
                                    R.layout.poi_detail_hard_fact_value, container, false);
                            hardFactValue.setText(DecorationHelper.getFactTextValuePoiDetail(getResources(), fact));
                            container.addView(hardFactValue);
                            hardFactValue.setTag(fact);
                            // Linkable types get a click listener, and addresses get one only when
                            // coordinates exist.
                            boolean haveClickListener = fact.getTypeEnum().isLinkable() &&
                                    (factTypeId != FactType.ADDRESS.id || hasCoordinates());
                            if (haveClickListener) {
                                hardFactValue.setOnClickListener(this);
                            }
                        }
                    }

                    // The ElneVia row goes right after the address group, or at the end when no
                    // address group with facts exists.
                    if (factTypeId == FactType.ADDRESS.id && !addedElneVia) {
                        createElneViaEntry(container);
                        addedElneVia = true;
                    }
                }

            }

            if (!addedElneVia) {
                createElneViaEntry(container);
            }

            // A wiki chapter link is added unless the texts already come from WIKIPEDIA. Its
            // wording depends on connectivity, which is why onNetworkStatusChanged rebuilds the
            // sections.
            if (data.getWikiChapter() != null && Publisher.fromAuthorId
                    (data.getTexts().getAuthorId()) != Publisher.WIKIPEDIA) {
                TextView hardFactType = (TextView) getActivity().getLayoutInflater().inflate(
                        R.layout.poi_detail_hard_fact_type, container, false);
                hardFactType.setText(StringUtils.capitalize(getString(
                        R.string.poi_detail_section_title_wiki_link)));
                container.addView(hardFactType);

                TextView hardFactValue = (TextView) getActivity().getLayoutInflater().inflate(
                        R.layout.poi_detail_hard_fact_value, container, false);
                hardFactValue.setText(isInternetConnectionAvailable(null) ?
                        R.string.poi_detail_wikipedia_fact :
                        R.string.poi_detail_wikipedia_fact_offline);
                container.addView(hardFactValue);
                hardFactValue.setTag(PoiDetailAction.OPEN_WIKI_CHAPTER);
                hardFactValue.setOnClickListener(this);
            }
            if (showMastercardFact) {
                View mastercard = getActivity().getLayoutInflater().inflate(
                        R.layout.poi_detail_mastercard_accepted_fact, container, false);
                container.addView(mastercard);
            }
            // The feedback action appears only when the enable_poi_detail_feedback_button resource
            // allows it, and its button text uses the primary color.
            if (getResources().getBoolean(R.bool.enable_poi_detail_feedback_button)) {
                TextView feedbackDesc = (TextView) getActivity().getLayoutInflater().inflate(
                        R.layout.poi_detail_contextual_action_description, container, false);
                feedbackDesc.setText(R.string.poi_detail_description_feedback);
                TextView feedbackButton = (TextView) getActivity().getLayoutInflater().inflate(
                        R.layout.poi_detail_contextual_action_item, container, false);
                mColorPrimaryTextViews.add(feedbackButton);
                feedbackButton.setText(R.string.poi_detail_action_feedback);
                feedbackButton.setOnClickListener(this);
                feedbackButton.setTag(PoiDetailAction.SEND_FEEDBACK);
                container.addView(feedbackDesc);
                container.addView(feedbackButton);
            }

            if (container.getChildCount() <= 1) {
                container = null;
            }
        }

        return container;
    }

    private View getReviewsView(ViewGroup parent, PoiDetail data) {
        View container;
        // One row per review, with "date by author" above the text. Each row is tagged with its
        // Review, so a tap opens it in full.
        List<Review> reviewList = data.getReviews();
        if (reviewList == null || reviewList.isEmpty()) {
            container = null;
        } else {
            container = getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_section, parent, false);
            decorateSectionHeader((ViewGroup) container, getString(R.string.ssc_reviews));

            String by = " " + getString(R.string.poi_detai_view_by) + " ";
            for (int i = 0, size = reviewList.size(); i < size; ++i) {
                Review review = reviewList.get(i);
                ViewGroup reviewItem = (ViewGroup) getActivity().getLayoutInflater().inflate(
                        R.layout.poi_detail_review_item, (ViewGroup) container, false);
                TextView poiDetailReviewerItemHeader = (TextView) reviewItem.findViewById(
                        R.id.PoiDetailReviewItem_Header);
                poiDetailReviewerItemHeader.setText(mUserPreferredDateFormat.
                        format(review.getCreationDate()) + by + review.getAuthorName());
                TextView reviewText = (TextView) reviewItem.findViewById(
                        R.id.PoiDetailReviewItem_Review);
                reviewText.setText(review.getReviewText());

                reviewItem.setTag(review);
                reviewItem.setOnClickListener(this);

                ((ViewGroup) container).addView(reviewItem);
            }
        }

        return container;
    }

    /**
     * ElneViaAddress.EMPTY means there is nothing to show. Until the first tap the row shows a
     * label instead of the words. mIsWhat3WordVisible keeps the words visible across section
     * rebuilds.
     */
    private void createElneViaEntry(ViewGroup container) {
        // Reverse geocodes this place's location again each time the section is built.
        ElneViaAddress elneViaAddress = ElneViaSdkManager.getInstance().reverseGeocode(mData.getGuideLocation().getAndroidLocation());
        if (elneViaAddress != ElneViaAddress.EMPTY) {
            View view = getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_elnevia, container, false);
            View imageView = view.findViewById(R.id.icon_tap_detector_elnevia);
            imageView.setOnClickListener(this);
            TextView textView = (TextView) view.findViewById(R.id.text);
            if (mIsWhat3WordVisible) {
                textView.setText(elneViaAddress.words);
            } else {
                textView.setText(getString(R.string.elnevia_address_fact_label));
            }
            // The tag holds the words for the copy-on-tap branch of onClick, and the fixed id
            // routes that tap.
            view.setTag(elneViaAddress.words);
            view.setId(R.id.elnevia_address_copy_on_tap_view);
            view.setOnClickListener(this);
            container.addView(view);
        }
    }

    private void decorateSectionHeader(ViewGroup container, String title) {
        // Registers the header so applyColorSet gives it the primary-dark color.
        TextView header = (TextView) container.findViewById(R.id.PoiDetailSection_HeaderText);
        header.setText(title);
        mColorPrimaryDarkTextViews.add(header);
    }

    /***** OnClickListener methods *****/

    @Override
    public void onClick(View v) {
        // Dispatches by view id first. Views without a matching id fall back to their tag, set
        // while building sections, whose type selects the handler.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.PoiDetailFragment_ButtonGallery:
            case R.id.cover_tap_detector:
                showImageGallery();
                break;
            case R.id.PoiDetailFragment_ButtonImageCopyright:
                showCopyrightInfo();
                break;
            case R.id.PoiDetailFragment_ButtonNavigate:
                if (!hasCoordinates()) {
                    getDialogManager().showInfo(this.getString(R.string.error_location_unknown));
                } else {
                    navigateTo();
                }
                break;
            case R.id.PoiDetailFragment_ButtonRelatedTours:
                openRelatedTours();
                break;
            case R.id.PoiDetailFragment_ButtonReview:
                showReviewInput();
                break;
            case R.id.PoiDetailFragment_ButtonTrip:
                // Ignored until the data has loaded. The tap toggles the trip panel and scrolls
                // its own container back to the top.
                if (mData != null) {
                    if (tripPanel.isShown()) {
                        tripPanel.hide();
                    } else {
                        tripPanel.show();
                    }

                    // clear potential scroll offset
                    if (tripPanelContainer != null) {
                        tripPanelContainer.scrollTo(0, 0);
                    }
                }

                break;
            case R.id.PoiDetail_YelpRating_Container:
                openYelpUrl();
                break;
            case R.id.PreviewRestrictionOverlay_FullScreen_Upgrade:
                openUpgrade();
                break;
            case R.id.icon_tap_detector_elnevia:
                // Opens the about page for the current app language key, inserted into the
                // elnevia_about format string.
                String url = String.format(getString(R.string.elnevia_about),
                        LanguageManager.getInstance().getAppLanguage().getKey());
                startActivity(ActivityHelper.createExternalUrlIntent(url));
                break;
            case R.id.publisher_logo_container:
                showPublisherInfo();
                break;
            case R.id.elnevia_address_copy_on_tap_view:
                // Copies the words and shows them in place of the label. The flag keeps them
                // visible after later rebuilds.
                copyToClipboard(getString(R.string.elnevia_section_header),v.getTag().toString());
                mIsWhat3WordVisible = true;
                TextView textView= (TextView)v.findViewById(R.id.text);
                textView.setText(v.getTag().toString());
                break;
            default:
                // Views without a tag, or with a tag of another type, are ignored.
                Object tag = v.getTag();
                if (tag == null) {
                    break;
                }
                if (tag instanceof PoiDetailAction) {
                    onActionItemClick((PoiDetailAction) tag);
                }
                if (tag instanceof Fact) {
                    onFactClick((Fact) tag);
                }
                if (tag instanceof Review) {
                    showFullReview((Review) tag);
                }
                if (tag instanceof AccommodationBookingLink) {
                    showAccommodationBookingLink((AccommodationBookingLink) tag);
                }
                break;
        }
    }

    private void showPublisherInfo() {
        // Requires connectivity. Asks the server about the author of this text and shows title and
        // description in an info dialog. A network error, a failed API status or an empty
        // description shows a generic error.
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return;
        }
        Texts texts = mData.getTexts();
        if (texts == null) {
            showGenericErrorToast();
            TwLog.w(getClass(), "POI with ID " + mLocationId + " has a null "
                    + "data model, can't show publisher info!");
        } else {
            getNetworkManager().executeAsync(new GetContentSourceInfoRequest(texts.getAuthorId(),
                    texts.getGuideId(), getApplicationContext(), getLanguage()),
                    new ConnectionListener<GetContentSourceInfoResponse>() {
                        @Override
                        public void onStart(Request<GetContentSourceInfoResponse> request) {
                        }

                        @Override
                        public void onCancel(Request<GetContentSourceInfoResponse> request) {
                        }

                        @Override
                        public void onError(Request<GetContentSourceInfoResponse> request,
                                            Exception exception) {
                            // Callbacks can arrive after the fragment was removed, so they return
                            // quietly unless it is still added.
                            if (isAdded()) {
                                showGenericErrorToastOnUiThread();
                            }
                        }

                        @Override
                        public void onFinish(Request<GetContentSourceInfoResponse> request,
                                             GetContentSourceInfoResponse response) {
                            if (isAdded()) {
                                if (!response.isApiStatusOK()) {
                                    showGenericErrorToastOnUiThread();
                                } else {
                                    final String title = response.getTitle();
                                    final String description = response.getDescription();
                                    // The dialog is created on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (TextUtils.isEmpty(description)) {
                                                showGenericErrorToast();
                                                TwLog.w(getClass(), "Publisher " + texts.getAuthorId()
                                                        + " has a null or empty description, can't show publisher info!");
                                            } else {
                                                getDialogManager().showInfo(title, description);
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

    private void showAccommodationBookingLink(AccommodationBookingLink accommodationBookingUrl) {
        // Logs the booking click first, then opens the link outside the app.
        AnalyticsManager.getInstance().logHotelBookingClicked(mData.getGuideLocation(), mGuide);
        startActivity(ActivityHelper.createExternalUrlIntent(accommodationBookingUrl.mUrl));
    }

    private void onActionItemClick(PoiDetailAction actionItem) {
        switch (actionItem) {
            case OPEN_PROMOTED_TOUR:
                showPromotedTourDetails();
                break;
            case OPEN_RESTAURANT_BOOKING:
                // Restaurant booking needs connectivity and a downloaded restaurant URL. Without
                // the URL a generic error is shown.
                if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
                    if (mDownloadableData != null &&
                            !mDownloadableData.getRestaurant().url.isEmpty()) {
                        startActivity(ActivityHelper.createExternalUrlIntent(mDownloadableData.
                                getRestaurant().url));
                    } else {
                        showGenericErrorToast();
                    }
                }
                break;
            case OPEN_DESCRIPTION:
                showFullDescription();
                break;
            case OPEN_WIKI_DESCRIPTION:
            case OPEN_WIKI_CHAPTER:
                showWikiChapter();
                break;
            case SEND_FEEDBACK:
                // Online feedback opens the feedback screen with a slide-up transition; offline it
                // drafts an e-mail instead.
                if (isInternetConnectionAvailable(null)) {
                    ActivityHelper.transitionSlideUp(getActivity());
                    startActivity(PoiFeedbackActivity.newIntent(mGuide, mLocationId, getActivity()));
                } else {
                    draftFeedbackEmail();
                }
                break;
            default:
        }
    }

    private void runPendingUserAction(int mPendingUserAction) {
        // Only USER_ACTION_ADD_REVIEW is handled; other values do nothing.
        switch (mPendingUserAction) {
            case USER_ACTION_ADD_REVIEW:
                showReviewInput();
                break;
            default:
                // No default
        }
    }

    private void navigateTo() {
        // Stops until location permission is granted, and onRequestPermissionsResult calls this
        // again. Without a last known location, a dialog checks availability and retries; with
        // one, the map opens with routing.
        if (mPermissionHelper.checkAndRequest(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE, getString(R.string.permission_rationale_location), getString(R.string.error_location_unknown), this)) {
            LocationManager manager = LocationManager.getInstance();
            android.location.Location userLocation = manager.getLastKnownLocation();
            if (userLocation == null) {
                LocationRequiredDialog dialog = new LocationRequiredDialog(manager, getActivity(), null);
                dialog.checkLocationAvailability(true, false, new Runnable() {
                    @Override
                    public void run() {
                        navigateTo();
                    }
                });
            } else {
                showOnMap(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.PermissionCheckResult result = mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // Only results matching the helper's request are valid, and a grant retries navigation.
        // The result is logged unless the user denied with don't-ask-again and no rationale was
        // shown.
        if (result.isValid()) {
            boolean isGranted = result.isGranted();
            if(isGranted) {
                LocationManager.getInstance().getLastKnownLocation();
                navigateTo();
            }
            if (isGranted || result.isPermissionRationaleShown() || !result.isDontAskAgainChecked()) {
                AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, "PLACE_DETAIL", "ROUTE", isGranted);
            }
        }
    }

    private void showPromotedTourDetails() {
        // Needs connectivity. Logs the click, then opens the promoted tour's booking URL decorated
        // with the POIDetail label and the language.
        Tour promotedTour = mDownloadableData.getPromotedTour();
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return;
        }

        AnalyticsManager.getInstance().logTourBookingClicked(Analyzer.TourEventLabel.POIDetail, mGuide, promotedTour);

        Intent intent = ActivityHelper.createExternalUrlIntent(
                ToursFilteringFragment.formatTourBookingUrl(promotedTour.getUrl(),
                        Analyzer.TourEventLabel.POIDetail, getActivity(), getLanguage()));
        startActivity(intent);
    }

    private void openYelpUrl() {
        // Opens the rating page and sets mOpenedYelpPage, so onResume logs the return.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Affiliate yelpRating = mDownloadableData.getYelpRating();
        intent.setData(Uri.parse(yelpRating.url));
        startActivity(intent);

        AnalyticsManager.getInstance().logYelpOpened(yelpRating, mData.getGuideLocation(), mGuide);
        mOpenedYelpPage = true;
    }

    private void openUpgrade() {
        startActivity(PurchaseActivity.newPurchaseIntent(mGuide, PurchaseSource.GUIDE_UPGRADE, getActivity()));
    }

    /***** Social interface methods *****/

    private void showReviewInput() {
        // Without a signed-in user, the action is remembered and the account screen opens;
        // onResume resumes it. Otherwise a prompt with a text field is shown, and OK sends the
        // text.
        if (UserAccountManager.getInstance().getSignedInUser() == null) {
            mPendingUserAction = USER_ACTION_ADD_REVIEW;
            startActivity(AccountActivity.newIntent(getActivity(),
                    getResources().getIntArray(R.array.account_intro_slide_order_for_review)));
        } else {
            View editTextView = inflate(getLayoutInflater(), R.layout.dialog_review_text, null);
            final EditText input = (EditText) editTextView.findViewById(R.id.DialogReview__Text);
            CustomViewDialogFragment dialogFragment = getDialogManager().showPromptUser(
                    getString(R.string.dialog_info_title),
                    getString(R.string.dialog_review_title), editTextView,
                    getString(R.string.dialog_ok), getString(R.string.CANCEL), null);
            dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The keyboard is hidden for any button before acting.
                    hideSoftTouchKeyboard(input);
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        String review = input.getText().toString();
                        sendReviewAsync(review);
                    }
                }
            });
            // Keeps the keyboard open while the prompt is shown.
            dialogFragment.setWindowSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void sendReviewAsync(String review) {
        // Cancels an upload still running before starting a new one.
        if (mSendReview != null) {
            mSendReview.cancel(true);
        }
        mSendReview = new SendReview();
        mSendReview.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, review);
    }

    /***** Navigation interface methods *****/

    public void openRelatedTours() {
        // With tours, opens their list for this place in the current color. Without them, offers
        // the guide's guided tours chapter when there is one, or only informs when there is none.
        if (isRelatedToursEnabled()) {
            Intent relatedToursIntent = RelatedToursListActivity.newIntent(mGuide,
                    new ServerSideChapter(mData.getGuideLocation()), getActivity());
            ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), relatedToursIntent);
            startActivity(relatedToursIntent);
        } else {
            final ServerSideChapter guidedToursChapter = mData != null ? mData.getGuideToursChapter() : null;
            String positiveBtn = getString(guidedToursChapter != null ?
                    R.string.dialog_yes : R.string.dialog_ok);
            // No negative button is shown when there is nothing to offer.
            String negativeBtn = guidedToursChapter != null ?
                    getString(R.string.dialog_no) : null;
            String message = getString(guidedToursChapter != null ?
                            R.string.poi_detail_tour_button_no_tours_found :
                            R.string.poi_detail_tour_button_no_tours_no_guided_tours_found,
                    mGuide.getName()
            );
            getDialogManager().showQuestion(null, message, positiveBtn, negativeBtn
            ).setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ServerSideChapter chapter = guidedToursChapter;;
                    if (chapter != null && which == DialogInterface.BUTTON_POSITIVE) {
                        Intent sscIntent = ToursGridActivity.newIntent(mGuide, chapter,
                                getActivity(), "");
                        ActivityHelper.addPrimaryColorToIntent(
                                SscVisualIdentityManager.getInstance().getIdentity(
                                        1000000607, -1, mGuide.
                                                getGuideId()).getFrontColor(),
                                sscIntent);
                        startActivity(sscIntent);
                    }
                }
            });
        }
    }

    /***** Fact interface methods *****/

    private void onFactClick(Fact fact) {
        // Routes a tapped fact by type. An EMAIL value that fails the address pattern falls
        // through and is opened as an external URL. Phones dial on telephony devices and are
        // copied elsewhere; addresses are copied.
        String value = fact.getValue();
        switch (fact.getTypeEnum()) {
            case EMAIL:
                if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    startActivity(ActivityHelper.createEmailIntent(getActivity(), value, "", ""));
                    break;
                }
            case EXTERNAL_LINK:
            case LOCATION_URL:
                startActivity(ActivityHelper.createExternalUrlIntent(value));
                break;
            case TELEPHONE:
                if (DeviceInfo.getInstance().supportsTelephony()) {
                    startActivity(ActivityHelper.createDialerIntent(value));
                } else {
                    copyToClipboard(fact.getTypeName(), value);
                }
                break;
            case ADDRESS:
                copyToClipboard(fact.getTypeName(), value);
                break;
            default:
        }
    }

    private void copyToClipboard(CharSequence label, CharSequence value) {
        // Replaces the primary clip and confirms with a long toast.
        ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, value);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), R.string.common_copied,
                Toast.LENGTH_LONG).show();
    }

    private void draftFeedbackEmail() {
        // Offline feedback: an HTML body with the place name, each fact type upper-cased with its
        // values joined by ", ", and device info. The subject reads "subject name (id language)".
        // Missing data logs an error and sends nothing.
        if (mData == null || mData.getGuideLocation() == null ||
                mData.getFactTypeToFactsMap() == null) {
            TwLog.e(getClass(), "Data unavailable, could not construct feedback email!");
            return;
        }
        GuideLocation poi = mData.getGuideLocation();
        String subject = getString(R.string.poi_detail_feedback_subject) + " " + poi.getName() +
                " (" + poi.getLocationId() + " " + getLanguage() + ")";
        StringBuilder message = new StringBuilder(getString(R.string.poi_detail_feedback_message_start));
        message.append("<br><br><b>");
        message.append(poi.getName());
        message.append("</b><br>");
        LinkedHashMap<Integer, LinkedHashSet<Fact>> factMap = mData.getFactTypeToFactsMap();
        Set<Integer> keySet = mData.getFactTypeToFactsMap().keySet();
        Locale locale = getLanguage().getLocale();
        for (int factTypeId : keySet) {
            Set<Fact> facts = factMap.get(factTypeId);
            if (facts == null || facts.isEmpty()) {
                continue;
            }
            int factCount = facts.size();
            int factOnIndex = 0;
            message.append("<br>");
            boolean isFirst = true;
            for (Fact fact : facts) {
                if (isFirst) {
                    isFirst = false;
                    message.append(fact.getTypeName().toUpperCase(locale));
                    message.append(": ");
                }
                message.append(fact.getValue());
                // The separator goes only between values, never after the last one.
                message.append(factOnIndex < factCount - 1 ? FACT_COLLATION_STRING : "");
                ++factOnIndex;
            }
        }
        message.append(DeviceInfo.getInstance().getDeviceInfoHtml(getApplicationContext()));
        String[] emailAddresses = new String[]{
                getString(R.string.feedback_email_address)
        };
        ActivityHelper.sendEmail(getActivity(), emailAddresses, subject, message.toString(), null);
    }

    /***** Menu interface methods *****/

    private void showOnMap(boolean route) {
        // Opens MapActivity on this location, with routing to it when route is true.
        Intent mapIntent = new Intent(getApplicationContext(), MapActivity.class);
        ArrayList<Integer> ids = new ArrayList<Integer>(1);
        ids.add(mLocationId);
        mapIntent.putExtra("current_guide", mGuide);
        mapIntent.putIntegerArrayListExtra("location_ids", ids);
        mapIntent.putExtra("server_side_chapter", new ServerSideChapter(mData.getGuideLocation()));
        mapIntent.putExtra("parent_chapter", mParentChapter);
        // From a trip entry, the map filters to that trip's days and preselects the entry. If the
        // day ids cannot be read, it preselects the location like the normal path.
        if (mPlaceList != null && item != null) {
            try {
                mapIntent.putExtra("key_place_filter_options", new PlaceFilterOptions.Builder().
                        setTripFilterOptions(new HashSet<>(Collections.singletonList(
                                new TripFilterOption(mPlaceList.getPlaceListId(), mPlaceList.isMyPinsList(), TripPlannerDataHelper.getPlaceListDayIds(mPlaceList))))).
                        build());
                mapIntent.putExtra("preselected_place_list_item", item);
            } catch (SQLException e) {
                TwLog.e(getClass(),  "Could not load day IDs for trip " + mPlaceList, e);
                mapIntent.putExtra("preselected_location_id", mLocationId);
            }
        } else {
            mapIntent.putExtra("preselected_location_id", mLocationId);
        }
        mapIntent.putExtra("OPENED_FROM_DETAIL", true);
        mapIntent.putExtra("route_to_selected_on_open", route);
        startActivity(mapIntent);
    }

    private void showImageGallery() {
        // Does nothing until the data has loaded.
        GuideLocation chapter = mData != null ? mData.getGuideLocation() : null;
        if (chapter != null) {
            ViewHelper.showLocationMediaGallery(getActivity(), new ServerSideChapter(chapter));
        }
    }

    private void showCopyrightInfo() {
        if (!isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            return;
        }
        final GuideLocation chapter = mData.getGuideLocation();
        if (chapter == null) {
            showGenericErrorToast();
            TwLog.w(getClass(), "POI with ID " + mLocationId + " has a null "
                    + "data model, can't show image copyright info!");
        } else {
            getNetworkManager().executeAsync(new GetImageInfoRequest(mLocationId,
                    getApplicationContext()),
                            new ConnectionListener<GetImageInfoResponse>() {
                                @Override
                                public void onStart(Request<GetImageInfoResponse> request) {

                                }

                                @Override
                                public void onCancel(Request<GetImageInfoResponse> request) {

                                }

                                @Override
                                public void onError(Request<GetImageInfoResponse> request,
                                                    Exception exception) {
                                    if (isAdded()) {
                                        showGenericErrorToastOnUiThread();
                                    }
                                }

                                @Override
                                public void onFinish(Request<GetImageInfoResponse> request,
                                                     final GetImageInfoResponse response) {
                                    if (isAdded()) {
                                        if (!response.isApiStatusOK()) {
                                            showGenericErrorToastOnUiThread();
                                        } else {
                                            final String author = response.getAuthor();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (TextUtils.isEmpty(author)) {
                                                        showGenericErrorToast();
                                                        TwLog.w(getClass(), "POI " + chapter.getName() + " has a null "
                                                                + "or empty author name, can't show image copyright info!");
                                                    } else {
                                                        getDialogManager().showInfo(getString(R.string.common_copyright),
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

    public void showFullReview(Review review) {
        // Shows the review in an in-app web view: a bold "date by author" header, two line breaks,
        // then the text. Both are HTML-encoded, and String.valueOf turns a null into the text
        // "null".
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        String lineBreak = getString(R.string.common_linebreak_html);
        String headerContent = getString(R.string.html_bold, mUserPreferredDateFormat.
                format(review.getCreationDate()) + " " + getString(R.string.poi_detai_view_by) +
                " " + TextUtils.htmlEncode(String.valueOf(review.getAuthorName())));
        intent.putExtra("webview_title", mData.getGuideLocation().getName());
        intent.putExtra("webview_content",
                headerContent + lineBreak + lineBreak
                        + TextUtils.htmlEncode(String.valueOf(review.getReviewText())));
        intent.putExtra("KEY_USE_EXTERNAL_BROWSER", false);
        ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), intent);
        startActivity(intent);
    }

    /***** Description interface methods *****/

    private void showFullDescription() {
        // Priority: a read-more URL opens externally; QUANDOO texts open the restaurant booking;
        // otherwise a web view shows teaser and description through the
        // poi_detail_description_html template when both exist, or whichever exists.
        if (mData == null) {
            showGenericErrorToast();
        } else if (!mData.getReadMoreUrl().isEmpty()) {
            startActivity(ActivityHelper.createExternalUrlIntent(mData.getReadMoreUrl()));
        } else {
            Texts texts = mData.getTexts();
            if (texts == null) {
                showGenericErrorToast();
            } else {
                if (Publisher.fromAuthorId(texts.getAuthorId()) == Publisher.QUANDOO) {
                    AnalyticsManager.getInstance().logRestaurantBookingClicked("description");
                    onActionItemClick(PoiDetailAction.OPEN_RESTAURANT_BOOKING);
                } else {
                    Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("webview_title",
                            mData.getGuideLocation().getName());
                    intent.putExtra("webview_content",
                            !TextUtils.isEmpty(mData.getTexts().getDescription()) &&
                                    !TextUtils.isEmpty(mData.getTexts().getTeaser()) ?
                                    String.format(getString(R.string.poi_detail_description_html),
                                            mData.getTexts().getTeaser(),
                                            mData.getTexts().getDescription()) :
                                    !TextUtils.isEmpty(mData.getTexts().getDescription()) ?
                                            mData.getTexts().getDescription() :
                                            mData.getTexts().getTeaser());
                    intent.putExtra("KEY_USE_EXTERNAL_BROWSER", true);
                    ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), intent);
                    startActivity(intent);
                }
            }
        }
    }

    private void showWikiChapter() {
        // Online, the chapter URL opens in a web view. Offline, the stored chapter opens in
        // LocationChapterActivity with the B64_Deflate flag set.
        if (mData.getWikiChapter() == null) {
            showGenericErrorToast();
        } else {
            Intent intent;
            if (isInternetConnectionAvailable(null)) {
                intent = ActivityHelper.createWebViewUrlIntent(getApplicationContext(),
                        mData.getWikiChapter().getUrl(), mData.getTexts().getName(), true);
            } else {
                intent = new Intent(getApplicationContext(), LocationChapterActivity.class);
                intent.putExtra("LocationChapterActivity_Chapter",
                        mData.getWikiChapter());
                intent.putExtra("LocationChapterActivity_B64_Deflate", true);
                ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), intent);
            }
            startActivity(intent);
        }
    }

    /****** PoI data downloadable methods *****/

    private void fetchLocationDetails() {
        // Starts a request unless one is pending. The response fills a new DownloadableContent and
        // refreshes related tours and the from-price fact, then the sections are rebuilt on the UI
        // thread. Errors leave mDownloadableData null, so a later load can retry.
        if (mToursListFuture == null || mToursListFuture.isCancelled() ||
                mToursListFuture.isDone()) {
            final LocationDetailsRequest request = new LocationDetailsRequest(
                    getApplicationContext(), getLanguage(), mLocationId, null, null, null);
            mToursListFuture = getNetworkManager().executeAsyncWithFuture(request,
                    new ConnectionListener<LocationDetailsResponse>() {
                        @Override
                        public void onStart(Request<LocationDetailsResponse> request) {

                        }

                        @Override
                        public void onCancel(Request<LocationDetailsResponse> request) {

                        }

                        @Override
                        public void onError(Request<LocationDetailsResponse> request,
                                            Exception exception) {
                        }

                        @Override
                        public void onFinish(Request<LocationDetailsResponse> request,
                                             LocationDetailsResponse response) {
                            LocationDetails details = response.getLocationDetails();
                            DownloadableContent dlData = new DownloadableContent();

                            TwLog.d(getClass(), "Related Tours fetched: "
                                    + response.getTourList());
                            // Related tours are updated first, because extractPromotedTour reads
                            // the first of them.
                            updateRelatedTours(response.getLanguage(), response.getTourList());
                            dlData.mPromotedTour = extractPromotedTour();
                            dlData.mYelpRating = response.getYelpRating();
                            dlData.restaurant = details.restaurant;
                            dlData.mAccommodationBookingCurrencyCode =
                                    details.getAccommodationBookingCurrencyCode();
                            dlData.mAccommodationBookingFromPrice =
                                    details.getAccommodationBookingFromPrice();
                            dlData.mAccommodationBookingProvider =
                                    details.getAccommodationBookingProvider();
                            dlData.mAccommodationBookingUrl = details.getAccommodationBookingUrl();

                            updateAccommodationFromPriceFact(details, mData);

                            // Assigned before the UI runnable is posted, so the rebuild reads the
                            // new data.
                            mDownloadableData = dlData;

                            if (dlData.mYelpRating != null) {
                                AnalyticsManager.getInstance().logYelpShown(dlData.mYelpRating,
                                        mData.getGuideLocation(), mGuide);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The views may be gone by the time this runs.
                                    if (!isViewDestroyed() && mData != null) {
                                        updateContentContainer(mData, mDownloadableData);
                                        updateRelatedTourButtonEnabled();
                                    }
                                }
                            });
                        }
                    }
            );
        }
    }

    private void updateAccommodationFromPriceFact(LocationDetails response, PoiDetail poiDetail) {
        // Mirrors the downloaded EUR from-price into the fact map and the guide database as euro
        // cents, e.g. 129.5 becomes 12950. It needs a known provider, a non-zero price, EUR and a
        // non-empty fact map.
        if (poiDetail == null) {
            return;
        }

        final GuideLocation locationEntry = poiDetail.getGuideLocation();
        if (locationEntry != null &&
                response.getAccommodationBookingProvider() != AccommodationBookingProvider.NONE) {
            double price = response.getAccommodationBookingFromPrice();
            if (price != 0) {
                String currencyCode = response.getAccommodationBookingCurrencyCode();
                if (currencyCode != null && !currencyCode.isEmpty() &&
                        CurrencyConverter.CURRENCY_EUR.getCurrencyCode().equals(currencyCode)) {
                    LinkedHashMap<Integer, LinkedHashSet<Fact>> factMap =
                            poiDetail.getFactTypeToFactsMap();
                    if (factMap != null && !factMap.isEmpty()) {
                        String priceAsString = String.valueOf((long) (100 * price));
                        Language language = locationEntry.getLanguage();
                        Fact fact = new Fact();
                        fact.setLocationId(locationEntry.getLocationId());
                        fact.setGuideId(locationEntry.getGuideId());
                        fact.setTripId(locationEntry.getTripId());
                        fact.setLanguage(language);
                        fact.setSeqOrder(-1);
                        fact.setType("");
                        fact.setTypeId(FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.id);
                        fact.setValue(priceAsString);

                        LinkedHashSet<Fact> factSet =
                                factMap.get(FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.id);
                        try {
                            // A missing type is created in the database. An existing non-empty set
                            // is cleared and its stored value updated, and an empty set is only
                            // filled in memory. Each way ends with exactly this one fact in the
                            // set.
                            if (factSet == null) {
                                factSet = new LinkedHashSet<>();
                                factMap.put(FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.id,
                                        factSet);
                                DBHelperFactory.getHelper(mGuide.getGuideId(),
                                        DatabaseType.GUIDES).getFactDao().create(fact);
                            } else if (!factSet.isEmpty()) {
                                factSet.clear();
                                DBHelperFactory.getHelper(mGuide.getGuideId(),
                                        DatabaseType.GUIDES).getFactDao().updateFactValue(
                                        locationEntry, language, priceAsString,
                                        FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS);
                            }
                            factSet.add(fact);
                            TwLog.i(getClass(), "Successfully updated the local accommodation "
                                    + "from-price based on the get_location_details response!");
                        } catch (SQLException e) {
                            TwLog.e(getClass(), "Could not update "
                                    + "local fact value for accommodation from-price!", e);
                        }
                    }
                }
            }
        }
    }

    private void updateRelatedTours(final Language language, final List<Tour> tourList) {
        // Replaces the in-memory list, then in one transaction deletes the stored tours for this
        // location and language and inserts the new ones. The cache then matches the response.
        try {
            mRelatedTours = new ArrayList<>(tourList);
            final DatabaseHelper ssch = DBHelperFactory.getHelper(mGuide.getGuideId(),
                    DatabaseType.GUIDES);
            final Dao<Tour, Void> toursDao = ssch.getTourDao();
            ssch.doInTransactionIfSupported(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    DeleteBuilder<Tour, Void> deleteBuilder = toursDao.deleteBuilder();
                    deleteBuilder.where().eq("location_id", mLocationId).and().eq(
                            "language", language);
                    deleteBuilder.delete();
                    for (Tour tour : tourList) {
                        toursDao.create(tour);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void loadRelatedTours() {
        try {
            DatabaseHelper ssch = DBHelperFactory.getHelper(mGuide.getGuideId(),
                    DatabaseType.GUIDES);
            mRelatedTours = ssch.getTourDao().getRelatedTours(mLocationId, getLanguage());
        } catch (SQLException e) {
            e.printStackTrace();
            mRelatedTours = new ArrayList<>();
        }
    }

    private boolean tourFetchNeeded() {
        // True only when online and nothing has been downloaded or restored yet.
        return getNetworkManager().isActiveNetworkConnected() && mDownloadableData == null;
    }

    private AlertDialogFragment showQuestion(String msg, String positiveBtn, String negativeBtn,
                                             int dialogRequestCode) {
        mQuestionFragment = getDialogManager().showQuestion(
                getString(R.string.dialog_info_title), msg, positiveBtn, negativeBtn
        );

        Bundle args = mQuestionFragment.getArguments();
        args.putInt(DIALOG_REQUEST_CODE_TAG, dialogRequestCode);
        mQuestionFragment.setArguments(args);
        mQuestionFragment.setOnClickListener(this);

        return mQuestionFragment;
    }

    /***** Listener interface methods *****/

    private void notifyTitleListener(String title) {
        // Does nothing after detach.
        if (mPlaceDetailListener != null) {
            mPlaceDetailListener.onTitleLoaded(mDataItem, title);
        }
    }

    private void notifyColorListener(int color) {
        if (mPlaceDetailListener != null) {
            mPlaceDetailListener.onColorLoaded(mDataItem, color);
        }
    }

    /***** Color interface methods *****/

    @Override
    public void applyColorSet(ColorManager.ColorSet colorSet) {
        // Recolors the upgrade buttons, the toolbar and scrim (unless
        // force_single_color_primary_headers is set) and the dark header texts. Registered texts
        // get the primary color only with enable_dynamic_colors, otherwise the accent color.
        if (!isViewDestroyed()) {
            ViewHelper.setSelectorBackgroundColor(mPreviewRestrictionUpgradeButton,
                    colorSet.getPrimary());
            View descriptionPreviewUpgradeButton = findViewById(
                    R.id.PreviewRestrictionOverlay_PoiDetail_Description_Button);
            if (descriptionPreviewUpgradeButton != null) {
                ViewHelper.setSelectorBackgroundColor(descriptionPreviewUpgradeButton,
                        colorSet.getPrimary());
            }

            if (!getResources().getBoolean(R.bool.force_single_color_primary_headers)) {
                mButtonToolbar.setBackgroundColor(colorSet.getPrimary());
                mCoverImageScrim.setBackgroundColor(colorSet.getPrimary());
            }
            for (TextView text : mColorPrimaryDarkTextViews) {
                text.setTextColor(colorSet.getPrimaryDark());
            }
            int primaryColor = getResources().getBoolean(R.bool.enable_dynamic_colors) ?
                    colorSet.getPrimary() : ContextCompat.getColor(getActivity(), R.color.color_accent);
            for (TextView text : mColorPrimaryTextViews) {
                text.setTextColor(primaryColor);
            }
        }
    }

    /***** Async call related methods *****/

    private void updateViewsPostLoad() {
        if (!isViewDestroyed()) {
            updateRelatedTourButtonEnabled();
            updateNavigateButtonEnabled();
            getActivity().supportInvalidateOptionsMenu();
            boolean isRestricted = PreviewRestrictionManager.getInstance().isGuideRestricted();
            updatePreviewRestrictionOverlayVisibility(isRestricted);
            // A previous gallery check that may still be running is cancelled before a new one
            // starts.
            if (mUpdateGalleryOptionsMenu != null) {
                mUpdateGalleryOptionsMenu.cancel(true);
            }
            if (mData.getGuideLocation().getHasImage()) {
                mImageCopyrightButton.setVisibility(View.VISIBLE);
                mImageCopyrightButton.setOnClickListener(this);
            }
            mUpdateGalleryOptionsMenu = new UpdateGalleryButton();
            mUpdateGalleryOptionsMenu.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            notifyTitleListener(mData.getGuideLocation().getName());
            updateContentContainer(mData, mDownloadableData);

            // The tutorial waits while this place is restricted.
            if (getUserVisibleHint() && mData != null
                    && (!mData.getGuideLocation().isPreviewRestrictable() ||
                    !isRestricted)) {
                scheduleAddToTripTutorial();
            }

            // Restores the saved fraction once the rebuilt content has been measured; 0 is the
            // top, so nothing needs doing.
            if (mScrollFactor != 0.0f) {
                mScrollView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        mScrollView.getViewTreeObserver().removeOnPreDrawListener(this);

                        int newScrollPos = (int) (mScrollView.getChildAt(0).getHeight()
                                * mScrollFactor);
                        mScrollView.scrollTo(0, newScrollPos);
                        return true;
                    }
                });
            }
        }
    }

    private Uri getImageAttachmentURI(String currentPOIImageLink) {
        Uri guideImageURI = null;
        Bitmap POIImage = null;

        if (currentPOIImageLink != null) {
            if (!currentPOIImageLink.contains("://")) {
                currentPOIImageLink = "http://" + currentPOIImageLink;
            }

            try {
                URL url = new URL(currentPOIImageLink);
                InputStream inputPOIImage = url.openStream();
                POIImage = BitmapFactory.decodeStream(inputPOIImage);
            } catch (IOException e) {
                TwLog.d(getClass(), "Error fetching email image attachment: " + e);
                e.printStackTrace();
            }

            String imagePath = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), POIImage,
                    "", null);

            if (imagePath != null) {
                guideImageURI = Uri.parse(imagePath);
            }
        }

        return guideImageURI;
    }

    private Tour extractPromotedTour() {
        // The first related tour is promoted when the user preferences enable tour
        // recommendations.
        return (mUserPreferences.areTourRecommendationsEnabled() && mRelatedTours != null
                && !mRelatedTours.isEmpty()) ? mRelatedTours.get(0) : null;
    }

    /***** Getters and setters *****/

    @Override
    public View getMainScrollableView() {
        return mScrollView;
    }

    public int getLocationId() {
        return mLocationId;
    }

    @Override
    public String getTitle(Resources res) {
        // A loading text is returned until the data arrives.
        return mData != null ? mData.getGuideLocation().getName() :
                res.getString(R.string.common_loading_data);
    }

    @Override
    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus,
                                       NetworkManagerInterface.Status newStatus) {
        super.onNetworkStatusChanged(oldStatus, newStatus);
        // Rebuilds the sections so connectivity-dependent text, such as the wiki link wording,
        // matches the new state.
        if (!isViewDestroyed() && mData != null) {
            updateContentContainer(mData, mDownloadableData);
        }
    }

    /***** Enums *****/

    private enum PoiDetailAction {
        OPEN_PROMOTED_TOUR,
        OPEN_RESTAURANT_BOOKING,
        OPEN_DESCRIPTION,
        OPEN_WIKI_CHAPTER,
        SEND_FEEDBACK,
        OPEN_WIKI_DESCRIPTION
    }

    /**
     * Declaration order is the display order used by updateContentContainer.
     */
    private enum PoiDetailSection {
        TRIP_MANAGEMENT_LAYOUT,
        PROMOTED_TOUR,
        HOTEL_BOOKING,
        RESTAURANT_BOOKING,
        ABOUT,
        NATIVE_AD,
        HARD_FACTS,
        REVIEWS
    }

    /***** Data classes *****/

    private static class DownloadableContent implements Serializable {
        private static final long serialVersionUID = 2305351893174897002L;

        private Tour mPromotedTour;

        private Affiliate mYelpRating;

        private Affiliate restaurant;

        private String mAccommodationBookingCurrencyCode;

        private double mAccommodationBookingFromPrice;

        /**
         * Defaults to NONE, so an empty object never produces a booking view.
         */
        private AccommodationBookingProvider
                mAccommodationBookingProvider = AccommodationBookingProvider.NONE;

        private String mAccommodationBookingUrl;

        public DownloadableContent() {
        }

        public Tour getPromotedTour() {
            return mPromotedTour;
        }

        public Affiliate getYelpRating() {
            return mYelpRating;
        }

        public Affiliate getRestaurant() {
            return restaurant;
        }

        public AccommodationBookingProvider getAccommodationBookingProvider() {
            return mAccommodationBookingProvider;
        }

        public String getAccommodationBookingUrl() {
            return mAccommodationBookingUrl;
        }

        public double getAccommodationBookingFromPrice() {
            return mAccommodationBookingFromPrice;
        }

        public String getAccommodationBookingCurrencyCode() {
            return mAccommodationBookingCurrencyCode;
        }
    }

    /***** Private classes *****/

    private class SendReview extends AsyncTask<String, Void, Void> {
        /**
         * Uploads one review. On success it stores the review locally, adds it to mData's list and
         * sorts newest first, then onPostExecute rebuilds the views. On any failure a generic
         * error is shown.
         */
        private boolean mSucceeded;

        @Override
        protected void onPreExecute() {
            Toast.makeText(getActivity(), "Sending review...", Toast.LENGTH_LONG).show();
        }

        @Override
        protected Void doInBackground(String... params) {
            GuideLocation chapter = mData != null ? mData.getGuideLocation() : null;

            if (chapter != null) {
                String reviewText = params != null && params.length > 0 ? params[0] : null;
                // Empty text is never sent.
                if (!TextUtils.isEmpty(reviewText)) {
                    AddReviewRequest reviewRequest = new AddReviewRequest(
                            getApplicationContext(), getLanguage(), chapter.getLocationId(),
                            reviewText);

                    AddReviewResponse reviewResponse = getNetworkManager().execute(reviewRequest);
                    if (reviewResponse != null && reviewResponse.isApiStatusOK()) {
                        User user = UserAccountManager.getInstance().getSignedInUser();
                        Review review = new Review();
                        review.setAuthorId(user.getId());
                        review.setAuthorName(user.getUsername());
                        String reviewTime = Review.CREATION_TIME_FORMAT.format(new Date());
                        review.setCreationTime(reviewTime);
                        review.setLocationId(chapter.getLocationId());
                        review.setGuideId(chapter.getGuideId());
                        review.setTripId(chapter.getTripId());
                        review.setReviewText(reviewText);
                        review.setReviewId(reviewResponse.getReviewId());
                        List<Review> reviewList = mData.getReviews();
                        // Store the review in the local database
                        try {
                            DatabaseHelper guidesHelper = DBHelperFactory.getHelper(mGuide.getGuideId(), DatabaseType.GUIDES);
                            guidesHelper.getReviewDao().create(review);
                        } catch (SQLException e) {
                            TwLog.e(getClass(), "Failed inserting review into local database!", e);
                            e.printStackTrace();
                            // mSucceeded stays false, so the error toast appears.
                            return null;
                        }

                        reviewList.add(review);
                        // Sorted by creation date, descending, so the new review comes first.
                        Collections.sort(reviewList, new Comparator<Review>() {
                            @Override
                            public int compare(Review review1, Review review2) {
                                return review2.getCreationDate().compareTo(review1.getCreationDate());
                            }
                        });

                        mSucceeded = true;
                    } else {
                        TwLog.e(getClass(), "Add review request failed!");
                    }
                } else {
                    TwLog.e(getClass(), "Review text not set, can't send review to server!");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (!mSucceeded) {
                showGenericErrorToast();
            } else if (!isViewDestroyed()) {
                updateViewsPostLoad();
            }
        }
    }

    private class UpdateGalleryButton extends AsyncTask<Void, Void, Void> {
        /**
         * Checks for image media in the background, then enables the cover tap and shows the
         * gallery button only when images exist. It does nothing once the views are gone.
         */
        private boolean mHasGalleryImages;

        @Override
        protected Void doInBackground(Void... params) {
            if (mData != null) {
                try {
                    mHasGalleryImages = mData.getGuideLocation().hasImageMedia();
                } catch (SQLException e) {
                    TwLog.e(getClass(), "Could not get location image count!");
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (mGalleryButton != null && mCoverImageScrim != null) {
                View tapDetector = findViewById(R.id.cover_tap_detector);
                if (tapDetector != null) {
                    tapDetector.setEnabled(mHasGalleryImages);
                }
                mGalleryButton.setVisibility(mHasGalleryImages ? View.VISIBLE : View.GONE);
                mGalleryButton.setOnClickListener(mHasGalleryImages ? PoiDetailFragment.this : null);


            }
        }
    }

    private class DownloadImageAttachmentAndStartEmailTask
            extends AsyncTask<String, Void, Uri> {
        private String subject;
        private String message;

        DownloadImageAttachmentAndStartEmailTask(String subject, String message) {
            this.subject = subject;
            this.message = message;
        }
        @Override
        protected Uri doInBackground(String... imageLink) {
            mImageAttachmentURI = getImageAttachmentURI(imageLink[0]);
            return mImageAttachmentURI;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(Uri imageAttachmentUri) {
            ActivityHelper.sendEmail(getActivity(), null, this.subject, this.message,
                    imageAttachmentUri);
        }
    }

    /**
     * A separate type, so onClick can tell a booking view's tag apart from the other tags.
     */
    private static class AccommodationBookingLink {
        private String mUrl;

        public AccommodationBookingLink(String url) {
            mUrl = url;
        }
    }

    /**
     * Blurs the cover bitmap in the background. It is set as the container background only if the
     * container still exists, and the reference is dropped afterwards.
     */
    private class ShowBlurredImageAsCoverContainer extends AsyncTask<Bitmap, Void, Void> {
        private Bitmap mBlurredImage;

        @Override
        protected Void doInBackground(Bitmap... params) {
            mBlurredImage = ViewHelper.getBlurredImage(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (mCoverContainer != null && mBlurredImage != null) {
                mCoverContainer.setBackgroundDrawable(new BitmapDrawable(mBlurredImage));
            }
            mBlurredImage = null;
        }
    }

    /**
     * Matches trip list entries whose LOCATION_ID data equals this location. Entries without that
     * data never match.
     */
    private static final class PlaceLocationPredicate implements Predicate<PlaceListToPlaceListItem> {
        private final int locationId;

        private PlaceLocationPredicate(int locationId) {
            this.locationId = locationId;
        }

        @Override
        public boolean apply(PlaceListToPlaceListItem candidate) {
            Integer itemLocationId = candidate.getPlaceListItem().getIntData(PlaceListItemDataType.LOCATION_ID);
            return itemLocationId != null && itemLocationId.intValue() == locationId;
        }
    }


}
