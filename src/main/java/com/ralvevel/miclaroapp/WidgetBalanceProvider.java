/*
 * Turns each widget update broadcast into a start of UpdateWidgetBalanceService, handing it the
 * ids of the widgets to redraw; the provider itself draws nothing and fetches nothing.
 */
package com.ralvevel.miclaroapp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Forwards each widget update to the service, which draws the widgets and fetches balance
 * data.
 */
public class WidgetBalanceProvider extends AppWidgetProvider 
{
	private static final String WIDGET_BALANCE_TAG = "WidgetBalance";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		Log.d(WIDGET_BALANCE_TAG, "onUpdate()");
	
		Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetBalanceService.class);
		// The ids travel under the standard extra key, so the service redraws exactly the widgets
		// that Android asked to update.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		Log.d(WIDGET_BALANCE_TAG, "context.startService(intent)");
		// From O on, a background app cannot call startService. The service then calls
		// startForeground in its onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			context.startForegroundService(intent);
		} 
		else 
		{
			context.startService(intent);
		}
	}
}
