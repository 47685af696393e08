package com.alsara.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget with the main layout. Refreshing is handed to UpdateWidgetService along with
 * this layout id.
 */
public class WidgetLayoutMain extends AppWidgetProvider {

	// - Start Location Variables
	private double latitude = 0.0;
	private double longitude = 0.0;
	private StandardFunctions sFun;
	public static final String DEBUG_TAG = "widgetlayoutmain";
	private UpdateWidgetService updateWidget;

	// - Start Override Functions
	// **********************************************************************
	@Override
	public void onReceive(Context context, Intent intent) {

		// Every broadcast, including the refresh button's "update", triggers a refresh. widgetIds is
		// null when the intent has no "appWidgetIds" extra.
		intent.getAction();

		int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		refreshWidget(context,widgetIds,false);

		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to
		// this provider


		super.onUpdate(context, appWidgetManager, appWidgetIds);


		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Create an Intent to launch MainActivity
			Intent appIntent = new Intent(context, MainActivity.class);
			// Request code 0 and flags 0 are the same for every widget, so all widgets share one
			// pending intent per target.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					appIntent, 0);
			// Create an Intent to launch the refresh sections
			Intent updateIntent = new Intent(context,WidgetLayoutMain.class);
			// The full id list travels with the refresh, so one tap refreshes every widget of this
			// provider.
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
			updateIntent.setAction("update");

			// Get the layout for the App Widget and attach the on-click
			// listener
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widgetlayoutmain);
			views.setOnClickPendingIntent(R.id.button, pendingIntent);
			views.setOnClickPendingIntent(R.id.buttonRefresh,
					PendingIntent.getBroadcast(context, 0, updateIntent, 0));

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

		// refreshNow is true here and false from onReceive.
		refreshWidget(context, appWidgetIds, true);

	}

	// - End Override Functions
	// **********************************************************************

	public void refreshWidget(Context context, int[] widgetIds, Boolean refreshNow){
		// the initial update the widget on load
		Intent sIntent = new Intent(context,	UpdateWidgetService.class);
		sIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIds);
		// The layout id tells the service which layout to rebuild.
		sIntent.putExtra("widgetlayout",R.layout.widgetlayoutmain);
		// One service object is created per provider instance and reused on later refreshes.
		if(updateWidget==null){
			updateWidget = new UpdateWidgetService();
		}
		updateWidget.startUpdate(sIntent,context, refreshNow);


	}

}
