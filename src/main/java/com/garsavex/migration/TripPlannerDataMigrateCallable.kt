package com.garsavex.migration

import com.garsavex.database.DatabaseHelper
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemData
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType
import com.garsavex.models.PlaceListToPlaceListItem

import java.util.concurrent.Callable

/**
 * Inserts a [PlaceListItemType.SEPARATOR] item for day 1 at the top of every place list that is not deleted and
 * afterwards removes the place list data of type 2.
 */
internal class TripPlannerDataMigrateCallable(
        private val helper: DatabaseHelper
) : Callable<Int> {

    /**
     * Returns the number of PlaceListData rows removed by the final DELETE, not the number of
     * place lists that got a separator.
     */
    override fun call(): Int {
        val placeListDao = helper.placeListDao
        val placeListItemDao = helper.placeListItemDao
        val placeListToPlaceListItemDao = helper.placeListToPlaceListItemDao
        val placeListItemDataDao = helper.placeListItemDataDao

        // Get all place lists that are not deleted.
        val placeLists = placeListDao.queryBuilder().where()
                .eq("isDeleted", false)
                .query()

        // For each place list add a separator item at position 1.
        for (placeList in placeLists) {
            // First, to make space for the separator item, increment the sequence of all items
            placeListToPlaceListItemDao.executeRaw(
                    "UPDATE PlaceListToPlaceListItem" +
                            " SET sequence = sequence + 1" +
                            " WHERE placeListId = ?" +
                            " AND isDeleted = 0;",
                    placeList.placeListId.toString()
            )

            // Create separator
            val headerItem = PlaceListItem()
            headerItem.type = PlaceListItemType.SEPARATOR
            // The separator must exist before the day data and the link row are created, since
            // both reference it.
            placeListItemDao.create(headerItem)

            // Set the day
            placeListItemDataDao.createOrUpdate(PlaceListItemData(
                    headerItem,
                    PlaceListItemDataType.AUTO_GENERATED_DAY,
                    "1"
            ))

            // Add reference to place list
            placeListToPlaceListItemDao.create(PlaceListToPlaceListItem(placeList, headerItem).apply {
                // Position 1 is free because the UPDATE above shifted every non-deleted entry of
                // this list up by one, e.g. sequences 1, 2, 3 became 2, 3, 4.
                sequence = 1
            })
        }

        // Now remove all place list data of type 2
        return helper.placeListDataDao.executeRaw(
                "DELETE FROM PlaceListData" +
                        " WHERE placeListDataTypeId = 2;"
        )
    }

}
