/*
 * Runs the statements of a string resource, split on the default delimiter, in one transaction on
 * the guide database; a failing statement rolls it back and is rethrown as
 * UnrecovarableMigrationException.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.garsavex.R;

class InvalidCategorySubIdMigrationHandler implements MigrationManager.MigrationHandler
{
	@Override
	public void migrate(@NonNull Context pContext, @NonNull Handler pUiHandler) throws Exception
	{
		new ExecuteSimpleSqlStringMigration(R.string.invalid_category_sub_id_migration,
		                                    "Could not remove invalid categorySubIds from the Location table!",
		                                    pContext)
				.call();
	}
}
