/*
 * Runs the app's one-time migrations in the order the Migration enum declares them, each at most
 * once, with completion tracked in UserSharedPreferences. initialize must come before migrate. For
 * each pending entry, migrate creates a handler, runs it with the application context and a
 * main-thread Handler, and records its UUID only after it returns. An
 * UnrecovarableMigrationException stops the run; any other exception is logged and the entry stays
 * pending for the next start. hasPendingMigrations applies the same completion check without
 * running anything.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garsavex.DataController;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MigrationManager
{
/**
 * Maps a migration's UUID to a legacy integer flag; if that integer flag is set, the migration
 * counts as performed and is not run again. Entries missing from this map, such as
 * GUIDE_DB_SPLIT_MIGRATION, are checked by UUID alone.
 */
private static final Map<String/*New UUID*/, Integer> LEGACY_ID_MAP = CollectionUtils.hashMapOf(
		//Trip planning to place lists
		Pair.of("859fa2cd-4971-4dee-a2b0-fd79ebed8fba", 1),
		//User model migration
		Pair.of("d63e8e9c-3bed-41ef-b572-cb3a2bff0932", 2),
		//Guide sync model migration
		Pair.of("da892f17-ac64-499e-beb0-798814b5494a", 3),
		Pair.of("6805041e-6878-4b62-b408-0ec9b26c45ce", 4),
		Pair.of("a7301caf-38d0-4017-ae01-7079089e9647", 7),
		Pair.of("cc448bde-1aa6-4876-b9cf-0dc423ec6b7a", 15),
		Pair.of("5ff330bf-0487-479f-badf-02f95d2e556b", 16),
		Pair.of("68ff6580-be40-4f1e-b539-63037a04814f", 18)
);

private Context mApplicationContext;

/**
 * Declaration order is execution order, and id is the key of the performed flag, so reordering
 * entries or changing an id changes what runs on existing installs. Two entries share
 * DatabaseDateMillisecondsToSecondsMigrationHandler but have distinct ids, so each one runs and is
 * recorded on its own.
 */
private enum Migration
{
	TRIP_PLANNER_TO_PLACE_LIST_MIGRATION("859fa2cd-4971-4dee-a2b0-fd79ebed8fba",
	                                     TripPlannerToPlaceListMigrationHandler.class),
	USER_MODEL_MIGRATION("d63e8e9c-3bed-41ef-b572-cb3a2bff0932", UserModelMigrationHandler.class),
	GUIDE_SYNC_MODEL_MIGRATION("da892f17-ac64-499e-beb0-798814b5494a", GuideSyncModelMigrationHandler.class),
	DATABASE_DATE_MILLISECONDS_TO_SECONDS_MIGRATION("6805041e-6878-4b62-b408-0ec9b26c45ce",
	                                                DatabaseDateMillisecondsToSecondsMigrationHandler.class),
	DATABASE_DATE_MILLISECONDS_TO_SECONDS_MIGRATION_2("a7301caf-38d0-4017-ae01-7079089e9647",
	                                                  DatabaseDateMillisecondsToSecondsMigrationHandler.class),
	PRE_FILL_LOCATION_TYPES_AND_LOCATION_TYPE_GROUPS_MIGRATION("cc448bde-1aa6-4876-b9cf-0dc423ec6b7a",
	                                                           PreFillLocationTypeAndLocationTypeGroupMigrationHandler.class),
	INVALID_CATEGORY_SUB_ID_MIGRATION("5ff330bf-0487-479f-badf-02f95d2e556b", InvalidCategorySubIdMigrationHandler.class),
	GUIDE_DB_SPLIT_MIGRATION("2516055f-7657-4521-9df6-a3f544dff7f6", GuideDbSplitMigrationHandler.class),
	TRIP_PLANNER_2_DATA_MIGRATION("94f71ce6-5ab3-4041-9e1f-c0bb05a64c6f", TripPlannerDataMigrationHandler.class),
	MAP_ENTRIES_TO_CORE_DB_MIGRATION("3cb456cf-ff58-483a-b1ac-32de5ce7b7e4", MapEntriesToCoreDbMigration.class),
	LOCATION_FACT_FILTERABLE_PREFILL("9ee7d3cb-585e-4dc0-89b6-9a1d45fd8109", LocationFactFilterablePrefillHandler.class),
	MAPS_AND_IMAGES_STORAGE_MIGRATION_HANDLER("de76cc0f-eab4-4f80-805c-833d5eb81d35", MapsAndImagesStorageMigrationHandler.class),
	;

