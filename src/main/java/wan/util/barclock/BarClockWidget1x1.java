/*
 * Shows a home-screen widget whose icon toggles the "key_barclock_on" preference and displays
 * icon_on or icon_off to match. A tap broadcasts actionClick back to this provider. onReceive then
 * flips the flag and mirrors it into the config screen's checkbox when that checkbox exists. It
 * also stops or starts BarClockService, then calls onUpdate to redraw every instance. onUpdate
 * rebuilds the views, reattaches the click intent and picks the icon from the same preference,
 * which counts as on when unset.
 */
package wan.util.barclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class BarClockWidget1x1 extends AppWidgetProvider {

	String actionClick = "wan.util.barclock.ACTION_CLICK";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		if (intent.getAction().equals(actionClick)) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			// An unset flag reads as true, matching onUpdate, so the first tap on a fresh install
			// turns the clock off.
			boolean on = pref.getBoolean("key_barclock_on", true);
			if(on) {
				// button를 직접 안눌러도 widget으로 작동해야 함
				editor.putBoolean("key_barclock_on", false);
				editor.commit();
				CheckBoxPreference clockOnPref = BarClockConfigActivity.clockOnPref;
				if(clockOnPref != null)
					clockOnPref.setChecked(false);
				// The service is stopped only when the shake and switch options are also off; both
				// count as off when unset.
				if(!pref.getBoolean("key_barclock_shake_on", false) &&
				   !pref.getBoolean("key_barclock_switch_on", false)) {
					Intent i = new Intent(context, BarClockService.class);
					context.stopService(i);
				}
			}
			else {
				editor.putBoolean("key_barclock_on", true);
				editor.commit();
				CheckBoxPreference clockOnPref = BarClockConfigActivity.clockOnPref;
				if(clockOnPref != null)
					clockOnPref.setChecked(true);
				// startService is skipped while BarClockService.appContext is non-null.
				if(BarClockService.appContext == null) {
					Intent i = new Intent(context, BarClockService.class);
					context.startService(i);
				}
			}
			// update widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Every instance of this provider is redrawn, not only the tapped one, so all of them
			// show the new state.
			int[] appWidgetIds = 
				appWidgetManager.getAppWidgetIds(new ComponentName(context, BarClockWidget1x1.class));
			onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews updateViews = 
			new RemoteViews(context.getPackageName(), R.layout.barclock_widget1x1);
		Intent intent = new Intent(context, BarClockWidget1x1.class);
		intent.setAction(actionClick);
		PendingIntent pendingIntent =
			PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.icon, pendingIntent);
		for(int appWidgetId : appWidgetIds) {
			int resId = R.drawable.icon_off;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			if(pref.getBoolean("key_barclock_on", true))
				resId = R.drawable.icon_on;
			updateViews.setImageViewResource(R.id.icon, resId);
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
	}
}
