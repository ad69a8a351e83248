/*
 * Turns each GuidePurchaseState row of the guide database into one CloudGuide per guide ID plus
 * one CloudGuideLanguage per row, all inside one doInTransactionIfSupported callable. Rows are
 * first folded in memory: guideMap keeps one guide per ID, and guideLanguageMap keeps that guide's
 * language rows. After the loop every guide is keyed and created, its languages are created after
 * it, and then the old purchase tables are emptied. Rows that lack a state, a location type label
 * or a name are logged and skipped.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.dao.LocationDao;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.PreviewRestrictionMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Migration handler to migrate from the {@link GuidePurchaseState} model to the
 * new {@link CloudGuide} and {@link CloudGuideLanguage} models.
 *
 */
public class GuideSyncModelMigrationHandler implements MigrationManager.MigrationHandler
{
@Override
public void migrate(@NonNull final Context pContext, @NonNull Handler pUiHandler)
		throws SQLException
{
	final DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.GUIDES);
	final GuidePurchaseStateDao purchaseStateDao = helper.getGuidePurchaseStateDao();
	final LocationDao locationDao = helper.getLocationDao();
	final TextsDao textsDao = helper.getTextsDao();
	final CloudGuideDao guideDao = helper.getCloudGuideDao();
	final CloudGuideLanguageDao guideLanguageDao = helper.getCloudGuideLanguageDao();

