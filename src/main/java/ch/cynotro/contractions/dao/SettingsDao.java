/*
 * Reads and writes user settings in the same private shared preferences file that ContractionDao
 * uses, keyed by the public constants here. Each setter commits synchronously. The statistics
 * frame is stored as two entries, the frame type as an enum ordinal and its value as a long, and
 * is rebuilt from both on read.
 */
package ch.cynotro.contractions.dao;

import android.content.Context;
import android.content.SharedPreferences;

import ch.cynotro.contractions.ContractionsApplication;
import ch.cynotro.contractions.model.Statistics;

public class SettingsDao {

	/**
	 * The key strings, not the constant names, are what gets stored. Renaming a constant keeps
	 * saved values, but changing its string leaves values saved under the old string unread.
	 */
	public static final String SETTINGS_TIME_MODE = "settings_time_mode";

	public static final String SETTINGS_EDIT_WHEN_ENDING = "settings_edit_when_ending";

	public static final String SETTINGS_PHONE_PARTNER = "settings_phone_partner";
	public static final String SETTINGS_PHONE_PHYSICIAN = "settings_phone_physician";
	public static final String SETTINGS_PHONE_HOSPITAL = "settings_phone_hospital";

	public static final String SETTINGS_EMAIL_PARTNER = "settings_email_partner";
	public static final String SETTINGS_EMAIL_PHYSICIAN = "settings_email_physician";
	public static final String SETTINGS_EMAIL_HOSPITAL = "settings_email_hospital";

	public static final String SETTINGS_USE_PAIN = "settings_use_pain";
	public static final String SETTINGS_PAIN_IN_GRAPH = "settings_use_intensity";
	
	public static final String SETTINGS_COMBINED_GRAPH = "settings_combine_graph";
	
	public static final String SETTINGS_KEEP_SCREEN_ON = "settings_keep_screen_on";

	public static final String SETTINGS_WIDGET_ACTION = "settings_widget_action";

	public static final String SETTINGS_TIMING_NOTIFICATION = "settings_timing_notification";

	public static final String SETTINGS_GRAPH_DISPLAY_CURRENT = "settings_graph_display_current";
	
	public static final String SETTINGS_GRAPH_POSITION = "settings_graph_position";

	private SharedPreferences preferences;

	private static final String PREFERENCE_STATISTICS_TYPE = "statistics_type";
	private static final String PREFERENCE_STATISTICS_FRAME = "statistics_frame";

	public SettingsDao(Context context) {
		this.preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public Statistics.StatisticsFrame getStatisticsFrame() {
		// The frame type is stored as its enum ordinal. Reordering FrameType therefore changes
		// what stored values mean, and an ordinal beyond the enum throws. Defaults are DEFAULT_TYPE
		// and DEFAULT_TIME_FRAME.
		int type = preferences.getInt(PREFERENCE_STATISTICS_TYPE, ContractionsApplication.DEFAULT_TYPE);
		long value = preferences.getLong(PREFERENCE_STATISTICS_FRAME, ContractionsApplication.DEFAULT_TIME_FRAME);
		return new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.values()[type], value);
	}
	
	public void setStatisticsFrame(Statistics.StatisticsFrame frame) {
		// Makes two separate edits, each committed on its own, so the type and the value are not
		// saved as one step.
		preferences.edit().putInt(PREFERENCE_STATISTICS_TYPE, frame.type.ordinal()).commit();
		preferences.edit().putLong(PREFERENCE_STATISTICS_FRAME, frame.value).commit();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void setBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	/**
	 * Returns -1 when the key is unset, so callers cannot tell that apart from a stored -1.
	 */
	public int getInt(String key) {
		return preferences.getInt(key, -1);
	}
	
	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}
	
	public void setInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	/**
	 * Returns null when the key is unset. getPhones in ContractionDao relies on this to leave out
	 * numbers that were never entered.
	 */
	public String getString(String key) {
		return preferences.getString(key, null);
	}

	public void setString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

}
