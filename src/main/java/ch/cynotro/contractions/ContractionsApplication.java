/*
 * Holds app-wide constants, among them one-hour and ten-minute limits in milliseconds, the CSV
 * separator and feature switches, and serves as a process-wide holder. The constructor publishes
 * the instance for getInstance and creates a Handler bound to the main thread, where Android
 * builds the Application. getDao lazily creates the single ContractionDao that the widget, the
 * adapter and other callers share.
 */
package ch.cynotro.contractions;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import ch.cynotro.contractions.dao.ContractionDao;
import ch.cynotro.util.AppUtil;

public class ContractionsApplication extends Application {
	
	public static boolean IS_TESTDEVICE = false;
	
	public static final long MAX_ELAPSED_TIME = 60 * 60 * 1000;
	public static final long MAX_DURATION_TIME = 60 * 60 * 1000;

	public static final long MAX_UNDO_TIME = 10 * 60 * 1000;
	
	public static final long DEFAULT_COUNT_FRAME = 5;
	public static final int DEFAULT_TIME_FRAME = 60 * 60 * 1000;

	public static final int DEFAULT_TYPE = 0;
	
	public static final String CSV_SEPARATOR = ",";
	public static final String CSV_STRING_DELIMITER = "\"";
	public static final boolean HAS_GRAPHS = false;
	public static final boolean HAS_IMPORT = false;
	public static final boolean HAS_TIMEMODE = false;
	public static final boolean HAS_PAIN = false;
	public static final boolean HAS_WATERBROKE = false;
	public static final boolean HAS_CONTACTS = false;
	public static final boolean HAS_APPWIDGET = false;
	public static final boolean HAS_TIMENOTIF = false;
	public static final boolean HAS_EMAILFEEDBACK = false;
	public static final boolean SHOW_INTERVAL_WHEN_STOPPED = true;
	
	
	private static ContractionsApplication INSTANCE = null;

	private Handler handler = null;
	private ContractionDao dao = null;
	
	public ContractionsApplication() {
		handler = new Handler();
		// getInstance returns null until this constructor has run.
		INSTANCE = this;
	}

	@Override
	public void onCreate() {
		IS_TESTDEVICE = AppUtil.isTestDevice(this);
		super.onCreate();
	}

	public static ContractionsApplication getInstance() {
		return INSTANCE;
	}

	/**
	 * Created on the first call with that call's context; contexts passed on later calls are
	 * ignored.
	 */
	public ContractionDao getDao(Context context) {
		if (dao == null) {
			dao = new ContractionDao(context);
		}
		return dao;
	}

	public Handler getHandler(){
		return handler;
	}
}
