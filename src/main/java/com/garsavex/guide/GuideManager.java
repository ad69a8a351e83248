/*
 * Keeps the app's view of which guides and packages a user owns, and handles buying, linking and
 * restoring them. The local database rows (CloudGuide, CloudGuideLanguage) are merged with the
 * server listings cached on disk into GuideList and PackageList snapshots. Each snapshot is stored
 * in a volatile field and posted on EventBus. Purchases go out as AddMobileSaleRequests; sales
 * that failed in a retryable way are saved as files and resent later by retryPendingMobileSales.
 * syncUp links local value guides to the signed-in user and then starts syncDown, which pulls the
 * user's sales into the database and the package cache. initialize must run first, because the
 * storage roots, the preferences and the guide-key secret used by calculateGuideKey are all set
 * there.
 */
package com.garsavex.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.Xml;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.Consumer;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.LinkMobileSaleRequest;
import com.garsavex.network.LinkMobileSaleResponse;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.AddMobileSaleRequest;
import com.garsavex.network.api.AddMobileSaleResponse;
import com.garsavex.network.api.GetListedGuidesRequest;
import com.garsavex.network.api.GetListedGuidesResponse;
import com.garsavex.network.api.GetListedPackagesRequest;
import com.garsavex.network.api.GetListedPackagesResponse;
import com.garsavex.network.api.GetMobileSalesRequest;
import com.garsavex.network.api.GetMobileSalesResponse;
import com.garsavex.network.api.GuideInfoRequest;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.network.api.RestorePurchasesRequest;
import com.garsavex.network.api.RestorePurchasesResponse;
import com.garsavex.notification.EventBasedDiscountHandler;
import com.garsavex.notification.NoGuideReminderHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This is a single instance class which is responsible for
 * caching various data, maintains a guide list (locations + guide metadata), handles
 * Guide download states, sync up/down, etc.
 */
@SuppressWarnings({"CanBeFinal", "UnusedParameters", "unused"})
public class GuideManager {

    // clearData wipes every value stored under this preferences file with a single synchronous
    // commit.
    private static final String GUIDE_MANAGER_SHARED_PREFERENCES_FILE_NAME = "G_M_S_P";

    /* G_M_S_P = GuideManager shared preferences */

    private static final char USER_GUIDE_ORDER_PAIR_SEPARATOR = ':';
    // A stored guide order is a comma-separated list of "id:flag" pairs, for example
    // "7:true,9:false". The flag records whether the guide had a language row for the current
    // language when the order was last saved.
    private static final char USER_GUIDE_ORDER_SEPARATOR = ',';

    // The full preference key is this prefix followed by the user ID, so each user, including the
    // anonymous user 0, keeps a separate guide order.
    private static final String USER_GUIDE_ORDER_PREFIX = "U_G_O_";
    // Prefix for the per-user key that holds the request timestamp, in seconds, from the last
    // successful get_mobile_sales response. That value is sent back with the next down sync.
    private static final String USER_LAST_SYNCED_DOWN_RESPONSE_TIMESTAMP_PREFIX = "U_L_S_D_R_T_P";
    // Key for the local wall-clock time, in milliseconds, of the last successful down sync. It is
    // one value shared by all users and is checked against the server holdoff.
    private static final String LAST_SYNCED_DOWN_TIME = "L_S_D_T";

    // The cached guide listing file is named with this base followed by the language key, inside
    // mGuideListRoot, so each language has its own file.
    @SuppressWarnings("SpellCheckingInspection")
    private static final String CACHED_SERVER_LISTED_GUIDES_NAME_BASE = "C_S_L_G_";

    // The cached package mobile sales file is named with this base followed by the language key,
    // inside mPackageListRoot.
    private static final String CACHED_PACKAGE_MOBILE_SALES_NAME_BASE = "C_P_M_S_";

    // The cached package listing file is named with this base followed by the language key, inside
    // mPackageListRoot.
    @SuppressWarnings("SpellCheckingInspection")
    private static final String CACHED_SERVER_LISTED_PACKAGES_NAME_BASE = "C_S_L_P_";

    // Names of the subdirectories of the internal files directory that hold the caches. clearData
    // deletes all three directories and creates them again.
    private static final String GUIDE_LIST_ROOT = "guide_list";
    private static final String PACKAGE_LIST_ROOT = "package_list";

    private static final String PENDING_MOBILE_SALES_ROOT = "pending_m_s";

    // Ninety days, which is 7,776,000,000 ms. A pending sale older than this is dropped the next
    // time its retry fails without a definite API error.
    private static final long PENDING_MOBILE_SALE_TIME_TO_LIVE_MILLISECONDS =
            TimeUnit.MILLISECONDS.convert(90, TimeUnit.DAYS);

    // updateGuideList returns this on a database error instead of storing it, so mCurrentGuideList
    // keeps its previous value.
    private static final GuideList NULL_GUIDE_LIST = new NullGuideList();
    private static final PackageList NULL_PACKAGE_LIST = new NullPackageList();

    // Algorithm name passed to StringUtils.digest when building guide keys.
    private static final String KEY_ALGORITHM = "MD5";
    // Base64-decoded text joined from the g_k_s string array resource. It is prepended to every
    // guide key input. If decoding fails in initialize it stays null, and calculateGuideKey then
    // throws.
    private String mGks;

    private Context mApplicationContext;
    private SharedPreferences mGuideManagerSharedPreferences;

    private File mGuideListRoot;
    private File mPackageListRoot;

    private File mPendingMobileSalesRoot;

    // The last guide order loaded or saved, paired with its user ID. getUserGuideOrder returns
    // this same map instance while the user matches, and skips the preferences.
    private volatile Pair<Long, LinkedHashMap<Integer, Boolean>> mCurrentUserGuideOrder;
    // In-memory copy of the user's package mobile sales. mPackageMobileSalesLanguage records the
    // language they were stored for.
    private volatile List<PackageMobileSale> mPackageMobileSales;
    private volatile Language mPackageMobileSalesLanguage;

    // In-memory package listing. Its language is judged by the first element only, so a list is
    // assumed to hold a single language.
    private volatile List<PackageDeal> mServerListedPackages;

    // Index by guide ID of the cached server listing. setCachedServerListedGuides swaps in new
    // objects instead of mutating these, so a reader that captured the old reference keeps a
    // consistent view.
    private volatile SparseArray<TransientGuide> mGuideIdToListedGuide = new SparseArray<>();
    // Index of the same listing by in-app product ID, in server order. Guides without a product ID
    // are stored under a synthesized "N/A:" key so they are not lost. Its first value decides
    // which language the in-memory cache belongs to.
    private volatile LinkedHashMap<String, TransientGuide> mProductIdToListedGuide = new LinkedHashMap<>();

    // Latest snapshots. They are built lazily by the getters, replaced by the update methods, and
    // written only through the synchronized setters.
    private volatile GuideList mCurrentGuideList;
    private volatile PackageList mCurrentPackageList;

    // Holds at most ten guide info responses. The key is the guide ID followed by the language's
    // string form.
    private LruCache<String, GuideInfoResponse> mGuideInfoCache = new LruCache<>(10);

