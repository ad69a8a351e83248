/*
 * Builds the call that sends corrections of a place. The constructor adds the location, guide and
 * e-mail, then walks the feedback items and adds one parameter for each item whose isChanged is
 * true, so unchanged items are not sent. The server method name comes from a string resource, and
 * buildResponse wraps the result in a ContentFeedbackResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.activities.placedetail.FactItem;
import com.garsavex.activities.placedetail.PoiFeedbackItem;
import com.garsavex.activities.placedetail.PoiFeedbackItemType;
import com.garsavex.models.Language;

import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;

/**
 * Sends a user's corrections of a place. Every changed item is sent as one parameter named after
 * its type ("title", "closed_status", ...; facts as "fact_" + the fact type id), with the item's
 * value.
 */
public class ContentFeedbackRequest extends APIRequest<ContentFeedbackResponse> {

    private static final long serialVersionUID = -3012452700834342451L;

    public ContentFeedbackRequest(int locationId, int guideId, String email, List<PoiFeedbackItem> feedbackItems,
                                  Context context, Language language) {
        super(context, language);

        addQueryParams("location_id", locationId);
        addQueryParams("guide_id", guideId);
        addQueryParams("email", email);

        for (PoiFeedbackItem item : feedbackItems) {
            if (item.isChanged()) {
                // Example: a FACT item whose fact type id is 7 gives the key "fact_7". Any other
                // item type uses its enum name lower-cased with Locale.US, so TITLE becomes
                // "title". Every FACT item must be a FactItem, or the cast throws
                // ClassCastException.
                final String key = item.itemType == PoiFeedbackItemType.FACT
                        ? "fact_" + ((FactItem) item).factType.id
                        : item.itemType.name().toLowerCase(Locale.US);
                addQueryParams(key, item.getValue());
            }
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_content_feedback;
    }

    @Override
    public ContentFeedbackResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        return new ContentFeedbackResponse(this, httpResponse, networkException);
    }
}
