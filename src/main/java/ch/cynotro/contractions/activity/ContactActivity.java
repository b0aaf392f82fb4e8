/*
 * An empty activity with no behaviour beyond the platform Activity.
 */
package ch.cynotro.contractions.activity;

import android.app.Activity;

public class ContactActivity extends Activity {
}
