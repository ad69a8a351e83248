/*
 * Fills the LocationType and LocationTypeGroup tables from a raw SQL resource, but only while
 * LocationType is empty; otherwise it does nothing and still counts as performed. The file is
 * split on newlines, so each statement must sit on one line. A blank line between statements is
 * logged and skipped, and all lines run in one transaction.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.StorageHelper;

import java.io.InputStream;

class PreFillLocationTypeAndLocationTypeGroupMigrationHandler implements MigrationManager.MigrationHandler
{
@Override
public void migrate(@NonNull Context pContext, @NonNull Handler pUiHandler) throws Exception
{
	//Only prefill tables if they're empty
	if(DBHelperFactory.getHelper(DatabaseType.GUIDES).getLocationTypeDao().countOf() == 0)
	{
		InputStream input = pContext.getResources().openRawResource(R.raw.location_type_and_location_type_group_prefill);
		String query = StorageHelper.inputStreamToString(input);
		new ExecuteSimpleSqlStringMigration(query.split("\n"),
		                                    "Could not pre-fill the LocationType and LocationTypeGroup tables!")
				.call();
	}
}
}
