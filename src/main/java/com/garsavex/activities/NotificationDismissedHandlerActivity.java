/*
 * Exists only to receive a notification dismissal: it forwards its intent to
 * TwNotificationManager.onNotificationDismissed and finishes at once. newDismissIntent builds the
 * PendingIntent that launches it with the given action, categories and extras.
 */
package com.garsavex.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garsavex.notification.TwNotificationManager;

public class NotificationDismissedHandlerActivity extends AppCompatActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		TwNotificationManager.onNotificationDismissed( getApplicationContext(), getIntent() );
		finish();
	}

	/**
	 * Creates a new dismissal intent based on the passed parameters.
	 */
	public static PendingIntent newDismissIntent( Context context, String action, String categories[], Bundle extras )
	{
		Intent handlerActivityIntent = new Intent( context, NotificationDismissedHandlerActivity.class );
		handlerActivityIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		handlerActivityIntent.setAction( action );

		if ( categories != null )
		{
			for ( String category : categories )
			{
				handlerActivityIntent.addCategory( category );
			}
		}

		handlerActivityIntent.putExtras( extras );

		// The request code is the current time truncated to int, so intents created in different
		// milliseconds get distinct codes and do not replace each other's extras.
		return PendingIntent.getActivity( context, (int)System.currentTimeMillis(), handlerActivityIntent, 0 );
	}
}
