/*
 * Starts the app the way a launcher does and prints the visible texts of its first screen. The
 * activity is looked up through the manifest's MAIN/LAUNCHER filter. It is built with the launch
 * intent, and the texts of shown views are printed, depth first.
 */
package ch.cynotro.contractions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a launcher would: the manifest's MAIN/LAUNCHER activity,
 * created through ContractionsApplication, then prints the texts its screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Limiting the intent to the app's package resolves only this app's launcher activity.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		// asSubclass throws if the resolved class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("== " + activity.getApplication().getClass().getSimpleName() + " started "
				+ launcher.getSimpleName() + " ==");
		print(activity.getWindow().getDecorView());
	}

	static void print(View view) {
		// isShown is false for a hidden view or one under a hidden parent, so the whole subtree is
		// skipped.
		if (!view.isShown()) return;
		// Empty texts are not printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