    // The LazyHolder idiom creates the instance on first use, and JVM class initialization
    // guarantees that it is built only once.
    public static GuideManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    // Must run before any other call. Failures to create a directory are only logged, so later
    // file reads and writes in that directory fail quietly through FileHelper.
    public void initialize(Context context) {
        mApplicationContext = context.getApplicationContext();
        final File internalFilesDir = StorageManager.getInstance().getInternalFilesDir();

        mPackageListRoot = new File(internalFilesDir, PACKAGE_LIST_ROOT);

        if (!mPackageListRoot.exists() && !mPackageListRoot.mkdir()) {
            TwLog.e(getClass(), "Could not access storage for cached package lists!");
        }

        mGuideListRoot = new File(internalFilesDir, GUIDE_LIST_ROOT);

        if (!mGuideListRoot.exists() && !mGuideListRoot.mkdir()) {
            TwLog.e(getClass(), "Could not access storage for cached guide lists!");
        }

        mPendingMobileSalesRoot = new File(internalFilesDir, PENDING_MOBILE_SALES_ROOT);
        if (!mPendingMobileSalesRoot.exists() && !mPendingMobileSalesRoot.mkdir()) {
            TwLog.e(getClass(), "Could not access storage for cached pending mobile sales!");
        }

        // Preferences hold the guide orders and the sync timestamps. The file is private to the
        // app.
        mGuideManagerSharedPreferences = mApplicationContext
                .getSharedPreferences(GUIDE_MANAGER_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        // The resource array is joined into one Base64 string and then decoded. On
        // Base64DecoderException mGks stays null, and every later key calculation throws
        // IllegalStateException.
        try {
            mGks = new String(Base64.decode(StringUtils.join(context.getResources()
                    .getStringArray(R.array.g_k_s), "")));
        } catch (Base64DecoderException e) {
            TwLog.e(getClass(), "Could not initialize!", e);
            e.printStackTrace();
        }
    }

    // On first access the list is built synchronously for the signed-in user and the app language.
    // If the build hits a database error, NULL_GUIDE_LIST is returned but not stored, so the next
    // call tries again.
    public GuideList getCurrentGuideList() {
        return mCurrentGuideList != null ? mCurrentGuideList : updateGuideList(
                UserAccountManager.getInstance().getSignedInUserId(),
                LanguageManager.getInstance().getAppLanguage());
    }

    // Synchronized so that concurrent updates store whole snapshots in order. The field is
    // volatile, so readers see the latest one without locking.
    private synchronized void setCurrentGuideList(final GuideList guideList) {
        mCurrentGuideList = guideList;
    }

    private synchronized void setCurrentPackageList(final PackageList packageList) {
        mCurrentPackageList = packageList;
    }

    // Builds the package list synchronously on first access, in the same way as
    // getCurrentGuideList.
    public PackageList getCurrentPackageList() {
        return mCurrentPackageList != null ? mCurrentPackageList : updatePackageList(
                UserAccountManager.getInstance().getSignedInUserId(),
                LanguageManager.getInstance().getAppLanguage());
    }

    // Both public overloads reduce to the guide ID, the linked user ID and the value flag, so rows
    // and models built from the same values get the same key.
    public String calculateGuideKey(final CloudGuide cloudGuide) {
        return calculateGuideKey(cloudGuide.getGuideId(), cloudGuide.getLinkedUserId(), cloudGuide.isValue());
    }

    public String calculateGuideKey(final GuideDataModel guideDataModel) {
        return calculateGuideKey(guideDataModel.getGuideId(), guideDataModel.getLinkedUserId(), guideDataModel.isValue());
    }

    // The input is plain concatenation of mGks, the guide ID, the user ID and "true"/"false". For
    // example, guide 7, user 42 and a value guide hash mGks + "742true". A row's key must be
    // recomputed whenever any of these three fields changes, otherwise the mismatch checks in
    // syncUp and syncDown skip that row.
    private String calculateGuideKey(final int guideId, final long userId, final boolean isValue) {
        if (mGks == null) {
            throw new IllegalStateException("You must call initialize before calling this method!");
        }

        try {
            return StringUtils.digest(mGks + guideId + userId + isValue, KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Could not calculate key for guide: " + guideId, e);
        }
    }

    // Rebuilds the guide snapshot from the database rows and the cached listing for one user and
    // one language. Three filtering passes pick the My Guides rows. The stored order is then
    // updated and applied. Finally, models are built for My Guides and for the listed guides the
    // user does not have. The snapshot is stored and posted before it is returned.
    public GuideList updateGuideList(final long userId, final Language language) {
        final long startTime = System.currentTimeMillis();
        final DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        // Loading the cached listing first also refreshes mGuideIdToListedGuide for this language,
        // which the next line reads, so these two lines must stay in this order.
        final List<TransientGuide> serverListedGuides = getCachedServerListedGuides(language);
        final SparseArray<TransientGuide> listedGuidesArray = mGuideIdToListedGuide;
        final int listedGuideCount = listedGuidesArray.size();

        final List<CloudGuide> userGuides;
        final List<CloudGuideLanguage> userGuideLanguages;

        // On a query failure nothing is changed and no event is posted. The caller gets
        // NULL_GUIDE_LIST.
        try {
            userGuides = dbHelper.getCloudGuideDao().queryForAll();
            userGuideLanguages = dbHelper.getCloudGuideLanguageDao().queryForAll();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not build guide list!", e);
            return NULL_GUIDE_LIST;
        }

        final int userGuideLanguageCount = userGuideLanguages.size();
        final Map<Integer, CloudGuideLanguage> guideIdToGuideLanguageMap = new HashMap<>(userGuideLanguageCount);

        // A language row counts as downloaded only when it matches the requested language and the
        // guide's own GUIDES database has at least one location row. The query selects one guideId
        // column with limit 1, so it is only an existence check. Guides that fail this check are
        // treated as not downloaded everywhere below.
        for (final CloudGuideLanguage userGuideLanguage : userGuideLanguages) {
            if (language == userGuideLanguage.getLanguage()) {
                try {
                    if (!DBHelperFactory.getHelper(userGuideLanguage.getGuideId(), DatabaseType.GUIDES)
                            .getLocationDao()
                            .queryBuilder()
                            .limit(1L)
                            .selectColumns("guideId")
                            .query()
                            .isEmpty()) {
                        guideIdToGuideLanguageMap.put(userGuideLanguage.getGuideId(), userGuideLanguage);
                    }
                } catch (SQLException e) {
                    TwLog.w(getClass(), "Could not check for unavailable " +
                            "guide language: " + userGuideLanguage.getGuideId() + " - "
                            + userGuideLanguage.getLanguage());
                }
            }
        }

        final List<CloudGuide> myGuides = new ArrayList<>();
        final Set<Integer> allInMyGuidesGuideIds = new HashSet<>();
        final Map<Integer, CloudGuide> guideIdToDeletedUserGuidesMap = new HashMap<>();
        final Map<Integer, List<String>> guideIdToLinkedUserEmailsMap = new HashMap<>();

        // First pass. Every row's linked email is collected per guide, whether or not the row is
        // shown. Value rows linked to userId are removed from userGuides. Deleted ones are set
        // aside for the All Guides section and the rest go into My Guides.
        Iterator<CloudGuide> iterator = userGuides.iterator();

        while (iterator.hasNext()) {
            final CloudGuide userGuide = iterator.next();
            final int guideId = userGuide.getGuideId();

            List<String> linkedUserEmails = guideIdToLinkedUserEmailsMap.get(guideId);
            if (linkedUserEmails == null) {
                linkedUserEmails = new ArrayList<>();
                guideIdToLinkedUserEmailsMap.put(guideId, linkedUserEmails);
            }

            linkedUserEmails.add(userGuide.getLinkedUserEmail());

            // When userId is 0 this also matches unlinked value rows, because their linked user ID
            // is 0 as well.
            if (userGuide.isValue() && userId == userGuide.getLinkedUserId()) {
                iterator.remove();

                if (userGuide.isDeleted()) {
                    guideIdToDeletedUserGuidesMap.put(guideId, userGuide);
                    continue;
                }

                myGuides.add(userGuide);
                allInMyGuidesGuideIds.add(guideId);
            }
        }

        //Add all unlinked guides which are either value guides
        //or have been downloaded for the language of the current guide list

        iterator = userGuides.iterator();

        // Second pass, over the rows that are left. Unlinked rows (linked user 0) whose guide is
        // not yet in My Guides are added if they are value guides, or if they are free and
        // downloaded in this language. Added rows are removed, so the third pass sees only
        // leftovers.
        while (iterator.hasNext()) {
            final CloudGuide userGuide = iterator.next();
            final int guideId = userGuide.getGuideId();
            final long linkedUserId = userGuide.getLinkedUserId();

            if (linkedUserId == 0L && !allInMyGuidesGuideIds.contains(guideId)) {
                if (userGuide.isValue()) {
                    iterator.remove();
                    allInMyGuidesGuideIds.add(guideId);
                    myGuides.add(userGuide);
                } else {
                    final CloudGuideLanguage userGuideLanguage = guideIdToGuideLanguageMap.get(guideId);

                    if (userGuideLanguage != null && userGuideLanguage.getLastDownloadedGuide() != null) {
                        iterator.remove();
                        allInMyGuidesGuideIds.add(guideId);
                        myGuides.add(userGuide);
                    }
                }
            }
        }

        // The anonymous user also sees leftover rows linked to other users, if the guide is in the
        // server listing and not deleted. The allInMyGuidesGuideIds check keeps one row per guide.
        // For example, a value row for listed guide 5 linked to user 42 appears in My Guides for
        // user 0.
        if (userId == 0L) {
            //If the current user is the anonymous user, also add the remaining
            //listed, not deleted guides which are value guides or have been downloaded

            for (final CloudGuide userGuide : userGuides) {
                final int guideId = userGuide.getGuideId();

                if (listedGuidesArray.get(guideId) != null
                        && !userGuide.isDeleted()
                        && !allInMyGuidesGuideIds.contains(guideId)) {
                    if (userGuide.isValue()) {
                        allInMyGuidesGuideIds.add(guideId);
                        myGuides.add(userGuide);
                    } else {
                        final CloudGuideLanguage userGuideLanguage = guideIdToGuideLanguageMap.get(guideId);

                        if (userGuideLanguage != null && userGuideLanguage.getLastDownloadedGuide() != null) {
                            allInMyGuidesGuideIds.add(guideId);
                            myGuides.add(userGuide);
                        }
                    }
                }
            }
        }

        //Use the stored order and complete it with newly acquired/downloaded guide info from the database

        LinkedHashMap<Integer, Boolean> userGuideOrder = getUserGuideOrder(userId);

        // The old order comes from memory or preferences. updateGuideOrder then drops IDs no
        // longer in myGuides, appends new ones and may move a single new guide to the front,
        // before the result is saved again.
        TwLog.i(getClass(), "Got old order: " + userGuideOrder);

        //Update order and save it

        userGuideOrder = updateGuideOrder(userGuideOrder, myGuides, guideIdToGuideLanguageMap);

        TwLog.i(getClass(), "Got new order: " + userGuideOrder);

        // The new order is saved before sorting, so the stored order always covers exactly the
        // guides shown in My Guides.
        setUserGuideOrder(userId, userGuideOrder);

        // sortGuidesByOrder needs an entry for every guide in myGuides. updateGuideOrder
        // guarantees this by building its keys from that same list.
        sortGuidesByOrder(myGuides, userGuideOrder);

        //After the guides have been ordered using the order map,
        //process them and create GuideDataModels

        final List<GuideDataModel> myGuidesSectionModels = new ArrayList<>(myGuides.size());
        // All Guides holds only server-listed guides that are not in My Guides, in server order.
        final List<GuideDataModel> allGuidesSectionModels = new ArrayList<>();

        //Maps product IDs and guide IDs to the appropriate GuideDataModel to allow fast access.
        final Map<String, GuideDataModel> productIdToGuideDataModelMap = new HashMap<>(listedGuideCount);
        // Both lookup maps span both sections, so getGuideDataModel and product lookups work
        // whichever section a guide is in.
        final Map<Integer, GuideDataModel> guideIdToGuideDataModelMap = new HashMap<>(listedGuideCount);
        final int myGuidesSectionModelsCount = myGuides.size();
        final List<String> myGuidesSectionDebugLines = new ArrayList<>(myGuidesSectionModelsCount);

        // Builds one model per My Guides row, in the sorted order. Rows of other users added for
        // the anonymous user keep their own linked user ID and email list.
        for (int i = 0; i < myGuidesSectionModelsCount; i++) {
            final CloudGuide userGuide = myGuides.get(i);

            final Date photosDownloadDate = userGuide.getLastDownloadedPhotos();
            Date facilitiesDownloadDate = userGuide.getLastDownloadedFacilities();
            final Date guideDownloadDate;

            String locationName;
            GuideProductType guideProductType = null;

            final int guideId = userGuide.getGuideId();

            final TransientGuide transientGuide = listedGuidesArray.get(guideId);
            final CloudGuideLanguage userGuideLanguage = guideIdToGuideLanguageMap.get(guideId);

            // With a language row, the guide's download date, name and product type come from it.
            // Without one, the guide and facilities dates are both null, so the model shows
            // nothing downloaded for this language. The photos date is kept either way.
            if (userGuideLanguage != null) {
                guideDownloadDate = userGuideLanguage.getLastDownloadedGuide();
                locationName = userGuideLanguage.getName();
                guideProductType = userGuideLanguage.getProductType();
            } else {
                guideDownloadDate = null;
                facilitiesDownloadDate = null;
                locationName = userGuide.getFallbackName();

                if (transientGuide != null) {
                    guideProductType = transientGuide.getProductType();
                }
            }

            // A name from the server listing always overrides the local or fallback name.
            if (transientGuide != null) {
                locationName = transientGuide.getName();
            }

            myGuidesSectionDebugLines.add(locationName + "[" + guideId + "]");

            final GuideDataModel guideDataModel =
                    new GuideDataModel(guideId,
                            language,
                            userGuide.getLocationTypeLabel(),
                            guideProductType,
                            locationName,
                            userGuide.getLinkedUserId(),
                            userGuide.isValue(),
                            userGuide.isDeleted(),
                            guideDownloadDate,
                            facilitiesDownloadDate,
                            photosDownloadDate,
                            guideIdToLinkedUserEmailsMap.get(guideId),
                            transientGuide,
                            userGuide.getKey());

            guideIdToGuideDataModelMap.put(guideId, guideDataModel);

            // Only listed guides can be found by product ID. Unlisted owned guides are reachable
            // by guide ID alone.
            if (transientGuide != null) {
                productIdToGuideDataModelMap.put(transientGuide.getInAppProductId(), guideDataModel);
            }

            myGuidesSectionModels.add(guideDataModel);
        }

        // Listed guides missing from My Guides. If the current user has a deleted value row for
        // the guide, the model keeps that row's link, value flag and key and is marked deleted.
        // Otherwise the model gets linked user -1, value flag true, not deleted and a null key.
        for (final TransientGuide serverListedGuide : serverListedGuides) {
            final int guideId = serverListedGuide.getGuideId();

            if (!allInMyGuidesGuideIds.contains(guideId)) {
                final CloudGuide deletedUserGuide = guideIdToDeletedUserGuidesMap.get(guideId);
                final GuideDataModel guideDataModel;

                if (deletedUserGuide != null) {
                    guideDataModel =
                            new GuideDataModel(guideId,
                                    language,
                                    serverListedGuide.getLocationTypeLabel(),
                                    serverListedGuide.getProductType(),
                                    serverListedGuide.getName(),
                                    deletedUserGuide.getLinkedUserId(),
                                    deletedUserGuide.isValue(),
                                    true,
                                    null,
                                    null,
                                    null,
                                    Collections.<String>emptyList(),
                                    serverListedGuide,
                                    deletedUserGuide.getKey());
                } else {
                    guideDataModel =
                            new GuideDataModel(guideId,
                                    language,
                                    serverListedGuide.getLocationTypeLabel(),
                                    serverListedGuide.getProductType(),
                                    serverListedGuide.getName(),
                                    -1L,
                                    true,
                                    false,
                                    null,
                                    null,
                                    null,
                                    Collections.<String>emptyList(),
                                    serverListedGuide,
                                    null);
                }

                guideIdToGuideDataModelMap.put(guideId, guideDataModel);
                allGuidesSectionModels.add(guideDataModel);
            }
        }

        // Assembled after both sections are complete, so the snapshot's maps are never partly
        // filled.
        final GuideList guideList = new DefaultGuideList(userId, allGuidesSectionModels, myGuidesSectionModels,
                guideIdToGuideDataModelMap, productIdToGuideDataModelMap);

        // Stored before the event is posted, so subscribers that call getCurrentGuideList receive
        // this snapshot.
        setCurrentGuideList(guideList);

        final int allGuidesSectionModelsCount = allGuidesSectionModels.size();

        TwLog.i(getClass(), "Updated guide list for userId " + userId
                + " in " + (System.currentTimeMillis() - startTime) + " milliseconds. "
                + (myGuidesSectionModelsCount + allGuidesSectionModelsCount) + " guides in total, "
                + myGuidesSectionModelsCount + " in My Guides, "
                + allGuidesSectionModelsCount + " in All Guides.\n"
                + "New My Guides section: " + myGuidesSectionDebugLines);

        EventBus.getDefault().post(new GuideListUpdatedEvent(guideList));

        return guideList;
    }

    // Hands the rebuild to Asyncer.doAsync. Callers receive the result only through the
    // GuideListUpdatedEvent that updateGuideList posts.
    public void updateGuideListAsync(final long userId, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                updateGuideList(userId, language);
            }
        });
    }

    // Merges the cached package listing with the cached package mobile sales into a PackageList.
    // Packages the user owns come first, in sales order, followed by listed packages that are not
    // owned, in listing order. Language is passed through to the models; the sales cache may fall
    // back to another language's file.
    public PackageList updatePackageList(final long userId, final Language language) {
        final List<PackageDeal> serverListedPackages = getCachedServerListedPackages(language);
        final List<PackageMobileSale> userPackageMobileSales = getCachedPackageMobileSales(language);

        final int listedPackageCount = serverListedPackages.size();
        final Map<Integer, PackageDeal> couponIdToPackageDealMap = new HashMap<>(listedPackageCount);
        final Map<Integer, PackageDataModel> couponIdToPackageDataModelMap = new HashMap<>(listedPackageCount);
        final Map<String, PackageDataModel> productIdToPackageDataModelMap = new HashMap<>(listedPackageCount);

        // Coupon ID to listed deal. A sale whose coupon is not in the listing still becomes a
        // model, using the sale's own name and a null deal.
        for (int i = 0; i < listedPackageCount; i++) {
            final PackageDeal serverListedPackage = serverListedPackages.get(i);
            couponIdToPackageDealMap.put(serverListedPackage.getCouponId(), serverListedPackage);
        }

        final List<PackageMobileSale> filteredUserPackageMobileSales = new ArrayList<>();
        final Set<Integer> processedCouponIds = new HashSet<>();
        final Map<Integer, List<String>> couponIdToLinkedUserEmailsMap = new HashMap<>();

        final Iterator<PackageMobileSale> iterator = userPackageMobileSales.iterator();

        // Non-empty linked emails are gathered per coupon from every sale. Sales linked to userId
        // are moved out of the iterated list into the owned list, so the anonymous pass below only
        // sees what is left.
        while (iterator.hasNext()) {
            final PackageMobileSale packageMobileSale = iterator.next();
            final int couponId = packageMobileSale.getCouponId();
            List<String> linkedUserEmails = couponIdToLinkedUserEmailsMap.get(couponId);

            if (linkedUserEmails == null) {
                linkedUserEmails = new ArrayList<>();
                couponIdToLinkedUserEmailsMap.put(couponId, linkedUserEmails);
            }

            final String linkedUserEmail = packageMobileSale.getLinkedUserEmail();

            if (linkedUserEmail != null && !linkedUserEmail.isEmpty()) {
                linkedUserEmails.add(linkedUserEmail);
            }

            if (userId == packageMobileSale.getLinkedUserId()) {
                iterator.remove();
                processedCouponIds.add(couponId);
                filteredUserPackageMobileSales.add(packageMobileSale);
            }
        }

        // For the anonymous user, the first remaining sale of each coupon that is not yet covered
        // is added. Sales linked to other users are therefore shown as owned.
        if (userId == 0L) {
            //If the current user is the anonymous user,
            //also add the remaining package mobile sales
            //whose coupon has not been added yet
            for (final PackageMobileSale serverListedPackageMobileSale : userPackageMobileSales) {
                final int couponId = serverListedPackageMobileSale.getCouponId();
                if (!processedCouponIds.contains(couponId)) {
                    processedCouponIds.add(couponId);
                    filteredUserPackageMobileSales.add(serverListedPackageMobileSale);
                }
            }
        }

        final int packageCount = filteredUserPackageMobileSales.size();
        final List<PackageDataModel> packageDataModels = new ArrayList<>(packageCount);
        PackageDataModel promotedPackageDataModel = null;

        // When more than one package is promoted, the last promoted one wins, because
        // promotedPackageDataModel is overwritten and listed packages are processed after owned
        // ones.
        for (int i = 0; i < packageCount; i++) {
            final PackageMobileSale packageMobileSale = filteredUserPackageMobileSales.get(i);
            final int couponId = packageMobileSale.getCouponId();
            final PackageDeal serverListedPackage = couponIdToPackageDealMap.get(couponId);

            // A sale whose coupon is missing from the listing is never promoted.
            final boolean isPromoted = serverListedPackage != null && serverListedPackage.isPromotedPackageDeal();

            final PackageDataModel packageDataModel =
                    new PackageDataModel(couponId,
                            language,
                            //Prefer the server's title if it is available
                            serverListedPackage != null ? serverListedPackage.getProductTitle() :
                                    packageMobileSale.getName(),
                            packageMobileSale.getLinkedUserId(),
                            couponIdToLinkedUserEmailsMap.get(couponId),
                            packageMobileSale.getNotification(),
                            packageMobileSale.getUsesLeft(),
                            couponIdToPackageDealMap.get(couponId),
                            isPromoted);

            if (serverListedPackage != null) {
                productIdToPackageDataModelMap.put(serverListedPackage.getInAppProductId(), packageDataModel);
            }

            couponIdToPackageDataModelMap.put(couponId, packageDataModel);

            if (isPromoted) {
                promotedPackageDataModel = packageDataModel;
            }

            packageDataModels.add(packageDataModel);
        }

        // Listed packages not owned get linked user -1, no notification and -1 uses left. For
        // example, with listing coupons [3, 8] and an owned sale for 8, the model order is [8, 3].
        for (final PackageDeal serverListedPackage : serverListedPackages) {
            final int couponId = serverListedPackage.getCouponId();

            if (!processedCouponIds.contains(couponId)) {
                final boolean isPromoted = serverListedPackage.isPromotedPackageDeal();
                final PackageDataModel packageDataModel =
                        new PackageDataModel(couponId,
                                language,
                                serverListedPackage.getProductTitle(),
                                -1L,
                                couponIdToLinkedUserEmailsMap.get(couponId),
                                null,
                                -1,
                                couponIdToPackageDealMap.get(couponId),
                                isPromoted);

                couponIdToPackageDataModelMap.put(couponId, packageDataModel);
                productIdToPackageDataModelMap.put(serverListedPackage.getInAppProductId(), packageDataModel);

                if (isPromoted) {
                    promotedPackageDataModel = packageDataModel;
                }

                packageDataModels.add(packageDataModel);
            }
        }

        // The update is stored and then posted, in the same order and for the same reason as in
        // updateGuideList.
        final PackageList packageList = new DefaultPackageList(userId, packageDataModels, promotedPackageDataModel,
                couponIdToPackageDataModelMap, productIdToPackageDataModelMap);

        setCurrentPackageList(packageList);

        EventBus.getDefault().post(new PackageListUpdatedEvent(packageList));

        return packageList;
    }

    public void updatePackageListAsync(final long userId, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                updatePackageList(userId, language);
            }
        });
    }

    // Merges the saved order with the current My Guides rows. For example, with old {4:true,
    // 9:false, 2:true} and new rows [9, 2, 7], ID 4 is dropped, 7 is added, and the keys [9, 2, 7]
    // sort to [7, 9, 2] when 9 now has a language row. Each value is then set to whether the guide
    // has a language row now.
    private static LinkedHashMap<Integer, Boolean> updateGuideOrder(final LinkedHashMap<Integer, Boolean> oldOrder,
                                                                    final List<CloudGuide> userGuides,
                                                                    final Map<Integer, CloudGuideLanguage> guideIdToGuideLanguageMap) {
        // newOrderSet is a list in myGuides order, despite its name. That order decides how
        // several newly added guides are appended.
        final int newOrderSize = userGuides.size();
        final List<Integer> newOrderSet = new ArrayList<>(newOrderSize);
        final List<Integer> oldOrderSet = new ArrayList<>(oldOrder.keySet());
        final Map<Integer, CloudGuide> guideIdToGuideMap = new HashMap<>(newOrderSize);

        for (int i = 0; i < newOrderSize; i++) {
            final CloudGuide userGuide = userGuides.get(i);
            final int guideId = userGuide.getGuideId();
            guideIdToGuideMap.put(guideId, userGuide);
            newOrderSet.add(guideId);
        }

        //Existing ids except those that don't exist in the new guides should be kept.
        final LinkedHashSet<Integer> removedIdSet = new LinkedHashSet<>(oldOrderSet);
        // Leaves only the IDs that were saved before but are no longer in My Guides.
        removedIdSet.removeAll(newOrderSet);

        // removedId is an Integer, so List.remove(Object) removes that element rather than the
        // element at that index.
        for (Integer removedId : removedIdSet) {
            oldOrderSet.remove(removedId);
        }

        //New guides which don't exist in the old guides.
        final LinkedHashSet<Integer> addedIdSet = new LinkedHashSet<>(newOrderSet);
        // New guides keep their My Guides order because LinkedHashSet preserves insertion order.
        addedIdSet.removeAll(oldOrderSet);

        //Inserted ids (old order + new order).
        final LinkedHashMap<Integer, Boolean> newOrderMap = new LinkedHashMap<>();

        // Built from the stored key list without the IDs that are no longer in the new guides.
        final List<Integer> newOrderMapKeys = new ArrayList<>(oldOrderSet);
        // The surviving old IDs stay in their saved order, with the new IDs appended after them.
        newOrderMapKeys.addAll(addedIdSet);

        // Collections.sort is stable, so pairs the comparator calls equal keep the order built
        // above. With two or more added guides, every comparison returns 0 and the list is not
        // reordered at all.
        Collections.sort(newOrderMapKeys, new MobilePurchasedGuidesComparator(addedIdSet,
                guideIdToGuideLanguageMap, oldOrder));

        //And finally add the predefined pairs to the actual guide order map
        for (Integer id : newOrderMapKeys) {
            // The flag is true when the guide has a language row for the current language. The
            // next call uses it to detect guides downloaded since this save.
            newOrderMap.put(id, guideIdToGuideLanguageMap.containsKey(id));
        }

        return newOrderMap;
    }

    // Orders guide IDs for updateGuideOrder. With at most one new guide, that guide goes first,
    // then old guides newly downloaded since the last save; everything else ties. It reads the
    // caller's maps directly and copies nothing.
    private static class MobilePurchasedGuidesComparator implements Comparator<Integer> {
        private final Map<Integer, CloudGuideLanguage> mGuideIdToGuideLanguageMap;
        private final Set<Integer> mAddedIdSet;
        private final LinkedHashMap<Integer, Boolean> mOldOrder;

        public MobilePurchasedGuidesComparator(final Set<Integer> addedIdSet,
                                               final Map<Integer, CloudGuideLanguage> guideIdToGuideLanguageMap,
                                               final LinkedHashMap<Integer, Boolean> oldOrder) {
            mAddedIdSet = addedIdSet;
            mGuideIdToGuideLanguageMap = guideIdToGuideLanguageMap;
            mOldOrder = oldOrder;
        }

        @Override
        public int compare(final Integer lhsGuideId, final Integer rhsGuideId) {
            //Only reorders when at most one guide was added:
            //the added guide goes first, then older guides which have been newly downloaded.

            if (mAddedIdSet.size() > 1) {
                // Returning 0 everywhere makes the stable sort keep the existing order.
                return 0;
            }

            final boolean lhsIsAdded = mAddedIdSet.contains(lhsGuideId);
            final boolean rhsIsAdded = mAddedIdSet.contains(rhsGuideId);

            if (lhsIsAdded && rhsIsAdded) {
                return 0;
            } else if (lhsIsAdded) {
                return -1;
            } else if (rhsIsAdded) {
                return 1;
            } else {
                //For older guides, group newly downloaded guides together
                final Boolean lhsIsNewlyDownloaded = mOldOrder.get(lhsGuideId);
                // A guide counts as newly downloaded when its saved flag was false, meaning no
                // language row at the last save, and it has one now. A guide missing from the old
                // order gets no flag and so never counts.
                final boolean lhsDownloaded = lhsIsNewlyDownloaded != null
                        && !lhsIsNewlyDownloaded && mGuideIdToGuideLanguageMap
                        .containsKey(lhsGuideId);

                final Boolean rhsIsNewlyDownloaded = mOldOrder.get(rhsGuideId);
                final boolean rhsDownloaded = rhsIsNewlyDownloaded != null
                        && !rhsIsNewlyDownloaded && mGuideIdToGuideLanguageMap
                        .containsKey(rhsGuideId);

                // This logs once per comparison, so a sort of n guides can write several log lines
                // per guide.
                TwLog.i(getClass(), "Thread: " + Thread.currentThread().getId()
                        + ": comparing guides: " + lhsGuideId
                        + "[added = " + lhsIsAdded + ", downloaded = " + lhsDownloaded + "] vs "
                        + rhsGuideId + "[added = " + rhsIsAdded + ", downloaded = " + rhsDownloaded + "]");

                // Both newly downloaded, or neither, is a tie. Only a mixed pair moves the newly
                // downloaded guide ahead.
                if (!lhsDownloaded || !rhsDownloaded) {
                    if (lhsDownloaded) {
                        return -1;
                    } else if (rhsDownloaded) {
                        return 1;
                    }
                }

                return 0;
            }
        }
    }

    // Sorts the rows by each guide ID's position in the order map. Every row's ID must be a key of
    // the map; a missing ID would unbox null and throw NullPointerException.
    private static void sortGuidesByOrder(final List<CloudGuide> userGuides,
                                          final LinkedHashMap<Integer, Boolean> guideOrderMap) {
        final int mappedPositionsCount = guideOrderMap.size();
        final List<Integer> guideOrder = new ArrayList<>(guideOrderMap.keySet());
        final Map<Integer, Integer> guideIdToIndexMap = new HashMap<>(mappedPositionsCount);

        // Maps each ID to its position: for keys [7, 9, 2], 7→0, 9→1, 2→2.
        for (int i = 0; i < mappedPositionsCount; i++) {
            guideIdToIndexMap.put(guideOrder.get(i), i);
        }

        Collections.sort(userGuides, new Comparator<CloudGuide>() {
            @Override
            public int compare(CloudGuide lhs, CloudGuide rhs) {
                return guideIdToIndexMap.get(lhs.getGuideId()).compareTo(guideIdToIndexMap
                        .get(rhs.getGuideId()));
            }
        });
    }

    // Returns the cached order when it belongs to userId. Otherwise the order is parsed from
    // preferences without being cached; it is only cached when setUserGuideOrder is called. A
    // missing value gives an empty order.
    public LinkedHashMap<Integer, Boolean> getUserGuideOrder(final long userId) {
        LinkedHashMap<Integer, Boolean> userGuideOrder;

        if (mCurrentUserGuideOrder != null && mCurrentUserGuideOrder.first == userId) {
            userGuideOrder = mCurrentUserGuideOrder.second;
        } else {
            final String userGuideOrderValue = mGuideManagerSharedPreferences.getString(USER_GUIDE_ORDER_PREFIX
                    + userId, null);

            if (userGuideOrderValue == null) {
                userGuideOrder = new LinkedHashMap<>();
            } else {
                // The outer split on commas gives the pairs, and each pair is split on the colon.
                // Boolean.parseBoolean treats anything other than "true" (ignoring case) as false.
                final String[] legacyUserGuideOrderValues = StringUtils.split(userGuideOrderValue,
                        USER_GUIDE_ORDER_SEPARATOR);
                final int orderValuesLength = legacyUserGuideOrderValues.length;
                final LinkedHashMap<Integer, Boolean> loadedUserGuideOrder = new LinkedHashMap<>(orderValuesLength);

                try {
                    for (String legacyUserGuideOrder : legacyUserGuideOrderValues) {
                        final String[] value = StringUtils.split(legacyUserGuideOrder, USER_GUIDE_ORDER_PAIR_SEPARATOR);

                        loadedUserGuideOrder.put(
                                Integer.parseInt(value[0]), Boolean.parseBoolean(value[1]));
                    }

                    userGuideOrder = loadedUserGuideOrder;
                } catch (Exception e) {
                    // Any malformed pair, such as a missing colon (array index error) or a
                    // non-numeric ID, discards the whole saved order rather than keeping the part
                    // that parsed.
                    TwLog.w(getClass(), "Could not parse guide order from shared preferences");
                    userGuideOrder = new LinkedHashMap<>();
                }
            }
        }

        return userGuideOrder;
    }

    // Updates the in-memory cache first, so getUserGuideOrder sees the new order at once, even
    // though the preference write is asynchronous.
    public void setUserGuideOrder(final long userId, final LinkedHashMap<Integer, Boolean> userGuideOrder) {
        setCurrentUserGuideOrder(Pair.of(userId, userGuideOrder));

        final StringBuilder userGuideOrderToBeSaved = new StringBuilder();
        int index = 0;

        // Produces "id:flag" pairs joined by commas. For example, {7:true, 9:false} becomes
        // "7:true,9:false", the format getUserGuideOrder parses.
        for (Map.Entry<Integer, Boolean> userGuideOrderPair : userGuideOrder.entrySet()) {
            if (index > 0) {
                userGuideOrderToBeSaved.append(USER_GUIDE_ORDER_SEPARATOR);
            }

            userGuideOrderToBeSaved.append(userGuideOrderPair.getKey())
                    .append(USER_GUIDE_ORDER_PAIR_SEPARATOR)
                    .append(userGuideOrderPair.getValue());
            ++index;
        }

        // apply() writes to disk asynchronously; the in-memory copy already holds the new value.
        mGuideManagerSharedPreferences.edit()
                .putString(USER_GUIDE_ORDER_PREFIX + userId,
                        userGuideOrderToBeSaved.toString())
                .apply();
    }

    public synchronized void setCurrentUserGuideOrder(final Pair<Long, LinkedHashMap<Integer, Boolean>> userAndOrder) {
        mCurrentUserGuideOrder = userAndOrder;
    }

    // Links every unlinked value guide to currentUserId on the server, then rewrites the matching
    // local rows in one transaction. Success posts SyncUpSuccessfulEvent, rebuilds the guide list
    // and always ends by starting a forced down sync. Failures post SyncUpFailedEvent, and the
    // down sync does not start.
    public void syncUp(final long currentUserId, final Language language) {
        // The resource flag turns off both sync directions for a build. No event is posted when it
        // is off.
        if (!mApplicationContext.getResources().getBoolean(R.bool.enable_guide_sync)) {
            TwLog.i(getClass(), "Aborting down-sync. Guide sync is disabled for this application.");
            return;
        }

        final long startTime = System.currentTimeMillis();
        final DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        final CloudGuideDao sqLocationDao;

        try {
            sqLocationDao = dbHelper.getCloudGuideDao();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not access Guide table!", e);
            EventBus.getDefault().post(new SyncUpFailedEvent(getErrorCode(null), getErrorMessage(null)));
            return;
        }

        final List<CloudGuide> unlinkedValueGuides;

        try {
            unlinkedValueGuides = sqLocationDao.getUnlinkedValueGuides();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not get unlinked value guides!", e);
            EventBus.getDefault().post(new SyncUpFailedEvent(getErrorCode(null), getErrorMessage(null)));
            return;
        }

        final int unlinkedValueGuideCount = unlinkedValueGuides.size();

        // With nothing to link, the run still counts as a successful up sync and moves straight on
        // to the forced down sync.
        if (unlinkedValueGuideCount == 0) {
            TwLog.i(getClass(), "No unlinked value guides found, skipping up sync.");
            EventBus.getDefault().post(new SyncUpSuccessfulEvent(currentUserId));
            syncDownAsync(currentUserId, true, language);
            return;
        }

        final Map<CloudGuide, LinkMobileSaleResponse> linkMobileSaleResponseMap = new HashMap<>(unlinkedValueGuideCount);
        final List<CloudGuide> resetLinkedGuides = new ArrayList<>();

        final NetworkManager networkManager = NetworkManager.getInstance();
        final UserAccountManager userAccountManager = UserAccountManager.getInstance();

        for (int i = 0; i < unlinkedValueGuideCount; i++) {
            final CloudGuide unlinkedValueGuide = unlinkedValueGuides.get(i);
            // A row whose stored key does not match the recomputed one is not sent to the server,
            // and its row is left unchanged.
            final String unlinkedValueGuideKey = calculateGuideKey(unlinkedValueGuide);

            if (!unlinkedValueGuideKey.equals(unlinkedValueGuide.getKey())) {
                TwLog.w(getClass(), "Found guide with invalid guide key. Skipping it for up-sync!");
                continue;
            }

            // Requests are sent one at a time on the calling thread, so this method blocks for the
            // whole loop.
            final LinkMobileSaleResponse linkMobileSaleResponse = networkManager
                    .execute(new LinkMobileSaleRequest(unlinkedValueGuide.getGuideId(),
                            unlinkedValueGuide.getMobileSaleId(), currentUserId,
                            mApplicationContext, language));

            // A null response or a failed HTTP status just skips that guide for this run, with no
            // event and no local change.
            if (linkMobileSaleResponse != null && linkMobileSaleResponse.isHttpStatusOk()) {
                final int apiResponseCode = linkMobileSaleResponse.getApiResponseCode();

                //1001: invalid session, 1015: invalid HMAC, 1016: invalid mobile sale ID
                if (apiResponseCode == 1001) {
                    // Code 1001 ends the whole up sync before the transaction, so no rows are
                    // changed in this run, even for guides that were linked earlier in the loop.
                    // The session is also invalidated.
                    EventBus.getDefault().post(new SyncUpFailedEvent(getErrorCode(linkMobileSaleResponse),
                            getErrorMessage(linkMobileSaleResponse)));
                    userAccountManager.invalidateSession();
                    return;
                } else if (apiResponseCode == 1015) {
                    TwLog.w(getClass(), "Invalid HMAC when trying to link Guide: " + unlinkedValueGuide);
                } else if (apiResponseCode == 1016) {
                    TwLog.w(getClass(), "Found invalid mobile sale ID for Guide: " + unlinkedValueGuide);
                    // These rows get their mobile sale ID cleared in the transaction, so the next
                    // run asks for a new link.
                    resetLinkedGuides.add(unlinkedValueGuide);
                } else {
                    // Every other API code on an OK HTTP response is taken as a successful link.
                    linkMobileSaleResponseMap.put(unlinkedValueGuide, linkMobileSaleResponse);
                }
            }
        }

        // Replacements and clears are done together, so a failure leaves all the rows as they
        // were.
        try {
            dbHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    final Set<Map.Entry<CloudGuide, LinkMobileSaleResponse>> entrySet = linkMobileSaleResponseMap.entrySet();

                    final long startTime = System.currentTimeMillis();

                    for (final Map.Entry<CloudGuide, LinkMobileSaleResponse> entry : entrySet) {
                        final CloudGuide unlinkedValueGuide = entry.getKey();
                        final LinkMobileSaleResponse linkMobileSaleResponse = entry.getValue();

                        // A fresh row is built from the selected fields of the old one, plus the
                        // server's sale ID, linked user and email. Fields not copied here start at
                        // CloudGuide's defaults.
                        final CloudGuide linkedValueGuide = new CloudGuide();
                        linkedValueGuide.setGuideId(unlinkedValueGuide.getGuideId());
                        linkedValueGuide.setLocationTypeLabel(unlinkedValueGuide.getLocationTypeLabel());
                        linkedValueGuide.setFallbackName(unlinkedValueGuide.getFallbackName());
                        linkedValueGuide.setIsValue(unlinkedValueGuide.isValue());
                        linkedValueGuide.setIsDeleted(unlinkedValueGuide.isDeleted());
                        linkedValueGuide.setCreated(unlinkedValueGuide.getCreated());
                        linkedValueGuide.setLastDownloadedPhotos(unlinkedValueGuide.getLastDownloadedPhotos());
                        linkedValueGuide.setLastDownloadedFacilities(unlinkedValueGuide.getLastDownloadedFacilities());
                        linkedValueGuide.setMobileSaleId(linkMobileSaleResponse.getMobileSaleId());
                        linkedValueGuide.setLinkedUserId(linkMobileSaleResponse.getLinkedUserId());
                        linkedValueGuide.setLinkedUserEmail(linkMobileSaleResponse.getLinkedUserEmail());
                        // The key must be computed after the linked user ID is set, because that
                        // ID is part of the key input.
                        linkedValueGuide.setKey(calculateGuideKey(linkedValueGuide));

                        // The old row is found by its guide ID and its old linked user ID (0 for
                        // unlinked) and deleted before the new row is created, so the two never
                        // exist together.
                        sqLocationDao.delete(unlinkedValueGuide.getGuideId(), unlinkedValueGuide.getLinkedUserId());
                        sqLocationDao.create(linkedValueGuide);
                    }

                    for (CloudGuide resetLinkedGuide : resetLinkedGuides) {
                        sqLocationDao.clearMobileSaleId(resetLinkedGuide.getGuideId(), resetLinkedGuide.getLinkedUserId());
                    }

                    TwLog.i(getClass(), "Successfully updated " + entrySet.size() + " Guide rows for up sync and cleared " +
                            resetLinkedGuides.size() + " invalid mobile sale IDs in " + (System.currentTimeMillis() - startTime) +
                            " milliseconds.");

                    return null;
                }
            });
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not update rows for linked guides!", e);
            EventBus.getDefault().post(new SyncUpFailedEvent(getErrorCode(null), getErrorMessage(null)));
            return;
        }

        TwLog.i(getClass(), "Successfully linked " + linkMobileSaleResponseMap.size()
                + " Guides in " + (System.currentTimeMillis() - startTime) + " milliseconds.");
        EventBus.getDefault().post(new SyncUpSuccessfulEvent(currentUserId));
        // The list is rebuilt synchronously so the newly linked guides appear before the down sync
        // starts.
        updateGuideList(currentUserId, language);

        syncDownAsync(currentUserId, true, language);
    }

    public void syncUpAsync(final long currentUserId, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                syncUp(currentUserId, language);
            }
        });
    }

    // Pulls the user's mobile sales from the server. The server's package sales replace the
    // package cache, and its guide sales replace or create CloudGuide rows. Afterwards both lists
    // are rebuilt, the discount and reminder handlers are told about restored items, and
    // SyncDownSuccessfulEvent is posted.
    public void syncDown(final long currentUserId, boolean forced, final Language language) {
        if (!mApplicationContext.getResources().getBoolean(R.bool.enable_guide_sync)) {
            TwLog.i(getClass(), "Aborting up-sync. Guide sync is disabled for this application.");
            return;
        }

        final long systemTime = System.currentTimeMillis();

        // A non-forced sync runs only when the server config gives a positive holdoff and more
        // than that many whole seconds have passed. For example, with a holdoff of 300, a sync 200
        // s after the last one is skipped and one 301 s after it runs. Without a config, or with a
        // holdoff of 0 or less, only forced syncs run.
        if (!forced) {
            final ServerConfig serverConfig = AppState.getInstance().getServerConfig();

            if (serverConfig == null || serverConfig.getGetMobileSalesHoldoffSeconds() <= 0
                    || TimeUnit.SECONDS.convert(systemTime - getLastSyncedDownTime(), TimeUnit.MILLISECONDS)
                    <= serverConfig.getGetMobileSalesHoldoffSeconds()) {
                TwLog.i(getClass(), "Too soon since last down sync. Skipping it.");
                return;
            }
        }

        final DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        final CloudGuideDao cloudGuideDao;

        try {
            cloudGuideDao = dbHelper.getCloudGuideDao();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not access Guide table!", e);
            EventBus.getDefault().post(new SyncDownFailedEvent(getErrorCode(null), getErrorMessage(null)));
            return;
        }

        final List<CloudGuide> guidesWithMobileSaleId;

        try {
            guidesWithMobileSaleId = cloudGuideDao.getValueGuidesWithMobileSaleId();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not get mobile sale IDs!", e);
            EventBus.getDefault().post(new SyncDownFailedEvent(getErrorCode(null), getErrorMessage(null)));
            return;
        }

        final int guideCount = guidesWithMobileSaleId.size();

        final List<Long> mobileSaleIds = new ArrayList<>(guideCount);
        final Map<Long, CloudGuide> mobileSaleIdToGuideMap = new HashMap<>(guideCount);

        // Collects the mobile sale ID of each value guide whose key is valid. Rows with a
        // mismatched key are neither sent nor updated from the response.
        for (int i = 0; i < guideCount; i++) {
            final CloudGuide locationMobileSale = guidesWithMobileSaleId.get(i);
            final String guideKey = calculateGuideKey(locationMobileSale);

            if (!guideKey.equals(locationMobileSale.getKey())) {
                TwLog.w(getClass(), "Found guide with invalid guide key. Skipping it for up-sync!");
                continue;
            }

            final long mobileSaleId = locationMobileSale.getMobileSaleId();

            mobileSaleIds.add(mobileSaleId);
            mobileSaleIdToGuideMap.put(mobileSaleId, locationMobileSale);
        }

        // Sent to the server together with the IDs. onUserChanged resets it to 0 for a new user.
        final long lastSyncedDownResponseTimestamp = getUserLastSyncedDownResponseTimestamp(currentUserId);

        final GetMobileSalesResponse getMobileSalesResponse = NetworkManager.getInstance()
                .execute(new GetMobileSalesRequest(mobileSaleIds,
                        lastSyncedDownResponseTimestamp, mApplicationContext, language));

        if (getMobileSalesResponse == null || !getMobileSalesResponse.isHttpStatusOk()) {
            TwLog.e(getClass(), "Received invalid get_mobile_sales response, skipping...");
            EventBus.getDefault().post(new SyncDownFailedEvent(getErrorCode(null), getErrorMessage(null)));
            return;
        }

        // Both timestamps are saved as soon as a valid response arrives, before any database work.
        // A later transaction failure therefore still counts as a sync for the holdoff.
        setLastSyncedDownTime(systemTime);
        setUserLastSyncedDownResponseTimestamp(currentUserId, getMobileSalesResponse.getRequestTimestampSeconds());

        final List<PackageMobileSale> packageMobileSales = getMobileSalesResponse.getPackageMobileSales();

        // The package cache is replaced and the package list rebuilt before the guide rows are
        // touched. A guide transaction failure below does not undo the package update.
        setCachedPackageMobileSales(packageMobileSales, language);
        updatePackageList(currentUserId, language);

        final List<GuideMobileSale> guideMobileSales = getMobileSalesResponse.getGuideMobileSales();

        try {
            dbHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    int createdCount = 0;
                    int updatedCount = 0;
                    int skippedCount = 0;

                    final long startTime = System.currentTimeMillis();

                    // For each sale: a row already known by its sale ID is deleted and recreated
                    // from the same object, so fields not set here, such as download dates, are
                    // kept. An unknown sale is created only if it is linked to the current user;
                    // otherwise it is counted as skipped.
                    for (GuideMobileSale guideMobileSale : guideMobileSales) {
                        final long linkedUserId = guideMobileSale.getLinkedUserId();
                        final CloudGuide guideToBeDeleted = mobileSaleIdToGuideMap.get(guideMobileSale.getMobileSaleId());
                        final boolean createdMode = guideToBeDeleted == null;

                        final CloudGuide guideToBeCreated;

                        if (!createdMode) {
                            cloudGuideDao.delete(guideToBeDeleted.getMobileSaleId());
                            guideToBeCreated = guideToBeDeleted;
                        } else if (linkedUserId == currentUserId) {
                            guideToBeCreated = new CloudGuide();
                        } else {
                            skippedCount++;
                            TwLog.w(getClass(), "Received new sale where " +
                                    "the linked user ID is not equal to the current user ID. Skipping...");
                            continue;
                        }

                        guideToBeCreated.setGuideId(guideMobileSale.getGuideId());
                        guideToBeCreated.setLinkedUserId(linkedUserId);
                        guideToBeCreated.setLinkedUserEmail(guideMobileSale.getLinkedUserEmail());
                        guideToBeCreated.setMobileSaleId(guideMobileSale.getMobileSaleId());
                        guideToBeCreated.setFallbackName(guideMobileSale.getName());
                        guideToBeCreated.setIsValue(true);
                        guideToBeCreated.setLocationTypeLabel(guideMobileSale.getLocationTypeLabel());
                        // The key is recomputed after the guide ID and the linked user are set, so
                        // the next syncDown's key check accepts the row.
                        guideToBeCreated.setKey(calculateGuideKey(guideToBeCreated));

                        cloudGuideDao.create(guideToBeCreated);

                        if (createdMode) {
                            ++createdCount;
                        } else {
                            ++updatedCount;
                        }
                    }

                    TwLog.i(getClass(), "Successfully created " + createdCount + " and updated " + updatedCount +
                            " Guide rows for down sync in " + (System.currentTimeMillis() - startTime) + " milliseconds." +
                            (skippedCount > 0 ? " Skipped " + skippedCount + " mobile sales which had a different user ID than the current one." : ""));

                    return null;
                }
            });
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not update database!");
            EventBus.getDefault().post(new SyncDownFailedEvent(getErrorCode(null), getErrorMessage(null)));
            return;
        }

        TwLog.i(getClass(), "Successfully synced down in " + (System.currentTimeMillis() - systemTime) + " milliseconds.");
        // The list is rebuilt first, so the lookups below see the rows this sync just wrote.
        updateGuideList(currentUserId, language);

        final EventBasedDiscountHandler eventBasedDiscountHandler = new EventBasedDiscountHandler();
        final NoGuideReminderHandler noGuideReminderHandler = new NoGuideReminderHandler();
        final GuideList guideList = getCurrentGuideList();

        // Only restored guides that are now in the list and have server listing data reach the
        // handlers; the handlers need the listing's product ID and data.
        for (final GuideMobileSale guideMobileSale : guideMobileSales) {
            final GuideDataModel guideDataModel = guideList.getGuideDataModel(guideMobileSale.getGuideId());

            if (guideDataModel != null && guideDataModel.getTransientGuide() != null) {
                eventBasedDiscountHandler.onItemRestored(guideDataModel.getTransientGuide()
                        .getInAppProductId(), mApplicationContext);

                noGuideReminderHandler.onItemRestored(guideDataModel.getTransientGuide(), mApplicationContext);
            }
        }

        // Package lookups use the list that updatePackageList built above from the new sales.
        final PackageList packageList = getCurrentPackageList();

        for (final PackageMobileSale packageMobileSale : packageMobileSales) {
            final PackageDataModel packageDataModel = packageList.getPackageDataModel(packageMobileSale.getCouponId());

            if (packageDataModel != null && packageDataModel.getPackageDeal() != null) {
                eventBasedDiscountHandler.onItemRestored(packageDataModel.getPackageDeal()
                        .getInAppProductId(), mApplicationContext);

                noGuideReminderHandler.onItemRestored(packageDataModel.getPackageDeal(), mApplicationContext);
            }
        }

        EventBus.getDefault().post(new SyncDownSuccessfulEvent(currentUserId));
    }

    public void syncDownAsync(final long userId, final boolean force, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                syncDown(userId, force, language);
            }
        });
    }

    // Sends store purchase data to the server, then writes the restored guide purchases into
    // CloudGuide rows in one transaction. The response is returned in every case, including
    // failure, and failures post RestorePurchasesFailedEvent with the response's code and message.
    // On success, the list rebuild and the forced down sync are started asynchronously.
    public RestorePurchasesResponse restorePurchases(
            final List<InAppPurchaseInformation> inAppPurchaseInformationList,
            final boolean storeOnly,
            final long userId,
            final Language language) {

        final RestorePurchasesResponse restorePurchasesResponse = NetworkManager.getInstance()
                .execute(new RestorePurchasesRequest(inAppPurchaseInformationList, storeOnly,
                        language, mApplicationContext));

        // Failure here is judged by the API status, so a response with an OK HTTP status but an
        // API error also fails.
        if (restorePurchasesResponse == null || !restorePurchasesResponse.isApiStatusOK()) {
            TwLog.e(getClass(), "Received invalid restore purchases response!");
            EventBus.getDefault().post(new RestorePurchasesFailedEvent(getErrorCode(restorePurchasesResponse),
                    getErrorMessage(restorePurchasesResponse)));
            return restorePurchasesResponse;
        }

        final List<GuideRestoredPurchase> guideRestoredPurchases = restorePurchasesResponse.getGuideRestoredPurchases();
        final List<PackageRestoredPurchase> packageRestoredPurchases = restorePurchasesResponse.getPackageRestoredPurchases();
        final int guideRestoredPurchasesCount = guideRestoredPurchases.size();
        final int packageRestoredPurchasesCount = packageRestoredPurchases.size();

        // With nothing to restore, the database is not touched, and the success event carries the
        // two empty lists.
        if (guideRestoredPurchasesCount == 0 && packageRestoredPurchasesCount == 0) {
            EventBus.getDefault().post(new RestorePurchasesSuccessfulEvent(
                    guideRestoredPurchases, packageRestoredPurchases));
            return restorePurchasesResponse;
        }

        final DatabaseHelper databaseHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        final CloudGuideDao cloudGuideDao;

        try {
            cloudGuideDao = databaseHelper.getCloudGuideDao();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Failed to access Guide table!", e);
            EventBus.getDefault().post(new RestorePurchasesFailedEvent(getErrorCode(
                    restorePurchasesResponse), getErrorMessage(restorePurchasesResponse)));
            return restorePurchasesResponse;
        }

        final List<CloudGuide> allUserGuides;

        try {
            allUserGuides = cloudGuideDao.queryForAll();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Failed to query all user Guides!", e);
            EventBus.getDefault().post(new RestorePurchasesFailedEvent(getErrorCode(
                    restorePurchasesResponse), getErrorMessage(restorePurchasesResponse)));
            return restorePurchasesResponse;
        }

        // Two lookup maps: by mobile sale ID, and by the (guide ID, linked user ID) pair. If two
        // rows share a key, the later row wins.
        final int allUserGuidesCount = allUserGuides.size();
        final Map<Long, CloudGuide> mobileSaleIdToGuideMap = new HashMap<>(allUserGuidesCount);
        final Map<Pair<Integer, Long>, CloudGuide> userGuideMap = new HashMap<>(allUserGuidesCount);

        for (int i = 0; i < allUserGuidesCount; i++) {
            final CloudGuide userGuide = allUserGuides.get(i);
            mobileSaleIdToGuideMap.put(userGuide.getMobileSaleId(), userGuide);
            userGuideMap.put(Pair.of(userGuide.getGuideId(), userGuide.getLinkedUserId()), userGuide);
        }

        final List<GuideRestoredPurchase> userFacingRestoredPurchases = new ArrayList<>(guideRestoredPurchasesCount);

        try {
            databaseHelper.doInTransactionIfSupported(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    final long startTime = System.currentTimeMillis();
                    int createdCount = 0;
                    int updatedCount = 0;

                    for (int i = 0; i < guideRestoredPurchasesCount; i++) {
                        final GuideRestoredPurchase guideRestoredPurchase = guideRestoredPurchases.get(i);
                        final int guideId = guideRestoredPurchase.getGuideId();
                        final long linkedUserId = guideRestoredPurchase.getLinkedUserId();
                        final long newMobileSaleId = guideRestoredPurchase.getMobileSaleId();
                        // A restored purchase matches a local row by sale ID first, then by guide
                        // and linked user. A purchase with no match creates a new row.
                        CloudGuide userGuide = mobileSaleIdToGuideMap.get(newMobileSaleId);

                        final boolean updateMode;

                        if (userGuide == null) {
                            userGuide = userGuideMap.get(Pair.of(guideId, linkedUserId));
                        }

                        // Only new rows, rows that were free before, and any row when storeOnly is
                        // set, are reported to the user. Re-restoring an existing value guide is
                        // silent.
                        if (userGuide == null) {
                            updateMode = false;
                            userFacingRestoredPurchases.add(guideRestoredPurchase);
                            userGuide = new CloudGuide();
                        } else {
                            updateMode = true;

                            if (!userGuide.isValue() || storeOnly) {
                                userFacingRestoredPurchases.add(guideRestoredPurchase);
                            }
                        }

                        // The matched row is deleted by its old guide and linked user before being
                        // recreated, because both fields may change below.
                        if (updateMode) {
                            cloudGuideDao.delete(userGuide.getGuideId(), userGuide.getLinkedUserId());
                        }

                        userGuide.setGuideId(guideId);
                        userGuide.setLinkedUserId(linkedUserId);
                        userGuide.setLinkedUserEmail(guideRestoredPurchase.getLinkedUserEmail());
                        userGuide.setMobileSaleId(newMobileSaleId);
                        userGuide.setFallbackName(guideRestoredPurchase.getName());
                        // Restored guides are always value guides and are never deleted, whatever
                        // the local row said before.
                        userGuide.setIsValue(true);
                        userGuide.setIsDeleted(false);
                        userGuide.setLocationTypeLabel(guideRestoredPurchase.getLocationTypeLabel());
                        userGuide.setKey(calculateGuideKey(userGuide));

                        cloudGuideDao.create(userGuide);

                        if (updateMode) {
                            ++updatedCount;
                        } else {
                            ++createdCount;
                        }
                    }

                    // Clears the deleted flag on the user's rows. The count is only logged, under
                    // the name deletedCount.
                    int deletedCount = cloudGuideDao.setDeletedFalse(userId);

                    TwLog.i(getClass(), "Successfully created " + createdCount
                            + " and updated " + updatedCount + " Guide rows for restore purchase in "
                            + (System.currentTimeMillis() - startTime)
                            + " milliseconds." + "Reset deleted state for " + deletedCount
                            + " for user with ID " + userId);
                    return null;
                }
            });
        } catch (SQLException e) {
            TwLog.e(getClass(), "Failed to update user Guides!", e);
            EventBus.getDefault().post(new RestorePurchasesFailedEvent(getErrorCode(
                    restorePurchasesResponse), getErrorMessage(restorePurchasesResponse)));
            return restorePurchasesResponse;
        }

        // The event lists only the user-facing guide restores, but all package restores.
        EventBus.getDefault().post(new RestorePurchasesSuccessfulEvent(
                userFacingRestoredPurchases, packageRestoredPurchases));
        updateGuideListAsync(userId, language);
        syncDownAsync(userId, true, language);

        return restorePurchasesResponse;
    }

    public void restorePurchasesAsync(final List<InAppPurchaseInformation> inAppPurchaseInformationList,
                                      final boolean storeOnly, final long userId, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                restorePurchases(inAppPurchaseInformationList, storeOnly, userId, language);
            }
        });
    }

    // Clears the user links in the database, deletes and recreates the cache directories, empties
    // the preferences, and rebuilds both lists. Returns false on the first failure. Because the
    // conditions short-circuit, a failed step leaves the later directories in place.
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public boolean clearData(long currentUserId, Language language) {
        try {
            final CloudGuideDao guideDao = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideDao();
            guideDao.clearUserLinks();
        } catch (SQLException e) {
            return false;
        }

        // Passing null also clears the in-memory package sales, which updatePackageList would
        // otherwise read after the files are gone.
        if (!setCachedPackageMobileSales(null, language) || !StorageHelper.deleteFileOrDir(mGuideListRoot)
                || !StorageHelper.deleteFileOrDir(mPackageListRoot) ||
                !StorageHelper.deleteFileOrDir(mPendingMobileSalesRoot)) {
            TwLog.e(getClass(), "Could not delete cached data!");
            return false;
        } else {
            // The directories are created again because later cache writes expect them to exist.
            final File internalFilesDir = StorageManager.getInstance().getInternalFilesDir();

            mPackageListRoot = new File(internalFilesDir, PACKAGE_LIST_ROOT);

            if (!mPackageListRoot.exists() && !mPackageListRoot.mkdir()) {
                TwLog.e(getClass(), "Could not access storage for cached package lists!");
            }

            mGuideListRoot = new File(internalFilesDir, GUIDE_LIST_ROOT);

            if (!mGuideListRoot.exists() && !mGuideListRoot.mkdir()) {
                TwLog.e(getClass(), "Could not access storage for cached guide lists!");
            }

            mPendingMobileSalesRoot = new File(internalFilesDir, PENDING_MOBILE_SALES_ROOT);
            if (!mPendingMobileSalesRoot.exists() && !mPendingMobileSalesRoot.mkdir()) {
                TwLog.e(getClass(), "Could not access storage for cached pending mobile sales!");
            }

            // commit is synchronous, so the rebuilds below already read empty orders and
            // timestamps.
            mGuideManagerSharedPreferences.edit().clear().commit();
            updateGuideList(currentUserId, language);
            updatePackageList(currentUserId, language);
            return true;
        }
    }

    public void clearDataAsync(final long currentUserId, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                clearData(currentUserId, language);
            }
        });
    }

    // The user's response timestamp is reset to 0, so the next down sync sends 0 for this user. A
    // signed-in user goes through syncUp, which ends with its own forced down sync.
    public void onUserChanged(final long currentUserId, final Language language) {
        setUserLastSyncedDownResponseTimestamp(currentUserId, 0);

        if (currentUserId == 0) {
            syncDownAsync(currentUserId, true, language);
        } else {
            syncUpAsync(currentUserId, language);
        }
    }

    // Records a guide acquisition locally, reports it to the server as a mobile sale, and then
    // stores the server's link. The local row is written before the request, so the guide shows up
    // at once; a failed request leaves that row in place. The response is returned, or null on a
    // database error before the request.
    public AddMobileSaleResponse acquireGuide(final TransientGuide transientGuide,
                                                   final User currentSignedInUser,
                                                   final boolean isValue,
                                                   final Location currentEstimatedDeviceLocation,
                                                   final InAppPurchaseInformation inAppPurchaseInformation,
                                                   final int couponId,
                                                   final int discountCouponId) {
        final int locationId = transientGuide.getGuideId();
        final long userId;
        final String userEmail;

        // A null user is treated as the anonymous user 0 with no email.
        if (currentSignedInUser == null) {
            userId = 0L;
            userEmail = null;
        } else {
            userId = currentSignedInUser.getId();
            userEmail = currentSignedInUser.getEmail();
        }

        // Acquiring a value guide the user can already access is a programming error and throws.
        // Free acquisitions and upgrades of free guides pass this check.
        final GuideList guideList = getCurrentGuideList();

        if (guideList.isAccessible(locationId, userId) && guideList.isValue(locationId)) {
            throw new IllegalStateException("The guide with ID " + locationId
                    + " is already acquired by the user with ID " + userId
                    + ". This call should only be made for new acquisitions!");
        }

        final Language language = transientGuide.getLanguage();
        final GuideProductType transientGuideProductType = transientGuide.getProductType();
        final CloudGuideDao cloudGuideDao;

        try {
            cloudGuideDao = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideDao();
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not access Guide table!", e);
            EventBus.getDefault().post(new AcquireGuideFailedEvent(getErrorCode(null), getErrorMessage(null)));
            return null;
        }

        final CloudGuide existingGuide;

        try {
            //Guides are always added w/o a linked user ID
            existingGuide =
                    cloudGuideDao.getForGuideAndUser(locationId, 0L);
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not query existing Guide for Guide ID!", e);
            EventBus.getDefault().post(new AcquireGuideFailedEvent(getErrorCode(null), getErrorMessage(null)));
            return null;
        }

        // An existing unlinked row means the guide was taken before, for example as a free guide.
        // This is sent to the server as an upgrade.
        final boolean localUpdateMode = existingGuide != null;
        final CloudGuide newUnlinkedGuide;

        if (localUpdateMode) {
            newUnlinkedGuide = existingGuide;
        } else {
            newUnlinkedGuide = new CloudGuide();
        }

        newUnlinkedGuide.setGuideId(locationId);
        newUnlinkedGuide.setLocationTypeLabel(transientGuide.getLocationTypeLabel());
        newUnlinkedGuide.setFallbackName(transientGuide.getCommonName());
        newUnlinkedGuide.setIsValue(isValue);

        // A value guide is linked to the buyer locally right away. A free guide keeps the row's
        // current link.
        if (isValue) {
            newUnlinkedGuide.setLinkedUserId(userId);
            newUnlinkedGuide.setLinkedUserEmail(userEmail);
        }

        newUnlinkedGuide.setKey(calculateGuideKey(newUnlinkedGuide));

        // An existing row is written only for value acquisitions. A free acquisition of a guide
        // that already has a row changes only the in-memory object.
        try {
            if (!localUpdateMode) {
                cloudGuideDao.create(newUnlinkedGuide);
            } else if (isValue) {
                // Passes the key computed just above, which already covers the new linked user.
                cloudGuideDao.updateSetIsValueAndLinkToUser(locationId, userId, userEmail, newUnlinkedGuide.getKey());
            }
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not create Guide for Guide ID " + locationId
                    + " and User ID: " + userId, e);
            EventBus.getDefault().post(new AcquireGuideFailedEvent(getErrorCode(null), getErrorMessage(null)));
            return null;
        }

        // The list is rebuilt before the network call, so the UI reflects the acquisition while it
        // runs.
        updateGuideList(userId, language);

        final AddMobileSaleRequest addMobileSaleRequest = new AddMobileSaleRequest(mApplicationContext, language)
                .setLocationId(locationId)
                .setContentPartnerProductId(transientGuide.getContentPartnerProductId())
                .setUserId(userId)
                .setLocation(currentEstimatedDeviceLocation)
                .setInAppPurchaseId(transientGuide.getInAppProductId());

        // A coupon ID of 0 means a store purchase: the sale is billable, and
        // inAppPurchaseInformation must be non-null to supply the order, token, price and
        // currency. A non-zero coupon makes the sale non-billable.
        if (isValue) {
            addMobileSaleRequest
                    .setCouponId(couponId)
                    .setDiscountCouponId(discountCouponId)
                    .setIsBillable(couponId == 0)
                    .setIsUpgrade(localUpdateMode)
                    .setMobilePurchaseType(transientGuideProductType == GuideProductType.PREMIUM ?
                            MobilePurchaseType.PREMIUM : MobilePurchaseType.BASIC_PAID);

            if (couponId == 0) {
                addMobileSaleRequest
                        .setOrderId(inAppPurchaseInformation.getOrderId())
                        .setPurchaseToken(inAppPurchaseInformation.getPurchaseToken())
                        .setPricePoint((float) inAppPurchaseInformation.getUnformattedPrice())
                        .setCurrency(inAppPurchaseInformation.getCurrencyCode());
            }
        } else {
            // Free acquisitions are never billable or upgrades. PREMIUM guides map to PREVIEW and
            // other product types to BASIC_FREE.
            addMobileSaleRequest
                    .setIsBillable(false)
                    .setIsUpgrade(false)
                    .setMobilePurchaseType(transientGuideProductType == GuideProductType.PREMIUM ?
                            MobilePurchaseType.PREVIEW : MobilePurchaseType.BASIC_FREE);
        }

        final AddMobileSaleResponse addMobileSaleResponse = NetworkManager.getInstance()
                .execute(addMobileSaleRequest);

        if (addMobileSaleResponse == null || !addMobileSaleResponse.isHttpStatusOk() ||
                !addMobileSaleResponse.isApiStatusOK()) {
            //1015: invalid HMAC, 1001: invalid session, 1: retry later
            if (addMobileSaleResponse != null && (addMobileSaleResponse.getApiResponseCode() == 1015
                    || addMobileSaleResponse.getApiResponseCode() == 1001)) {

                // A session failure drops the sale entirely: nothing is queued for retry.
                UserAccountManager.getInstance().invalidateSession();
            } else if (addMobileSaleResponse == null || !addMobileSaleResponse.isHttpStatusOk() ||
                    addMobileSaleResponse.getApiResponseCode() == 1) {
                // Queued sales are resent by retryPendingMobileSales with the same request data.
                // Any other API error on an OK HTTP response is neither queued nor retried.
                addPendingMobileSale(new PendingMobileSale(addMobileSaleRequest));
            }

            TwLog.e(getClass(), "Failed to add mobile sale on the server.");
            EventBus.getDefault().post(new AcquireGuideFailedEvent(getErrorCode(null), getErrorMessage(null)));
            return addMobileSaleResponse;
        }

        // Only value guides take the server's link and sale ID. The key is recomputed because the
        // linked user may differ from the local one.
        if (isValue) {
            newUnlinkedGuide.setLinkedUserId(addMobileSaleResponse.getLinkedUserId());
            newUnlinkedGuide.setLinkedUserEmail(addMobileSaleResponse.getLinkedUserEmail());
            newUnlinkedGuide.setMobileSaleId(addMobileSaleResponse.getMobileSaleId());
            newUnlinkedGuide.setKey(calculateGuideKey(newUnlinkedGuide));

            try {
                // The row is found by guide ID and the user ID it was linked to locally, before
                // the server's values are written.
                cloudGuideDao.updateLinkToUserAndAddMobileSaleId(locationId, userId,
                        newUnlinkedGuide.getLinkedUserId(), newUnlinkedGuide.getLinkedUserEmail(),
                        newUnlinkedGuide.getMobileSaleId(), newUnlinkedGuide.getKey());
            } catch (SQLException e) {
                TwLog.e(getClass(), "Could not update Guide for Guide after successful " +
                        "AddMobileSaleRequest!", e);
                EventBus.getDefault().post(new AcquireGuideFailedEvent(
                        getErrorCode(null), getErrorMessage(null)));
                return addMobileSaleResponse;
            }

            updateGuideList(userId, language);
        }

        TwLog.i(getClass(), "User with ID " + userId + " successfully acquired guide with ID " + locationId);
        EventBus.getDefault().post(new AcquireGuideSuccessfulEvent(locationId,
                addMobileSaleResponse.getLinkedUserId(), addMobileSaleResponse.getLinkedUserEmail(), isValue));
        if (isValue) {
            EventBus.getDefault().post(new ItemPurchasedEvent(transientGuide));
        }

        // A guide bought with a known package coupon changes the package's state on the server, so
        // a forced down sync refreshes the package list.
        if (getCurrentPackageList().isKnownPackage(couponId)) {
            syncDownAsync(userId, true, language);
        }

        return addMobileSaleResponse;
    }

    public void acquireGuideAsync(final TransientGuide transientGuide,
                                  final User currentSignedInUser,
                                  final boolean isValue,
                                  final Location currentEstimatedDeviceLocation,
                                  final InAppPurchaseInformation inAppPurchaseInformation,
                                  final int couponId,
                                  final int discountCouponId) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                acquireGuide(transientGuide,
                                 currentSignedInUser,
                                 isValue,
                                 currentEstimatedDeviceLocation,
                                 inAppPurchaseInformation,
                                 couponId,
                                 discountCouponId);
            }
        });
    }

    // Reports a package purchase to the server. No local rows are written here; ownership reaches
    // the package list only through the forced down sync started on success. Throws if the package
    // is already marked purchased for userId.
    public AddMobileSaleResponse acquirePackage(final PackageDeal packageDeal,
                                                     final long userId,
                                                     final int discountCouponId,
                                                     final long voucherId,
                                                     final boolean isBillable,
                                                     final InAppPurchaseInformation inAppPurchaseInformation,
                                                     final Location estimatedCurrentLocation) {
        final int couponId = packageDeal.getCouponId();

        if (getCurrentPackageList().isPurchased(couponId, userId)) {
            throw new IllegalStateException("Only call this method for packages which are not " +
                    "already marked as purchased for the current user!");
        }

        final Language language = packageDeal.getLanguage();
        final AddMobileSaleRequest addMobileSaleRequest = new AddMobileSaleRequest(
                mApplicationContext, language)
                .setContentPartnerProductId(packageDeal.getContentPartnerProductId())
                .setUserId(userId)
                .setLocation(estimatedCurrentLocation)
                .setMobilePurchaseType(packageDeal.getPurchaseType())
                .setInAppPurchaseId(packageDeal.getInAppProductId())
                .setCouponId(couponId)
                .setDiscountCouponId(discountCouponId)
                .setVoucherId(voucherId)
                .setIsBillable(isBillable);

        // Billable purchases need a non-null inAppPurchaseInformation for the store order, token,
        // currency and price.
        if (isBillable) {
            addMobileSaleRequest
                    .setOrderId(inAppPurchaseInformation.getOrderId())
                    .setPurchaseToken(inAppPurchaseInformation.getPurchaseToken())
                    .setCurrency(inAppPurchaseInformation.getCurrencyCode())
                    .setPricePoint((float) inAppPurchaseInformation.getUnformattedPrice());
        }

        final AddMobileSaleResponse addMobileSaleResponse = NetworkManager.getInstance()
                .execute(addMobileSaleRequest);
        // Turned false by any failure, whether or not the sale was queued.
        boolean success = true;

        if (addMobileSaleResponse == null || !addMobileSaleResponse.isHttpStatusOk() ||
                !addMobileSaleResponse.isApiStatusOK()) {
            // A pending sale is stored when there is no response at all, when the HTTP status
            // failed, or when the code is 1. Other API errors on an HTTP-OK response are not
            // retried.
            if (addMobileSaleResponse == null || !addMobileSaleResponse.isHttpStatusOk() ||
                    addMobileSaleResponse.getApiResponseCode() == 1) {
                addPendingMobileSale(new PendingMobileSale(addMobileSaleRequest));
            }

            success = false;
        }

        // On success the response is non-null, so reading its linked user and message is valid
        // here.
        if (success) {
            TwLog.i(getClass(), "User with ID " + userId + " successfully acquired package with ID " + couponId);
            EventBus.getDefault().post(new AcquirePackageSuccessfulEvent(couponId,
                    addMobileSaleResponse.getLinkedUserId(), addMobileSaleResponse.getLinkedUserEmail(),
                    addMobileSaleResponse.getUserMessage()));
            EventBus.getDefault().post(new ItemPurchasedEvent(packageDeal));
            syncDownAsync(userId, true, language);
        } else {
            TwLog.e(getClass(), "Failed to add mobile sale on the server.");
            EventBus.getDefault().post(new AcquirePackageFailedEvent(getErrorCode(null), getErrorMessage(null)));
        }

        return addMobileSaleResponse;
    }

    public void acquirePackageAsync(final PackageDeal packageDeal,
                                    final long userId,
                                    final int discountCouponId,
                                    final long voucherId,
                                    final boolean isBillable,
                                    final InAppPurchaseInformation inAppPurchaseInformation,
                                    final Location estimatedCurrentLocation) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                acquirePackage(packageDeal,
                        userId,
                        discountCouponId,
                        voucherId,
                        isBillable,
                        inAppPurchaseInformation,
                        estimatedCurrentLocation);
            }
        });
    }

    // Resends the saved sales of currentUserId one by one. A sale is removed from disk when it
    // succeeds, when the server gives a definite API error, or when it has failed for longer than
    // 90 days. Guide sales then update or create the local row, and package coupons trigger at
    // most one forced down sync at the end.
    void retryPendingMobileSales(final long currentUserId, final Language language) {
        final List<PendingMobileSale> pendingMobileSalesList = getPendingMobileSales();
        CloudGuideDao guideDao = null;

        final NetworkManager networkManager = NetworkManager.getInstance();
        boolean shouldSyncDown = false;

        final long currentTimeMilliseconds = System.currentTimeMillis();

        for (final PendingMobileSale pendingMobileSale : pendingMobileSalesList) {

            // Sales saved by other users stay on disk for when that user is current again.
            if (pendingMobileSale.getUserId() != currentUserId) {
                continue;
            }

            final AddMobileSaleResponse addMobileSaleResponse = networkManager.execute(
                    new AddMobileSaleRequest(mApplicationContext, language, pendingMobileSale));

            if (addMobileSaleResponse == null || !addMobileSaleResponse.isHttpStatusOk() ||
                    !addMobileSaleResponse.isApiStatusOK()) {
                // A response with a non-OK API status and a code other than 1 is final, so the
                // sale is dropped. Code 1, a failed HTTP status or no response at all keeps it,
                // unless it is older than the TTL. For example, a sale created 91 days ago that
                // still gets no response is removed.
                if (addMobileSaleResponse != null && !addMobileSaleResponse.isApiStatusOK() &&
                        addMobileSaleResponse.getApiResponseCode() != 1) {

                    removePendingMobileSale(pendingMobileSale);
                } else if ((currentTimeMilliseconds - pendingMobileSale.getCreatedMilliseconds()) >
                        PENDING_MOBILE_SALE_TIME_TO_LIVE_MILLISECONDS) {

                    removePendingMobileSale(pendingMobileSale);
                }

                continue;
            }

            // The file is removed before the local updates, so a database failure below does not
            // lead to a second server sale on the next retry.
            removePendingMobileSale(pendingMobileSale);

            final int locationId = pendingMobileSale.getLocationId();
            final int couponId = pendingMobileSale.getCouponId();

            //Currently there are two types of pending mobile sales: either for a guide or for a package
            if (locationId != 0) {
                // The DAO is fetched only once, and only when a guide sale actually succeeded.
                if (guideDao == null) {
                    try {
                        guideDao = DBHelperFactory.getHelper(DatabaseType.CORE).getCloudGuideDao();
                    } catch (SQLException e) {
                        TwLog.e(getClass(), "Could not query existing Guide for Guide ID!", e);
                        continue;
                    }
                }

                final CloudGuide existingGuide;

                try {
                    existingGuide =
                            guideDao.getForGuideAndUser(locationId, 0L);
                } catch (SQLException e) {
                    TwLog.e(getClass(), "Could not query existing Guide for Guide ID!", e);
                    continue;
                }

                // Listing data is needed only to build a row for a guide that has no unlinked
                // local row.
                final Guide serverListedGuide = getCachedServerListedGuide(locationId, language);
                final boolean updateMode = existingGuide != null;
                final CloudGuide cloudGuide;

                if (!updateMode) {
                    TwLog.w(getClass(), "No record found for guide " + locationId + " and user " + currentUserId
                            + " after retrying mobile sale request " + pendingMobileSale.getRequestId() + ".");

                    if (serverListedGuide == null) {
                        TwLog.e(getClass(), "Listed guide " + locationId + " not found in "
                                + language + ", skipping creation of user guide record in database...");
                        continue;
                    } else {
                        cloudGuide = new CloudGuide();
                        cloudGuide.setGuideId(locationId);
                        cloudGuide.setLocationTypeLabel(serverListedGuide.getLocationTypeLabel());
                        cloudGuide.setFallbackName(serverListedGuide.getCommonName());
                        // Value status is inferred from the saved request: a store order ID, an
                        // upgrade, or any coupon or discount coupon marks it as a value guide.
                        cloudGuide.setIsValue(!TextUtils.isEmpty(pendingMobileSale.getOrderId()) ||
                                pendingMobileSale.getIsUpgrade() ||
                                pendingMobileSale.getDiscountCouponId() != 0 ||
                                pendingMobileSale.getCouponId() != 0);
                        cloudGuide.setIsDeleted(false);
                    }
                } else {
                    cloudGuide = existingGuide;
                }

                // Server link, sale ID and a recomputed key are applied to both updated and newly
                // created rows.
                cloudGuide.setLinkedUserId(addMobileSaleResponse.getLinkedUserId());
                cloudGuide.setLinkedUserEmail(addMobileSaleResponse.getLinkedUserEmail());
                cloudGuide.setMobileSaleId(addMobileSaleResponse.getMobileSaleId());
                cloudGuide.setKey(calculateGuideKey(cloudGuide));

                try {
                    // Updates the row found by guide ID and the user ID saved with the request.
                    if (updateMode) {
                        guideDao.updateLinkToUserAndAddMobileSaleId(pendingMobileSale.getLocationId(),
                                pendingMobileSale.getUserId(), cloudGuide.getLinkedUserId(),
                                cloudGuide.getLinkedUserEmail(), cloudGuide.getMobileSaleId(),
                                cloudGuide.getKey());
                    } else {
                        guideDao.create(cloudGuide);
                    }
                } catch (SQLException e) {
                    TwLog.e(getClass(), "Could not update Guide for Guide after successful " +
                            "AddMobileSaleRequest!", e);
                    continue;
                }

                updateGuideList(currentUserId, language);
            }

            // Set for any successful sale with a known package coupon, including guide sales
            // bought with one.
            if (couponId != 0 && getCurrentPackageList().isKnownPackage(couponId)) {
                shouldSyncDown = true;
            }
        }

        // At most one forced down sync runs, however many package sales succeeded.
        if (shouldSyncDown) {
            syncDownAsync(currentUserId, true, language);
        }
    }

    public void retryPendingMobileSalesAsync(final long currentUserId, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                retryPendingMobileSales(currentUserId, language);
            }
        });
    }

    // Records that a guide was downloaded in a language and clears the row's deleted flag for that
    // user. An existing language row is updated in place. Otherwise delete is called with the
    // guide ID before a fresh row stamped with the current time is created. Returns the row count
    // from the update or create.
    public int updateGuideDownloaded(final int locationId,
                                      final long userId,
                                      final Language language,
                                      final String name,
                                      final GuideProductType guideType) throws SQLException {
        final DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final CloudGuideLanguageDao guideLanguageDao = dbHelper.getCloudGuideLanguageDao();

        final int guideLanguageRowsAffected;

        dbHelper.getCloudGuideDao().setDeletedFalse(locationId, userId);

        if (guideLanguageDao.existsForGuideAndLanguage(locationId, language)) {
            guideLanguageRowsAffected = guideLanguageDao.updateGuideDownloaded(locationId, language, name,
                    guideType);
        } else {
            guideLanguageDao.delete(locationId);
            final CloudGuideLanguage guideLanguage = new CloudGuideLanguage();
            guideLanguage.setGuideId(locationId);
            guideLanguage.setLanguage(language);
            guideLanguage.setLastDownloadedGuide(new Date());
            guideLanguage.setProductType(guideType);
            guideLanguage.setName(name);
            guideLanguageRowsAffected = guideLanguageDao.create(guideLanguage);
        }

        return guideLanguageRowsAffected;
    }

    // This and the similar wrappers below open the core database helper and pass through to the
    // DAO call. Any SQLException reaches the caller.
    public int updatePhotosDownloaded(final int guideId) throws SQLException {
        final DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final CloudGuideDao locationDao = dbHelper.getCloudGuideDao();

        return locationDao.updatePhotosDownloaded(guideId);
    }

    public int updateFacilitiesDownloaded(final int guideId)
            throws SQLException {
        final DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final CloudGuideDao locationDao = dbHelper.getCloudGuideDao();

        return locationDao.updateFacilitiesDownloaded(guideId);
    }

    public int updateFacilitiesDeleted(final int guideId) throws SQLException {
        final DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final CloudGuideDao locationDao = dbHelper.getCloudGuideDao();

        return locationDao.updateFacilitiesDeleted(guideId);
    }

    // The value flag is read from the current guide list, which may be built synchronously here.
    // Language rows are removed first. A value guide's row is only flagged deleted, so it keeps
    // its link and key for the All Guides section; a free guide's row is deleted.
    public void updateGuideDeleted(final int guideId, final long userId) throws SQLException {
        final boolean isValue = getCurrentGuideList().isValue(guideId);
        final DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);

        dbHelper.getCloudGuideLanguageDao().delete(guideId);

        if (isValue) {
            dbHelper.getCloudGuideDao().setDeletedTrue(guideId, userId);
        } else {
            dbHelper.getCloudGuideDao().delete(guideId, userId);
        }
    }

    public int updatePhotosDeleted(final int guideId)
            throws SQLException {
        final DatabaseHelper dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final CloudGuideDao locationDao = dbHelper.getCloudGuideDao();

        return locationDao.updatePhotosDeleted(guideId);
    }

    // The file is named after the request ID, so saving the same request again overwrites the
    // earlier file.
    private void addPendingMobileSale(final PendingMobileSale pendingMobileSale) {
        FileHelper.writeObject(pendingMobileSale, new File(mPendingMobileSalesRoot,
                pendingMobileSale.getRequestId().toString()));
    }

    // A delete failure is only logged, so the sale may be retried again later.
    private void removePendingMobileSale(final PendingMobileSale pendingMobileSale) {
        if (!new File(mPendingMobileSalesRoot, pendingMobileSale.getRequestId().toString()).delete()) {
            TwLog.e(getClass(), "Could not remove PendingMobileSale: " + pendingMobileSale.getRequestId().toString());
        }
    }

    // Loads every pending sale file. A file that loads as null or is of the wrong type is deleted
    // on sight.
    private List<PendingMobileSale> getPendingMobileSales() {
        final File[] pendingMobileSaleFiles = mPendingMobileSalesRoot.listFiles();
        // listFiles returns null when the directory is missing or cannot be read; that is treated
        // like an empty directory.
        final int pendingMobileSaleFileCount = pendingMobileSaleFiles != null ? pendingMobileSaleFiles.length : 0;

        if (pendingMobileSaleFileCount == 0) {
            return Collections.emptyList();
        }

        final List<PendingMobileSale> pendingMobileSalesList = new ArrayList<>(pendingMobileSaleFileCount);

        for (int i = 0; i < pendingMobileSaleFileCount; i++) {
            final File pendingMobileSaleFile = pendingMobileSaleFiles[i];

            try {
                final PendingMobileSale pendingMobileSale = (PendingMobileSale) FileHelper.loadObject(pendingMobileSaleFile);

                if (pendingMobileSale != null) {
                    pendingMobileSalesList.add(pendingMobileSale);
                } else if (!pendingMobileSaleFile.delete()) {
                    TwLog.e(getClass(), "Could not delete invalid PendingMobileSale file!");
                }
            } catch (ClassCastException e) {
                TwLog.e(getClass(), "File " + pendingMobileSaleFile.getAbsolutePath() + " is not a PendingMobileSale!");

                if (!pendingMobileSaleFile.delete()) {
                    TwLog.e(getClass(), "Could not delete invalid PendingMobileSale file!");
                }
            }
        }

        return pendingMobileSalesList;
    }

    // Fetches the guide listing for a language, caches it in memory and on disk, and rebuilds the
    // guide list. On failure the event is posted and the current list is returned, built
    // synchronously if none exists yet.
    public GuideList refreshServerListedGuides(final long userId, final Language language) {
        final GetListedGuidesResponse getListedGuidesResponse = NetworkManager.getInstance().execute(new GetListedGuidesRequest(mApplicationContext, language));

        if (getListedGuidesResponse == null || !getListedGuidesResponse.isHttpStatusOk()) {
            TwLog.e(getClass(), "Received invalid guide list response!");
            EventBus.getDefault().post(new RefreshServerListedGuidesFailedEvent(getErrorCode(getListedGuidesResponse),
                    getErrorMessage(getListedGuidesResponse)));
            return getCurrentGuideList();
        }

        final List<TransientGuide> transientGuides = getListedGuidesResponse.getGuides();

        // An empty listing is ignored by setCachedServerListedGuides, so the previous cache stays
        // in use.
        setCachedServerListedGuides(transientGuides);

        final GuideList guideList = updateGuideList(userId, language);

        EventBus.getDefault().post(new RefreshServerListedGuidesSuccessfulEvent(guideList));
        return guideList;
    }

    public void refreshServerListedGuidesAsync(final long userId, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                refreshServerListedGuides(userId, language);
            }
        });
    }

    // Refreshes the package listing the same way as guides, except that a failure posts no event.
    public PackageList refreshServerListedPackages(final long userId, final Language language) {
        final GetListedPackagesResponse getListedPackagesResponse = NetworkManager.getInstance()
                .execute(new GetListedPackagesRequest(mApplicationContext, language));

        if (getListedPackagesResponse == null || !getListedPackagesResponse.isHttpStatusOk()) {
            TwLog.e(getClass(), "Received invalid package list response!");
            return getCurrentPackageList();
        }

        final List<PackageDeal> packageDeals = getListedPackagesResponse.getListedPackages();

        setCachedServerListedPackages(packageDeals);

        return updatePackageList(userId, language);
    }

    public void refreshServerListedPackagesAsync(final long userId, final Language language) {
        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                refreshServerListedPackages(userId, language);
            }
        });
    }

    /**
     * Local time in milliseconds of the last successful down sync.
     */
    private long getLastSyncedDownTime() {
        return mGuideManagerSharedPreferences.getLong(LAST_SYNCED_DOWN_TIME, 0L);
    }

    /**
     * See getLastSyncedDownTime
     */
    public void setLastSyncedDownTime(final long lastSyncedDownTime) {
        mGuideManagerSharedPreferences.edit().putLong(LAST_SYNCED_DOWN_TIME, lastSyncedDownTime).apply();
    }

    // The value is in seconds, as returned by the server, not local milliseconds.
    private long getUserLastSyncedDownResponseTimestamp(final long userId) {
        return mGuideManagerSharedPreferences.getLong(USER_LAST_SYNCED_DOWN_RESPONSE_TIMESTAMP_PREFIX + userId, 0L);
    }

    private void setUserLastSyncedDownResponseTimestamp(final long userId, final long timestampSeconds) {
        mGuideManagerSharedPreferences.edit().putLong(USER_LAST_SYNCED_DOWN_RESPONSE_TIMESTAMP_PREFIX + userId, timestampSeconds).apply();
    }

    // Returns a copy of the listing for a language. It comes from memory when the cached index
    // already holds that language; otherwise from the language's file, and then from the raw
    // resource bundled with the app. Anything loaded is installed as the current index. An empty
    // list is returned when every source fails.
    @SuppressWarnings("unchecked")
    public synchronized List<TransientGuide> getCachedServerListedGuides(final Language language) {
        List<TransientGuide> transientGuides;

        // The in-memory language is judged by comparing the language key of the first value in the
        // index.
        if (mProductIdToListedGuide == null || mProductIdToListedGuide.isEmpty() ||
                !mProductIdToListedGuide.values().iterator().next().getLanguage().getKey().equals(language.getKey())) {
            transientGuides = (List<TransientGuide>) FileHelper
                    .loadObject(new File(mGuideListRoot, CACHED_SERVER_LISTED_GUIDES_NAME_BASE
                            + language.getKey()));
            setCachedServerListedGuides(transientGuides);
        } else {
            // Copied from the product-ID index in insertion order, so this is the server order,
            // with guides that share a product ID reduced to the later one.
            transientGuides = new ArrayList<>(mProductIdToListedGuide.values());
        }

        if (transientGuides == null) {
            //Fall back to the guide list bundled with the app
            try {
                // The bundled file is parsed with the content handler of a GetListedGuidesResponse
                // built without a server reply, so it goes through the same parsing as a server
                // response.
                final XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                final GetListedGuidesResponse getListedGuidesResponse =
                        new GetListedGuidesRequest(mApplicationContext, language).buildResponse(null, null);

                final InputStream inputStream = mApplicationContext.getResources().openRawResource(R.raw.all_guides_response);
                try {
                    final Reader reader = new InputStreamReader(inputStream, "UTF-8");
                    final InputSource inputSource = new InputSource(reader);
                    inputSource.setEncoding("UTF-8");
                    xmlReader.setContentHandler(getListedGuidesResponse.newContentHandler());
                    xmlReader.parse(inputSource);
                } finally {
                    inputStream.close();
                }

                transientGuides = getListedGuidesResponse.getGuides();

                // The parsed result is also written to this language's cache file, so the next
                // load reads from disk.
                setCachedServerListedGuides(transientGuides);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                e.printStackTrace();
            }
        }

        // A copy is returned, so callers can change the list without touching the cached index.
        return transientGuides == null ? new ArrayList<TransientGuide>() : new ArrayList<>(transientGuides);
    }

    // Calling the loader first ensures the index holds the requested language before the lookup.
    public TransientGuide getCachedServerListedGuide(final int guideId, final Language language) {
        getCachedServerListedGuides(language);
        return mGuideIdToListedGuide.get(guideId);
    }

    public TransientGuide getCachedServerListedGuide(final String productId, final Language currentLanguage) {
        getCachedServerListedGuides(currentLanguage);
        return mProductIdToListedGuide.get(productId);
    }

    // Linear scan over a fresh copy of the cached listing. Returns null when the coupon is not
    // listed.
    public PackageDeal getCachedServerListedPackage(final int couponId, final Language language) {
        final List<PackageDeal> cachedServerListedPackages = getCachedServerListedPackages(language);

        for (PackageDeal cachedServerListedPackage : cachedServerListedPackages) {
            if (cachedServerListedPackage.getCouponId() == couponId) {
                return cachedServerListedPackage;
            }
        }

        return null;
    }

    public PackageDeal getCachedServerListedPackage(final String productId, final Language language) {
        final List<PackageDeal> cachedServerListedPackages = getCachedServerListedPackages(language);

        for (PackageDeal cachedServerListedPackage : cachedServerListedPackages) {
            if (cachedServerListedPackage.getInAppProductId().equals(productId)) {
                return cachedServerListedPackage;
            }
        }

        return null;
    }

    // On a cache hit the consumer runs at once on the calling thread. On a miss the request runs
    // asynchronously, and the consumer runs from onFinish after the response is cached. onError
    // and onCancel do nothing, so the consumer is never called in those cases.
    public void getGuideInfo(final int guideId, final Language language, final Consumer<GuideInfoResponse> consumer) {
        final GuideInfoResponse cachedGuideInfoResponse =
                mGuideInfoCache.get("" + guideId + language);

        if (cachedGuideInfoResponse != null) {
            consumer.consume(cachedGuideInfoResponse);
        } else {
            NetworkManager.getInstance().executeAsync(new GuideInfoRequest(mApplicationContext, guideId,
                    language), new ConnectionListener<GuideInfoResponse>() {
                @Override
                public void onStart(Request<GuideInfoResponse> request) {

                }

                @Override
                public void onCancel(Request<GuideInfoResponse> request) {

                }

                @Override
                public void onError(Request<GuideInfoResponse> request, Exception e) {

                }

                @Override
                public void onFinish(Request<GuideInfoResponse> request, GuideInfoResponse response) {
                    // Built from the same parts as the lookup key above: the guide ID followed by
                    // the language's string form.
                    mGuideInfoCache.put(guideId + String.valueOf(language), response);
                    consumer.consume(response);
                }
            });
        }
    }

    // Installs a listing as the in-memory indexes and writes it to disk. A null or empty list is
    // ignored, leaving the old cache.
    private synchronized void setCachedServerListedGuides(List<TransientGuide> transientGuides) {
        if (transientGuides == null || transientGuides.isEmpty()) {
            return;
        }

        final int guidesCount = transientGuides.size();
        final SparseArray<TransientGuide> listedGuidesArray = new SparseArray<>(guidesCount);
        final LinkedHashMap<String, TransientGuide> productIdToListedGuideMap = new LinkedHashMap<>(guidesCount);

        for (int i = 0; i < guidesCount; i++) {
            final TransientGuide transientGuide = transientGuides.get(i);
            final int guideId = transientGuide.getGuideId();
            listedGuidesArray.put(guideId, transientGuide);

            final String productId = transientGuide.getInAppProductId();

            // A guide without a product ID gets a key built from its own and its language's string
            // forms. It then stays in the product index, which getCachedServerListedGuides reads
            // back.
            if (productId == null || productId.isEmpty()) {
                productIdToListedGuideMap.put("N/A:" + transientGuide + "," +
                        transientGuide.getLanguage(), transientGuide);
            } else {
                productIdToListedGuideMap.put(productId, transientGuide);
            }
        }

        // Both indexes are fully built before they are swapped in, so readers never see a
        // half-filled index.
        mGuideIdToListedGuide = listedGuidesArray;
        mProductIdToListedGuide = productIdToListedGuideMap;

        // The file name takes the first guide's language, so a list is expected to hold one
        // language.
        FileHelper.writeObject(transientGuides, new File(mGuideListRoot, CACHED_SERVER_LISTED_GUIDES_NAME_BASE
                + transientGuides.get(0).getLanguage().getKey()));
    }

    // Returns a copy of the package listing for a language, reloading it from that language's file
    // when the in-memory list is empty or holds another language. Returns an empty immutable list
    // when nothing is found.
    @SuppressWarnings("unchecked")
    public synchronized List<PackageDeal> getCachedServerListedPackages(final Language language) {
        // The language is compared by identity against the first deal only.
        if (mServerListedPackages == null || mServerListedPackages.isEmpty() ||
                mServerListedPackages.get(0).getLanguage() != language) {
            mServerListedPackages = (List<PackageDeal>) FileHelper
                    .loadObject(new File(mPackageListRoot, CACHED_SERVER_LISTED_PACKAGES_NAME_BASE
                            + language.getKey()));
        }

        if (mServerListedPackages == null || mServerListedPackages.isEmpty()) {
            TwLog.w(getClass(), "Cached package deals list is empty!");
            return Collections.<PackageDeal>emptyList();
        }

        return new ArrayList<>(mServerListedPackages);
    }

    // Ignores null or empty input, the same way as the guide listing setter, so the previous
    // packages stay cached.
    private synchronized void setCachedServerListedPackages(List<PackageDeal> packageDeals) {
        if (packageDeals == null || packageDeals.isEmpty()) {
            return;
        }

        mServerListedPackages = new ArrayList<>(packageDeals);

        FileHelper.writeObject(packageDeals, new File(mPackageListRoot,
                CACHED_SERVER_LISTED_PACKAGES_NAME_BASE + packageDeals.get(0).getLanguage().getKey()));
    }

    // The in-memory sales and their language are set first, even when the file write fails. A null
    // list deletes this language's file. Returns false only when the write or the delete fails.
    private synchronized boolean setCachedPackageMobileSales(final List<PackageMobileSale> userPackageMobileSales, final Language language) {
        final File cachedPackageMobileSales = new File(mPackageListRoot, CACHED_PACKAGE_MOBILE_SALES_NAME_BASE + language.getKey());

        mPackageMobileSales = userPackageMobileSales;
        mPackageMobileSalesLanguage = language;

        if (mPackageMobileSales != null) {
            if (!FileHelper.writeObject(userPackageMobileSales, cachedPackageMobileSales)) {
                TwLog.w(getClass(), "Could not write package mobile sales to file file!");
                return false;
            }
        } else if (cachedPackageMobileSales.exists()) {
            if (!cachedPackageMobileSales.delete()) {
                TwLog.w(getClass(), "Could not delete cached package mobile sales file!");
                return false;
            }
        }

        return true;
    }

    // A reload is done only when nothing is in memory or the language differs.
    @SuppressWarnings("unchecked")
    private synchronized List<PackageMobileSale> getCachedPackageMobileSales(final Language language) {
        if (mPackageMobileSales == null || mPackageMobileSalesLanguage != language) {
            final List<Language> languages = new ArrayList<>(Arrays.asList(Language.values()));

            //Try the requested language first, then all others.
            languages.remove(language);
            languages.add(0, language);

            // The requested language's file is tried first, then every other language in enum
            // order, and the first file found is used. For example, with no German file but an
            // English one, the English sales are returned for German.
            for (Language aLanguage : languages) {
                mPackageMobileSales = (List<PackageMobileSale>) FileHelper
                        .loadObject(new File(mPackageListRoot, CACHED_PACKAGE_MOBILE_SALES_NAME_BASE
                                + aLanguage.getKey()));

                if (mPackageMobileSales != null) {
                    break;
                }
            }
        }

        if (mPackageMobileSales == null || mPackageMobileSales.isEmpty()) {
            TwLog.w(getClass(), "Cached package mobile sales are empty!");
            return Collections.emptyList();
        }

        return new ArrayList<>(mPackageMobileSales);
    }

    // Gives -1 when there is no response, for events posted after local failures.
    private static int getErrorCode(final APIResponse response) {
        return response != null ? response.getApiResponseCode() : -1;
    }

    // Gives null when there is no response, so the failure events carry no server message.
    private static String getErrorMessage(final APIResponse response) {
        return response != null ? response.getUserMessage() : null;
    }

    // Holder class that creates the single instance on first access through JVM class
    // initialization.
    private static final class LazyHolder {
        private static final GuideManager INSTANCE = new GuideManager();
    }
}
