/*
 * Stores water-broke times in the app's private SharedPreferences, one entry per event under a key
 * made of a prefix and a numeric id, with the formatted date string as the value. Create, update
 * and delete write these entries directly. getWaterBrokes builds a sorted list from them and
 * caches it, and findWaterBrokeById searches that cache. Static helpers and the CSV methods
 * convert single events to and from JSON objects and CSV lines, all with the same date format.
 * Notes are not kept in the preferences, so loaded events get an empty note.
 */
package ch.cynotro.contractions.dao;

import android.content.Context;
import android.content.SharedPreferences;

import ch.cynotro.contractions.model.WaterBroke;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterBrokeDao {

	private static final boolean			LOG								= false;
	/**
	 * Second precision only: milliseconds are dropped on format, so a time read back can differ
	 * from the Date that was written.
	 */
	private static final SimpleDateFormat	SDF								= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * The text after this prefix is the integer id, which every key-scanning method parses with
	 * Integer.parseInt.
	 */
	private static final String				PREFERENCE_PREFIX_WATERBROKE	= "waterbroke_";
	/**
	 * Sorted list of loaded events; null means the next getWaterBrokes call reads the preferences
	 * again.
	 */
	private List<WaterBroke>				cache;
	private SharedPreferences				preferences;

	public WaterBrokeDao(Context context) {
		// Preferences file named after the app package, readable only by this app.
		preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static JSONObject getJson(WaterBroke waterBroke) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", waterBroke.getId());
		// Time is written as the formatted string, so parse can read it back with the same format.
		jsonObject.put("time", SDF.format(waterBroke.getTime()));
		jsonObject.put("note", waterBroke.getNote());
		return jsonObject;

	}

	public static WaterBroke parse(JSONObject obj) throws JSONException, ParseException {
		WaterBroke waterBroke = new WaterBroke();
		waterBroke.setId(obj.getInt("id"));
		waterBroke.setTime(SDF.parse(obj.getString("time")));
		// optString gives an empty string when "note" is absent, while a missing id or time makes
		// getInt or getString throw JSONException.
		waterBroke.setNote(obj.optString("note"));
		return waterBroke;
	}

	/**
	 * Returns the highest id suffix plus one. With keys waterbroke_0 and waterbroke_3 it returns
	 * 4; with no such keys maxId stays -1 and it returns 0.
	 */
	private int getNextWaterBrokeId() throws ParseException {
		int maxId = -1;
		Set<String> keys = preferences.getAll().keySet();
		for (String key : keys) {
			if (key.startsWith(PREFERENCE_PREFIX_WATERBROKE)) {
				int intValue = Integer.parseInt(key.substring(PREFERENCE_PREFIX_WATERBROKE.length()));

				maxId = Math.max(maxId, intValue);
			}
		}
		return maxId + 1;
	}

	public void createWaterBroke(Date time) {
		try {
			int nextId = getNextWaterBrokeId();

			String entry = SDF.format(time);
			// commit writes synchronously before returning.
			preferences.edit().putString(PREFERENCE_PREFIX_WATERBROKE + nextId, entry).commit();

		} catch (ParseException e) {
		}

	}

	public void updateWaterBroke(int id, Date date) {
		// Overwrites the entry for this id, or creates it if no entry with that id exists.
		preferences.edit().putString(PREFERENCE_PREFIX_WATERBROKE + id, SDF.format(date)).commit();

	}

	public void deleteWaterBroke(int id) {
		// In SharedPreferences, putting a null string removes the key.
		preferences.edit().putString(PREFERENCE_PREFIX_WATERBROKE + id, null).commit();
	}

	/**
	 * Deletes every entry whose stored time equals startDate, so duplicates all go. Because stored
	 * values have second precision, a startDate carrying milliseconds matches nothing.
	 */
	public void deleteWaterBroke(Date startDate) {
		Set<String> keys = preferences.getAll().keySet();
		for (String key : keys) {
			if (key.startsWith(PREFERENCE_PREFIX_WATERBROKE)) {
				Date date = null;
				try {
					date = SDF.parse(preferences.getString(key, null));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// A value that failed to parse leaves date null and is skipped.
				if (date != null && date.equals(startDate)) {

					int id = Integer.parseInt(key.substring(PREFERENCE_PREFIX_WATERBROKE.length()));

					deleteWaterBroke(id);
				}
			}
		}

	}

	/**
	 * Loaded once and then served from the cache, sorted oldest first; only deleteAll resets the
	 * cache. A load that fails sets no cache, so the next call loads again.
	 */
	public List<WaterBroke> getWaterBrokes() throws ParseException, JSONException {

		if (cache == null) {
			List<WaterBroke> loaded = new ArrayList<WaterBroke>();

			Set<String> keys = preferences.getAll().keySet();
			for (String key : keys) {
				if (key.startsWith(PREFERENCE_PREFIX_WATERBROKE)) {
					// An entry holds the date string that createWaterBroke and updateWaterBroke write,
					// and its id is the key's suffix.
					WaterBroke waterBroke = new WaterBroke(SDF.parse(preferences.getString(key, null)), "");
					waterBroke.setId(Integer.parseInt(key.substring(PREFERENCE_PREFIX_WATERBROKE.length())));
					loaded.add(waterBroke);
				}

			}
			Collections.sort(loaded, new Comparator<WaterBroke>() {

				@Override
				public int compare(WaterBroke w1, WaterBroke w2) {

					return w1.getTime().compareTo(w2.getTime());
				}

			});
			cache = loaded;
		}

		return cache;
	}

	public void deleteAll() {
		// The editor is created only when a matching key exists, so nothing is committed when
		// there is nothing to remove.
		SharedPreferences.Editor edit = null;
		Set<String> keys = preferences.getAll().keySet();
		for (String key : keys) {
			if (key.startsWith(PREFERENCE_PREFIX_WATERBROKE)) {
				if (edit == null) {
					edit = preferences.edit();
				}
				edit.remove(key);
			}
		}
		if (edit != null) {
			edit.commit();
		}
		// Cleared so that the next getWaterBrokes reads the now-empty preferences.
		cache = null;
	}

	public WaterBroke getWaterBrokeForCsvLine(String line) throws ParseException {
		// Expects at least three fields (id, date, note); fewer throws
		// ArrayIndexOutOfBoundsException. The note is last and keeps its commas.
		String[] split = line.split(",", 3);

		WaterBroke w = new WaterBroke();
		int id = Integer.parseInt(split[0]);
		w.setId(id);
		w.setTime(SDF.parse(split[1]));

		String note = split[2];
		w.setNote(note);

		return w;
	}

	public String getCsvHeaderLine() {
		return "id,date,note\n";
	}

	public String getCsvLineForWaterBroke(WaterBroke w) {
		// Field order matches getCsvHeaderLine. The note comes last, so the limit of three in
		// getWaterBrokeForCsvLine keeps any commas it contains.
		return w.getId() + "," + SDF.format(w.getTime()) + "," + w.getNote() + "\n";
	}

	public WaterBroke findWaterBrokeById(int id) {
		try {
			// Called only to fill the cache. If loading throws, the exception is printed, the
			// cache stays null, and the method returns null.
			getWaterBrokes();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (cache != null && cache.size() > 0) {
			// Linear scan that returns the first event with this id.
			for (int i = 0; i < cache.size(); i++) {
				if (id == cache.get(i).getId()) {
					return cache.get(i);
				}
			}
		}

		return null;
	}
}
