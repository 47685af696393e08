/*
 * Does the same work as WidgetLayoutRadar for widgets on the simple layout. onUpdate sets up two
 * buttons on each widget: one opens MainActivity, and the other sends a refresh broadcast back to
 * this provider. Every broadcast, and each onUpdate, ends in refreshWidget. refreshWidget tags the
 * request with this provider's layout before calling UpdateWidgetService.startUpdate.
 */
package com.alsara.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetLayoutSimple extends AppWidgetProvider
{
	private StandardFunctions sFun;
	public static final String DEBUG_TAG = "widgetlayoutsimple";
	private double latitude = 0;
	private double longitude = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		intent.getAction();
		
		// Every broadcast triggers a refresh, whatever its action.
		refreshWidget(context, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS), false);
		// The base class turns the system update action into a call to onUpdate, which refreshes
		// again after rebuilding the views.
		super.onReceive(context, intent);
	}
	
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        for (int widgetId : appWidgetIds)
        {
        	PendingIntent pendingIntent = PendingIntent.getActivity(context,0,new Intent(context, MainActivity.class), 0);
        	RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widgetlayoutsimple);
        	remoteViews.setOnClickPendingIntent(R.id.button, pendingIntent);
        	// The refresh broadcast carries every id from this onUpdate call, so one tap refreshes
        	// all of them.
        	Intent updateIntent = new Intent(context, WidgetLayoutSimple.class);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
			updateIntent.setAction("update");
			PendingIntent updatePIntent = PendingIntent.getBroadcast(context,0,updateIntent,0);
			remoteViews.setOnClickPendingIntent(R.id.buttonRefresh,updatePIntent);
        	appWidgetManager.updateAppWidget(widgetId,remoteViews);   
        }
        
        refreshWidget(context, appWidgetIds, true);
    }
    
	/**
	 * The layout resource is the only value that differs from the radar provider's request.
	 */
	public void refreshWidget(Context context, int[] appWidgetIds, Boolean isFirstRun)
	{
		Intent service = new Intent(context, UpdateWidgetService.class);
		service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
		service.putExtra("widgetlayout", R.layout.widgetlayoutsimple);
		
		UpdateWidgetService updateWidget = new UpdateWidgetService();
		updateWidget.startUpdate(service, context);
	}
}