	// The reads, inserts and deletes all run in this one callable. migrate catches nothing, so
	// MigrationManager decides from the exception type whether the migration is retried.
	helper.doInTransactionIfSupported(new Callable<Object>()
	{
		@Override
		public Object call() throws Exception
		{
			List<GuidePurchaseState> purchaseStates = purchaseStateDao.queryForAll();
			final int purchaseStateSize = purchaseStates == null ? 0 : purchaseStates.size();
			// With no rows, nothing is created and the old tables are not emptied, but migrate
			// still returns normally, so the migration is recorded as performed.
			if(purchaseStateSize == 0)
			{
				TwLog.i(getClass(), "The user has no guides, skipping migration.");
				return null;
			}

			HashMap<Integer, CloudGuide> guideMap = new HashMap<Integer, CloudGuide>(purchaseStateSize);
			HashMap<CloudGuide, List<CloudGuideLanguage>> guideLanguageMap = new HashMap<CloudGuide, List<CloudGuideLanguage>>(purchaseStateSize);
			for(int i = 0; i < purchaseStateSize; i++)
			{
				GuidePurchaseState purchaseState = purchaseStates.get(i);
				Integer guideId = purchaseState.getGuideId();
				Language language = purchaseState.getLanguage();

				// The alarm request code comes from the guide ID, a literal 0 and the language's
				// string form; for guide 12 the key starts with "120", and its hashCode is passed
				// to cancelAlarm. This cancel runs before the consistency checks below, so alarms
				// of skipped rows are cancelled as well.
				String guideLanguageKey = String.valueOf(guideId) + 0 + language;
				//Cancel the preview restriction alarm for this guide and language
				AlarmScheduler.cancelAlarm(pContext,
				                           guideLanguageKey.hashCode(),
				                           new String[]
						                           {PreviewRestrictionManager.class.getName()},
				                           PreviewRestrictionMode.BY_HOURS_SINCE_GUIDE_DOWNLOAD.name());

				LocationTypeLabel locationTypeLabel = locationDao.getLocationType(guideId);
				GuidePurchaseState.PurchaseState state = purchaseState.getState();
				// Each skip happens before guideMap is touched, so a guide whose every row is
				// skipped gets no CloudGuide and no language rows.
				if(state == null)
				{
					TwLog.w(getClass(), "Inconsistent state, GuidePurchaseStates exists, but no PurchaseState is set for it! Skipping row with guide ID " + guideId + " and language " + language + ".");
					continue;
				}
				if(locationTypeLabel == null)
				{
					TwLog.w(getClass(), "Inconsistent state, GuidePurchaseStates exists, but no LocationTypeLabel could be found for it in Location! Skipping row with guide ID " + guideId + " and language " + language + ".");
					continue;
				}
				String name = textsDao.getName(guideId, guideId, 0, language);
				if(name == null || name.trim().isEmpty())
				{
					TwLog.w(getClass(), "Inconsistent state, GuidePurchaseStates exists, but no name could be found for it in LocationLanguage! Skipping row with guide ID " + guideId + " and language " + language + ".");
					continue;
				}

				//New values for CloudGuide
				Date timestampPhotos = purchaseState.getTimestampPhotos();

				//Update or create new CloudGuide and add if not contained within the map
				CloudGuide cloudGuide = guideMap.get(guideId);
				List<CloudGuideLanguage> cloudGuideLanguages;
				// The first valid row of a guide sets its label, value flag, photo date and
				// fallback name; later rows only refine these in the else branch.
				if(cloudGuide == null)
				{
					cloudGuide = new CloudGuide();
					cloudGuide.setGuideId(guideId);
					cloudGuide.setLocationTypeLabel(locationTypeLabel);
					cloudGuide.setLinkedUserId(0L);
					cloudGuide.setLinkedUserEmail(null);
					cloudGuide.setIsValue(!purchaseState.isFree());
					cloudGuide.setIsDeleted(false);
					cloudGuide.setLastDownloadedPhotos(timestampPhotos);
					cloudGuide.setFallbackName(name);
					guideMap.put(guideId, cloudGuide);
					cloudGuideLanguages = new ArrayList<CloudGuideLanguage>(Language.values().length);
					guideLanguageMap.put(cloudGuide, cloudGuideLanguages);
				}
				else
				{
					//Keep the earlier date of photo download
					Date oldDatePhotos = cloudGuide.getLastDownloadedPhotos();
					// Keeps the earliest non-null photo date: a stored 10:00 and a row at 09:00
					// give 09:00. A null row date never replaces a stored one.
					if(timestampPhotos != null && (oldDatePhotos == null || timestampPhotos.compareTo(oldDatePhotos) == -1))
					{
						cloudGuide.setLastDownloadedPhotos(timestampPhotos);
					}

					//The guide has a value license if any of its purchase states is not free
					cloudGuide.setIsValue(cloudGuide.isValue() || !purchaseState.isFree());

					cloudGuideLanguages = guideLanguageMap.get(cloudGuide);
				}

				//Update fallback name depending on the guide download date
				Date lastDownloadedGuide = purchaseState.getTimestampGuide();

				// Using the current time here keeps every stored lastDownloadedGuide non-null,
				// which the compareTo loop below depends on for both the new row and the earlier
				// ones.
				if(lastDownloadedGuide == null)
				{
					TwLog.w(getClass(), "Found inconsistency in GuidePurchaseStates for row with guide ID " + guideId + " and language " + language + ", last guide download date is not set! Setting to current time in order to complete the migration...");
					lastDownloadedGuide = new Date();
				}

				CloudGuideLanguage cloudGuideLanguage = new CloudGuideLanguage();
				cloudGuideLanguage.setGuideId(guideId);
				cloudGuideLanguage.setLanguage(language);
				cloudGuideLanguage.setName(name);
				cloudGuideLanguage.setProductType(purchaseState.getProductType());
				cloudGuideLanguage.setLastDownloadedGuide(lastDownloadedGuide);
				cloudGuideLanguages.add(cloudGuideLanguage);

				// The fallback name becomes the name of the language with the strictly earliest
				// guide download; a lone language already set it when the guide was created. For
				// example, rows downloaded at 5 and then at 3 switch it to the second name, while
				// a tie at 5 keeps the first, because compareTo != -1 marks the new row as not
				// earliest.
				int size = cloudGuideLanguages.size();
				if(size != 1)
				{
					boolean isEarliest = true;
					for(int j = 0; j < size - 1; j++)
					{
						if(lastDownloadedGuide.compareTo(cloudGuideLanguages.get(j).getLastDownloadedGuide()) != -1)
						{
							isEarliest = false;
						}
					}
					if(isEarliest)
					{
						cloudGuide.setFallbackName(name);
					}
				}
			}

			// Guides are created in HashMap iteration order, not in purchase-state row order.
			ArrayList<CloudGuide> cloudGuides = new ArrayList<CloudGuide>(guideMap.values());
			int count = cloudGuides.size();
			for(int i = 0; i < count; i++)
			{
				CloudGuide guide = cloudGuides.get(i);
				// The key is computed only after all rows are folded, so calculateGuideKey sees
				// the guide with every row applied.
				guide.setKey(GuideManager.getInstance().calculateGuideKey(guide));
				guideDao.create(guide);

				List<CloudGuideLanguage> guideLanguages = guideLanguageMap.get(guide);
				int languageCount = guideLanguages.size();
				for(int l = 0; l < languageCount; l++)
				{
					CloudGuideLanguage guideLanguage = guideLanguages.get(l);
					guideLanguageDao.create(guideLanguage);
				}

				TwLog.i(getClass(), "Successfully migrated guide:\n" + guide + "\n, with languages:\n" + guideLanguages);
			}

			//Delete old GuidePurchaseStates, GuidePurchaseMapping and BoughtItems records
			guideDao.executeRaw("DELETE FROM GuidePurchaseStates;");
			// These deletes run only after every create above has returned, so a failing create
			// leaves the old tables untouched.
			guideDao.executeRaw("DELETE FROM GuidePurchaseMapping;");
			guideDao.executeRaw("DELETE FROM BoughtItems;");

			return null;
		}
	});
}
}
