/*
 * Runs the SQL statements held in a string resource, split on a fixed delimiter, one at a time
 * through executeRaw on the guide database's CloudGuide DAO. Any DAO of that database would do for
 * raw SQL. The first SQLException stops the loop and is rethrown as
 * UnrecovarableMigrationException, so later statements do not run and MigrationManager halts.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;

import java.sql.SQLException;

public class DatabaseDateMillisecondsToSecondsMigrationHandler implements MigrationManager.MigrationHandler
{
	@Override
	public void migrate(@NonNull Context pContext, @NonNull Handler pUiHandler) throws Exception
	{
		String transaction = pContext.getString(R.string.database_date_milliseconds_to_seconds_migration_transaction);
		String[] sqlStatements = transaction.split("===STMT_DELIMITER===");
		
		try
		{
			//Could be any of the DAOs for the guide database, we need one, so choose this one
			Dao guideDao = DBHelperFactory.getHelper(DatabaseType.GUIDES).getCloudGuideDao();
			for(String sql : sqlStatements)
			{
				guideDao.executeRaw(sql);
			}
		}
		catch(SQLException pEx)
		{
			throw new UnrecovarableMigrationException("Could not migrate milliseconds to seconds in the database!", pEx);
		}
	}
}
