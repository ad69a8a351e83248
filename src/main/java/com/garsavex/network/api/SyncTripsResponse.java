/*
 * Turns each row element of the sync answer into a model object as the SAX parser reaches it, and
 * adds the object to one list per table. Rows that refer to a list or an item get id-only stubs
 * from newPlaceList and newPlaceListItem. The element names are SyncTripsRequest's table
 * constants, and any other element is skipped. Callers read the results through the getters after
 * parsing, and each getter hands out its live list.
 */
package com.garsavex.network.api;

import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListDataType;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the trip rows changed on the server since the last sync (the rows just sent included):
 * one element per row, named like the table, with the table's columns as attributes. The rows are
 * synced, so their modified date is cleared. The response element carries the server time of this
 * sync (last_synced, in seconds).
 */
public class SyncTripsResponse extends XMLResponse {

    /**
     * Stays 0 until the response element is parsed, and 0 is also the fallback passed to
     * parseLong.
     */
    private long mLastSyncedSeconds;
    private final List<PlaceList> mPlaceLists = new ArrayList<>();
    private final List<PlaceListData> mListDataList = new ArrayList<>();
    private final List<PlaceListItem> mPlaceListItems = new ArrayList<>();
    private final List<PlaceListItemData> mItemDataList = new ArrayList<>();
    private final List<PlaceListToPlaceListItem> mMappings = new ArrayList<>();

