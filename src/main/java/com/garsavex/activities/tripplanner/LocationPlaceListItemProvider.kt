/*
 * Returns the core-database place-list item for a location, creating it when none is found. A new
 * item gets data rows holding the guide and location ids, plus the name, category sub-id and
 * coordinates read from the guide database in the given language. All of these writes share one
 * transaction where the helper supports it.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.models.Language
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemData
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType
import java.sql.SQLException
import java.util.concurrent.Callable

class LocationPlaceListItemProvider(val locationId: Int, val guideId: Int, val language: Language) : PlaceListItemProvider {

    @Throws(SQLException::class)
    override fun getPlaceListItem(): PlaceListItem {
        val coreDBHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        val guideDbHelper = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES)
        // Deleted items are ignored here, so a deleted one leads to a fresh item rather than being
        // revived.
        var item = coreDBHelper.placeListItemDao.getNonDeletedItemForPoi(locationId)
        if (item == null) {
            item = PlaceListItem()
            // Create the item together with its data rows in one transaction
            coreDBHelper.doInTransactionIfSupported(Callable {
                val wtLocation = guideDbHelper.guideLocationDao.getGuideLocationWithId(locationId, guideId, language)
                item!!.type = PlaceListItemType.GARSAVEX_LOCATION
                coreDBHelper.placeListItemDao.create(item!!)
                coreDBHelper.placeListItemDataDao.run {
                    // Every value is stored as text, so a guideId of 12 is written as "12".
                    createOrUpdate(PlaceListItemData(item!!, PlaceListItemDataType.GUIDE_ID, guideId.toString()))
                    createOrUpdate(PlaceListItemData(item!!, PlaceListItemDataType.LOCATION_ID, locationId.toString()))
                    createOrUpdate(PlaceListItemData(item!!, PlaceListItemDataType.NAME, wtLocation.name))
                    createOrUpdate(PlaceListItemData(item!!, PlaceListItemDataType.LOCATION_TYPE_ID, wtLocation.categorySubId.toString()))
                    createOrUpdate(PlaceListItemData(item!!, PlaceListItemDataType.LATITUDE, wtLocation.latitude.toString()))
                    createOrUpdate(PlaceListItemData(item!!, PlaceListItemDataType.LONGITUDE, wtLocation.longitude.toString()))
                }
                // Reloads the item's fields from the database after the writes, before it is
                // returned.
                coreDBHelper.placeListItemDao.refresh(item!!)
            })
        }
        return item
    }

}
