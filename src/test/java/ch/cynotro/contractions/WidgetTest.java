/*
 * Robolectric tests of MainActivity's start/stop button and list, of TimeView's static list of
 * ticking views, and of the home-screen widget. The widget tests place a widget through the
 * AppWidgetManager shadow and trigger a refresh. They then read the widget's time text, the alarm
 * it schedules for the next tick, and the intent a tap on it starts.
 */
package ch.cynotro.contractions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import ch.cynotro.android.widget.TimeView;
import ch.cynotro.contractions.activity.ContractionActivity;
import ch.cynotro.contractions.activity.MainActivity;
import ch.cynotro.contractions.model.Contraction;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends Screens {

	/**
	 * The shadow wraps the manager for app(), so widgets created through it are the ones
	 * AppwidgetProvider updates.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void mainActivityStartsAndStops() {
		Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button button = (Button) m.findViewById(R.id.start_button);
		ListView list = (ListView) m.findViewById(R.id.list);
		assertEquals("Start", button.getText().toString());
		button.performClick();
		// The first click starts a contraction with no stop and adds one row.
		assertEquals("Stop", button.getText().toString());
		assertNull(dao().getContractions().get(0).getStop());
		assertEquals(1, list.getAdapter().getCount());
		button.performClick();
		Contraction stopped = dao().getContractions().get(0);
		assertNotNull(stopped.getStop());
		assertEquals("Start", button.getText().toString());
		// The second click stops the same contraction, so there is still one row.
		assertEquals(1, list.getAdapter().getCount());
		long duration = stopped.getStop().getTime() - stopped.getStart().getTime();
		// The time reads as mm:ss of the stored span; for example, 1500 ms shows "00:01".
		assertEquals(String.format("%02d:%02d", duration / 60000, duration / 1000 % 60), text(m.getWindow().getDecorView(), R.id.time));
	}

	@Test
	public void aStoppedRowKeepsItsDurationAfterHomeAndBackAndStoppedScreensStopTicking() throws Exception {
		// TimeView keeps its ticking views in a private static list, read here through reflection
		// and emptied first.
		Field views = TimeView.class.getDeclaredField("TIME_VIEWS");
		views.setAccessible(true);
		List<?> ticking = (List<?>) views.get(null);
		ticking.clear();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Button button = (Button) c.get().findViewById(R.id.start_button);
		ListView list = (ListView) c.get().findViewById(R.id.list);
		button.performClick();
		idle();
		// a phone binds the running row again on every layout
		c.pause().stop().start().resume();
		idle();
		button.performClick();
		idle();
		String row = text(list.getChildAt(0), R.id.duration);
		Thread.sleep(2100);
		idle();
		// After 2.1 s of real time and a looper run, the stopped row shows the same text, so it no
		// longer ticks.
		assertEquals(row, text(list.getChildAt(0), R.id.duration));
		c.pause().stop();
		// Once the screen is stopped, none of its time views stay in the ticking list.
		assertEquals(0, ticking.size());
	}

	@Test
	public void widgetShowsTheNewestDurationAndRefreshesWhenAScreenStops() throws Exception {
		int id = widgets.createWidget(AppwidgetProvider.class, R.layout.appwidget);
		store(10, 65);
		ActivityController<ContractionActivity> main = Robolectric.buildActivity(ContractionActivity.class).setup();
		// Stopping the screen refreshes the widget, which shows the newest duration of 65 s as
		// "00:01:05".
		main.pause().stop();
		idle();
		assertEquals("00:01:05", text(widgets.getViewFor(id), R.id.time));
		assertNull("a stopped contraction needs no tick", alarms().getNextScheduledAlarm());

		// A running contraction started 90 s ago shows "00:01:30", or ":31" if a second passes
		// before refreshWidgets.
		store(1.5, -1);
		AppwidgetProvider.refreshWidgets(app());
		idle();
		String shown = text(widgets.getViewFor(id), R.id.time);
		assertTrue(shown, shown.matches("00:01:3[01]"));
		ShadowAlarmManager.ScheduledAlarm tick = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, tick.getType());
		// The next tick is an RTC alarm about one second from now; 500 ms of slack covers the
		// test's own delay.
		assertTrue(Math.abs(tick.getTriggerAtMs() - System.currentTimeMillis() - 1000) < 500);
		assertEquals(AppwidgetProvider.WIDGET_UPDATE, shadowOf(tick.operation).getSavedIntent().getAction());
	}

	@Test
	public void aPlacedWidgetShowsTheNewestDurationAndOpensMainActivity() throws Exception {
		store(20, 30);
		store(10, 65);
		widgets.setAllowedToBindAppWidgets(true);
		ComponentName provider = new ComponentName(app(), AppwidgetProvider.class);
		// Binding needs the permission flag set just above; id 42 is then attached to the
		// provider.
		assertTrue(AppWidgetManager.getInstance(app()).bindAppWidgetIdIfAllowed(42, provider));
		// This update broadcast is what a launcher sends when a widget is placed.
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 42 }));
		idle();
		// Of the two stored, the widget shows the newest, 10 minutes ago with 65 s, not the 30 s
		// one.
		assertEquals("00:01:05", text(widgets.getViewFor(42), R.id.time));
		widgets.getViewFor(42).findViewById(R.id.appwidget).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void widgetTapOpensMainActivity() {
		int id = widgets.createWidget(AppwidgetProvider.class, R.layout.appwidget);
		// A refresh with nothing stored still sets the tap action.
		AppwidgetProvider.refreshWidgets(app());
		idle();
		View widget = widgets.getViewFor(id);
		widget.findViewById(R.id.appwidget).performClick();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(app().getPackageName() + "://widget/id/" + id, opened.getDataString());
	}
}
