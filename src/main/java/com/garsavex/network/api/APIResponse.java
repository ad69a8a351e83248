/*
 * Common base for API server responses. It holds the status, message, user message, error string,
 * response code and expired flag that subclasses fill in while parsing, plus the request's context
 * and language. isApiStatusOK() combines these with any transport exception to decide whether the
 * call succeeded. Static helpers read the user message and code from a possibly null response.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.models.Language;
import com.garsavex.network.Response;

import org.apache.http.HttpResponse;

public abstract class APIResponse extends Response {
	protected static final String FIELD_ERROR_STRING = "err_string";
	protected static final String FIELD_STATUS = "status";
	protected static final String FIELD_MESSAGE = "message";
	protected static final String ELEMENT_RESPONSE = "response";
	protected static final String FIELD_USER_MESSAGE = "user_message";
	protected static final String FIELD_RESPONSE_CODE = "err_code";
	protected static final String FIELD_EXPIRED = "expired";

	protected static final int RESPONSE_CODE_OK = 0;
	private static final String STATUS_OK = "OK";
	private static final String STATUS_FAIL = "FAIL";

	private String mStatus, mMessage, mUserMessage, mErrorString;
	private int mResponseCode = RESPONSE_CODE_OK;
	/**
	 * Transient and so null after deserialization, while mLanguage is kept.
	 */
	private transient Context mContext;
	private Language mLanguage;
	private boolean mExpired;

	protected APIResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception exception) {
		super(request, response, exception);
		mContext = request.getContext().getApplicationContext();
		mLanguage = request.getLanguage();
		// Starts at -1 rather than OK, so until a subclass sets a code, success requires the
		// status string OK.
		mResponseCode = -1;
	}

	protected void setStatus(String status) {
		this.mStatus = status;
	}


	protected void setMessage(String message) {
		this.mMessage = message;
	}

	protected void setUserMessage(String userMessage) {
		mUserMessage = userMessage;
	}

	public String getUserMessage() {
		return mUserMessage;
	}

	public void setErrorString(String errorString) {
		mErrorString = errorString;
	}

	public String getErrorString() {
		return mErrorString;
	}

	protected void setResponseCode(int responseCode) {
		mResponseCode = responseCode;
	}

	public String getStatus() {
		return mStatus;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getApiResponseCode() {
		return mResponseCode;
	}

	public boolean isExpired() {
		return mExpired;
	}

	/**
	 * True, if no exception occurred, the status is not "FAIL", and either the status is "OK" or the response code is OK.
	 *
	 * @return true, if the api call has not failed
	 */
	public boolean isApiStatusOK() {
		// Cases: status FAIL is false whatever the code; status OK is true; status null with code
		// -1 is false; any other status with code 0 is true; any exception makes it false.
		return (getException() == null) && (!STATUS_FAIL.equals(mStatus)) && (STATUS_OK.equals(mStatus) || (mResponseCode == RESPONSE_CODE_OK));
	}

	public void setExpired(boolean expired) {
		mExpired = expired;
	}

	@Override
	public String toString() {
		return "APIResponse{" +
				"mStatus='" + mStatus + '\'' +
				", mResponseCode=" + mResponseCode +
				", mMessage='" + mMessage + '\'' +
				", mExpired=" + mExpired +
				", mUserMessage='" + mUserMessage + '\'' +
				", mErrorString='" + mErrorString + '\'' +
				"} " + super.toString();
	}

	public static String getUserMessage(APIResponse response) {
		return response != null ? response.getUserMessage() : null;
	}

	public static int getResponseCode(APIResponse response) {
		// A null response counts as code 0, the OK code, so callers see no error code for it.
		return response != null ? response.getApiResponseCode() : RESPONSE_CODE_OK;
	}

	public APIRequest getApiRequest() {
		// Raw cast of the stored request; it holds an APIRequest because the constructor accepts
		// only those.
		return (APIRequest) getRequest();
	}

	public Context getContext() {
		return mContext;
	}

	public Language getLanguage() {
		return mLanguage;
	}

}