	final String id;
	private final Class<? extends MigrationHandler> handlerClass;

	Migration(String pId, Class<? extends MigrationHandler> pHandlerClass)
	{
		id = pId;
		handlerClass = pHandlerClass;
	}

	/**
	 * Creates a fresh handler by reflection on every call, so each handler class needs an
	 * accessible no-argument constructor. A reflection failure is an ordinary exception, which
	 * migrate treats as retryable.
	 */
	public MigrationHandler newHandler() throws Exception
	{
		return handlerClass.newInstance();
	}
}

/**
 * Class initialization creates INSTANCE once, on the first getInstance call.
 */
private static final class LazyHolder
{
	private static final MigrationManager INSTANCE = new MigrationManager();
}

private MigrationManager()
{
}

public static MigrationManager getInstance()
{
	return LazyHolder.INSTANCE;
}

public void initialize(Context pContext)
{
	// Only the application context is kept, so the singleton does not hold on to an Activity that
	// was passed in.
	mApplicationContext = pContext.getApplicationContext();
}

public void migrate() throws UnrecovarableMigrationException
{
	if(mApplicationContext == null)
	{
		throw new IllegalStateException("Must call initialize before migrating!");
	}

	// Every handler receives this main-looper Handler for work that must run on the UI thread.
	Handler handler = new Handler(Looper.getMainLooper());
	UserSharedPreferences sharedPreferences = DataController.getInstance().getUserSharedPreferences();

	Migration[] allMigrations = Migration.values();
	for(Migration migration : allMigrations)
	{
		Integer legacyId = LEGACY_ID_MAP.get(migration.id);
		if((legacyId != null && sharedPreferences.isMigrationPerformed(legacyId.intValue())) || sharedPreferences.isMigrationPerformed(migration.id))
		{
			TwLog.i(getClass(), migration + " already performed, skipping...");
			continue;
		}

		try
		{
			long start = System.currentTimeMillis();
			// The flag is written only after migrate returns normally, so a thrown exception
			// leaves the entry pending.
			migration.newHandler().migrate(mApplicationContext, handler);
			sharedPreferences.setMigrationPerformed(migration.id);
			TwLog.i(getClass(), migration + " successfully performed in " + (System.currentTimeMillis() - start) + " milliseconds.");
		}
		catch(UnrecovarableMigrationException pEx)
		{
			//It's not possible to recover from this--throw
			throw pEx;
		}
		catch(Exception pEx)
		{
			//It's possible this transaction might succeed later on, don't set it as performed and try again on next app start
			TwLog.e(getClass(),
			        "Failed to perform " + migration + ". Continuing execution and will try again on next app start.",
			        pEx);
		}
	}
}

/**
 * A migration counts as performed if either its legacy integer flag or its UUID flag is
 * recorded, as in migrate().
 */
public static boolean hasPendingMigrations()
{
	boolean pending = false;
	Migration[] allMigrations = Migration.values();
	for(Migration migration : allMigrations)
	{
		// Reads preferences through UserSharedPreferences.get() rather than DataController, and
		// this static method never reads mApplicationContext, so it works before initialize.
		UserSharedPreferences sharedPreferences = UserSharedPreferences.get();
		Integer legacyId = LEGACY_ID_MAP.get(migration.id);
		if(!((legacyId != null && sharedPreferences.isMigrationPerformed(legacyId.intValue())) || sharedPreferences.isMigrationPerformed(migration.id)))
		{
			//Still need to migrate
			pending = true;
			break;
		}
	}
	return pending;
}

/**
 * A handler that throws UnrecovarableMigrationException halts the whole run; any other exception
 * only defers its own migration.
 */
interface MigrationHandler
{
	void migrate(@NotNull Context pApplicationContext, @NotNull Handler pUiThreadHandler) throws Exception;
}
}
