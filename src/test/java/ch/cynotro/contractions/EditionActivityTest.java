/*
 * Robolectric tests of the edit screen for one contraction. The screen is opened from the main
 * screen's start time, from a menu, or by an intent with "contraction_id". The tests move the
 * start, end and pain with the plus and minus buttons, or set them through the date and time
 * pickers. They then check what is stored after OK or Cancel, and what the main screen shows once
 * the result comes back. Other tests cover showing the time under a summer offset, keeping edits
 * across recreation, and adding a contraction with no id.
 */
package ch.cynotro.contractions;

import static ch.cynotro.contractions.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ch.cynotro.contractions.activity.ContractionActivity;
import ch.cynotro.contractions.activity.EditionActivity;
import ch.cynotro.contractions.model.Contraction;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class EditionActivityTest extends Screens {

	/**
	 * Shown times are compared in this HH:mm:ss form.
	 */
	private final SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.US);

	private Activity edition(Intent intent) {
		// The activity is built and brought to the resumed state with the given intent.
		return Robolectric.buildActivity(EditionActivity.class, intent).setup().get();
	}

	@Test
	public void editSavesStartEndNoteAndPainAndShowsThemOnTheMainScreen() throws Exception {
		store(30, 60);
		Contraction last = store(5, 60);
		Activity main = Robolectric.buildActivity(ContractionActivity.class).setup().get();
		main.findViewById(R.id.value_start).performClick();
		// The intent started by the tap must carry the newest contraction's id. The -1 default
		// makes a missing extra fail.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(last.getId(), intent.getLongExtra("contraction_id", -1));

		Activity e = edition(intent);
		// Two contractions are stored, so the newest one is numbered 2.
		assertEquals("Contraction #2", e.getTitle().toString());
		e.findViewById(R.id.button_start_minus).performClick();
		e.findViewById(R.id.button_duration_plus).performClick();
		e.findViewById(R.id.button_pain_plus).performClick();
		e.findViewById(R.id.button_pain_plus).performClick();
		((EditText) e.findViewById(R.id.note)).setText("strong");
		withText(e.getWindow().getDecorView(), "OK").performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		assertTrue(e.isFinishing());

		Contraction saved = dao().findContractionById(last.getId());
		// One start-minus step moves the start back by 1000 ms. After the duration-plus step the
		// stop ends 1000 ms later than before.
		assertEquals(last.getStart().getTime() - 1000, saved.getStart().getTime());
		assertEquals(last.getStop().getTime() + 1000, saved.getStop().getTime());
		assertEquals(2, saved.getPain());
		assertEquals("strong", saved.getNote());

		// Handing RESULT_OK back to the main screen must make it show the saved start and end.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(hms.format(saved.getStart()), text(main.getWindow().getDecorView(), R.id.value_start));
		assertEquals(hms.format(saved.getStop()), text(main.getWindow().getDecorView(), R.id.value_end));
	}

	@Test
	public void cancelKeepsTheContraction() throws Exception {
		Contraction last = store(5, 60);
		Activity e = edition(new Intent().putExtra("contraction_id", last.getId()));
		e.findViewById(R.id.button_end_minus).performClick();
		e.findViewById(R.id.button_pain_plus).performClick();
		withText(e.getWindow().getDecorView(), "Cancel").performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
		Contraction kept = dao().findContractionById(last.getId());
		// After Cancel, the end-minus and pain-plus edits are not stored: the stop is unchanged
		// and the pain stays 0.
		assertEquals(last.getStop(), kept.getStop());
		assertEquals(0, kept.getPain());
	}

	@Test
	public void cancelAfterAPickerKeepsTheStoredAndShownContraction() throws Exception {
		Contraction last = store(5, 60);
		long start = last.getStart().getTime();
		ActivityController<ContractionActivity> main = Robolectric.buildActivity(ContractionActivity.class).setup();
		main.get().findViewById(R.id.value_start).performClick();
		// The main screen is paused and stopped while the edit screen is in front, and later
		// restarted.
		main.pause().stop();
		Activity e = edition(shadowOf(main.get()).getNextStartedActivity());
		Calendar earlier = Calendar.getInstance();
		// The target is three minutes before the stored start, so it keeps the start's seconds.
		earlier.setTimeInMillis(start - 3 * MINUTE);
		// A tap on the start time opens the date picker; confirming it opens the time picker.
		e.findViewById(R.id.start_time).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH), earlier.get(Calendar.DAY_OF_MONTH));
		ok();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE));
		ok();
		// The pickers set only date, hour and minute, so the shown time keeps the original
		// seconds.
		assertEquals(hms.format(earlier.getTime()), text(e.getWindow().getDecorView(), R.id.start_time));
		withText(e.getWindow().getDecorView(), "Cancel").performClick();
		main.restart().resume();
		// After Cancel and a restart of the main screen, neither the store nor the main screen
		// shows the picked time.
		assertEquals(start, dao().findContractionById(last.getId()).getStart().getTime());
		assertEquals(hms.format(new Date(start)), text(main.get().getWindow().getDecorView(), R.id.value_start));
	}

	@Test
	public void theEditionScreenShowsTheTimeOfDayOfASummerDay() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is swapped to one with a summer offset and restored in finally, so
		// later tests see the JVM's own default.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
		try {
			Contraction c = new Contraction();
			c.setStart(new GregorianCalendar(2026, Calendar.JULY, 15, 10, 0, 0).getTime());
			c.setStop(new Date(c.getStart().getTime() + MINUTE));
			dao().createContraction(c);
			Activity e = edition(new Intent().putExtra("contraction_id", c.getId()));
			// The start and end are shown as local wall-clock time, one minute apart.
			assertEquals("10:00:00", text(e.getWindow().getDecorView(), R.id.start_time));
			assertEquals("10:01:00", text(e.getWindow().getDecorView(), R.id.end_time));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aRotatedScreenShowsItsEdits() throws Exception {
		Contraction c = store(5, 60);
		ActivityController<EditionActivity> e = Robolectric.buildActivity(EditionActivity.class, new Intent().putExtra("contraction_id", c.getId())).setup();
		e.get().findViewById(R.id.button_pain_plus).performClick();
		// recreate rebuilds the activity as a rotation does, and the pain raised once before it
		// must still read 1.
		e.recreate();
		assertEquals("1", text(e.get().getWindow().getDecorView(), R.id.pain));
	}

	@Test
	public void startAndEndOpenTheDateThenTheTimePicker() throws Exception {
		Contraction last = store(5, 60);
		Activity e = edition(new Intent().putExtra("contraction_id", last.getId()));
		Calendar day = Calendar.getInstance();
		day.setTime(last.getStart());
		// One day before the stored start, so the date label reads "Yesterday".
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Each of these three views must open the same date-then-time picker chain for the start.
		for (int id : new int[] { R.id.label_start, R.id.start_time, R.id.start_date }) {
			e.findViewById(id).performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			ok();
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(8, 15);
			ok();
			// Only hour and minute are picked, so the seconds may be anything after "08:15:".
			assertTrue(text(e.getWindow().getDecorView(), R.id.start_time).startsWith("08:15:"));
			assertEquals("Yesterday", text(e.getWindow().getDecorView(), R.id.start_date));
		}
		// The end label opens the same chain for the end.
		e.findViewById(R.id.label_end).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		ok();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 16);
		ok();
		assertTrue(text(e.getWindow().getDecorView(), R.id.end_time).startsWith("08:16:"));
		assertEquals("Yesterday", text(e.getWindow().getDecorView(), R.id.end_date));
	}

	@Test
	public void addManuallyStoresANewContraction() throws Exception {
		Activity main = Robolectric.buildActivity(ContractionActivity.class).setup().get();
		main.findViewById(R.id.button_menu).performClick();
		choose("Add manually");
		// The intent is taken from the main screen and passed on to build the edit screen.
		Intent intent = shadowOf(main).getNextStartedActivity();
		Activity e = edition(intent);
		// quick repeats on a new contraction grow the step: 1 s, then 2 s and 5 s, each on a multiple of it
		View startMinus = e.findViewById(R.id.button_start_minus);
		// These three repeats take the start back in steps of 1 s, 2 s and 5 s.
		startMinus.performClick();
		startMinus.performClick();
		startMinus.performClick();
		((EditText) e.findViewById(R.id.note)).setText("by hand");
		withText(e.getWindow().getDecorView(), "OK").performClick();

		Contraction added = dao().getContractions().get(0);
		// Exactly one contraction is stored, and it holds the typed note.
		assertEquals(1, dao().getContractionCount());
		assertEquals("by hand", added.getNote());
		// The last 5 s step leaves the start on a multiple of 5000 ms.
		assertEquals(0, added.getStart().getTime() % 5000);
		long moved = added.getStop().getTime() - added.getStart().getTime();
		// the start lands in (now - 15 s, now - 8 s], the stop is stored to the second
		assertTrue("moved " + moved, moved > 7000 && moved < 15000);

		// Once the result reaches the main screen, it counts the new contraction.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals("1", text(main.getWindow().getDecorView(), R.id.value_contractions));
	}
}
