/*
 * Moves maps and photos to the user's preferred storage path, but only when the map provider
 * reports no preferred directory of its own. Components that fail to move are saved to a
 * preference as a comma-separated list of names. unmovedFromString turns such a list back into a
 * set of components.
 */
package com.garsavex.migration

import android.content.Context
import android.os.Handler

import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.map.provider.MapProviderFactory
import com.garsavex.settings.storage.StoragePickerFragment

import java.io.File

class MapsAndImagesStorageMigrationHandler: MigrationManager.MigrationHandler {

    companion object {
        @JvmStatic
        fun unmovedFromString(unmoved: String): Set<StoragePickerFragment.MovableComponent> {
            // Names that match no MovableComponent exactly are dropped, so "MAPS,OTHER" gives just
            // MAPS, and an empty string gives an empty set.
            return unmoved.split(",").toSet()
                .let {
                    val unmoved = it
                    StoragePickerFragment.MovableComponent
                            .values()
                            .filter { unmoved.contains(it.name) }
                            .toSet()
                }
        }
    }

    override fun migrate(context: Context, uiHandler: Handler) {
        val userPreferences = UserSharedPreferences.get()
        val mapProvider = MapProviderFactory.getMapProvider(context)

        val mapsPath = mapProvider.getPreferredStorageDirectory()
        val userPath = userPreferences.userPreferredStoragePath.let { File(it) }

        // Only migrate when the map provider has no preferred storage directory.
        if (mapsPath == null) {
            // check if the user path actually requires a change
            if (userPath != StorageManager.getInstance().internalFilesDir) {
                // This is reached only when the user path differs from the internal files
                // directory, so nothing is moved for internal storage.
                val componentsToMove = setOf(
                        StoragePickerFragment.MovableComponent.MAPS,
                        StoragePickerFragment.MovableComponent.PHOTOS
                )

                val result = StoragePickerFragment.changeStoragePath(userPath, componentsToMove = componentsToMove)

                if (!result.success) {
                    // Only components missing from movedComponents are saved: if just MAPS moved,
                    // the stored value is "PHOTOS".
                    val unmovedComponents = componentsToMove
                            .filterNot { result.movedComponents.contains(it) }
                            .joinToString(",")

                    userPreferences.setMapAndImagesStorageMigrationUnmoved(unmovedComponents)
                }
            }
        }
    }

}
