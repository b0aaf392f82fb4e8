/*
 * Drives the history, statistics, education, graph and water-broke screens under Robolectric and
 * checks what each one shows and stores. Contractions are put in place through the shared helpers
 * inherited from Screens, and results are read back through the same data access objects the
 * screens use. Each test builds its activity only after storing its data, because the screens read
 * the stored contractions when they are set up. Dialogs are answered with the inherited choose and
 * ok helpers, which act on the latest dialog shown.
 */
package ch.cynotro.contractions.activity;

import static ch.cynotro.contractions.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import ch.cynotro.android.widget.TimelineView;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.Screens;
import ch.cynotro.contractions.dao.ContractionWriter;
import ch.cynotro.contractions.dao.SettingsDao;
import ch.cynotro.contractions.dao.WaterBrokeDao;
import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.model.Statistics;
import ch.cynotro.contractions.model.WaterBroke;
import ch.cynotro.contractions.widget.DurationGraph;
import ch.cynotro.contractions.widget.IntervalGraph;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MenuScreensTest extends Screens {

	/**
	 * The pattern and locale are fixed so that expected strings do not depend on the machine's
	 * default locale.
	 */
	private final SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.US);

	/**
	 * getDeclaredField finds only fields declared on c itself, not inherited ones, so the caller
	 * passes the declaring class rather than o.getClass(); a renamed field throws
	 * NoSuchFieldException.
	 */
	private static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void topBarStartsAndStopsFromAnyScreen() {
		Activity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		Button start = (Button) h.findViewById(R.id.button_start);
		assertEquals("Start", start.getText().toString());
		start.performClick();
		// The list is newest first, so index 0 is the contraction just started, and it has no stop
		// time while it runs.
		assertNull(dao().getContractions().get(0).getStop());
		assertEquals("Stop", start.getText().toString());
		assertEquals("Duration", text(h.getWindow().getDecorView(), R.id.label_duration));
		start.performClick();
		assertNotNull(dao().getContractions().get(0).getStop());
		assertEquals("Start", start.getText().toString());
		assertEquals("Interval", text(h.getWindow().getDecorView(), R.id.label_duration));
		// The activity reports RESULT_OK once the data has changed.
		assertEquals(Activity.RESULT_OK, shadowOf(h).getResultCode());
		assertEquals(1, ((ListView) h.findViewById(R.id.list)).getAdapter().getCount());

		// Tapping the timeline offers the statistics frames, and the choice is written to the
		// settings at once.
		h.findViewById(R.id.timeline).performClick();
		choose("Last 20 minutes");
		Statistics.StatisticsFrame frame = new SettingsDao(app()).getStatisticsFrame();
		assertEquals(Statistics.StatisticsFrame.FrameType.TIME, frame.type);
		// A time frame keeps its length in the unit of MINUTE, so 20 minutes is stored as 20 *
		// MINUTE.
		assertEquals(20 * MINUTE, frame.value);
	}

	@Test
	public void historyListsEveryContractionNewestFirst() throws Exception {
		store(30, 60).setNote("first");
		Contraction second = store(20, 40);
		Contraction third = store(10, 50);
		third.setNote("third");
		dao().updateContraction(third);
		Activity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = (ListView) h.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// The adapter rows follow newest-first order: position 0 is the third stored contraction,
		// numbered #3, and position 2 is the first.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("#3|" + hms.format(third.getStart()) + "|stopped at " + hms.format(third.getStop()) + "|00:50|third|Interval|10:00|",
				shown(row));
		View oldest = list.getAdapter().getView(2, null, list);
		// The oldest contraction has no earlier one to measure from, so its interval view is
		// hidden but still takes its space.
		assertEquals(View.INVISIBLE, oldest.findViewById(R.id.interval).getVisibility());
		assertTrue(shown(oldest).startsWith("#1|"));

		// tap: edition of that contraction; after an edit the list shows it
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		// In newest-first order, position 1 is the second stored contraction; -1 as the default
		// tells a missing extra apart from a real id.
		Intent edit = shadowOf(h).getNextStartedActivity();
		assertEquals(second.getId(), edit.getLongExtra("contraction_id", -1));
		second.setNote("edited");
		dao().updateContraction(second);
		// Returning RESULT_OK from the edit screen makes the list read the data again, which is
		// why the new note shows without rebuilding the activity.
		shadowOf(h).receiveResult(edit, Activity.RESULT_OK, null);
		assertEquals("edited", text(list.getAdapter().getView(1, null, list), R.id.note));

		// long press: Edit or Delete
		AdapterView.OnItemLongClickListener longClick = list.getOnItemLongClickListener();
		// Position 0 is the newest contraction, third, so deleting it leaves second at the top.
		longClick.onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
		assertEquals(java.util.Arrays.asList("Edit", "Delete"), items());
		choose("Delete");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(second.getId(), list.getAdapter().getItemId(0));
	}

	@Test
	public void statisticsShowFirstLastAndEverySection() throws Exception {
		Contraction first = store(30, 60);
		Contraction previous = store(20, 40);
		Contraction last = store(10, 50);
		Activity s = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
		String shown = shown(s.findViewById(R.id.content));
		assertTrue(shown, shown.startsWith("First contraction|" + hms.format(first.getStart()) + "|Number of contractions|3|"
				+ "Last contraction|Duration|00:50|Interval|"));
		long interval = last.getStart().getTime() - previous.getStop().getTime();
		// The interval in milliseconds is turned into minutes and seconds: for 560000 ms, 560000 /
		// 60000 is 9 and 560 % 60 is 20, giving "09:20".
		assertTrue(shown, shown.contains("|Interval|" + String.format(Locale.US, "%02d:%02d", interval / 60000, interval / 1000 % 60) + "|"));
		int at = 0;
		for (String section : new String[] { "All contractions", "Last hour", "Last 30 minutes", "Last 20 minutes", "Last 20 contractions",
				"Last 10 contractions", "Last 5 contractions", "Last 3 contractions" }) {
			// Searching from the previous match makes the loop also prove that the sections appear
			// in this order; at > 0 holds because the first-contraction lines come before any
			// section.
			at = shown.indexOf("|" + section + "|", at);
			assertTrue(section, at > 0);
		}
		// the last 20 minutes hold the two newest: 45 s on average
		assertTrue(shown, shown.contains("|Last 20 minutes|Number of contractions|2|Duration|00:45|"));
		// a frame of 3 that holds 3 shows no count
		assertTrue(shown, shown.endsWith("|Last 3 contractions|Duration|00:50|Interval|10:00|"));
	}

	@Test
	public void educationLoadsTheStagesOfLabour() throws Exception {
		Activity e = Robolectric.buildActivity(EducationActivity.class).setup().get();
		String url = shadowOf((WebView) e.findViewById(R.id.content)).getLastLoadedUrl();
		assertEquals("file:///android_asset/education.html", url);
		try (InputStream in = app().getAssets().open("education.html")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token.
			String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			assertTrue(page.contains("Early labour") && page.contains("Active labour") && page.contains("Transition"));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void graphScreenDrawsTheStoredContractions() throws Exception {
		store(30, 60);
		store(10, 50);
		ContractionActivity main = Robolectric.buildActivity(ContractionActivity.class).setup().get();
		// The graph screen is opened through the main screen so that it gets the same intent the
		// app itself sends.
		main.startGraphActivity();
		Intent intent = shadowOf(main).getNextStartedActivity();
		Activity g = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
		for (int id : new int[] { R.id.graph_duration, R.id.graph_interval }) {
			View graph = g.findViewById(id);
			Class<?> c = id == R.id.graph_duration ? DurationGraph.class : IntervalGraph.class;
			// Both graphs must hold the two stored contractions.
			assertEquals(2, ((List<Contraction>) field(graph, c, "contractions")).size());
		}
		assertEquals(2, ((List<Date>) field(g.findViewById(R.id.timeline), TimelineView.class, "starts")).size());
		// The timeline spans 60 * MINUTE.
		assertEquals(60 * MINUTE, field(g.findViewById(R.id.timeline), TimelineView.class, "duration"));
	}

	@Test
	public void waterBrokeScreenMovesTheTime() {
		WaterBrokeActivity w = Robolectric.buildActivity(WaterBrokeActivity.class).setup().get();
		View root = w.getWindow().getDecorView();
		assertEquals("Today", text(root, R.id.start_date));
		Date shown = (Date) new Date();
		String before = text(root, R.id.start_time);
		// HH:mm:ss is zero-padded, so string order matches time order within a day; the 2 s margin
		// allows for the time passing between building the screen and reading the clock here.
		assertTrue(before.compareTo(hms.format(new Date(shown.getTime() - 2000))) >= 0);

		// minus, then quick repeats: 1 s, then 5 s and 10 s, each on a multiple of the step
		View minus = w.findViewById(R.id.button_time_minus);
		minus.performClick();
		minus.performClick();
		minus.performClick();
		String after = text(root, R.id.start_time);
		// After the quick repeats the time must be earlier and end on a zero second digit, as the
		// larger steps land on multiples of their size.
		assertTrue(before + " -> " + after, after.endsWith("0") && after.compareTo(before) < 0);
		w.findViewById(R.id.button_time_plus).performClick();
		assertTrue(text(root, R.id.start_time).compareTo(after) > 0);

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		w.findViewById(R.id.start_date).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
				yesterday.get(Calendar.DAY_OF_MONTH));
		// Confirming the date opens the time dialog next, so the second latest dialog is a
		// TimePickerDialog.
		ok();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 30);
		ok();
		assertEquals("Yesterday", text(root, R.id.start_date));
		// Only the hour and minute are set by the time dialog; the seconds stay as they were.
		assertTrue(text(root, R.id.start_time).startsWith("07:30:"));
	}

	@Test
	public void waterBrokeKeepsTheTypedNoteAndAPickedDayThroughARotation() {
		ActivityController<WaterBrokeActivity> w = Robolectric.buildActivity(WaterBrokeActivity.class).setup();
		w.get().findViewById(R.id.start_date).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, Calendar.JANUARY, 31);
		ok();
		// The first ok confirms the date and the second the time dialog that follows it.
		ok();
		((EditText) w.get().findViewById(R.id.note)).setText("clear");
		// A time step must not reset the note that was typed.
		w.get().findViewById(R.id.button_time_plus).performClick();
		assertEquals("clear", text(w.get().getWindow().getDecorView(), R.id.note));
		// recreate runs a configuration change, so the picked date and typed note must survive the
		// saved instance state.
		w.recreate();
		assertEquals("31.01.2026", text(w.get().getWindow().getDecorView(), R.id.start_date));
		assertEquals("clear", text(w.get().getWindow().getDecorView(), R.id.note));
	}

	@Test
	public void aStoredWaterBrokeOpensAndExportsAsCsv() throws Exception {
		WaterBrokeDao waterBrokes = new WaterBrokeDao(app());
		// Calendar months are zero-based; DECEMBER with day 1 and 10:00:00 gives the values the
		// screen is expected to show.
		waterBrokes.createWaterBroke(new GregorianCalendar(2026, Calendar.DECEMBER, 1, 10, 0, 0).getTime());
		// The extra keeps the name contraction_id even for a water broke; id 0 is the one just
		// created.
		Activity w = Robolectric.buildActivity(WaterBrokeActivity.class, new Intent().putExtra("contraction_id", 0)).setup().get();
		assertEquals("01.12.2026", text(w.getWindow().getDecorView(), R.id.start_date));
		assertEquals("10:00:00", text(w.getWindow().getDecorView(), R.id.start_time));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ContractionWriter(app(), out).writeWaterBrokes();
		// An empty note still leaves the trailing comma, so each line keeps three fields.
		assertEquals("id,date,note\n0,2026-12-01 10:00:00,\n", out.toString("UTF-8"));
		String line = waterBrokes.getCsvLineForWaterBroke(new WaterBroke(new Date(), "at home, at ten")).trim();
		// A note with a comma must come back whole, so the line writer and reader must agree on
		// how the note is delimited.
		assertEquals("at home, at ten", waterBrokes.getWaterBrokeForCsvLine(line).getNote());
	}
}
