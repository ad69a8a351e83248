/*
 * Turns UserDevice values into list item models of icon, title and subtitle, and loads a user's
 * profile picture through Glide. Both model factories call the same three getters, so a single
 * model and a list entry for the same device are built identically. The picture loader keys its
 * cache on a time window, so a cached image is reused only within one refresh interval.
 */
package com.garsavex.activities.account;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserDevice;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class UserAccountDecorationHelper
{
	/**
	 * Two hours, that is 7,200,000 ms.
	 */
	public static final long USER_PROFILE_PICTURE_REFRESH_INTERVAL = 2 * DateUtils.HOUR_IN_MILLIS;

	
	
	public static UserDeviceListItemModel newUserDeviceListItemModel( UserDevice device, Context context)
	{
		return new UserDeviceListItemModel( getUserDevicePlatformIconResId(device),
				getuserDeviceListItemTitle(device, context),
				getUserDeviceListItemSubtitle(device, context));
	}
	
	/**
	 * Presizes the list to the device count; an empty input gives an empty list.
	 */
	public static List<UserDeviceListItemModel> newUserDeviceListItemModels( List<UserDevice> devices, Context context)
	{
		int count = devices.size();
		
		List<UserDeviceListItemModel> models = new ArrayList<UserDeviceListItemModel>( count);
		
		for(int i=0; i<count; i++)
		{
			final UserDevice device = devices.get(i);
			
			models.add(new UserDeviceListItemModel( getUserDevicePlatformIconResId(device),
					getuserDeviceListItemTitle(device, context),
					getUserDeviceListItemSubtitle(device, context)));
		}
		
		return models;
	}

	public static int getUserDevicePlatformIconResId(UserDevice device)
	{
		switch (device.getPlatform())
		{
			case WINDOWS:
				return R.drawable.ic_platform_windows;
				
			case IOS:
				return R.drawable.ic_platform_apple;
							
			case ANDROID:
				return R.drawable.ic_platform_android;
				
			// Platforms not listed get an empty drawable rather than an error.
			default:
				return R.drawable.empty;
		}
	}
	
	public static String getuserDeviceListItemTitle( UserDevice device, Context context)
	{
		// For a current device the title is the capitalized label, then " - ", then the model;
		// otherwise it is the model alone.
		if( device.isCurrent())
			return StringUtils.capitalize(context.getString(R.string.user_device_current_device_label)) + " - " + device.getModel();
		else
			return device.getModel();
	}
	
	public static String getUserDeviceListItemSubtitle( UserDevice device, Context context)
	{
		if( device.getLastSynced() == null)
			return context.getString(R.string.user_device_not_synced);
		else
		{
			// Integer division truncates to whole seconds; for example, a sync 90,500 ms ago gives
			// 90. A sync time in the future gives a negative value.
			long diff = (System.currentTimeMillis() - device.getLastSynced().getTime()) / 1000;
			
			return context.getString(R.string.user_device_last_synced_subtitle_pattern, DecorationHelper.getDurationText(context.getResources(), diff, false, true));
		}
	}
	
	/**
	 * Uses the application context, so the request is not tied to the lifecycle of the view's
	 * screen. The key is currentTimeMillis / 7,200,000, which changes at fixed two-hour marks
	 * counted from the epoch. An image cached just before a mark is therefore reloaded soon after
	 * it.
	 */
	public static void loadUserProfilePicture( User user, ImageView view)
	{
		//	The signature changes once per refresh interval, so the cached picture gets reloaded periodically:
		Glide.with(view.getContext().getApplicationContext())
		   .load(user.getProfilePictureUrl())
		   .apply(new RequestOptions()
		   .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
		   .signature(new ObjectKey(String.valueOf(System.currentTimeMillis() / USER_PROFILE_PICTURE_REFRESH_INTERVAL))))
		   .transition(DrawableTransitionOptions.withCrossFade(300))
		   .into(view);
	}
}
