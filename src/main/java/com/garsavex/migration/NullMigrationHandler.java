/*
 * Does nothing in migrate, so any Migration entry pointing to it is simply recorded as performed.
 */
package com.garsavex.migration;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

final class NullMigrationHandler implements MigrationManager.MigrationHandler
{
@Override
public void migrate(@NonNull Context pContext, @NonNull Handler pUiHandler) throws Exception
{
}
}
