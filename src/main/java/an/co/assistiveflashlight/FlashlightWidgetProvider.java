/*
 * Draws the home-screen or lock-screen flashlight widget and wires its button to
 * FlashlightWidgetservice with the toggle action. onUpdate draws every given instance with the off
 * image, while onReceive redraws all instances of this provider with the on or off image when one
 * of the two update broadcasts arrives. Both paths build the same PendingIntent, so a tap always
 * reaches the service the same way.
 */
package an.co.assistiveflashlight;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

public class FlashlightWidgetProvider extends AppWidgetProvider {

	/**
	 * The two UPDATE actions are broadcasts this provider handles by redrawing the button;
	 * ACTION_TOGGLE_LED is what a tap sends to the service.
	 */
	public static final String UPDATE_WIDGET_OFF = "an.co.assistiveflashlight.FlashlightWidgetProvider.UPDATE_WIDGET_OFF";
	public static final String ACTION_TOGGLE_LED = "an.co.assistiveflashlight.FlashlightWidgetProvider.ACTION_TOGGLE_LED";
	public static final String UPDATE_WIDGET_ON = "an.co.assistiveflashlight.FlashlightWidgetProvider.UPDATE_WIDGET_ON";

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// A single PendingIntent, request code 0 with FLAG_UPDATE_CURRENT, is shared by every
		// widget instance; each tap starts the service with the toggle action.
		Intent intent = new Intent(context, FlashlightWidgetservice.class);
		intent.setAction(ACTION_TOGGLE_LED);
		PendingIntent pIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Get all ids
		for (int widgetId : appWidgetIds) {
			// Host category options exist only from API 17, so older devices keep this false.
			// Keyguard-hosted and home-screen widgets get the same layout, click intent and image
			// below.
			boolean isLockscreen = false;
			// if they are lockscreen widgets
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
				if (options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
					isLockscreen = true;
				}
				else {
					isLockscreen = false;
				}
			}
			// set pending intent
			if (isLockscreen) {
			// Get the layout for the widget and attach an onClick listener
				// to the button
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.flashlightwidget);
				views.setOnClickPendingIntent(R.id.WbuttonFlashlight, pIntent);
				// A fresh update always shows the off image, whatever the torch is doing.
				views.setImageViewResource(R.id.WbuttonFlashlight, R.drawable.btn_switch_off);

				// Tell the AppWidgetManager to perform an update on the current
				// widget
				appWidgetManager.updateAppWidget(widgetId, views);
				
			}
			else{
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.flashlightwidget);
				views.setOnClickPendingIntent(R.id.WbuttonFlashlight, pIntent);
				views.setImageViewResource(R.id.WbuttonFlashlight, R.drawable.btn_switch_off);
				// Tell the AppWidgetManager to perform an update on the current
				// widget
				appWidgetManager.updateAppWidget(widgetId, views);
				
			}
		}
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive runs first so the base class still dispatches standard widget broadcasts
		// such as updates to onUpdate; only the two UPDATE actions go on to redraw.
		super.onReceive(context, intent);
		if (intent.getAction().equals(UPDATE_WIDGET_OFF) ||
			intent.getAction().equals(UPDATE_WIDGET_ON)) {
			ComponentName thisWidget = new ComponentName(context,
					FlashlightWidgetProvider.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Ids come from the manager rather than the intent, so every placed instance of this
			// provider is redrawn.
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			Intent widgetIntent = new Intent(context,
					FlashlightWidgetservice.class);
			widgetIntent.setAction(ACTION_TOGGLE_LED);
			PendingIntent pIntent = PendingIntent.getService(
					context, 0, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Get all ids
			for (int widgetId : allWidgetIds) {
				boolean isLockscreen = false;
				// if they are lockscreen widgets
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
					if (options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
						isLockscreen = true;
					}
					else {
						isLockscreen = false;
					}
				}
				// set pending intent
				if (isLockscreen) {
				// Get the layout for the widget and attach an onClick listener
					// to the button
					RemoteViews views = new RemoteViews(context.getPackageName(),
							R.layout.flashlightwidget);
					// The click intent is set again because each update replaces the whole
					// RemoteViews; the action then picks the image, ON giving the on switch and
					// OFF the off switch.
					views.setOnClickPendingIntent(R.id.WbuttonFlashlight, pIntent);
					
					if (intent.getAction().equals(UPDATE_WIDGET_ON))
						views.setImageViewResource(R.id.WbuttonFlashlight, R.drawable.btn_switch_on);
					else if (intent.getAction().equals(UPDATE_WIDGET_OFF))
						views.setImageViewResource(R.id.WbuttonFlashlight, R.drawable.btn_switch_off);
					// Tell the AppWidgetManager to perform an update on the current
					// widget
					appWidgetManager.updateAppWidget(widgetId, views);
					
				}
				else{
					RemoteViews views = new RemoteViews(context.getPackageName(),
							R.layout.flashlightwidget);
					views.setOnClickPendingIntent(R.id.WbuttonFlashlight, pIntent);
					if (intent.getAction().equals(UPDATE_WIDGET_ON))
						views.setImageViewResource(R.id.WbuttonFlashlight, R.drawable.btn_switch_on);
					else if (intent.getAction().equals(UPDATE_WIDGET_OFF))
						views.setImageViewResource(R.id.WbuttonFlashlight, R.drawable.btn_switch_off);
					// Tell the AppWidgetManager to perform an update on the current
					// widget
					appWidgetManager.updateAppWidget(widgetId, views);
					
				}
			}
		}
	}
}
