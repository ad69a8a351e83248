package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garsavex.DataController;
import com.garsavex.account.UserAccountManager;
import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A singleton class for handling the preview mode.<br>
 *
 * Use {@link PreviewRestrictionManager#getInstance()} to obtain the unique instance of this class.<br><br>
 * <b>Important:</b> {@link PreviewRestrictionManager#initialize(Context)} must be called before first usage, for example in
 * a {@link android.app.Application} class.</p>
 * Any time time a new guide is opened call {@link PreviewRestrictionManager#loadGuideRestrictions(Guide)}.
 *
 *
 */
public final class PreviewRestrictionManager {
	
	/**
	 * Only metadata keys with this prefix enter the restriction bundle and get written back.
	 */
	private static final String PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX = "pgr_";
	public static final String KEY_USER_ID = "user_id";
	static final String KEY_GUIDE_ID = "guideId";
	static final String KEY_LANGUAGE = "language";

	/** Holds the unique instance of this class.
	 *  Lazily initialized for a safe Singleton without the need to synchronize getInstance. */
	private static class LazyHolder {
		private static final PreviewRestrictionManager INSTANCE = new PreviewRestrictionManager();
	}
	
	/**
	 * Returns a reference to the single instance, loading the restrictions of the current guide if needed.
	 */
	@NonNull
	public static PreviewRestrictionManager getInstance() {
		// Any caller may trigger a database load here, but only after initialize has set the
		// context and while no non-empty bundle is loaded.
		if(LazyHolder.INSTANCE.mApplicationContext != null && !LazyHolder.INSTANCE.areGuideRestrictionsLoaded()) {
			Guide guide = DataController.getInstance().getCurrentGuide();
			if(guide != null) {
				LazyHolder.INSTANCE.loadGuideRestrictions(guide);
			}
		}
        return LazyHolder.INSTANCE;
	}
	
	@Nullable
	private Context mApplicationContext;
	@Nullable
	private Bundle mMetaDataBundle;
	@Nullable
	private List<GuideMetaData> mMetaDataList;
	@Nullable
	private RestrictionModeHandler mRestrictionModeHandler;
	@Nullable
	private PreviewRestrictionMode mRestrictionMode;
	@Nullable
	private RestrictedPoiDisplayMode mPoiDisplayMode;
	/**
	 * Guide ids that have already had a GuideRestrictedEvent posted; null until initialize runs.
	 */
	private CopyOnWriteArrayList<Integer> mNotifiedRestrictedGuideIds;

	// Id and action of the alarm for processing restrictions of all guides.
	private static final int GUIDE_PROCESSING_ALARM_ID = 696969696;
	private static final String INTENT_ACTION_PROCESS_ALL_GUIDES = "com.garsavex.preview.intent.action.PROCESS_ALL_GUIDES";

	/**
	 * The class constructor.
	 */
	private PreviewRestrictionManager() {

	}

	public void initialize(@NonNull Context context) {
		if(context == null) {
			throw new IllegalArgumentException("Context must not be null!");
		}
		// The application context is kept so the singleton never holds on to an activity.
		mApplicationContext = context.getApplicationContext();
		// A fresh list on each initialize means every guide can post its GuideRestrictedEvent
		// again.
		mNotifiedRestrictedGuideIds = new CopyOnWriteArrayList<>();

		// Cancels any previously scheduled guide restriction processing.
		AlarmScheduler.cancelAlarm(mApplicationContext, GUIDE_PROCESSING_ALARM_ID, new String[]{getClass().getName()}, INTENT_ACTION_PROCESS_ALL_GUIDES);
	}

	/**
	 * Singleton class can't be cloned.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Either call ends in CloneNotSupportedException, since the class does not implement
		// Cloneable.
		super.clone();
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Loads the guide restrictions for the guide specified by the given parameters.
	 */
	private void loadGuideRestrictions(int guideId,
			Language language) {
		long userId = UserAccountManager.getInstance().getSignedInUserId();

		// The list is kept with the bundle because updateMetaDataRecords writes changed values
		// back through its rows.
		mMetaDataList = loadMetaDataList(guideId, language);
		mMetaDataBundle = loadMetaDataBundle(mMetaDataList);
		
		// For purchased or non-restrictable guides, mode, display mode and handler are not
		// reassigned here.
		if(isGuideRestrictable(mMetaDataBundle) && !isGuidePurchased(mMetaDataBundle)) {
			mPoiDisplayMode = loadPoiDisplayMode(mMetaDataBundle);
			mRestrictionMode = loadRestrictionMode(mMetaDataBundle);
			mRestrictionModeHandler = loadRestrictionModeHandler(mRestrictionMode);
			

			// The handler is only initialized for a guide not yet restricted; a true result means
			// it changed the bundle, which is then persisted.
			if(!isGuideRestricted() && mRestrictionModeHandler.initialize(mMetaDataBundle, userId, mApplicationContext)) {
				updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
			}
		}
	}

	/**
	 * Loads the guide restrictions for the given guide.
	 */
	public void loadGuideRestrictions(Guide guide) {
		loadGuideRestrictions(guide.getLocationId(), guide.getLanguage());
	}

	/**
	 * Removes data of deleted guide
	 */
	public void clearDeletedGuideRestrictions(Guide guide) {
		// Only the current guide's state is cleared; the handler callback is skipped for purchased
		// guides. Afterwards nothing counts as loaded, so the next getInstance reloads.
		if(isCurrentGuide(guide)) {
			if(!isGuidePurchased(mMetaDataBundle)) {
				mRestrictionModeHandler.onClearDeletedGuideRestrictions(mApplicationContext, mMetaDataBundle);
			}

			mMetaDataList = null;
			mMetaDataBundle = null;
			mRestrictionMode = null;
			mPoiDisplayMode = null;
			mRestrictionModeHandler = null;
		}
	}

	/**
	 * Loads and returns the metadata associated with the specified guide as a list of GuideMetaData elements from the guide database.
	 */
	@NonNull
	private List<GuideMetaData> loadMetaDataList(int guideId, Language language) {
		// Guide id must be positive and language non-null; SQL errors are rethrown unchecked.
		if(guideId <= 0) {
			throw new IllegalArgumentException("The guide id must be greater than 0!");
		} else if(language == null) {
			throw new IllegalArgumentException("The language must not be null!");
		} else {
			try {
				return DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getGuideMetaDataDao().getForGuideAndLanguage(guideId, language);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Loads and returns the metadata associated with the current guide as a bundle from the metadata list.
	 */
	@NonNull
	private Bundle loadMetaDataBundle(@NonNull List<GuideMetaData> metaDataList) {
		checkMetaDataListAndThrow(metaDataList);
		Bundle metaDataBundle = new Bundle();
		
		// An empty list yields an empty bundle, which counts as not loaded and not restrictable.
		if(!metaDataList.isEmpty()) {
			// Guide id and language come from the first row. The language is later read back with
			// Language.valueOf, so its toString must match the constant name.
			metaDataBundle.putInt(KEY_GUIDE_ID, metaDataList.get(0).getGuideId());
			metaDataBundle.putString(KEY_LANGUAGE, metaDataList.get(0).getLanguage().toString());
			
			for(GuideMetaData guideMetaData : metaDataList) {
				String key = guideMetaData.getKey();
				String value = guideMetaData.getValue();
				
				// Keys with empty values are skipped, so an empty restriction mode reads as not
				// restrictable.
				if(key.startsWith(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX) && !StringUtils.isEmptyString(value)) {
					metaDataBundle.putString(key, String.valueOf(value));
				}
			}
			
			TwLog.d(getClass(), "Dumping restriction bundle:\n" + StringUtils.bundleToString(metaDataBundle));
		}

		return metaDataBundle;
	}
	
	@NonNull
	public Bundle getMetaDataBundle() {
		checkGuideRestrictionsLoadedAndThrow();
		// A shallow copy, so callers cannot add or remove entries in the manager's bundle.
		return (Bundle)mMetaDataBundle.clone();
	}
	
	/**
	 * Returns the PreviewRestrictionMode associated with the current guide.
	 */
	@NonNull
	public PreviewRestrictionMode getRestrictionMode() {
		checkGuideRestrictionsLoadedAndThrow();
		return mRestrictionMode;
	}
	
	@NonNull
	private RestrictionModeHandler loadRestrictionModeHandler(@NonNull PreviewRestrictionMode restrictionMode) {
		return restrictionMode.newHandlerInstance();
	}
	
	/**
	 * Returns the PreviewRestrictionMode associated with the current guide as specified in the guide database metadata.
	 */
	@NonNull
	private PreviewRestrictionMode loadRestrictionMode(@Nullable Bundle metaDataBundle) {
		checkMetaDataBundleAndThrow(metaDataBundle);
		// String.valueOf turns a missing key into "null"; any name that does not resolve falls
		// back to BY_POSITION_IN_POI_LIST. Locale.US keeps upper-casing independent of the device
		// locale.
		String restrictionModeName = String.valueOf(metaDataBundle.getString("pgr_restriction_mode")).toUpperCase(Locale.US);
		PreviewRestrictionMode restrictionMode = PreviewRestrictionMode.nullableValueOf(restrictionModeName);
		
		if(restrictionMode == null) {
			restrictionMode = PreviewRestrictionMode.BY_POSITION_IN_POI_LIST;
			TwLog.w(getClass(), "Could not determine restriction mode from the guide database, falling back to: " + restrictionMode.name());
		}
		
		return restrictionMode;
	}
	
	/**
	 * Returns the RestrictedPoiDisplayMode associated with the current guide as specified in the guide database metadata.
	 */
	@NonNull
	private RestrictedPoiDisplayMode loadPoiDisplayMode(@NonNull Bundle metaDataBundle) {
		checkMetaDataBundleAndThrow(metaDataBundle);
		// Same handling as the restriction mode; unresolved names fall back to LOCKED.
		String poiDisplayModeName = String.valueOf(metaDataBundle.getString("pgr_restricted_poi_list_display_mode")).toUpperCase(Locale.US);
		RestrictedPoiDisplayMode poiDisplayMode = RestrictedPoiDisplayMode.nullableValueOf(poiDisplayModeName);
		
		if(poiDisplayMode == null) {
			poiDisplayMode = RestrictedPoiDisplayMode.LOCKED;
			TwLog.w(getClass(), "Could not determine restricted POI display mode from the guide database, falling back to: " + poiDisplayMode.name());
		}
		
		return poiDisplayMode;
	}
	
	/**
	 * Updates the metadata records in the database with the new values.
	 */
	private void updateMetaDataRecords(@NonNull List<GuideMetaData> metaDataList, @NonNull Bundle metaDataBundle) {
		checkMetaDataListAndThrow(metaDataList);
		checkMetaDataBundleAndThrow(metaDataBundle);
		// The list must not be empty, since the guide id is read from its first row.
		int guideDbId = metaDataList.get(0).getGuideId();
		Set<String> bundleMetaDataKeys = metaDataBundle.keySet();
		// Starts with every key; keys without the prefix or matched to an existing row are
		// removed, and the rest become new rows.
		Set<String> notAddedKeys = new HashSet<>(bundleMetaDataKeys);
		
		for(String key : bundleMetaDataKeys) {
			if(!key.startsWith(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX)) {
				notAddedKeys.remove(key);
				continue;
			}
			
			// The event is posted at most once per guide id between initialize calls, and only
			// once the local flag is "1".
			if(!mNotifiedRestrictedGuideIds.contains(guideDbId) && key.equals("pgr_is_guide_restricted_local") && "1".equals(metaDataBundle.get(key))) {
				mNotifiedRestrictedGuideIds.add(guideDbId);

				GuideRestrictedEvent guideRestrictedEvent = new GuideRestrictedEvent(metaDataList.get(0).getGuideId(), metaDataList.get(0).getTripId(), metaDataList.get(0).getLanguage());
				EventBus.getDefault().post(guideRestrictedEvent);
			}
			
			for(GuideMetaData guideMetaData : metaDataList) {
				if(guideMetaData.getKey().equals(key)) {
					guideMetaData.setValue(String.valueOf(metaDataBundle.get(key)));
					notAddedKeys.remove(key);
					break;
				}
			}
		}
		
		for(String newKey : notAddedKeys) {
			GuideMetaData newMetaData = new GuideMetaData();
			newMetaData.setGuideId(metaDataBundle.getInt(KEY_GUIDE_ID));
			// getInt yields 0 when the bundle has no "tripId" entry.
			newMetaData.setTripId(metaDataBundle.getInt("tripId"));
			newMetaData.setLanguage(Language.valueOf(metaDataBundle.getString(KEY_LANGUAGE)));
			newMetaData.setKey(newKey);
			newMetaData.setValue(String.valueOf(metaDataBundle.get(newKey)));
			// New rows go into the kept list itself, so later updates find them as existing rows.
			metaDataList.add(newMetaData);
		}
		
		// Every row is written, the changed existing ones as well as the new ones.
		for(GuideMetaData guideMetaData : metaDataList) {
			try {
				// Rows already in the table are updated; creating them again would fail or duplicate them.
				if(notAddedKeys.contains(guideMetaData.getKey())) {
					DBHelperFactory.getHelper(guideDbId, DatabaseType.GUIDES).getGuideMetaDataDao().create(guideMetaData);
				} else {
					DBHelperFactory.getHelper(guideDbId, DatabaseType.GUIDES).getGuideMetaDataDao().update(guideMetaData);
				}
			} catch(SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Checks if the guide restrictions were loaded and throws and IllegalStateException if not.
	 */
	private void checkGuideRestrictionsLoadedAndThrow() {
		if(!areGuideRestrictionsLoaded()) {
			throw new IllegalStateException("Guide restrictions have not been loaded yet!");
		}
	}
	
	/**
	 * Checks if the specified bundle is not null and throws and IllegalArgumentException otherwise.
	 */
	private static void checkMetaDataBundleAndThrow(@Nullable Bundle metaDataBundle) {
		if(metaDataBundle == null) {
			throw new IllegalArgumentException("The meta data bundle must not be empty!");
		}
	}
	
	/**
	 * Checks if the specified list is not null and throws and IllegalArgumentException otherwise.
	 */
	private static void checkMetaDataListAndThrow(@Nullable List<GuideMetaData> metaDataList) {
		if(metaDataList == null) {
			throw new IllegalArgumentException("The meta data list must not be empty!");
		}
	}
	
	/**
	 * Checks whether the guide restriction mode has been loaded.
	 */
	public boolean areGuideRestrictionsLoaded() {
		// A null or empty bundle both count as not loaded.
		return mMetaDataBundle != null && !mMetaDataBundle.isEmpty();
	}
	
	/**
	 * Returns whether the guide of the given bundle is purchased by the signed in user.
	 */
	private static boolean isGuidePurchased(Bundle metaDataBundle) {
		return GuideManager.getInstance().getCurrentGuideList().isPurchased(metaDataBundle.getInt(KEY_GUIDE_ID), UserAccountManager.getInstance().getSignedInUserId());
	}
	
	/**
	 * Returns whether a guide is restrictable.<br><br>
	 * A guide is considered restrictable if it contains a restriction mode.
	 */
	public boolean isGuideRestrictable() {
		return isGuideRestrictable(mMetaDataBundle);
	}
	
	/**
	 * Statics version of {@link PreviewRestrictionManager#isGuideRestrictable()} for internal use.
	 */
	private static boolean isGuideRestrictable(Bundle metaDataBundle) {
		checkMetaDataBundleAndThrow(metaDataBundle);
		return metaDataBundle.containsKey("pgr_restriction_mode");
	}
	
	/**
	 * Returns whether the guide instance is the current instance.
	 */
	private boolean isInstanceGuide(int guideDbId, long userId, Language language) {
		try {
			int instanceGuideDbId;
			Language instanceLanguage;
			long instanceUserId;
			
			checkMetaDataBundleAndThrow(mMetaDataBundle);
			instanceGuideDbId = mMetaDataBundle.getInt(KEY_GUIDE_ID);
			instanceLanguage = Language.valueOf(mMetaDataBundle.getString(KEY_LANGUAGE));
			instanceUserId = GuideManager.getInstance().getCurrentGuideList().getUserId();
			// A guide list user id of 0 matches any user. Any exception, such as a missing bundle
			// or unknown language name, reads as not the current guide.
			return (instanceUserId == 0 || instanceUserId == userId) && guideDbId == instanceGuideDbId && language == instanceLanguage;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isCurrentGuide(Guide guide) {
		return isInstanceGuide(guide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId(), guide.getLanguage());
	}

	/**
	 * Returns whether a guide is restricted.<br><br>
	 * A guide is considered restricted if it is not a Mini Product, is not purchased and has the local or remote restriction flag set.
	 */
	public boolean isGuideRestricted() {
		return isGuideRestricted(mMetaDataBundle);
	}
	
	/**
	 * Statics version of {@link #isGuideRestricted()} for internal use.
	 */
	private static boolean isGuideRestricted(Bundle metaDataBundle) {
		checkMetaDataBundleAndThrow(metaDataBundle);
		int guideDbId = metaDataBundle.getInt(KEY_GUIDE_ID);
		GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
		GuideDataModel guideDataModel = guideList.getGuideDataModel(guideDbId);

		// A guide missing from the current guide list is an error rather than a false result.
		if (guideDataModel == null){
			throw new IllegalStateException("Null guide data model for guideId " + guideDbId + " and guide list " + guideList);
		}

		final boolean isTierMini = guideDataModel.getProductType() == GuideProductType.MINI;

		// MINI products are never restricted; otherwise an unpurchased guide is restricted when
		// either the local or remote flag is "1".
		return !isTierMini && !isGuidePurchased(metaDataBundle)
				&& ("1".equals(metaDataBundle.getString("pgr_is_guide_restricted_local"))
				|| "1".equals(metaDataBundle.getString("pgr_is_guide_restricted_remote")));
	}

	/**
	 * Returns the RestrictedPoiDisplayMode associated with the current guide.
	 */
	@NonNull
	public RestrictedPoiDisplayMode getRestrictedPoiDisplayMode() {
		checkGuideRestrictionsLoadedAndThrow();
		return mPoiDisplayMode;
	}

	/**
	 * Returns the maximum number of characters that should be displayed for the introduction text.
	 */
	public int getIntroductionTextCharacterLimit() {
		checkGuideRestrictionsLoadedAndThrow();

		String countString = mMetaDataBundle.getString("pgr_restricted_introduction_text_character_count");
		// Integer.MAX_VALUE means no limit and is used when the value is missing or not a number.
		int count = Integer.MAX_VALUE;
		if(countString != null) {
			try {
				count = Integer.valueOf(countString);
			} catch(NumberFormatException e) {
				TwLog.e(getClass(), "Can't parse introduction text character limit as integer: " + countString);
			}
		}

		return count;
    }

	/**
	 * Returns the maximum number of characters that should be displayed for the essentials text.
	 */
	public int getEssentialsTextCharacterLimit() {
		checkGuideRestrictionsLoadedAndThrow();

		String countString = mMetaDataBundle.getString("pgr_restricted_essentials_text_character_count");
		int count = Integer.MAX_VALUE;
		if(countString != null) {
			try {
				count = Integer.valueOf(countString);
			} catch(NumberFormatException e) {
				TwLog.e(getClass(), "Can't parse essentials text character limit as integer: " + countString);
			}
		}

		return count;
	}

	/**
	 * In each lifecycle hook the handler returns true when it changed the bundle; only then are
	 * the records persisted.
	 */
	public void onResume() {
		if(!isGuidePurchased(mMetaDataBundle) && isGuideRestrictable(mMetaDataBundle)) {
			checkMetaDataBundleAndThrow(mMetaDataBundle);

			if(mRestrictionModeHandler.onResume(mMetaDataBundle)) {
				updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
			}
		}
	}

	public void onPause() {
		if(!isGuidePurchased(mMetaDataBundle) && isGuideRestrictable(mMetaDataBundle)) {
			checkMetaDataBundleAndThrow(mMetaDataBundle);

			if(mRestrictionModeHandler.onPause(mMetaDataBundle)) {
				updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
			}
		}
	}

	public void onGuideOpened() {
		if(!isGuidePurchased(mMetaDataBundle) && isGuideRestrictable(mMetaDataBundle)) {
			checkMetaDataBundleAndThrow(mMetaDataBundle);

			if(mRestrictionModeHandler.onGuideOpened(mMetaDataBundle)) {
				updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
			}
		}
	}

	public void onGuideClosed() {
		if(!isGuidePurchased(mMetaDataBundle) && isGuideRestrictable(mMetaDataBundle)) {
			checkMetaDataBundleAndThrow(mMetaDataBundle);

			if(mRestrictionModeHandler.onGuideClosed(mMetaDataBundle)) {
				updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
			}
		}
	}

	public void onPoiDetailViewed() {
		if(!isGuidePurchased(mMetaDataBundle) && isGuideRestrictable(mMetaDataBundle)) {
			checkMetaDataBundleAndThrow(mMetaDataBundle);

			if(mRestrictionModeHandler.onPoiDetailViewed(mMetaDataBundle)) {
				updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
			}
		}
	}
}
