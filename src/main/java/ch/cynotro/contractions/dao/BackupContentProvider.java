/*
 * Serves the stored contractions as a CSV file through a content URI, so another app can read an
 * export. A call to openFile first removes every earlier file with the backup prefix from the app
 * cache directory. It then writes a new file with ContractionWriter and returns a read-only
 * descriptor to it. Every URI gets the text/csv type, query returns no rows, and insert, update
 * and delete throw, so reading the file is the only supported access.
 */
package ch.cynotro.contractions.dao;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import ch.cynotro.contractions.ContractionsApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

public class BackupContentProvider extends ContentProvider {

	/**
	 * Logging happens only when the application flags a test device, and each log call checks this
	 * first.
	 */
	private static final boolean LOG = ContractionsApplication.IS_TESTDEVICE;
	public static final String FILE_PREFIX = "contractions_";

	@Override
	public String getType(Uri uri) {
		if (LOG) Log.i("CYNOTRO", "BackupContentProvider.getType: uri=" + uri);
		return "text/csv";
	}

	private void deleteBackups() {
		File cacheDir = getContext().getCacheDir();
		if (LOG) Log.i("CYNOTRO", "BackupContentProvider.deleteBackups: cacheDir=" + cacheDir);
		File[] backups = cacheDir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(FILE_PREFIX);
			}
		});
		for (int i = 0; i < backups.length; i++) {
			if (LOG) Log.i("CYNOTRO", "BackupContentProvider.deleteBackups: deleting " + backups[i]);
			backups[i].delete();
		}
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		if (LOG) Log.i("CYNOTRO", "BackupContentProvider.openFile: uri=" + uri + " mode=" + mode);
		// The file name comes unchanged from the last URI segment and is placed in the cache
		// directory. Only names that start with FILE_PREFIX are served; any other name gets null.
		File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
		if (LOG) Log.d("CYNOTRO", "BackupContentProvider.openFile: file=" + file);
		if (!file.getName().startsWith(FILE_PREFIX)) {
			if (LOG) Log.d("CYNOTRO", "BackupContentProvider.openFile: not starting with " + FILE_PREFIX);
			return null;
		}
		if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
		// Stays null when writing fails, since every catch below only logs, so the caller gets no
		// descriptor rather than an exception.
		ParcelFileDescriptor result = null;
		// Runs before the new file is opened, so an older export with the same name is removed as
		// well. Afterwards the only prefixed file left is the one about to be written.
		deleteBackups();
		try {			
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			// writeAttachment closes the stream itself, also on failure, so it is not closed here.
			// The finished file is then reopened read-only for the caller.
			new ContractionWriter(getContext(), fileOutputStream).writeAttachment();
			result = ParcelFileDescriptor.open(file,
				    ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (FileNotFoundException e) {
			if (LOG) Log.e("CYNOTRO", "BackupContentProvider.openFile: " + file + " not found", e);
		} catch (IOException e) {
			if (LOG) Log.e("CYNOTRO", "BackupContentProvider.openFile: unable to open " + file, e);
			e.printStackTrace();
		} catch (JSONException e) {
			if (LOG) Log.e("CYNOTRO", "BackupContentProvider.openFile: JSONException reading " + file);
			e.printStackTrace();
		} catch (ParseException e) {
			if (LOG) Log.e("CYNOTRO", "BackupContentProvider.openFile: ParseException reading " + file);
			e.printStackTrace();
		}
		
		return result;
	}
		
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (LOG) Log.i("CYNOTRO", "BackupContentProvider.delete: uri=" + uri);
		throw new IllegalStateException("forbidden call to delete");
	}	

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (LOG) Log.i("CYNOTRO", "BackupContentProvider.insert: uri=" + uri);
		throw new IllegalStateException("forbidden call to insert");
	}

	@Override
	public boolean onCreate() {
		if (LOG) Log.i("CYNOTRO", "BackupContentProvider.onCreate");
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (LOG) Log.i("CYNOTRO", "BackupContentProvider.query: uri=" + uri);
		return null;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (LOG) Log.i("CYNOTRO", "BackupContentProvider.update: uri=" + uri);
		throw new IllegalStateException("forbidden call to update");
	}
}
