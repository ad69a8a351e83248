/*
 * Flattens five lists of trip rows into form fields at construction time and sends them as a UTF-8
 * form-encoded POST body. addRowParam builds each indexed field name, and addFormParam turns the
 * value into text. The table names are also the element names that SyncTripsResponse matches, so a
 * change to them affects both sending and parsing. Each table counts its rows from 0 on its own,
 * so an index only identifies a row within its table.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the unsynced trip rows of the user to the server (a POST with a form body) and receives
 * every row changed since the last sync. Each row is sent as fields named
 * {@code <table>[<index>][<column>]}, the columns being those of the database tables; dates are
 * seconds since the epoch, booleans 1 or 0.
 */
public class SyncTripsRequest extends APIRequest<SyncTripsResponse> {

    private static final long serialVersionUID = -8458869565934862095L;

    /**
     * These names are shared with SyncTripsResponse, where they are matched as XML element names.
     */
    static final String TABLE_PLACE_LIST = "place_list";
    static final String TABLE_PLACE_LIST_DATA = "place_list_data";
    static final String TABLE_PLACE_LIST_ITEM = "place_list_item";
    static final String TABLE_PLACE_LIST_ITEM_DATA = "place_list_item_data";
    static final String TABLE_PLACE_LIST_TO_PLACE_LIST_ITEM = "place_list_to_place_list_item";

    /**
     * Filled only by the constructor. Because the field is transient, Java serialization of the
     * request does not carry the form fields.
     */
    private transient List<NameValuePair> mFormParams = new ArrayList<>();

    /**
     * @param lastSyncedSeconds server time of the last sync, 0 for everything.
     * @param apiCallTriggered  whether the sync was triggered by the server (push notification).
     */
    public SyncTripsRequest(List<PlaceList> placeLists, List<PlaceListData> placeListDataList, List<PlaceListItem> placeListItems,
                            List<PlaceListToPlaceListItem> mappings, List<PlaceListItemData> placeListItemDataList,
                            long lastSyncedSeconds, boolean apiCallTriggered, Context context, Language language) {
        super(context, language);

        // The two sync options are plain field names, outside the table[index][column] scheme.
        // addFormParam sends the boolean as 1 or 0.
        addFormParam("last_synced", lastSyncedSeconds);
        addFormParam("api_call_triggered", apiCallTriggered);

        // Example: the third place list (i = 2) sends its name as the field
        // place_list[2][<COLUMN_NAME>].
        for (int i = 0; i < placeLists.size(); i++) {
            final PlaceList placeList = placeLists.get(i);
            addRowParam(TABLE_PLACE_LIST, i, PlaceList.COLUMN_PLACE_LIST_ID, placeList.getPlaceListId());
            addRowParam(TABLE_PLACE_LIST, i, PlaceList.COLUMN_USER_ID, placeList.getUserId());
            addRowParam(TABLE_PLACE_LIST, i, PlaceList.COLUMN_GUIDE_ID, placeList.getGuideId());
            addRowParam(TABLE_PLACE_LIST, i, PlaceList.COLUMN_TYPE_ID, placeList.getTypeId());
            addRowParam(TABLE_PLACE_LIST, i, PlaceList.COLUMN_SEQUENCE, placeList.getSequence());
            // A boolean becomes 1 or 0 and a Date becomes epoch seconds, both through the type
            // checks in addFormParam.
            addRowParam(TABLE_PLACE_LIST, i, PlaceList.COLUMN_IS_DELETED, placeList.isDeleted());
            addRowParam(TABLE_PLACE_LIST, i, PlaceList.COLUMN_MODIFIED, placeList.getModifiedDate());
            addRowParam(TABLE_PLACE_LIST, i, PlaceList.COLUMN_NAME, placeList.getName());
            addRowParam(TABLE_PLACE_LIST, i, PlaceList.COLUMN_COLOR, placeList.getColor());
            // A null value, such as a missing language, is left out of the body rather than sent
            // as an empty field.
            addRowParam(TABLE_PLACE_LIST, i, PlaceList.COLUMN_LANGUAGE, placeList.getLanguage());
        }

        for (int i = 0; i < placeListDataList.size(); i++) {
            final PlaceListData data = placeListDataList.get(i);
            // A data row refers to its list by the list's id, under PlaceList's column name, not
            // by the list's position in placeLists.
            addRowParam(TABLE_PLACE_LIST_DATA, i, PlaceList.COLUMN_PLACE_LIST_ID, data.getPlaceList().getPlaceListId());
            addRowParam(TABLE_PLACE_LIST_DATA, i, PlaceListData.COLUMN_PLACE_LIST_DATA_TYPE_ID, data.getTypeId());
            addRowParam(TABLE_PLACE_LIST_DATA, i, PlaceListData.COLUMN_VALUE, data.getValue());
            addRowParam(TABLE_PLACE_LIST_DATA, i, PlaceListData.COLUMN_MODIFIED, data.getModifiedDate());
            addRowParam(TABLE_PLACE_LIST_DATA, i, PlaceListData.COLUMN_IS_DELETED, data.isDeleted());
        }

        for (int i = 0; i < placeListItems.size(); i++) {
            final PlaceListItem item = placeListItems.get(i);
            addRowParam(TABLE_PLACE_LIST_ITEM, i, PlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, item.getPlaceListItemId());
            addRowParam(TABLE_PLACE_LIST_ITEM, i, PlaceListItem.COLUMN_TYPE_ID, item.getTypeId());
            addRowParam(TABLE_PLACE_LIST_ITEM, i, PlaceListItem.COLUMN_MODIFIED, item.getModifiedDate());
            addRowParam(TABLE_PLACE_LIST_ITEM, i, PlaceListItem.COLUMN_IS_DELETED, item.isDeleted());
        }

        for (int i = 0; i < placeListItemDataList.size(); i++) {
            final PlaceListItemData data = placeListItemDataList.get(i);
            addRowParam(TABLE_PLACE_LIST_ITEM_DATA, i, PlaceListItemData.COLUMN_PLACE_LIST_ITEM_DATA_ID, data.getPlaceListItemDataId());
            // The owning item is sent by its id, read through getPlaceListItem(), which must not
            // return null here.
            addRowParam(TABLE_PLACE_LIST_ITEM_DATA, i, PlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, data.getPlaceListItem().getPlaceListItemId());
            addRowParam(TABLE_PLACE_LIST_ITEM_DATA, i, PlaceListItemData.COLUMN_PLACE_LIST_ITEM_DATA_TYPE_ID, data.getTypeId());
            addRowParam(TABLE_PLACE_LIST_ITEM_DATA, i, PlaceListItemData.COLUMN_VALUE, data.getValue());
            addRowParam(TABLE_PLACE_LIST_ITEM_DATA, i, PlaceListItemData.COLUMN_MODIFIED, data.getModifiedDate());
            addRowParam(TABLE_PLACE_LIST_ITEM_DATA, i, PlaceListItemData.COLUMN_IS_DELETED, data.isDeleted());
        }

        // Each mapping sends both foreign ids, read through getPlaceList() and getPlaceListItem(),
        // so neither may return null.
        for (int i = 0; i < mappings.size(); i++) {
            final PlaceListToPlaceListItem mapping = mappings.get(i);
            addRowParam(TABLE_PLACE_LIST_TO_PLACE_LIST_ITEM, i, PlaceListToPlaceListItem.COLUMN_PLACELIST_TO_PLACELISTITEM_ID, mapping.getPlaceListToPlaceListItemId());
            addRowParam(TABLE_PLACE_LIST_TO_PLACE_LIST_ITEM, i, PlaceListToPlaceListItem.COLUMN_PLACELIST_ID, mapping.getPlaceList().getPlaceListId());
            addRowParam(TABLE_PLACE_LIST_TO_PLACE_LIST_ITEM, i, PlaceListToPlaceListItem.COLUMN_PLACELISTITEM_ID, mapping.getPlaceListItem().getPlaceListItemId());
            addRowParam(TABLE_PLACE_LIST_TO_PLACE_LIST_ITEM, i, PlaceListToPlaceListItem.COLUMN_SEQUENCE, mapping.getSequence());
            addRowParam(TABLE_PLACE_LIST_TO_PLACE_LIST_ITEM, i, PlaceListToPlaceListItem.COLUMN_IS_DELETED, mapping.isDeleted());
            addRowParam(TABLE_PLACE_LIST_TO_PLACE_LIST_ITEM, i, PlaceListToPlaceListItem.COLUMN_MODIFIED, mapping.getModifiedDate());
        }
    }

