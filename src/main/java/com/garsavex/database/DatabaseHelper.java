/*
 * Opens one of several SQLite databases through ORMLite, seeding the file from a bundled asset
 * before it is first opened and repairing it with SQL from resources on each writable open.
 * getWritableDatabase and getReadableDatabase copy the asset when the file is absent. onOpen then
 * runs check and fix statements that getChecksAndFixes pairs by index, and posts start and finish
 * events on the EventBus when any fix runs. Sizing, copying and deletion all work on the database
 * path plus its -wal, -shm and -journal companions, and deleteDatabase also unregisters the helper
 * from DBHelperFactory. Typed DAO getters and a transaction wrapper serve callers.
 */
package com.garsavex.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.dao.DistinctChildCategoryDao;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.database.dao.FacilityTypeDao;
import com.garsavex.database.dao.FacilityTypeGroupDao;
import com.garsavex.database.dao.FactDao;
import com.garsavex.database.dao.FavoritePlacesChapterDao;
import com.garsavex.database.dao.FlatLocationHierarchyDao;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.database.dao.GuideLocationDao;
import com.garsavex.database.dao.GuideMetaDataDao;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.dao.HardFactValueDao;
import com.garsavex.database.dao.LocationDao;
import com.garsavex.database.dao.LocationFactFilterableDao;
import com.garsavex.database.dao.LocationMapEntryDao;
import com.garsavex.database.dao.LocationMapGuideMappingDao;
import com.garsavex.database.dao.LocationMediaDao;
import com.garsavex.database.dao.LocationPathDao;
import com.garsavex.database.dao.LocationTypeDao;
import com.garsavex.database.dao.LocationTypeGroupDao;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.database.dao.PoiListChapterDao;
import com.garsavex.database.dao.PoiListDao;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.database.dao.ServerSideChapterFilterDao;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.database.dao.TourDao;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TimedLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CategoryLocationMapping;
import com.garsavex.models.Chapter;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.DistinctChildCategory;
import com.garsavex.models.ExchangeRates;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.FacilityTypeGroup;
import com.garsavex.models.Fact;
import com.garsavex.models.FavoritePlacesChapter;
import com.garsavex.models.FlatLocationHierarchy;
import com.garsavex.models.FollowedUsers;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.HardFactValue;
import com.garsavex.models.Location;
import com.garsavex.models.LocationFactFilterable;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.LocationPathRow;
import com.garsavex.models.LocationType;
import com.garsavex.models.LocationTypeGroup;
import com.garsavex.models.MapBoundaries;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PoiList;
import com.garsavex.models.PoiListChapter;
import com.garsavex.models.PoiListItem;
import com.garsavex.models.Review;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.ServerSideChapterFilter;
import com.garsavex.models.Texts;
import com.garsavex.models.Tour;
import com.garsavex.models.TourProvider;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Database helper class used to manage the creation and upgrading of your database.
 * This class also provides the DAOs used by the other classes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Value a check query returns in the first column of its first row to mark the check as
	 * failed; any other value, or no row at all, counts as passed.
	 */
	private static final String CONNECTION_CHECK_FAILED = "TW_DB_CHECK_FAILED";
	/**
	 * Stays at 1 because onUpgrade does nothing: the schema comes from the copied asset and from
	 * the connect fixes, not from version upgrades.
	 */
	private static final int DB_VERSION = 1;
	
	/** Used to separate SQL statements. */
	public static final String STMT_DELIMITER = "===STMT_DELIMITER===";

	// Transactions are not used on Sony devices running API level 16
	private static final boolean TRANSACTIONS_SUPPORTED =
			TextUtils.isEmpty(Build.MANUFACTURER) ||
					!Build.MANUFACTURER.toLowerCase(Locale.US).contains("Sony".toLowerCase(Locale.US))
					|| Build.VERSION.SDK_INT != 16;

	/**
	 * Separate DatabaseContext instance used for database paths, string-array resources and
	 * toasts; it is built the same way as the one handed to the superclass.
	 */
	private final Context databaseContext;
	private final DatabaseType databaseType;

	/**
	 * Bound to the main looper so that copyDatabaseFromAssets can show a toast even when the copy
	 * fails on a background thread.
	 */
	private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Package-private, so instances come from within this package, such as DBHelperFactory, which
	 * deleteDatabase later asks to drop this helper.
	 */
	DatabaseHelper(Context context, DatabaseType databaseType, String databaseFileName) {
		super(new DatabaseContext(context.getApplicationContext(), databaseType), databaseFileName, null, DB_VERSION);
		databaseContext = new DatabaseContext(context.getApplicationContext(), databaseType);
		this.databaseType = databaseType;
	}

	/**
	 * Returns only whether the main database file was deleted; the companion files are removed
	 * regardless and are not reflected in the result. Getting the writable database first goes
	 * through the overridden getWritableDatabase, so a missing file is first copied from assets
	 * and then deleted.
	 */
	public boolean deleteDatabase() {
		String databasePath = databaseContext.getDatabasePath(getDatabaseName()).getAbsolutePath();
		SQLiteDatabase db = null;
		try {
			// Failure to open is only logged, so deletion still proceeds on a file that could not
			// be opened.
			db = getWritableDatabase();
		} catch (Exception e) {
			TwLog.w(getClass(), "Error while attempting to obtain database instance for deletion: " + databasePath, e);
		}

		try {
			// Closes the helper before the raw handle so that no open connection keeps the file in
			// use while it is deleted.
			close();
			if(db != null) {
				db.close();
			}
		} catch (Exception e) {
			TwLog.w(getClass(), "Error while attempting to close database before deletion" + databasePath + ". Trying to delete file anyway...", e);
		}

		boolean success = databaseContext.deleteDatabase(databasePath);
		// Delete the wal, shm and journal files even if database deletion failed.
		StorageHelper.deleteFileOrDir(new File(databasePath + "-wal"));
		StorageHelper.deleteFileOrDir(new File(databasePath + "-shm"));
		StorageHelper.deleteFileOrDir(new File(databasePath + "-journal"));
		// Unregisters this instance after deletion, so callers must not reuse it and need to
		// obtain a new helper from the factory.
		DBHelperFactory.removeHelper(this);
		return success;
	}
	
	/**
	 * File.length returns 0 for a file that does not exist, so absent companion files add nothing.
	 * For example, a 4096-byte database with an 8192-byte -wal file and no -shm or -journal file
	 * reports 12288.
	 */
	public long getDatabaseSizeBytes() {
		File databaseFile = databaseContext.getDatabasePath(getDatabaseName());

		String databasePath = databaseFile.getAbsolutePath();
		File walFile = new File(databasePath + "-wal");
		File shmFile = new File(databasePath + "-shm");
		File journalFile = new File(databasePath + "-journal");

		return databaseFile.length() + walFile.length() + shmFile.length() + journalFile.length();
	}
	
	/**
	 * The main file is always copied, which throws if it does not exist. Companion files are
	 * copied only when present, and every copy keeps its original name inside targetFolder.
	 */
	public void copyDatabase(File targetFolder) throws IOException {
		File databaseFile = databaseContext.getDatabasePath(getDatabaseName());

		String databasePath = databaseFile.getAbsolutePath();
		File walFile = new File(databasePath + "-wal");
		File shmFile = new File(databasePath + "-shm");
		File journalFile = new File(databasePath + "-journal");

		StorageHelper.copyFile(databaseFile, new File(targetFolder, databaseFile.getName()));
		if(walFile.exists()) {
			StorageHelper.copyFile(walFile, new File(targetFolder, walFile.getName()));
		}
		if(shmFile.exists()) {
			StorageHelper.copyFile(shmFile, new File(targetFolder, shmFile.getName()));
		}
		if(journalFile.exists()) {
			StorageHelper.copyFile(journalFile, new File(targetFolder, journalFile.getName()));
		}
	}
	
	public Context getDatabaseContext() {
		return databaseContext;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The superclass call runs first, and a CloneNotSupportedException is thrown in every
		// case, so no copy of the helper is ever returned.
		super.clone();
		throw new CloneNotSupportedException("This is a singleton class and does not support cloning");
	}
	
	/**
	 * This is called when the database is first created.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Only logs: tables are not created here, because the file normally already exists from
		// the asset copy done before the open.
		TwLog.d(getClass(), "DatabaseHelper onCreate, thread: " + Thread.currentThread());
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int prevVersion, int currentVersion) {}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		
		// Checks run only on a writable handle because the fixes change the database with execSQL.
		if(!db.isReadOnly()) {
			connectionChecks(db);
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// The asset copy must come before the superclass open; otherwise SQLiteOpenHelper would
		// create an empty database file and the bundled data would never be copied.
		copyDatabaseFromAssetsIfNeeded();
		return super.getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		copyDatabaseFromAssetsIfNeeded();
		return super.getReadableDatabase();
	}

	/**
	 * Synchronized so that two threads opening the database at once do not both copy the asset
	 * into the same destination file.
	 */
	public synchronized void copyDatabaseFromAssetsIfNeeded() {
		File destinationFilePath = databaseContext.getDatabasePath(getDatabaseName());

		if(destinationFilePath.exists()) {
			TwLog.i(getClass(), "DB " + getDatabaseName() + " already present in app storage.");
		}
		else {
			try {
				copyDatabaseFromAssets(databaseType, destinationFilePath);
			}
			catch (Exception e) {
				CrashLogger.getInstance().logException(e);
				// The failure is logged for crash reporting and then rethrown, so opening the
				// database fails. Only unchecked exceptions reach this point, because
				// copyDatabaseFromAssets wraps IOException in a RuntimeException.
				throw e;
			}
		}
	}

	/**
	 * Runs the connect checks and executes the matching fix statements for each failed check.
	 * 
	 * @return The SQLiteDatabase object
	 */
	private synchronized SQLiteDatabase connectionChecks(SQLiteDatabase db) {

		// The two lists are matched by index: the fix at position i runs only when the check at
		// position i fails.
		Pair<List<String>, List<String>> checksAndFixes = getChecksAndFixes();

		List<String> connectionCheckSqlStatements = checksAndFixes.first;
		List<String> connectionCheckFixSqlStatements = checksAndFixes.second;

		boolean isDialogDisplayed = false;

		TimedLogger timed = new TimedLogger(getClass())
			.message("Starting checks on DB " + databaseContext.getDatabasePath(getDatabaseName()) + "...");
		// Iterates over the size of the fix list and looks up the check with the same index, so
		// both resource arrays need the same length and order.
		for (int i = 0, size = connectionCheckFixSqlStatements.size(); i < size; i++) {
			
			// A check that throws counts as failed
			boolean connectionCheckFailed = true;
			try {
				String checkSql = connectionCheckSqlStatements.get(i);
				Cursor cursor = db.rawQuery(checkSql, null);

				// Only the first column of the first row is compared with CONNECTION_CHECK_FAILED.
				// A query that returns no rows passes, and a query that throws keeps the initial
				// value and counts as failed.
				if (cursor.moveToFirst()) {
					String result = cursor.getString(0);
					connectionCheckFailed = CONNECTION_CHECK_FAILED.equals(result);
				}
				else {
					connectionCheckFailed = false;
				}
				cursor.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if (connectionCheckFailed) {
				timed.message("Connect check failed: " + connectionCheckSqlStatements.get(i));
				// Posts the start event only once, before the first fix, however many checks fail,
				// and the flag later decides whether the finish event is sent.
				if (!isDialogDisplayed) {
					// Notify that database initialization has started
					EventBus.getDefault().post(Main.StartupEvent.MESSAGE_STARTUP_DATABASE_INITIALIZATION_START);
					isDialogDisplayed = true;
				}
				String fixStatementsString = connectionCheckFixSqlStatements.get(i);
				// One fix entry can hold several statements joined by STMT_DELIMITER, which is
				// used as a regular expression but has no special characters. The statements run
				// one after another; a statement that throws stops the remaining fixes and
				// propagates out of onOpen.
				String[] fixStatements = fixStatementsString.split(STMT_DELIMITER);
				for (String fixStatement : fixStatements) {
					timed.message("Executing connect fix: '" + fixStatement + "'");
					db.execSQL(fixStatement);
				}
			}
		}
		timed.total("Completed connect checks & fixes on DB " + databaseContext.getDatabasePath(getDatabaseName()));
		// The finish event is posted only when a start event was posted, so listeners always get
		// the two events as a pair.
		if (isDialogDisplayed) {
			// Notify that database initialization has finished
			EventBus.getDefault().post(Main.StartupEvent.MESSAGE_STARTUP_DATABASE_INITIALIZATION_FINISHED);
		}

		return db;
	}

	private void copyDatabaseFromAssets(DatabaseType database, File destinationFile) {
		TwLog.i(getClass(), "Copying database to: " + destinationFile);
		try {

			// Copies the asset named by the database type; all three types share the same asset
			// file name.
			StorageHelper.copyAsset(databaseContext, destinationFile, database.getAssetFileName());
		}
		catch (IOException e) {

			// A message containing ENOSPC means the device ran out of space. The toast is posted
			// through the main-thread handler, and the exception is still thrown below.
			if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {

				mMainThreadHandler.post(new Runnable() {
					@Override public void run() {
						Toast.makeText(databaseContext, R.string.service_download_no_space_left, Toast.LENGTH_LONG).show();
					}
				});
			}

			// Builds a diagnostic listing each known files directory with its readable and
			// writable state, skipping null entries, so the thrown message shows where storage was
			// usable.
			List<File> dataDirs = StorageManager.getInstance().getAllFilesDirs();

			// Collect info about existing files dirs to see if they are writable/reachable
			StringBuilder filesDirsInfo = new StringBuilder();
			for (File file : dataDirs) {
				if (file != null) {
					filesDirsInfo
						.append('\n').append(file.getAbsolutePath())
						.append(": Can write=").append(file.canWrite())
						.append(": Can read=").append(file.canRead());
				}
			}
			String message = "Copying of database from assets failed! Is x64: " + DeviceInfo.IS_64_BIT +
				"\nDatabase path: " + destinationFile.getAbsolutePath() +
				"\nAvailable files dirs: " + filesDirsInfo.toString();

			throw new RuntimeException(message, e);
		}
	}

    /**
	 * Attempt to call the {@link TransactionManager#callInTransaction(ConnectionSource, Callable)} using the
	 * connection source of this helper's location DAO. The callable should not do operations that would do type
	 * queries inside because whichever connection source you are using inside most likely won't be the connection
	 * source which has started the transaction.
	 *
	 * If the platform does not support transactions the callable is called normally not in a transaction.
	 */
	public <T> T doInTransactionIfSupported(Callable<T> callable) throws SQLException {
		// Getting the location DAO can itself throw SQLException before the callable runs.
		return doInTransactionIfSupported(callable, getLocationDao().getConnectionSource());
	}

	/**
	 * Attempt to call the {@link TransactionManager#callInTransaction(ConnectionSource, Callable)} using the connection
	 * source. The callable should not do operations that would do type queries inside because whichever connection
	 * source you are using inside most likely won't be the connection source which has started the transaction.
	 *
	 * If the platform does not support transactions the callable is called normally not in a transaction.
	 */
	public static <T> T doInTransactionIfSupported(Callable<T> callable, ConnectionSource connectionSource) throws SQLException {
		// The flag is false only when the manufacturer name contains the checked vendor and the
		// device runs API level 16; in every other case the work runs inside an ORMLite
		// transaction on the given connection source.
		if(TRANSACTIONS_SUPPORTED) {
			// do the work for this dao in the transaction
			return TransactionManager.callInTransaction(connectionSource, callable);
		}

		try {
			// Without a transaction, any changes the callable made before it failed are not rolled
			// back.
			return callable.call();
		}
		catch (Exception e) {
			// Every exception from the callable, including an SQLException, is wrapped in a new
			// SQLException, so callers catch a single type on both paths.
			throw new SQLException(e);
		}
	}

	/**
	 * Each getter delegates to ORMLite's getDao, which creates or reuses the DAO for the entity
	 * class. The concrete DAO type is inferred from the getter's declared return type.
	 */
	public FactDao getFactDao() throws SQLException {
		return getDao(Fact.class);
	}

	public Dao<Chapter, Void> getChapterDao() throws SQLException {
		return getDao(Chapter.class);
	}

	public Dao<ExchangeRates, Void> getExchangeRatesDao() throws SQLException {
		return getDao(ExchangeRates.class);
	}

	public Dao<FollowedUsers, Void> getFollowedUsersDao() throws SQLException {
		return getDao(FollowedUsers.class);
	}

	public GuideMetaDataDao getGuideMetaDataDao() throws SQLException {
		return getDao(GuideMetaData.class);
	}

	public TextsDao getTextsDao() throws SQLException {
		return getDao(Texts.class);
	}

	public Dao<Review, Void> getReviewDao() throws SQLException {
		return getDao(Review.class);
	}

	public LocationMediaDao getLocationMediaDao() throws SQLException {
		return getDao(LocationMedia.class);
	}

	public LocationMapEntryDao getLocationMapEntryDao() throws SQLException {
		return getDao(LocationMapEntry.class);
	}

	/**
	 * Entities typed with Void as the id type have no id column, so DAO operations that need an id
	 * do not apply to them.
	 */
	public Dao<MapBoundaries, Void> getMapBoundariesDao() throws SQLException {
		return getDao(MapBoundaries.class);
	}

	public LocationMapGuideMappingDao getLocationMapGuideMappingDao() throws SQLException {
		return getDao(LocationMapGuideMapping.class);
	}

	public PoiListDao getPoiListDao() throws SQLException {
		return getDao(PoiList.class);
	}

	public Dao<PoiListItem, Integer> getPoiListItemDao() throws SQLException {
		return getDao(PoiListItem.class);
	}

	public Dao<TourProvider, Integer> getTourProviderDao() throws SQLException {
		return getDao(TourProvider.class);
	}

	public TourDao getTourDao() throws SQLException {
		return getDao(Tour.class);
	}

	public LocationDao getLocationDao() throws SQLException {
		return getDao(Location.class);
	}

	public FacilityDao getFacilityDao() throws SQLException {
		return getDao(Facility.class);
	}

	public FacilityTypeDao getFacilityTypeDao() throws SQLException {
		return getDao(FacilityType.class);
	}

	public FacilityTypeGroupDao getFacilityTypeGroupDao() throws SQLException {
		return getDao(FacilityTypeGroup.class);
	}

	public PlaceListDao getPlaceListDao() throws SQLException {
		return getDao(PlaceList.class);
	}

	public PlaceListDataDao getPlaceListDataDao() throws SQLException {
		return getDao(PlaceListData.class);
	}

	public PlaceListItemDao getPlaceListItemDao() throws SQLException {
		return getDao(PlaceListItem.class);
	}

	public PlaceListItemDataDao getPlaceListItemDataDao() throws SQLException {
		return getDao(PlaceListItemData.class);
	}

	public PlaceListToPlaceListItemDao getPlaceListToPlaceListItemDao() throws SQLException {
		return getDao(PlaceListToPlaceListItem.class);
	}

	public CategoryLocationMappingDao getCategoryLocationMappingDao() throws SQLException {
		return getDao(CategoryLocationMapping.class);
	}

	public GuidePurchaseStateDao getGuidePurchaseStateDao() throws SQLException {
		return getDao(GuidePurchaseState.class);
	}

	public ServerSideChapterDao getServerSideChapterDao() throws SQLException {
		return getDao(ServerSideChapter.class);
	}

	public ServerSideChapterFilterDao getServerSideChapterFilterDao() throws SQLException {
		return getDao(ServerSideChapterFilter.class);
	}

	public FlatLocationHierarchyDao getFlatLocationHierarchyDao() throws SQLException {
		return getDao(FlatLocationHierarchy.class);
	}

	public GuideDao getGuideDao() throws SQLException {
		return getDao(Guide.class);
	}

	public GuideLocationDao getGuideLocationDao() throws SQLException {
		return getDao(GuideLocation.class);
	}

	public FavoritePlacesChapterDao getFavoritePlacesChapterDao() throws SQLException {
		return getDao(FavoritePlacesChapter.class);
	}

	public DistinctChildCategoryDao getDistinctChildCategoryDao() throws SQLException {
		return getDao(DistinctChildCategory.class);
	}

	public PoiListChapterDao getPoiListChapterDao() throws SQLException {
		return getDao(PoiListChapter.class);
	}

	public HardFactValueDao getHardfactValueDao() throws SQLException {
		return getDao(HardFactValue.class);
	}

	public CloudGuideDao getCloudGuideDao() throws SQLException {
		return getDao(CloudGuide.class);
	}

	public CloudGuideLanguageDao getCloudGuideLanguageDao() throws SQLException {
		return getDao(CloudGuideLanguage.class);
	}

	public LocationTypeDao getLocationTypeDao() throws SQLException {
		return getDao(LocationType.class);
	}

	public LocationTypeGroupDao getLocationTypeGroupDao() throws SQLException {
		return getDao(LocationTypeGroup.class);
	}

	/**
	 * Maps the LocationPathRow entity to LocationPathDao; the entity class name differs from the
	 * DAO name.
	 */
	public LocationPathDao getLocationPathDao() throws SQLException {
		return getDao(LocationPathRow.class);
	}

	public LocationFactFilterableDao getLocationFactFilterableDao() throws SQLException {
		return getDao(LocationFactFilterable.class);
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	private Pair<List<String>, List<String>> getChecksAndFixes() {

		Pair<List<String>, List<String>> checksAndFixes;
		// Fills the %s in the file name pattern with an empty string; for GUIDES,
		// "guidedata%s.sqlite" gives "guidedata.sqlite".
		String fileName = String.format(databaseType.getFileNamePattern(), "");
		// A GUIDES helper whose file is exactly that base name, for example "guidedata.sqlite",
		// gets the core, guides and facilities checks combined. A guides file with a filled suffix
		// falls through to the guides-only case below.
		if (databaseType == DatabaseType.GUIDES && (getDatabaseName().equals(fileName))) {
			// The check and fix lists are built from the same three arrays in the same order, so
			// index pairing holds as long as each check array matches its fix array in length.
			checksAndFixes = Pair.of(
				CollectionUtils.join(
					Arrays.asList(databaseContext.getResources().getStringArray(R.array.core_db_on_connect_checks)),
					Arrays.asList(databaseContext.getResources().getStringArray(R.array.guides_db_on_connect_checks)),
					Arrays.asList(databaseContext.getResources().getStringArray(R.array.facilities_db_on_connect_checks))
				),
				CollectionUtils.join(
					Arrays.asList(databaseContext.getResources().getStringArray(R.array.core_db_on_connect_fixes)),
					Arrays.asList(databaseContext.getResources().getStringArray(R.array.guides_db_on_connect_fixes)),
					Arrays.asList(databaseContext.getResources().getStringArray(R.array.facilities_db_on_connect_fixes))
				)
			);
		}
		else {
			switch (databaseType) {
				case CORE:
					checksAndFixes = Pair.of(
						Arrays.asList(databaseContext.getResources().getStringArray(R.array.core_db_on_connect_checks)),
						Arrays.asList(databaseContext.getResources().getStringArray(R.array.core_db_on_connect_fixes))
					);
					break;

				case GUIDES:
					checksAndFixes = Pair.of(
						Arrays.asList(databaseContext.getResources().getStringArray(R.array.guides_db_on_connect_checks)),
						Arrays.asList(databaseContext.getResources().getStringArray(R.array.guides_db_on_connect_fixes))
					);
					break;

				case FACILITIES:
					checksAndFixes = Pair.of(
						Arrays.asList(databaseContext.getResources().getStringArray(R.array.facilities_db_on_connect_checks)),
						Arrays.asList(databaseContext.getResources().getStringArray(R.array.facilities_db_on_connect_fixes))
					);
					break;

				// Yields empty lists, so connectionChecks runs no checks and posts no events.
				default:
					checksAndFixes = Pair.of(Collections.<String>emptyList(), Collections.<String>emptyList());
					break;
			}
		}
		return checksAndFixes;
	}
}
