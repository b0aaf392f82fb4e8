/*
 * Stores contractions as JSON strings in the app's private shared preferences, one entry each
 * under a fixed prefix plus the id, and converts them to and from CSV lines. getContractions
 * parses every such entry into a list sorted by newest start first and keeps that list as a cache.
 * Every write (create, update, delete, deleteAll, merge) clears the cache, so the next read
 * rebuilds it. All query methods walk the cached list in that order, and ids for new entries come
 * from the highest cached id. SettingsDao uses the same preferences file, and the key prefix keeps
 * contraction entries apart from settings.
 */
package ch.cynotro.contractions.dao;

import android.content.Context;
import android.content.SharedPreferences;

import ch.cynotro.contractions.R;
import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.model.Phone;
import ch.cynotro.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractionDao {

	private static final String MYSQL_DATETIME = "yyyy-MM-dd HH:mm:ss";

	private static final String PREFERENCE_PREFIX_CONTRACTIONS = "contraction_";

	private static final boolean LOG = false;

	private Context context;
	private SharedPreferences preferences;
	/**
	 * Used only by the CSV methods; the static JSON methods create their own formatter. The
	 * pattern has no milliseconds, so times that are read back are truncated to whole seconds.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(MYSQL_DATETIME, Locale.US);
	/**
	 * Null means stale, and getContractions rebuilds it. Callers receive this list itself, not a
	 * copy.
	 */
	private List<Contraction> cache;
	
	public ContractionDao(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Stop is left out while a contraction is still running, and parse reads a missing stop back
	 * as null.
	 */
	public static JSONObject getJson(Contraction contraction) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", contraction.getId());
		SimpleDateFormat sdf = new SimpleDateFormat(MYSQL_DATETIME, Locale.US);
		json.put("start", sdf.format(contraction.getStart()));
		if (contraction.getStop() != null) {
			json.put("stop", sdf.format(contraction.getStop()));
		}
		json.put("pain", contraction.getPain());
		json.put("note", contraction.getNote());
		return json;
	}
	
	public static Contraction parse(JSONObject json) throws JSONException, ParseException {
		Contraction result = new Contraction();
		result.setId(json.getLong("id"));
		SimpleDateFormat sdf = new SimpleDateFormat(MYSQL_DATETIME, Locale.US);
		result.setStart(sdf.parse(json.getString("start")));
		// optString returns an empty string for a missing key, which the next line treats as no
		// stop.
		String stop = json.optString("stop");
		if (stop != null && !stop.equals("")) result.setStop(sdf.parse(stop));
		// Unlike the note, pain is required here, so an entry without it fails to parse.
		result.setPain(json.getInt("pain"));
		result.setNote(json.optString("note"));
		return result;
	}

	/**
	 * Returns the highest id plus one, or 0 when nothing is stored, because the start value is -1.
	 * Ids 0, 3 and 7 give 8, so gaps left by deletes are only refilled when the highest id itself
	 * was deleted.
	 */
	private long getNextContractionId() throws JSONException, ParseException {
		if (cache == null) getContractions();
		long result = -1;
		for (int i = 0; i < cache.size(); i++) {
			result = Math.max(result, cache.get(i).getId());
		}
		return result + 1;
	}

	public void createContraction(Contraction contraction) throws JSONException, ParseException {
		contraction.setId(getNextContractionId());
		updateContraction(contraction);
	}
	
	public void updateContraction(Contraction contraction) throws JSONException {
		// A key that already exists is overwritten, which is how this also serves as the save step
		// of createContraction. commit writes synchronously before the cache is cleared.
		String key = PREFERENCE_PREFIX_CONTRACTIONS + contraction.getId();
		preferences.edit().putString(key, getJson(contraction).toString()).commit();
		cache = null;
	}

	public void deleteContraction(Contraction contraction) {
		String key = PREFERENCE_PREFIX_CONTRACTIONS + contraction.getId();
		preferences.edit().remove(key).commit();
		cache = null;
	}

	public int getContractionCount() {
		return getContractions().size();
	}
	
	/**
	 * Walks the list newest first, collecting finished contractions until the result holds amount
	 * entries. The next finished one is added only with addOlderContraction, and then the walk
	 * stops. Running ones (no stop) are added only with allowNull, and they count toward amount.
	 * Example: amount 2 with entries running, A, B, C and both flags set gives running, A, B.
	 */
	public List<Contraction> getLastContractions(int amount, boolean addOlderContraction, boolean allowNull) {
		List<Contraction> result = new ArrayList<Contraction>();
		getContractions();
		if ((cache == null) || (cache.size() == 0)) {
			return result;
		}
		for (int i = 0; i < cache.size(); i++) {
			Contraction contraction = cache.get(i);
			if (contraction.getStop() != null) {
				if (result.size() >= amount) {
					if (addOlderContraction) {
						result.add(contraction);
					}
					return result;
				}
				result.add(contraction);
			} else {
				if (allowNull) {
					result.add(contraction);
				}
			}
		}
		return result;
	}
	
	/**
	 * Walks the list newest first and stops at the first finished contraction whose stop is not
	 * after startTime. That contraction is added only with addOlderContraction, and running ones
	 * are kept only with allowNull.
	 */
	public List<Contraction> getContractionsEndingAfter(Date startTime, boolean addOlderContraction, boolean allowNull) {
		List<Contraction> result = new ArrayList<Contraction>();
		getContractions();
		if ((cache == null) || (cache.size() == 0)) {
			return result;
		}
		for (int i = 0; i < cache.size(); i++) {
			Contraction contraction = cache.get(i);
			if (contraction.getStop() != null) {
				if (!contraction.getStop().after(startTime)) {
					if (addOlderContraction) {
						result.add(contraction);
					}
					return result;
				}
				result.add(contraction);
			} else {
				if (allowNull) {
					result.add(contraction);
				}
			}
		}
		return result;
	}
	
	public List<Contraction> getContractions() {
		if (cache == null) {
			cache = new ArrayList<Contraction>();
			try {
				// Reads every preference key and keeps those with the contraction prefix. A JSON
				// or date error stops loading. The cache then holds only the entries parsed so
				// far, unsorted, and stays non-null until the next write.
				Set<String> set = preferences.getAll().keySet();
				Iterator<String> iterator = set.iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					if (key.startsWith(PREFERENCE_PREFIX_CONTRACTIONS)) {
						cache.add(parse(new JSONObject(preferences.getString(key, null))));
					}
				}
				// Sorts by newest start first, and every query method and getNumber depend on this
				// order.
				Collections.sort(cache, new Comparator<Contraction>() {
					@Override
					public int compare(Contraction lhs, Contraction rhs) {
						return (rhs.getStart().compareTo(lhs.getStart()));
					}
				});
			} catch (JSONException e) {
			} catch (ParseException e) {
			}
		}
		return cache;
	}
	
	public void deleteAll() {
		SharedPreferences.Editor editor = null;
		// One editor collects all removals and commits them once. When no contraction key exists,
		// nothing is written.
		Set<String> set = preferences.getAll().keySet();
		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (key.startsWith(PREFERENCE_PREFIX_CONTRACTIONS)) {
				if (editor == null) editor = preferences.edit();
				editor.remove(key);
			}
		}
		if (editor != null) {
			editor.commit();
		}
		cache = null;
	}

	/**
	 * Returns the 1-based position counted from the oldest contraction. If the first cached entry
	 * that started earlier is at index i, then size - i + 1 entries are at or before this one in
	 * time. With five stored, the newest (index 0) finds index 1 and gets 5, the oldest finds
	 * nothing and gets 1, and an unstored contraction newer than all gets 6.
	 */
	public int getNumber(Contraction contraction) {
		// getContractions() returns contractions sorted newest first
		getContractions();
		if ((cache == null) || (cache.size() == 0)) return 1;

		for (int i = 0; i < cache.size(); i++) {
			Contraction c = cache.get(i);
			if (c.getStart().before(contraction.getStart())) return (cache.size() - i + 1); 
		}
		return 1;
	}

	/**
	 * Linear search over the cache, returning null when the id is not stored.
	 */
	public Contraction findContractionById(long contractionId) {
		getContractions();
		if ((cache == null) || (cache.size() <= 0)) return null;
		
		for (int i = 0; i < cache.size(); i++) {
			if (contractionId == cache.get(i).getId()) {
				return cache.get(i);
			}
		}
		return null;
	}

	/**
	 * Unset numbers are left out, so a Phone's person is not a list position.
	 */
	public List<Phone> getPhones() {
		SettingsDao settingDao = new SettingsDao(context);
		String partner = settingDao.getString(SettingsDao.SETTINGS_PHONE_PARTNER);
		String physician = settingDao.getString(SettingsDao.SETTINGS_PHONE_PHYSICIAN);
		String hospital = settingDao.getString(SettingsDao.SETTINGS_PHONE_HOSPITAL);

		List<Phone> result = new ArrayList<Phone>();
		if (partner != null) result.add(new Phone(Phone.PARTNER, partner));
		if (physician != null) result.add(new Phone(Phone.PHYSICIAN, physician));
		if (hospital != null) result.add(new Phone(Phone.HOSPITAL, hospital));
		return result;
	}

	/**
	 * Folds the newest contraction into the one before it: that one keeps its start and takes the
	 * newest's stop (none while the newest runs), and the newest is deleted.
	 */
	public void merge() {
		// Needs at least two stored contractions, since indexes 0 and 1 are the two newest. The
		// newest is deleted first. previous is still the object taken from the old cache, so
		// saving it afterwards does not depend on the cleared cache.
		getContractions();
		Contraction newest = cache.get(0);
		Contraction previous = cache.get(1);
		previous.setStop(newest.getStop());
		deleteContraction(newest);
		try {
			updateContraction(previous);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Builds four quoted columns in the order getContractionForCsvLine expects, and pain is not
	 * exported. Column titles come from string resources, so they follow the device language.
	 */
	public String getCsvHeaderLine() {
		StringBuilder result = new StringBuilder();
		result.append("\"").append(context.getString(R.string.id)).append("\"");
		result.append(",");
		result.append("\"").append(context.getString(R.string.start)).append("\"");
		result.append(",");
		result.append("\"").append(context.getString(R.string.stop)).append("\"");
		result.append(",");
		result.append("\"").append(context.getString(R.string.note)).append("\"");
		result.append("\n");
		return result.toString();
	}

	public Contraction getContractionForCsvLine(String line) throws ParseException {
		// The four quoted fields of getCsvLineForContraction. The note is last, so it keeps any
		// "," of its own; pain is not yet in the csv file.
		String[] fields = line.substring(1, line.lastIndexOf('"')).split("\",\"", 4);
		// Example: the line "5","a","","x,y" plus a newline gives the fields 5, a, empty and x,y,
		// because lastIndexOf drops the closing quote and the newline. A line with fewer than four
		// fields throws ArrayIndexOutOfBoundsException, and a non-numeric id throws
		// NumberFormatException.
		Contraction result = new Contraction();
		result.setId(Long.parseLong(fields[0]));
		result.setStart(sdf.parse(fields[1]));
		result.setStop(fields[2].equals("") ? null : sdf.parse(fields[2]));
		result.setNote(StringUtil.stripSlahes(fields[3]));
		return(result);
	}
	
	public String getCsvLineForContraction(Contraction contraction) {
		StringBuilder result = new StringBuilder();
		// Produces the format that getContractionForCsvLine parses: id, start, stop and note, each
		// in double quotes, ending with a newline.
		result.append("\"").append(contraction.getId()).append("\"");
		result.append(",");
		result.append("\"").append(sdf.format(contraction.getStart())).append("\"");
		result.append(",");
		// a running contraction has no stop yet
		result.append("\"").append(contraction.getStop() != null ? sdf.format(contraction.getStop()) : "").append("\"");
		result.append(",");
		result.append("\"").append(StringUtil.addSlahes(contraction.getNote())).append("\"");
		result.append("\n");
		return result.toString();
	}

	/**
	 * Each entry gets a fresh id from createContraction, so ids in the input are replaced. Every
	 * create clears the cache, so each next-id lookup reloads all stored entries.
	 */
	public void createContractions(List<Contraction> contractions) throws JSONException, ParseException {
		for (int i = 0; i < contractions.size(); i++) {
			createContraction(contractions.get(i));
		}
	}

}
