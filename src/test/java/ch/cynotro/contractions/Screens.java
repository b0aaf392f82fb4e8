package ch.cynotro.contractions;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.cynotro.android.widget.TimeView;
import ch.cynotro.contractions.dao.ContractionDao;
import ch.cynotro.contractions.model.Contraction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the Robolectric tests, with helpers: stored contractions, dialogs and the texts a screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

	/**
	 * On a device the launcher's TimeView is attached before any other screen starts a timer, and
	 * gives TimeView its main-thread handler; a test that opens another screen first does the same.
	 * The time views of an earlier test's screens stop ticking, as their process would have ended.
	 */
	@Before
	public void timersTickOnTheMainThread() throws Exception {
		Field handler = TimeView.class.getDeclaredField("HANDLER");
		handler.setAccessible(true);
		if (handler.get(null) == null) handler.set(null, new Handler(Looper.getMainLooper()));
		Field views = TimeView.class.getDeclaredField("TIME_VIEWS");
		views.setAccessible(true);
		((List<?>) views.get(null)).clear();
	}

	public static final long MINUTE = 60 * 1000;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static ContractionDao dao() {
		return ContractionsApplication.getInstance().getDao(app());
	}

	/** Stores a contraction that started minutesAgo and lasted seconds (running when seconds < 0). */
	public static Contraction store(double minutesAgo, int seconds) throws Exception {
		Contraction c = new Contraction();
		long start = System.currentTimeMillis() - (long) (minutesAgo * MINUTE);
		c.setStart(new Date(start / 1000 * 1000));
		if (seconds >= 0) c.setStop(new Date(start / 1000 * 1000 + seconds * 1000L));
		dao().createContraction(c);
		return c;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The item texts of the newest list dialog. */
	public static List<String> items() {
		idle();
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) result.add(list.getAdapter().getItem(i).toString());
		return result;
	}

	/** Taps an item of the newest list dialog, by its text. */
	public static void choose(String item) {
		int position = items().indexOf(item);
		if (position < 0) throw new AssertionError(item + " not in " + items());
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		list.performItemClick(null, position, position);
		idle();
	}

	/** Presses a button of the newest dialog: DialogInterface.BUTTON_POSITIVE or _NEGATIVE. */
	public static void press(int which) {
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	public static void ok() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** The texts a screen shows, in order, joined by "|". */
	public static String shown(View view) {
		StringBuilder b = new StringBuilder();
		collect(view, b);
		return b.toString();
	}

	private static void collect(View view, StringBuilder b) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) b.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), b);
		}
	}

	/** The first view under root whose text is the given one. */
	public static View withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
