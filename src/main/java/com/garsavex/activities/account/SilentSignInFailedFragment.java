/*
 * Shows the screen that follows a failed silent sign-in, for API response code 1005 or 1009.
 * onCreate validates the arguments for the given code and sets a primary color mixed from blue and
 * dark grey. onCreateView wires both buttons and paints the message container in that color, so
 * onCreate must run first. For 1005 the positive button opens AccountActivity; for 1009 it passes
 * the validated data to DeviceLimitReachedActivity; in both cases the screen then finishes. The
 * negative button only finishes.
 */
package com.garsavex.activities.account;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;

public class SilentSignInFailedFragment extends AbstractFragment
{
	/**
	 * The keys are package-visible so callers in this package can build the arguments.
	 */
	static final String KEY_API_RESPONSE_CODE = "API_RESPONSE_CODE";
	static final String KEY_USER_ID = "USER_ID";
	static final String KEY_VERIFICATION_CODE = "VERIFICATION_CODE";
	static final String KEY_USER_IDENTITY_PROVIDER = "USER_IDENTITY_PROVIDER";
	static final String KEY_USER_EMAIL = "USER_EMAIL";
	static final String KEY_ACTIVE_DEVICE_LIMIT = "ACTIVE_DEVICE_LIMIT";
	static final String KEY_DEVICES = "USER_DEVICES";
	
	
	
	/**
	 * Selects the behavior in parseArguments and in both button handlers; 0 when the argument is
	 * absent, which falls into the unexpected case.
	 */
	private int mApiResponseCode;
	private long mUserId;
	private String mCode;
	private IdentityProvider mProvider;
	private String mEmail;
	private int mActiveDeviceLimit;
	private ArrayList<UserDevice> mDevices;

	
	
	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.fragment_silent_sign_in_failed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		parseArguments();
		
		//	Set color:
		int gradientStartColor = ContextCompat.getColor(getActivity(), R.color.garsavex_true_blue);
		int gradientEndColor = ContextCompat.getColor(getActivity(), R.color.darker_grey);
		int gradientApexColor = ColorManager.mix( gradientStartColor, gradientEndColor);
		
		// Set in onCreate so that onCreateView can read it back through getPrimaryColor.
		setPrimaryColor(gradientApexColor);
	}
	
	
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContentView = super.onCreateView(inflater, container, savedInstanceState);

		findViewById(R.id.silent_sign_in_failed_fragment_button_positive).setOnClickListener(this);
		findViewById(R.id.silent_sign_in_failed_fragment_button_negative).setOnClickListener(this);
		
		findViewById( R.id.silent_sign_in_failed_fragment_message_container).setBackgroundColor(getPrimaryColor());
		
		return mContentView;
	}
	

	@SuppressWarnings("unchecked")
	private void parseArguments()
	{
		Bundle args = getArguments();
		
		mApiResponseCode = args.getInt( KEY_API_RESPONSE_CODE, 0);
	
		// Each failed check logs and calls finish(); parsing stops at the first failure, and the
		// later fields keep their defaults.
		switch (mApiResponseCode)
		{
			//	Account pending:
			case 1005:
				
				// Needs no data beyond the response code.
				break;

			//	Device activation limit reached:
			case 1009:
			
				mUserId = args.getLong(KEY_USER_ID);
				
				// A missing user ID reads as 0, so it fails this check.
				if( mUserId <= 0)
				{
					TwLog.e(getClass(), "User ID must be passed and greater than 0! Received: " + mUserId);
					finish();
				}
				else
				{
					mCode = args.getString(KEY_VERIFICATION_CODE);
					
					if( TextUtils.isEmpty(mCode))
					{
						TwLog.e(getClass(), "Verification code must not be null or empty! Received: " + mCode);
						finish();
					}
					else
					{
						// The email is not validated and may be null.
						mEmail = args.getString( KEY_USER_EMAIL);
						
						mProvider = (IdentityProvider) args.getSerializable(KEY_USER_IDENTITY_PROVIDER);
							
						if( mProvider == null)
						{
							TwLog.e(getClass(), "IdentityProvider must not be null!");
							finish();
						}
						else
						{
							mDevices = (ArrayList<UserDevice>) args.getSerializable(KEY_DEVICES);
							
							// The list must have at least one device.
							if( mDevices == null ||mDevices.isEmpty())
							{
								TwLog.e(getClass(), "Devices list must not be null or empty! Received: " + mDevices);
								finish();
							}
							else
							{
								mActiveDeviceLimit = args.getInt(KEY_ACTIVE_DEVICE_LIMIT, 0);
								
								// A missing limit reads as 0 and fails.
								if( mActiveDeviceLimit <= 0)
								{
									TwLog.e(getClass(), "Active device limit must be greater than 0! Received: " + mActiveDeviceLimit);
									finish();
								}
							}
						}
					}
				}
				
				break;

			default:
				// Any other code, including a missing one, closes the screen.
				TwLog.e(getClass(), "Received unexpected ApiResponseCode: " + mApiResponseCode);
				finish();
				break;
		}
		
	}
	
	@Override
	public void onClick(View v)
	{
		// Any clicked view other than the positive button counts as negative.
		if( v.getId() == R.id.silent_sign_in_failed_fragment_button_positive)
			onPositiveButtonClicked();
		else
			onNegativeButtonClicked();
	}

	private void onPositiveButtonClicked()
	{
		switch (mApiResponseCode)
		{
			case 1005:
				startActivity( AccountActivity.newIntent( getActivity()));
				finish();
				break;

			case 1009:
				startActivity( DeviceLimitReachedActivity.newIntent(mUserId, mCode, mProvider, mEmail, mDevices, mActiveDeviceLimit, getActivity()));
				finish();
				break;

			default:
				// For other codes, clicks do nothing.
				break;
		}	
	}

	private void onNegativeButtonClicked()
	{
		switch (mApiResponseCode)
		{
			case 1005:
			case 1009:
				finish();
				break;
		
			default:
				break;
		}
	}

	@Override
	public boolean onBackPressed()
	{
		return true;
	}
}
