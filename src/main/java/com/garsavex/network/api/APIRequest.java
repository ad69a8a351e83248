/*
 * Base for requests to the API server. Every constructor targets ApiManager's server URL and runs
 * init, which adds gzip support, debug and partner flags and device and app query parameters, then
 * resolves the method name from a string resource. build() turns the method name, an optional
 * language prefix and an optional object id into the request path. Subclasses supply the method
 * resource and may adjust behaviour through the hook methods.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.Platform;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.Request;
import com.garsavex.network.Response;

import java.net.MalformedURLException;

public abstract class APIRequest<T extends Response> extends Request<T> {

	private static final long serialVersionUID = 7161104806084833011L;

	/**
	 * Transient, so after deserialization it is null until setContext is called.
	 */
	private transient Context mContext;

	private String mMethodName;

	private Language mLanguage;
	private String mObjectId;

	public APIRequest(Context context) {
		super(ApiManager.getInstance().getApiRequestServerUrl());
		init(context);
		mLanguage = null;
		mObjectId = null;
	}

	public APIRequest(Context context, Language language) {
		super(ApiManager.getInstance().getApiRequestServerUrl());
		init(context);
		mLanguage = language;
		mObjectId = null;
	}

	public APIRequest(Context context, String objectId) {
		super(ApiManager.getInstance().getApiRequestServerUrl());
		init(context);
		mLanguage = null;
		mObjectId = objectId;
	}

	public APIRequest(Context context, Language language, String objectId) {
		super(ApiManager.getInstance().getApiRequestServerUrl());
		init(context);
		mLanguage = language;
		mObjectId = objectId;
	}

	/**
	 * Runs inside the APIRequest constructor. Subclass overrides of supportCompression,
	 * shouldAddPartnerId, getMethodNameResourceId and doInit therefore execute before subclass
	 * fields are assigned and must not rely on them.
	 */
	private void init(Context context) {
		// Only the application context is kept, so the request does not hold the caller's context.
		mContext = context.getApplicationContext();
		if (supportCompression()) {
			addHeader("Accept-Encoding", "gzip");
		}

		if (ApiManager.getInstance().isApiNetworkDebuggingEnabled()) {
			addQueryParams("debug", 1);
		}

		if (shouldAddPartnerId()) {
			addQueryParams("partner_id", ApiManager.getInstance().getApiPartnerId());
		}

		final DeviceInfo deviceInfo = DeviceInfo.getInstance();
		addQueryParams("app_identifier", "com.garsavex.miniapp_298511_free");
		addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
		addQueryParams("ua_hash", deviceInfo.getUaHash());
		addQueryParams("install_id", deviceInfo.getInstallId().toString());
		addQueryParams("platform_id", Platform.ANDROID.getId());

		mMethodName = context.getString(getMethodNameResourceId());

		doInit();
	}

	/**
	 * Whether the request accepts gzip-compressed responses.
	 *
	 */
	public boolean supportCompression(){
		return true;
	}


	protected void doInit() {
	}

	protected boolean shouldAddPartnerId() {
		return true;
	}

	protected abstract int getMethodNameResourceId();

	@Override
	public String build() throws MalformedURLException {
		// Example: a method name /guides, a language printing as de and object id 12 give
		// /de/guides/12; an id of /12 adds no extra slash.
		final StringBuilder path = new StringBuilder(mMethodName);
		if (mLanguage != null) {
			path.insert(0, "/" + mLanguage.toString());
		}
		if (mObjectId != null) {
			if (!mObjectId.startsWith("/")) {
				path.append('/');
			}
			path.append(mObjectId);
		}

		return super.build(path.toString());
	}

	public String getObjectId() {
		return mObjectId;
	}

	public void setObjectId(String objectId) {
		mObjectId = objectId;
	}

	public Language getLanguage() {
		return mLanguage;
	}

	protected void setLanguage(Language language) {
		mLanguage = language;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context.getApplicationContext();
	}
}
