package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

/**
 * Migrates data of an app version whose data model no longer exists in this app; there is nothing
 * left to migrate, so running it only marks its id as performed.
 */
class UserModelMigrationHandler implements MigrationManager.MigrationHandler
{
@Override
public void migrate(@NonNull Context pContext, @NonNull Handler pUiHandler) throws Exception
{
}
}