    private void addRowParam(String table, int index, String column, Object value) {
        // Example: table place_list_item, index 3 and column C give the field name
        // place_list_item[3][C]. UrlEncodedFormEntity encodes the brackets later.
        addFormParam(table + "[" + index + "][" + column + "]", value);
    }

    /**
     * Null values are left out.
     */
    private void addFormParam(String name, Object value) {
        // Skipping a null value means the server sees a missing field, not an empty one.
        if (value == null) {
            return;
        }

        final String text;
        if (value instanceof Boolean) {
            // Booleans are checked before the toString fallback, which would otherwise send true
            // or false.
            text = (Boolean) value ? "1" : "0";
        } else if (value instanceof Date) {
            // Milliseconds are cut down to whole seconds, for example 1500000000999 becomes
            // 1500000000.
            text = String.valueOf(((Date) value).getTime() / 1000L);
        } else {
            // Any other value, such as a number, a string or an id, is sent as its toString form.
            text = value.toString();
        }
        mFormParams.add(new BasicNameValuePair(name, text));
    }

    /**
     * A POST, the rows go in the form-encoded body.
     */
    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        // The headers are set on the POST before the body entity is attached.
        final HttpPost method = new HttpPost(build());
        setHeaders(method);
        try {
            // UTF-8 keeps non-ASCII names and values intact. The content type is then set again so
            // that it carries an explicit charset parameter.
            final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mFormParams, "UTF-8");
            entity.setContentType(CONTENT_TYPE_APPLICATION_FORM_URL_ENCODED + "; charset=UTF-8");
            method.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            // The Java platform must support UTF-8, so this checked exception cannot happen and is
            // rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
        return method;
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_tripcloud_sync_trips;
    }

    @Override
    public SyncTripsResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new SyncTripsResponse(this, httpResponse, networkException);
    }
}
