/*
 * Checks that each data migration in the manager's nested Migration enum runs to completion on the
 * shipped databases. The test reads every enum constant's id by reflection and confirms that all
 * of them are recorded as pending in the user preferences. It then runs migrate once and expects
 * none to be pending, both by the per-id check in pending and by the manager's own flag.
 */
package com.garsavex.migration;

import com.garsavex.AppTestCase;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.UserSharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The data migrations Main runs at start, on the databases copied from the shipped initial_guidedata.sqlite. */
public class MigrationTest extends AppTestCase {

    @Test
    public void everyMigrationCompletesOnTheShippedDatabase() throws Exception {
        RuntimeEnvironment.getApplication();
        DBHelperFactory.removeHelpers();
        List<String> ids = new ArrayList<>();
        // The enum is reached by its binary name, the outer class name joined by a dollar sign,
        // and its id field is made accessible before it is read.
        Class<?> migrations = Class.forName(MigrationManager.class.getName() + "$Migration");
        Field id = migrations.getDeclaredField("id");
        id.setAccessible(true);
        for (Object migration : migrations.getEnumConstants()) {
            ids.add((String) id.get(migration));
        }
        // Before migrating, the pending list must equal the full id list in declaration order, so
        // no migration may already be recorded as done.
        assertEquals(ids, pending(ids));

        MigrationManager.getInstance().migrate();

        // a failed migration is only logged and stays pending for the next start
        assertEquals("[]", pending(ids).toString());
        assertFalse(MigrationManager.hasPendingMigrations());
    }

    /**
     * Returns the ids that the preferences do not mark as performed, keeping the order of the ids
     * it is given.
     */
    private static List<String> pending(List<String> ids) {
        List<String> pending = new ArrayList<>();
        for (String id : ids) {
            if (!UserSharedPreferences.get().isMigrationPerformed(id)) {
                pending.add(id);
            }
        }
        return pending;
    }
}
