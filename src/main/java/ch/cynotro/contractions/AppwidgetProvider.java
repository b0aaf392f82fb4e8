/*
 * Drives a home-screen widget that shows how long the latest contraction lasted, or has lasted so
 * far while it runs. Each broadcast to onReceive reloads contractions from the shared DAO and
 * redraws every placed instance on an update action. While the contraction at index 0 has no stop
 * time, onReceive also arms a one-shot alarm that sends WIDGET_UPDATE back here a second later, so
 * the display ticks about once per second. getRemoteViews builds each instance's views and its tap
 * target.
 */
package ch.cynotro.contractions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.widget.RemoteViews;

import ch.cynotro.android.widget.TimeView;
import ch.cynotro.contractions.activity.MainActivity;
import ch.cynotro.contractions.dao.ContractionDao;
import ch.cynotro.contractions.model.Contraction;

import java.util.Calendar;
import java.util.List;

public class AppwidgetProvider extends android.appwidget.AppWidgetProvider {
	private static final boolean LOG = false;

	/**
	 * Action of the self-addressed refresh broadcast; scheduleIntent and refreshWidgets both send
	 * it here, and onReceive handles it like the system update action.
	 */
	public static String WIDGET_UPDATE = "ch.cynotro.contractions.WIDGET_UPDATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

		ContractionDao dao = ContractionsApplication.getInstance().getDao(context);
		List<Contraction> contractions = dao.getContractions();

		// The custom WIDGET_UPDATE and the system's APPWIDGET_UPDATE redraw the widgets. Every
		// action, these included, still reaches super.onReceive at the end.
		if (WIDGET_UPDATE.equals(intent.getAction()) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			for (int appWidgetId : appWidgetIds) {
				RemoteViews views = getRemoteViews(context, appWidgetId);
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
      
		// With no placed instances, or on the disabled action, no alarm is armed, so the
		// per-second cycle ends there; it also ends once the newest contraction gets a stop time.
		if (appWidgetIds.length > 0) {
			if (!AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
				
				//se contractions e' definito
				//se la contraction attuale non e' ancora stop
				//schedula il prossimo 
				if (contractions != null && contractions.size() > 0 && contractions.get(0).getStop()==null) {
					Calendar now = Calendar.getInstance();
					
					long triggerAtTime = now.getTimeInMillis() + 1000;
					
					//introduzione di un differimento di 1000 ms
					scheduleIntent(context, triggerAtTime);
				}
			}
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	private void scheduleIntent(Context context,long triggerAtTime){
		Intent i = new Intent(context, AppwidgetProvider.class);
		i.setAction(WIDGET_UPDATE);
		// Request code 0 with this same intent matches the PendingIntent from the previous tick
		// and FLAG_UPDATE_CURRENT reuses it, so AlarmManager.set replaces a pending alarm instead
		// of adding a second one.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, triggerAtTime, alarmIntent);
	}

	/**
	 * Sends WIDGET_UPDATE explicitly to this receiver; onReceive then redraws and, if a
	 * contraction is running, restarts the per-second alarm.
	 */
	public static void refreshWidgets(Context context){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, AppwidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		Intent intent = new Intent(context, AppwidgetProvider.class);
		intent.setAction(AppwidgetProvider.WIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.sendBroadcast(intent);		
	}
	
	private RemoteViews getRemoteViews(Context context, int appWidgetId) {
		// A per-instance data URI, such as one ending in widget/id/7 for id 7, keeps the activity
		// PendingIntents of different instances apart even though all use request code 0.
		Uri uriData = Uri.withAppendedPath(Uri.parse(context.getPackageName() + "://widget/id/"), String.valueOf(appWidgetId));
		Intent intent = new Intent(context, MainActivity.class);
		intent.setData(uriData);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		ContractionDao dao = ContractionsApplication.getInstance().getDao(context);
		
		List<Contraction> contractions = dao.getContractions();
		long duration = 0;
		// A running latest contraction yields now minus start, so the value grows each tick; one
		// started at 10:00:00 and stopped at 10:00:45 yields 45000 ms; a null or empty list leaves
		// 0.
		if (contractions != null && contractions.size() > 0) {
			Contraction c = contractions.get(0);
			if(c.getStop() == null){
				 duration = System.currentTimeMillis() - c.getStart().getTime();
			}else{
				duration = c.getStop().getTime() - c.getStart().getTime(); 
			}
		}
		Spannable time = TimeView.getSpannable(duration, null, null);

		views.setTextViewText(R.id.time, time);
		views.setOnClickPendingIntent(R.id.appwidget, pendingIntent);

		return views;
	}
}
