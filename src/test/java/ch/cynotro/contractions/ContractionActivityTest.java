/*
 * Robolectric tests of the main contraction screen. They cover the empty state, starting and
 * stopping with a tap, the running timer and the averages over the statistics frame. They also
 * cover contractions kept after the activity is destroyed, and text that must fit one line under
 * native graphics. Contractions are stored ahead through Screens.store, and the shown texts are
 * compared with values computed from the stored dates.
 */
package ch.cynotro.contractions;

import static ch.cynotro.contractions.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ch.cynotro.contractions.activity.ContractionActivity;
import ch.cynotro.contractions.activity.EditionActivity;
import ch.cynotro.contractions.dao.ContractionDao;
import ch.cynotro.contractions.model.Contraction;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class ContractionActivityTest extends Screens {

	/**
	 * Times on screen are compared in this HH:mm:ss form. The US locale keeps the digits ASCII.
	 */
	private final SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.US);

	/**
	 * Minutes and seconds of a span, with minutes not wrapped at 60. For example, 61500 ms gives
	 * "01:01".
	 */
	private static String mmss(long millis) {
		return String.format(Locale.US, "%02d:%02d", millis / 60000, millis / 1000 % 60);
	}

	private Activity start() {
		return Robolectric.buildActivity(ContractionActivity.class).setup().get();
	}

	@Test
	public void startShowsAnEmptyMainScreen() {
		Activity a = start();
		assertEquals("tap to start", text(a.getWindow().getDecorView(), R.id.label_tap));
		assertEquals("0", text(a.getWindow().getDecorView(), R.id.value_contractions));
		// With no contractions, the count reads 0 and the duration and interval rows are hidden.
		assertEquals(View.GONE, a.findViewById(R.id.value_duration).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.value_interval).getVisibility());
	}

	@Test
	public void tapStartsAndStopsAndAveragesOverTheFrame() throws Exception {
		// an earlier contraction, 5 minutes ago for 60 s, and one outside the default hour
		store(90, 40);
		store(5, 60);
		Activity a = start();
		View main = a.findViewById(R.id.layout_mainbutton);
		View root = a.getWindow().getDecorView();

		main.performClick();
		// The newest contraction is at index 0, and the one just started has no stop yet.
		Contraction running = dao().getContractions().get(0);
		assertNull(running.getStop());
		assertEquals("tap to stop", text(root, R.id.label_tap));
		assertEquals("Duration", text(root, R.id.value_type));
		assertEquals(hms.format(running.getStart()), text(root, R.id.value_start));
		// The sleep lets real time pass; idle then runs the timer ticks that fell due on the main
		// looper.
		Thread.sleep(1300);
		idle();
		// the timer shows its last tick, at most 200 ms old
		long elapsed = System.currentTimeMillis() - running.getStart().getTime();
		String timer = text(root, R.id.timeview);
		// Two readings are accepted. For example, at 2100 ms elapsed, "00:02" passes and so does
		// "00:01", from 1800 ms, for a tick taken just before the second boundary.
		assertTrue(timer, timer.equals(mmss(elapsed)) || timer.equals(mmss(elapsed - 300)));

		main.performClick();
		Contraction stopped = dao().getContractions().get(0);
		assertNotNull(stopped.getStop());
		assertEquals(hms.format(stopped.getStop()), text(root, R.id.value_end));
		assertEquals("Interval", text(root, R.id.value_type));
		assertEquals("tap to start", text(root, R.id.label_tap));
		// the two in the last hour count: durations 60 s and about 1 s; the interval also reaches
		// back to the contraction just before the frame
		List<Contraction> all = dao().getContractions();
		// This is the summed duration of the two in the frame: 60000 ms for the stored one plus
		// the span just tapped.
		long duration = 60000 + stopped.getStop().getTime() - stopped.getStart().getTime();
		assertEquals("2", text(root, R.id.value_contractions));
		assertEquals(mmss(duration / 2), text(root, R.id.value_duration));
		// The list runs newest first, so index 0 is the tapped one and index 2 is the one from 90
		// minutes ago. Two intervals lie between them.
		assertEquals(mmss((all.get(0).getStart().getTime() - all.get(2).getStart().getTime()) / 2), text(root, R.id.value_interval));
	}

	@Test
	public void contractionsOutliveTheApp() {
		ActivityController<ContractionActivity> first = Robolectric.buildActivity(ContractionActivity.class).setup();
		first.get().findViewById(R.id.layout_mainbutton).performClick();
		first.get().findViewById(R.id.layout_mainbutton).performClick();
		// The whole lifecycle down to destroy runs before the store is read again.
		first.pause().stop().destroy();

		// a new process reads the stored preferences afresh
		List<Contraction> stored = new ContractionDao(app()).getContractions();
		assertEquals(1, stored.size());
		// Two clicks give exactly one contraction, and it is stopped.
		assertNotNull(stored.get(0).getStop());
		assertEquals("1", text(start().getWindow().getDecorView(), R.id.value_contractions));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMainAndEditionScreensFitANarrowPhone() throws Exception {
		store(50, 47);
		store(30, 33);
		// Three stored contractions make the interval row show a value.
		Contraction last = store(8, 27);
		Activity a = start();
		idle();
		assertEquals(1, ((TextView) a.findViewById(R.id.value_interval)).getLineCount());
		// EditionActivity takes the contraction to edit from the "contraction_id" extra.
		Activity e = Robolectric.buildActivity(EditionActivity.class, new Intent().putExtra("contraction_id", last.getId())).setup().get();
		idle();
		assertEquals(1, ((TextView) e.findViewById(R.id.start_time)).getLineCount());
	}
}
