/*
 * Keeps home-screen widgets built on the radar layout wired up and refreshed. onUpdate gives each
 * widget a button that opens MainActivity and a refresh button whose broadcast returns to
 * onReceive. Both paths end in refreshWidget, which passes the widget ids and layout to
 * UpdateWidgetService.startUpdate.
 */
package com.alsara.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetLayoutRadar extends AppWidgetProvider
{
	private StandardFunctions sFun;
	public static final String DEBUG_TAG = "widgetlayoutradar";
	private double latitude = 0;
	private double longitude = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		intent.getAction();
		
		// Every broadcast triggers a refresh, whatever its action.
		refreshWidget(context,intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS), false);
		
		// For the system update action, the base class dispatches to onUpdate, so that broadcast
		// reaches refreshWidget twice.
		super.onReceive(context, intent);
	}
	
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        for (int widgetId : appWidgetIds)
        {
        	PendingIntent pendingIntent = PendingIntent.getActivity(context,0,new Intent(context, MainActivity.class), 0);
        	RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widgetlayoutradar);
        	remoteViews.setOnClickPendingIntent(R.id.button, pendingIntent);
        	// "update" is not the system update action, so a refresh tap is handled only by
        	// onReceive's refresh and does not rebuild these views.
        	Intent updateIntent = new Intent(context, WidgetLayoutRadar.class);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
			updateIntent.setAction("update");
			PendingIntent updatePIntent = PendingIntent.getBroadcast(context,0,updateIntent,0);
			remoteViews.setOnClickPendingIntent(R.id.buttonRefresh,updatePIntent);
        	appWidgetManager.updateAppWidget(widgetId,remoteViews);   
        }
        
        refreshWidget(context, appWidgetIds, true);
    }
    
	/**
	 * Packs the ids and the radar layout resource into an Intent and hands it to a newly
	 * constructed UpdateWidgetService rather than starting it through the context.
	 */
	public void refreshWidget(Context context, int[] appWidgetIds, Boolean isFirstRun)
	{
		Intent service = new Intent(context, UpdateWidgetService.class);
		service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
		service.putExtra("widgetlayout", R.layout.widgetlayoutradar);
		UpdateWidgetService updateWidget = new UpdateWidgetService();
		updateWidget.startUpdate(service, context);
	}
}
