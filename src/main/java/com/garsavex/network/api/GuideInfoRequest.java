/*
 * Requests the info for one guide. The guide id is passed as the base request's third argument and
 * is kept for getGuideId. The reply is parsed as a GuideInfoResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GuideInfoRequest extends APIRequest<GuideInfoResponse> {

	private static final long serialVersionUID = -7012948148770810670L;
	private int mGuideId;

	public GuideInfoRequest(Context context, int guideId, Language language) {
		// The id becomes text for the base request; for example 42 is passed as "42".
		super(context, language, String.valueOf(guideId));
		mGuideId = guideId;
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_guide_info;
	}

	@Override
	public GuideInfoResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
		return new GuideInfoResponse(this, httpResponse, networkException);
	}

	/**
	 * Gives the id the request was built with, so the caller can match a reply to its guide.
	 */
	public int getGuideId() {
		return mGuideId;
	}
}
