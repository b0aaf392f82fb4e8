/*
 * Robolectric tests of the main screen's list dialogs. The long-press menu is checked against the
 * stored state: none, stopped, running, recently stopped. Each menu item is checked for the screen
 * it opens or the change it makes to the store. Other tests cover the chooser for the averaging
 * frame and the water-broke button that writes a time to preferences.
 */
package ch.cynotro.contractions;

import static ch.cynotro.contractions.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import ch.cynotro.contractions.activity.ContractionActivity;
import ch.cynotro.contractions.activity.EditionActivity;
import ch.cynotro.contractions.activity.EducationActivity;
import ch.cynotro.contractions.activity.HistoryActivity;
import ch.cynotro.contractions.activity.SettingsActivity;
import ch.cynotro.contractions.activity.StatisticsActivity;
import ch.cynotro.contractions.dao.SettingsDao;
import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.model.Statistics;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuTest extends Screens {

	private final SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.US);

	private Activity start() {
		return Robolectric.buildActivity(ContractionActivity.class).setup().get();
	}

	/**
	 * A long click on the main button opens a list dialog, and items reads its entries.
	 */
	private List<String> longPressMenu(Activity a) {
		a.findViewById(R.id.layout_mainbutton).performLongClick();
		return items();
	}

	/**
	 * Opens the menu, taps the item, and returns the class of the activity that was started, or
	 * null if none was.
	 */
	private Class<?> startedBy(Activity a, String item) {
		a.findViewById(R.id.button_menu).performClick();
		choose(item);
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : shadowOf(next).getIntentClass();
	}

	@Test
	public void menuFollowsTheState() throws Exception {
		// With nothing stored, only the three general entries are offered.
		assertEquals(Arrays.asList("Education", "Settings", "Add manually"), longPressMenu(start()));
		Contraction first = store(30, 60);
		// With one stopped contraction, Delete, History and Statistics appear. There is no Merge,
		// as there is no earlier contraction.
		assertEquals(Arrays.asList("Delete", "History", "Statistics", "Education", "Settings", "Add manually"), longPressMenu(start()));
		store(1, -1);
		// A running newest contraction offers Undo start and Merge, and drops Delete and Add
		// manually.
		assertEquals(Arrays.asList("Undo start", "Merge with previous", "History", "Statistics", "Education", "Settings"), longPressMenu(start()));
		dao().deleteContraction(first);
		// With only the running one left, Merge disappears.
		assertEquals(Arrays.asList("Undo start", "History", "Statistics", "Education", "Settings"), longPressMenu(start()));
		dao().deleteAll();
		store(30, 60);
		store(20, 60);
		// store(20, 60) stopped about 19 minutes ago, so Undo stop is not offered first.
		assertEquals("stopped over 10 minutes ago", "Delete", longPressMenu(start()).get(0));
		store(5, 60);
		// A stop about 4 minutes ago brings Undo stop to the front and adds Edit last.
		assertEquals(Arrays.asList("Undo stop", "Delete", "Merge with previous", "Edit last", "History", "Statistics", "Education",
				"Settings", "Add manually"), longPressMenu(start()));
	}

	@Test
	public void menuItemsOpenTheirScreens() throws Exception {
		store(30, 60);
		Contraction last = store(5, 60);
		Activity a = start();
		assertEquals(HistoryActivity.class, startedBy(a, "History"));
		assertEquals(StatisticsActivity.class, startedBy(a, "Statistics"));
		assertEquals(EducationActivity.class, startedBy(a, "Education"));
		assertEquals(SettingsActivity.class, startedBy(a, "Settings"));

		a.findViewById(R.id.button_menu).performClick();
		choose("Edit last");
		// Edit last opens the edit screen for the newest contraction.
		assertEquals(last.getId(), shadowOf(a).getNextStartedActivity().getLongExtra("contraction_id", -1));
		a.findViewById(R.id.button_menu).performClick();
		choose("Add manually");
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(EditionActivity.class.getName(), add.getComponent().getClassName());
		// Add manually opens the edit screen with no contraction id.
		assertFalse(add.hasExtra("contraction_id"));
	}

	@Test
	public void undoStopRunsTheLastContractionAgain() throws Exception {
		store(30, 60);
		Contraction last = store(3, 60);
		Activity a = start();
		a.findViewById(R.id.button_menu).performClick();
		choose("Undo stop");
		// ok confirms the confirmation dialog that the item opens.
		ok();
		Contraction newest = dao().getContractions().get(0);
		// The newest keeps its start but has no stop again, and the screen switches to stopping.
		assertEquals(last.getStart(), newest.getStart());
		assertNull(newest.getStop());
		assertEquals("tap to stop", text(a.getWindow().getDecorView(), R.id.label_tap));
	}

	@Test
	public void undoStartDeletesTheRunningContraction() throws Exception {
		Contraction before = store(30, 60);
		store(1, -1);
		Activity a = start();
		a.findViewById(R.id.button_menu).performClick();
		choose("Undo start");
		ok();
		// The running one is deleted, and the screen falls back to the stopped one before it.
		assertEquals(1, dao().getContractionCount());
		assertEquals(hms.format(before.getStart()), text(a.getWindow().getDecorView(), R.id.value_start));
		assertEquals(hms.format(before.getStop()), text(a.getWindow().getDecorView(), R.id.value_end));
	}

	@Test
	public void mergeFoldsTheNewestIntoTheOneBefore() throws Exception {
		Contraction older = store(30, 60);
		Contraction newest = store(5, 40);
		Activity a = start();
		a.findViewById(R.id.button_menu).performClick();
		choose("Merge with previous");
		ok();
		List<Contraction> stored = dao().getContractions();
		assertEquals(1, stored.size());
		assertEquals(older.getStart(), stored.get(0).getStart());
		// The merged contraction spans from the older start to the newest stop.
		assertEquals(newest.getStop(), stored.get(0).getStop());
		assertEquals(hms.format(newest.getStop()), text(a.getWindow().getDecorView(), R.id.value_end));

		// a running newest leaves the merged one running
		store(2, -1);
		a = start();
		a.findViewById(R.id.button_menu).performClick();
		choose("Merge with previous");
		ok();
		stored = dao().getContractions();
		assertEquals(1, stored.size());
		assertEquals(older.getStart(), stored.get(0).getStart());
		// Merging with a running newest gives a merged contraction with no stop.
		assertNull(stored.get(0).getStop());
		assertEquals("tap to stop", text(a.getWindow().getDecorView(), R.id.label_tap));
	}

	@Test
	public void averageTapChoosesTheFrame() throws Exception {
		// This stores five contractions. i = 1 gives one 50 minutes ago lasting 10 s; i = 5 gives
		// one 10 minutes ago lasting 50 s. All five fall in the last hour.
		for (int i = 1; i <= 5; i++) store(60 - 10 * i, 10 * i);
		Activity a = start();
		View root = a.getWindow().getDecorView();
		assertEquals("5", text(root, R.id.value_contractions));
		a.findViewById(R.id.value_average).performClick();
		choose("Last 3 contractions");
		Statistics.StatisticsFrame frame = new SettingsDao(app()).getStatisticsFrame();
		// Choosing "Last 3 contractions" stores a NUMBER frame of value 3 in the settings.
		assertEquals(Statistics.StatisticsFrame.FrameType.NUMBER, frame.type);
		assertEquals(3, frame.value);
		assertEquals("last 3 contractions", text(root, R.id.value_average));
		// the count equals the frame and is hidden; durations 30, 40 and 50 s
		assertEquals(View.GONE, a.findViewById(R.id.value_contractions).getVisibility());
		// The three newest last 30, 40 and 50 s, so the average is 40 s.
		assertEquals("00:40", text(root, R.id.value_duration));

		// while a contraction runs the frame stays
		store(0.5, -1);
		a = start();
		a.findViewById(R.id.value_average).performClick();
		// While one runs, the tap opens no chooser, so the newest dialog is the earlier, closed
		// one.
		assertFalse(org.robolectric.shadows.ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void waterBrokeButtonStoresTheTime() {
		Activity a = start();
		// Fixed-width "yyyy-MM-dd HH:mm:ss" strings sort in time order, so comparing strings
		// checks that the stored time lies between before and after the tap.
		SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String before = stored.format(new java.util.Date());
		withText(a.getWindow().getDecorView(), "Water broke").performClick();
		// The time goes to the preferences named after the package, under "waterbroke_0".
		String time = app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).getString("waterbroke_0", "");
		assertTrue(time, time.compareTo(before) >= 0 && time.compareTo(stored.format(new java.util.Date())) <= 0);
	}
}
