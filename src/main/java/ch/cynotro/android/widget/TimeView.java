/*
 * Shows elapsed time as minutes and seconds and keeps it running: started views join a shared
 * static list, and one background thread refreshes every view in that list each REFRESH_INTERVAL
 * milliseconds until the list is empty. Each tick reads the current time once and hands it,
 * through the shared handler when one is known, to every view, which subtracts its own start time.
 * setTime redraws only when the shown minute or second changes, and the colors from setTextColor
 * or setTextColors decide how getSpannable tints the text.
 */
package ch.cynotro.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import ch.cynotro.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class TimeView extends TextView {

	private static final boolean LOG = false;
	private Typeface font = null;
	private Integer opaqueColor = null;
	private Integer clearColor = null;
	/**
	 * Shared by all instances and null whenever no refresh thread is running, which lets resume
	 * start a new one.
	 */
	private static Thread REFRESH_THREAD = null;
	private long startTime = 0;
	private static List<TimeView> TIME_VIEWS = new ArrayList<TimeView>();
	private static int REFRESH_INTERVAL = 200;
	/**
	 * Time of the latest tick; PREVIOUS_SECOND keeps the whole second of the tick before it, so
	 * views can tell when a second has passed.
	 */
	private static long currentMilliseconds = 0;
	private static long PREVIOUS_SECOND = 0;
	/**
	 * Taken from the first view that had a handler and shared by all instances to post updates.
	 */
	private static Handler HANDLER;
	private OnTimeChangedListener listener = null;
	/**
	 * Last shown minute and second, null until the first setTime; used to skip redraws that would
	 * not change the text.
	 */
	private Integer minutes = null;
	private Integer seconds = null;

	public TimeView(Context context) {
		super(context);
		init(null);
	}

	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public TimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public interface OnTimeChangedListener {
		public void onTimeChanged();
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		this.listener = listener;
	}

	private void init(AttributeSet attrs) {
		// getHandler returns null while a view is not attached to a window, so onAttachedToWindow
		// tries again.
		if (HANDLER == null) {
			HANDLER = getHandler();
		}

		if (attrs != null) {
			parseAttributes(attrs);
		}
		setTime(0L);
	}

	private void parseAttributes(AttributeSet attrs) {
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if ("keepScreenOn".equals(attrs.getAttributeName(i))) {
				setKeepScreenOn(attrs.getAttributeBooleanValue(i, false));
			} else if ("typeface".equals(attrs.getAttributeName(i))) {
				// The attribute holds the font's asset path as a string.
				if (attrs.getAttributeValue(i) != null) {
					font = Typeface.createFromAsset(getContext().getAssets(),
							attrs.getAttributeValue(i));
					setTypeface(font);
				}
			}
		}
	}

	public static void setRefreshInterval(int millisec) {
		REFRESH_INTERVAL = millisec;
	}

	public void stop() {
		// Once the list is empty, the shared thread ends. resume adds the view again, once however
		// often it is called.
		TIME_VIEWS.remove(this);
	}

	public void start(long timeMillis) {
		this.startTime = timeMillis;
		this.resume();
	}

	/**
	 * A start time of 0 means none was set; calling start again keeps the first start time, so the
	 * count goes on instead of restarting.
	 */
	public void start() {
		if (this.startTime == 0) {
			this.startTime = System.currentTimeMillis();
		}
		this.resume();
	}

	public void resume() {
		if (!TIME_VIEWS.contains(this)) {
			TIME_VIEWS.add(this);
		}
		startRefreshThread();
	}

	private static void startRefreshThread() {
		if (REFRESH_THREAD == null) {
			REFRESH_THREAD = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends on the first check after the list becomes empty; an
					// interrupted sleep only prints the trace and the loop goes on.
					while (TIME_VIEWS.size() > 0) {
						refreshAllTimeViews();
						try {
							Thread.sleep(REFRESH_INTERVAL);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Cleared before a last refresh, so a later resume can start a new thread.
					REFRESH_THREAD = null;
					refreshAllTimeViews();
				}
			});
			REFRESH_THREAD.start();
		}
	}

	private static void refreshAllTimeViews() {
		// Read before currentMilliseconds is overwritten, since it must hold the previous tick's
		// second.
		PREVIOUS_SECOND = currentMilliseconds / 1000;
		currentMilliseconds = System.currentTimeMillis();

		if (HANDLER == null) {
			// No handler available: refresh directly on this thread
			for (int i = 0; i < TIME_VIEWS.size(); i++) {
				TIME_VIEWS.get(i).setCurrentMillis(currentMilliseconds);
			}
		} else {
			HANDLER.post(new Runnable() {
				public void run() {
					for (int i = 0; i < TIME_VIEWS.size(); i++) {
						TIME_VIEWS.get(i).setCurrentMillis(currentMilliseconds);
					}
				}
			});
		}
	}

	private void setCurrentMillis(long currentMillis) {
		this.setTime(currentMillis - this.startTime);
		// Fires the listener when this tick falls in a different second than the last, e.g. ticks
		// at 4900 and 5100 ms give seconds 4 and 5.
		if (currentMillis / 1000 != PREVIOUS_SECOND) {
			if (listener != null) {
				listener.onTimeChanged();
			}
		}
	}

	public void setTime(Long millis) {
		if (millis == null) {
			setText(null);
		} else {
			setTime(millis.longValue());
		}
	}

	public void setTime(long millis) {
		// Minutes are not wrapped at 60: 3725000 ms gives 3725 s, so 62 minutes and 5 seconds.
		int secs = (int) (millis / 1000);
		int min = secs / 60;
		int sec = secs % 60;

		// With the default 200 ms interval, most ticks return here without a redraw.
		if (this.minutes != null && this.seconds != null
				&& min == this.minutes && sec == this.seconds) {
			return;
		}

		this.minutes = min;
		this.seconds = sec;

		setTime(min, this.seconds);
	}

	public static Spannable getSpannable(long millis, Integer opaqueColor,
			Integer clearColor) {

		// E.g. 3725000 ms gives 3725 s, then 62 min and 5 s, then 1 hour and 2 minutes.
		int secs = (int) (millis / 1000);
		int min = secs / 60;
		int sec = secs % 60;
		int hours = min / 60;
		min = min % 60;

		return getSpannable(hours, min, sec, opaqueColor, clearColor);
	}

	public static Spannable getSpannable(int min, int sec,
			Integer opaqueColor, Integer clearColor) {
		String timeString = StringUtil.pad(min) + ":" + StringUtil.pad(sec);
		Spannable spannable = Spannable.Factory.getInstance()
				.newSpannable(timeString);
		if (opaqueColor != null) {
			// For min = 5 with both colors set, the clear span covers index 0 and the opaque span
			// runs from index 2 to the end.
			int firstOpaqueZeroLength = 0;
			if (String.valueOf(min).length() == 1) {
				firstOpaqueZeroLength = 1;
			}
			int firstOpaqueDigitPosition = String.valueOf(min)
					.length() + 1;

			// With no clearColor, the whole string takes opaqueColor.
			if (clearColor == null) {
				firstOpaqueZeroLength = 0;
				firstOpaqueDigitPosition = 0;
			}

			int secondOpaqueDigitPosition = timeString.length();

			if (firstOpaqueZeroLength > 0) {
				spannable.setSpan(
						new ForegroundColorSpan(clearColor), 0,
						firstOpaqueZeroLength,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			spannable.setSpan(new ForegroundColorSpan(opaqueColor),
					firstOpaqueDigitPosition, secondOpaqueDigitPosition,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spannable;
	}

	public static Spannable getSpannable(int hours, int min, int sec,
			Integer opaqueColor, Integer clearColor) {
		String timeString = StringUtil.pad(hours) + ":"
				+ StringUtil.pad(min) + ":" + StringUtil.pad(sec);
		Spannable spannable = Spannable.Factory.getInstance()
				.newSpannable(timeString);
		if (opaqueColor != null) {
			int firstOpaqueZeroLength = 0;
			if (String.valueOf(min).length() == 1) {
				firstOpaqueZeroLength = 1;
			}
			int firstOpaqueDigitPosition = String.valueOf(min)
					.length() + 1;

			if (clearColor == null) {
				firstOpaqueZeroLength = 0;
				firstOpaqueDigitPosition = 0;
			}

			int secondOpaqueDigitPosition = timeString.length();

			if (firstOpaqueZeroLength > 0) {
				spannable.setSpan(
						new ForegroundColorSpan(clearColor), 0,
						firstOpaqueZeroLength,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			spannable.setSpan(new ForegroundColorSpan(opaqueColor),
					firstOpaqueDigitPosition, secondOpaqueDigitPosition,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spannable;
	}

	private Spannable getSpannable(int min, int sec) {

		return getSpannable(min, sec, this.opaqueColor, this.clearColor);

	}

	private void setTime(int min, int sec) {
		Spannable spannable = getSpannable(min, sec);
		setText(spannable);
	}

	private void setTime(int hours, int min, int sec) {
		Spannable spannable = getSpannable(hours, min, sec, this.opaqueColor,
				this.clearColor);
		setText(spannable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (HANDLER == null) {
			HANDLER = getHandler();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void setTextColor(ColorStateList colors) {
		super.setTextColor(colors);
	}

	@Override
	public void setTextColor(int color) {
		// The first color set also becomes the clear color, unless setTextColors already set one.
		this.opaqueColor = color;
		if (this.clearColor == null) {
			this.clearColor = color;
		}
		super.setTextColor(this.opaqueColor);
	}

	/**
	 * Only stores the colors; they show from the next redraw, which is the next change of minute
	 * or second.
	 */
	public void setTextColors(int opaque, int clear) {
		this.opaqueColor = opaque;
		this.clearColor = clear;
	}
}
