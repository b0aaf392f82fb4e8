/*
 * Drives the settings screen, the CSV backup and the CSV import under Robolectric and checks both
 * the visible result and what ends up stored. Settings rows are found by their visible title and
 * clicked through their parent row. Import runs asynchronously, so the import tests poll the
 * activity with waitFor while the main looper is run, instead of checking right after a click.
 * Import files are written to a temporary folder that the file picker can also browse, since the
 * picker test walks down to it from the top directory.
 */
package ch.cynotro.contractions.activity;

import static ch.cynotro.contractions.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;

import ch.cynotro.android.FilePickerActivity;
import ch.cynotro.contractions.ContractionsApplication;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.Screens;
import ch.cynotro.contractions.dao.SettingsDao;
import ch.cynotro.contractions.dao.WaterBrokeDao;
import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.model.Statistics;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsImportTest extends Screens {

	/**
	 * Placing the folder under /tmp lets the file picker reach it by walking from the tmp
	 * directory to the folder's own name.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder(new File("/tmp"));

	private final SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private Activity settings() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Taps the settings row that shows the given title. */
	private void tapRow(Activity s, String title) {
		// withText returns the view showing the title; its parent is the row that takes the click.
		View row = withText(s.findViewById(R.id.content), title);
		assertNotNull(title, row);
		((View) row.getParent()).performClick();
		// Idling runs whatever the click posted, such as a dialog or a started activity, before
		// the test reads it.
		idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times at 10 ms, about 5 s, running the looper each round so work
		// posted back to the main thread can finish.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	@Test
	public void keepScreenOnIsStoredAndKeepsTheTimerScreensOn() {
		Activity s = settings();
		CheckBox box = null;
		ViewGroup content = (ViewGroup) s.findViewById(R.id.content);
		// The checkbox sits one level down inside a row, so only direct child groups of the
		// content are searched; the first checkbox found is used.
		for (int i = 0; i < content.getChildCount() && box == null; i++) {
			if (content.getChildAt(i) instanceof ViewGroup) {
				ViewGroup row = (ViewGroup) content.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++) if (row.getChildAt(j) instanceof CheckBox) box = (CheckBox) row.getChildAt(j);
			}
		}
		assertFalse(box.isChecked());
		box.performClick();
		// The false default makes the check fail if the key was never written.
		assertTrue(new SettingsDao(app()).getBoolean(SettingsDao.SETTINGS_KEEP_SCREEN_ON, false));
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		for (Class<? extends Activity> screen : new Class[] { ContractionActivity.class, HistoryActivity.class }) {
			Activity a = Robolectric.buildActivity(screen).setup().get();
			// Both timer screens must add FLAG_KEEP_SCREEN_ON when they are created.
			assertTrue(screen.getSimpleName(), (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		}
	}

	@Test
	public void timeFrameRowShowsAndChangesTheFrame() {
		Activity s = settings();
		// "1 hour" is the row summary shown before any frame has been chosen.
		assertNotNull(withText(s.findViewById(R.id.content), "1 hour"));
		tapRow(s, "Time frame");
		choose("Last 5 contractions");
		Statistics.StatisticsFrame frame = new SettingsDao(app()).getStatisticsFrame();
		assertEquals(Statistics.StatisticsFrame.FrameType.NUMBER, frame.type);
		// A number frame stores a count of contractions, here 5, not a time.
		assertEquals(5, frame.value);
		// The row summary follows the new choice without reopening the screen.
		assertNotNull(withText(s.findViewById(R.id.content), "last 5"));
	}

	@Test
	public void backupByEmailAttachesTheCsvThatTheProviderWrites() throws Exception {
		Contraction first = store(30, 60);
		// The note holds a comma and quotes so the expected CSV checks the quoting.
		first.setNote("first, \"quoted\"");
		dao().updateContraction(first);
		Contraction second = store(10, 45);
		Activity s = settings();
		tapRow(s, "Backup by email");
		// The email is sent through a chooser, so the send intent is read from the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Contractions from " + Build.MANUFACTURER + " " + Build.MODEL, email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("2 contractions are attached as a CSV file.", email.getStringExtra(Intent.EXTRA_TEXT));
		Uri uri = email.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is a content URI naming a file stamped with the date and time of the
		// backup.
		assertTrue(uri.toString(), uri.toString().matches("content://ch\\.cynotro\\.contractions/contractions_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.csv"));

		// Opening the URI through the content resolver is what makes the provider write the CSV.
		try (InputStream in = app().getContentResolver().openInputStream(uri)) {
			String csv = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			// Every field is quoted, inner quotes are escaped with a backslash, and rows follow
			// newest-first order, so id 1 comes before id 0.
			assertEquals("\"id\",\"Start\",\"Stop\",\"Note\"\n"
					+ "\"1\",\"" + stored.format(second.getStart()) + "\",\"" + stored.format(second.getStop()) + "\",\"\"\n"
					+ "\"0\",\"" + stored.format(first.getStart()) + "\",\"" + stored.format(first.getStop()) + "\",\"first, \\\"quoted\\\"\"\n", csv);
		}
	}

	@Test
	public void aBackupLineReadsBackAsItsContraction() throws Exception {
		Contraction done = store(30, 60);
		done.setNote("it's, \"done\"");
		dao().updateContraction(done);
		store(5, -1);
		for (Contraction c : dao().getContractions()) {
			// Each contraction, including the second stored one, must survive a write to a CSV
			// line and a read back field for field.
			Contraction read = dao().getContractionForCsvLine(dao().getCsvLineForContraction(c));
			assertEquals(c.getId(), read.getId());
			assertEquals(c.getStart(), read.getStart());
			assertEquals(c.getStop(), read.getStop());
			assertEquals(c.getNote(), read.getNote());
		}
		// Newest first, index 1 is the first stored contraction, whose note must come back with
		// its apostrophe, comma and quotes.
		assertEquals("it's, \"done\"", dao().getContractions().get(1).getNote());
	}

	@Test
	public void deleteAllDataAsksFirst() throws Exception {
		store(10, 45);
		new WaterBrokeDao(app()).createWaterBroke(new Date());
		Activity s = settings();
		tapRow(s, "Delete all data");
		// The negative button must leave the data untouched.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, dao().getContractionCount());
		tapRow(s, "Delete all data");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, dao().getContractionCount());
		// Water broke entries live in the shared preferences named after the package, so removal
		// is checked by the key of entry 0.
		assertFalse(app().getSharedPreferences(app().getPackageName(), 0).contains("waterbroke_0"));
		assertEquals("Start", text(s.getWindow().getDecorView(), R.id.button_start));
		// The top bar of the settings screen resets too: Start label and an empty timer.
		assertEquals("", text(s.getWindow().getDecorView(), R.id.timeview));
	}

	@Test
	public void demoDatasetOnlyOnATestDevice() throws Exception {
		// The flag is a static value shared by all tests, so it must start false and be restored.
		assertFalse(ContractionsApplication.IS_TESTDEVICE);
		// Without the flag the demo row must not be shown at all.
		assertNull(withText(settings().findViewById(R.id.content), "Generate demo dataset"));
		Contraction mine = store(10, 45);
		ContractionsApplication.IS_TESTDEVICE = true;
		try {
			tapRow(settings(), "Generate demo dataset");
		} finally {
			// Resetting in finally keeps later tests from seeing the flag even when the tap fails.
			ContractionsApplication.IS_TESTDEVICE = false;
		}
		List<Contraction> demo = dao().getContractions();
		assertTrue(demo.size() > 10);
		// No start equal to the one stored before shows the demo data replaced it rather than
		// adding to it.
		for (Contraction c : demo) assertNotEquals(mine.getStart(), c.getStart());
		// The newest demo contraction must end within 5 s of now.
		assertTrue(System.currentTimeMillis() - demo.get(0).getStop().getTime() < 5000);
		assertEquals("Demo contractions successfully created", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importRowPicksAFileAndOpensTheImport() throws Exception {
		File csv = folder.newFile("backup.csv");
		Activity s = settings();
		tapRow(s, "Import CSV file");
		Intent pick = shadowOf(s).getNextStartedActivity();
		assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());

		Activity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
		ListView tree = (ListView) picker.findViewById(R.id.tree);
		// The picker opens at the top directory, so the names lead it down to /tmp, into the
		// temporary folder, and onto the file.
		for (String name : new String[] { "tmp", folder.getRoot().getName(), "backup.csv" }) {
			int at = -1;
			for (int i = 0; i < tree.getAdapter().getCount(); i++) {
				if (name.equals(((File) tree.getAdapter().getItem(i)).getName())) at = i;
			}
			assertTrue(name, at >= 0);
			tree.performItemClick(null, at, tree.getAdapter().getItemId(at));
		}
		// Picking a file, not a directory, finishes the picker with the file's path as its result.
		assertTrue(picker.isFinishing());
		Intent picked = shadowOf(picker).getResultIntent();
		assertEquals(csv.getAbsolutePath(), picked.getStringExtra("path"));

		// Handing the picked path back to settings makes it open the import screen for that file's
		// Uri.
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, picked);
		Intent open = shadowOf(s).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Uri.fromFile(csv), open.getData());
	}

	private Activity importFile(String lines) throws Exception {
		File csv = File.createTempFile("import", ".csv", folder.getRoot());
		// The header names a pain column, so each line carries five fields: id, start, stop, pain
		// and note.
		Files.write(csv.toPath(), ("id,start,stop,pain,note\n" + lines).getBytes(StandardCharsets.UTF_8));
		return Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(csv))).setup().get();
	}

	@Test
	public void importAppendsOrReplacesThenOpensMainActivity() throws Exception {
		store(200, 50);
		// the user comes from the main screen, which has read the stored contractions
		Robolectric.buildActivity(ContractionActivity.class).setup();
		String lines = "0,2026-12-01 10:00:00,2026-12-01 10:01:00,3,first\n1,2026-12-01 10:05:00,2026-12-01 10:05:40,4,second\n";
		final Activity a = importFile(lines);
		waitFor(() -> a.findViewById(R.id.append_button).getVisibility() == View.VISIBLE);
		String found = text(a.getWindow().getDecorView(), R.id.text);
		// The summary counts the contractions found in the file before any button is pressed.
		assertTrue(found, found.matches("(?s).*\\.csv contains\n2 +contractions\nReplace.*"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.replace_button).getVisibility());
		a.findViewById(R.id.append_button).performClick();
		waitFor(() -> a.isFinishing());
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Activity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// The one contraction stored before plus the two appended gives 3.
		assertEquals(3, ((ListView) m.findViewById(R.id.list)).getAdapter().getCount());
		Contraction second = dao().getContractions().get(1);
		assertEquals("2026-12-01 10:05:00", stored.format(second.getStart()));
		// The pain column must be read from the fourth field.
		assertEquals(4, second.getPain());
		assertEquals("second", second.getNote());

		final Activity b = importFile(lines);
		waitFor(() -> b.findViewById(R.id.replace_button).getVisibility() == View.VISIBLE);
		b.findViewById(R.id.replace_button).performClick();
		waitFor(() -> b.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		// Replace clears the stored contractions first, so only the two lines of the file remain.
		assertEquals(2, dao().getContractionCount());
	}

	@Test
	public void importReadsARunningContractionAndANoteWithCommas() throws Exception {
		// The stop field "null" marks a contraction still running, and the note is the rest of the
		// line, commas included.
		final Activity a = importFile("0,2026-12-01 10:00:00,2026-12-01 10:01:00,3,first, then more\n1,2026-12-01 10:05:00,null,0,running\n");
		waitFor(() -> a.findViewById(R.id.append_button).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.append_button).performClick();
		waitFor(() -> a.isFinishing());
		List<Contraction> all = dao().getContractions();
		// The running contraction is the newest, so newest-first order puts it at index 0.
		assertNull(all.get(0).getStop());
		assertEquals("first, then more", all.get(1).getNote());
	}

	@Test
	public void importOfABadDateAMalformedLineOrNoContractionImportsNothing() throws Exception {
		store(10, 45);
		// An unreadable stop date ends the import with a message, and the append button is never
		// shown.
		final Activity bad = importFile("0,2026-12-01 10:00:00,yesterday,3,first\n");
		waitFor(() -> bad.isFinishing());
		assertEquals("The file holds a date that could not be read", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, bad.findViewById(R.id.append_button).getVisibility());

		// A non-numeric id makes the line unreadable, which is reported apart from a bad date.
		final Activity malformed = importFile("first,2026-12-01 10:00:00,2026-12-01 10:01:00,3,first\n");
		waitFor(() -> malformed.isFinishing());
		assertEquals("The file could not be read", ShadowToast.getTextOfLatestToast());

		// A file with only the header holds no contraction, so the import stops with its own
		// message.
		final Activity empty = importFile("");
		waitFor(() -> empty.isFinishing());
		assertEquals("Nothing to import", ShadowToast.getTextOfLatestToast());
		// None of the three files may change the stored data: the one contraction stored at the
		// start remains.
		assertEquals(1, dao().getContractionCount());
	}
}