    protected SyncTripsResponse(SyncTripsRequest request, HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                switch (localName) {
                    case ELEMENT_RESPONSE:
                        mLastSyncedSeconds = parseLong(atts.getValue("last_synced"), 0);
                        break;

                    case SyncTripsRequest.TABLE_PLACE_LIST: {
                        // The id must be a UUID string. UUID.fromString throws
                        // IllegalArgumentException for a malformed value and NullPointerException
                        // when the attribute is missing, and the exception leaves this handler.
                        final PlaceList placeList = newPlaceList(atts.getValue(PlaceList.COLUMN_PLACE_LIST_ID));
                        placeList.setUserId(parseLong(atts.getValue(PlaceList.COLUMN_USER_ID), 0));
                        placeList.setGuideId(parseInt(atts.getValue(PlaceList.COLUMN_GUIDE_ID), 0));
                        placeList.setTypeId(parseInt(atts.getValue(PlaceList.COLUMN_TYPE_ID), 0));
                        placeList.setSequence(parseInt(atts.getValue(PlaceList.COLUMN_SEQUENCE), 0));
                        // A row counts as deleted only when the value parses to exactly 1. A value
                        // of 0 or 2, or a missing value that gets the 0 fallback, means not
                        // deleted.
                        placeList.setDeleted(parseInt(atts.getValue(PlaceList.COLUMN_IS_DELETED), 0) == 1);
                        placeList.setName(atts.getValue(PlaceList.COLUMN_NAME));
                        placeList.setColor(parseInt(atts.getValue(PlaceList.COLUMN_COLOR), 0));
                        placeList.setLanguage(Language.nullableValueOf(atts.getValue(PlaceList.COLUMN_LANGUAGE)));
                        placeList.setModifiedDate(null);
                        mPlaceLists.add(placeList);
                        break;
                    }

                    case SyncTripsRequest.TABLE_PLACE_LIST_DATA: {
                        // The owning list is a new stub built from the id, not a PlaceList object
                        // parsed earlier in this response. Linking the two is left to the code
                        // that reads the lists.
                        final PlaceListData data = new PlaceListData(
                                newPlaceList(atts.getValue(PlaceList.COLUMN_PLACE_LIST_ID)),
                                PlaceListDataType.valueOf(parseInt(atts.getValue(PlaceListData.COLUMN_PLACE_LIST_DATA_TYPE_ID), 0)),
                                atts.getValue(PlaceListData.COLUMN_VALUE));
                        data.setDeleted(parseInt(atts.getValue(PlaceListData.COLUMN_IS_DELETED), 0) == 1);
                        data.setModifiedDate(null);
                        mListDataList.add(data);
                        break;
                    }

                    case SyncTripsRequest.TABLE_PLACE_LIST_ITEM: {
                        // The item row carries only its id, type and deleted flag. Its data and
                        // its list links arrive as separate elements.
                        final PlaceListItem item = newPlaceListItem(atts.getValue(PlaceListItem.COLUMN_PLACE_LIST_ITEM_ID));
                        item.setTypeId(parseInt(atts.getValue(PlaceListItem.COLUMN_TYPE_ID), 0));
                        item.setDeleted(parseInt(atts.getValue(PlaceListItem.COLUMN_IS_DELETED), 0) == 1);
                        item.setModifiedDate(null);
                        mPlaceListItems.add(item);
                        break;
                    }

                    case SyncTripsRequest.TABLE_PLACE_LIST_ITEM_DATA: {
                        // Built empty and filled through setters, unlike the list data row, which
                        // takes its values through its constructor.
                        final PlaceListItemData data = new PlaceListItemData();
                        // Both the data id and the item id must be UUID strings. Either one
                        // malformed or missing throws, as with the list id.
                        data.setPlaceListItemDataId(UUID.fromString(atts.getValue(PlaceListItemData.COLUMN_PLACE_LIST_ITEM_DATA_ID)));
                        data.setPlaceListItem(newPlaceListItem(atts.getValue(PlaceListItem.COLUMN_PLACE_LIST_ITEM_ID)));
                        data.setTypeId(parseInt(atts.getValue(PlaceListItemData.COLUMN_PLACE_LIST_ITEM_DATA_TYPE_ID), 0));
                        data.setValue(atts.getValue(PlaceListItemData.COLUMN_VALUE));
                        data.setDeleted(parseInt(atts.getValue(PlaceListItemData.COLUMN_IS_DELETED), 0) == 1);
                        data.setModifiedDate(null);
                        mItemDataList.add(data);
                        break;
                    }

                    case SyncTripsRequest.TABLE_PLACE_LIST_TO_PLACE_LIST_ITEM: {
                        // Both ends of the mapping are new stubs, one list and one item, each
                        // holding only the id from the attributes.
                        final PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(
                                newPlaceList(atts.getValue(PlaceListToPlaceListItem.COLUMN_PLACELIST_ID)),
                                newPlaceListItem(atts.getValue(PlaceListToPlaceListItem.COLUMN_PLACELISTITEM_ID)));
                        mapping.setPlaceListToPlaceListItemId(UUID.fromString(atts.getValue(PlaceListToPlaceListItem.COLUMN_PLACELIST_TO_PLACELISTITEM_ID)));
                        mapping.setSequence(parseInt(atts.getValue(PlaceListToPlaceListItem.COLUMN_SEQUENCE), 0));
                        mapping.setDeleted(parseInt(atts.getValue(PlaceListToPlaceListItem.COLUMN_IS_DELETED), 0) == 1);
                        mapping.setModifiedDate(null);
                        mMappings.add(mapping);
                        break;
                    }

                    // Any other element falls through here, so extra elements in the answer do not
                    // fail the parse.
                    default:
                        break;
                }
            }
        };
    }

    /**
     * A list with only its id, as foreign rows refer to it.
     */
    private static PlaceList newPlaceList(String placeListId) {
        // Each call creates a new object, so two rows naming the same list get two separate stubs.
        // Every field except the id keeps its PlaceList default.
        final PlaceList placeList = new PlaceList();
        placeList.setPlaceListId(UUID.fromString(placeListId));
        return placeList;
    }

    /**
     * An item with only its id, as foreign rows refer to it.
     */
    private static PlaceListItem newPlaceListItem(String placeListItemId) {
        // Like newPlaceList, a new stub per call; a malformed or missing id throws here.
        final PlaceListItem item = new PlaceListItem();
        item.setPlaceListItemId(UUID.fromString(placeListItemId));
        return item;
    }

    /**
     * @return the server time of this sync, in seconds.
     */
    public long getLastSyncedSeconds() {
        return mLastSyncedSeconds;
    }

    /**
     * The list getters return the live lists in document order. The lists fill only while parsing
     * runs.
     */
    public List<PlaceList> getPlaceLists() {
        return mPlaceLists;
    }

    public List<PlaceListData> getListDataList() {
        return mListDataList;
    }

    public List<PlaceListItem> getPlaceListItems() {
        return mPlaceListItems;
    }

    public List<PlaceListItemData> getItemDataList() {
        return mItemDataList;
    }

    public List<PlaceListToPlaceListItem> getMappings() {
        return mMappings;
    }
}
