/*
 * Logs memory figures at verbose level from four sources: the Java runtime, ActivityManager,
 * /proc/meminfo and the native heap. Each byte count is turned into readable text by
 * getHumainSize. log(Context) runs the four loggers in that order. getProcMeminfo pulls one
 * numeric value out of /proc/meminfo, and logSystemMemory scales that value to bytes.
 */
package ch.cynotro.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemUtil {

	public static void logNativeHeap() {
		
		final String nativeHeapSize = getHumainSize(Debug.getNativeHeapSize());
		final String nativeHeapFreeSize = getHumainSize(Debug.getNativeHeapFreeSize());
		final String nativeHeapAllocated = getHumainSize(Debug.getNativeHeapAllocatedSize());
		
		Log.v("MemUtil.logNativeHeap", "free="+nativeHeapFreeSize + " allocated="+nativeHeapAllocated + " size="+nativeHeapSize);
	}
	
	public static void logRuntime() {
		final String maxMemory = getHumainSize(Runtime.getRuntime().maxMemory());
		final String totalMemory = getHumainSize(Runtime.getRuntime().totalMemory());
		final String freeMemory = getHumainSize(Runtime.getRuntime().freeMemory());
		Log.v("MemUtil.logRuntime", "free="+freeMemory + " total="+totalMemory + " max="+maxMemory);
	}
	
	public static void logMemoryInfo(ActivityManager am) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		
		final String available = getHumainSize(memoryInfo.availMem);
		final String threshold = getHumainSize(memoryInfo.threshold);
		
		Log.v("MemUtil.logMemoryInfo", "available="+available + " threshold="+threshold);
	}
	
	
	public static void logSystemMemory() {
		// /proc/meminfo reports these values in kB, so multiplying by 1024 gives bytes. A missing
		// key or a read failure yields 0, which prints as "0 B".
		final String memTotal = getHumainSize(getProcMeminfo("MemTotal")*1024);
		final String memFree = getHumainSize(getProcMeminfo("MemFree")*1024);
		
		Log.v("MemUtil.logSystemMemory", "ProcMeminfo.MemFree="+memFree + " MemTotal="+memTotal);
	}

	
	public static void log(Context context) {
		logRuntime();
		
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		logMemoryInfo(am);
		
		
		logSystemMemory();
		logNativeHeap();
		
	}
	
	
	
	
	/**
	 * Returns a human readable size out of a number of bytes.
	 * 
	 * @param countOfBytes
	 * @return Size in "B|KB|MB|GB" 
	 */
	public static String getHumainSize(long countOfBytes) {
		String lastValue = "";
		
		final DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
		
		// All three scales are binary (powers of 1024).
		final double kb = countOfBytes / 1024.0;
		final double mb = countOfBytes / (1024.0 * 1024);
		final double gb = countOfBytes / (1024.0 * 1024 * 1024);
		
		// Each test is strictly greater than one unit, so exactly 1024 bytes gives kb = 1.0 and
		// falls through to "1024 B". 1536 bytes gives kb = 1.5, which prints as "1.5 KB". The
		// "#.##" pattern rounds to at most two decimals and drops trailing zeros.
		if (gb > 1) {
			lastValue = twoDecimalForm.format(gb).concat(" GB");
		} else if (mb > 1) {
			lastValue = twoDecimalForm.format(mb).concat(" MB");
		} else if (kb > 1) {
			lastValue = twoDecimalForm.format(kb).concat(" KB");
		} else {
			lastValue = twoDecimalForm.format(countOfBytes).concat(" B");
		}

		return lastValue;
	}
	
	
	/**
	 * Fetch part values from /proc/meminfo
	 * 
	 * @param key
	 * @return long with the result, 0 if none
	 */
	public static long getProcMeminfo(String key) {
		long ret = 0;
		
		RandomAccessFile reader = null;
	    String load = null;
	    try {
	        reader = new RandomAccessFile("/proc/meminfo", "r");
	        String line = reader.readLine();
	        while (line != null){
	        	// This is a prefix match, so the first line that starts with the key wins. A key
	        	// like "Mem" would stop at whichever Mem line comes first. A matching line with no
	        	// digits is skipped and the search goes on.
	        	if(line.startsWith(key)) {
	                // Takes the first run of digits on the line, which drops the label and the
	                // unit suffix.
	                Pattern pm = Pattern.compile("(\\d+)");
	                Matcher matcher = pm.matcher(line);
	                if(matcher.find()) {
	                   load = matcher.group(1);
	                   break;
	                }
	            }
	        	
	        	line = reader.readLine();
	        }
	        
	        if (load != null) {
	        	ret = Long.parseLong(load);
	        }
	    } catch (Exception e) {
	    	Log.e("MemUtil.getProcMeminfo", e.getClass().getSimpleName() + " reading /proc/meminfo", e);
	        e.printStackTrace();
	        ret = 0;
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException ex) {
	            	Log.e("MemUtil.getProcMeminfo", "IOException closing reader", ex);
	            	ex.printStackTrace();
	            }
	        }
	    }
	    
	    return ret;
	}

	/**
	 * Dump /proc/meminfo
	 */
	public static void logProcMeminfo() {
		RandomAccessFile reader = null;
	    try {
	        reader = new RandomAccessFile("/proc/meminfo", "r");
	        // Reads to end of file and logs each line unchanged, one log entry per line.
	        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
	        	Log.v("MemUtil.logProcMeminfo", line);
	        }
	    } catch (Exception e) {
	    	Log.e("MemUtil.logProcMeminfo", e.getClass().getSimpleName() + " reading /proc/meminfo", e);
	        e.printStackTrace();
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException ex) {
	            	Log.e("MemUtil.logProcMeminfo", "IOException closing reader", ex);
	            	ex.printStackTrace();
	            }
	        }
	    }
	}
}
