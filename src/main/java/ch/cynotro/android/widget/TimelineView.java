package ch.cynotro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ch.cynotro.android.util.ResourceParser;
import ch.cynotro.contractions.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows periods in time, can be auto updated regularly 
 */
public class TimelineView extends View {

	private static final boolean LOG = false;
	private static final float MIN_INTERVAL_DP = 32;
	private static final float TEXT_SCALE = 0.16f;

	/**
	 * Min duration to display
	 */
	private static int MIN_DURATION = 1000;
	/**
	 * Auto refresh interval, in milliseconds
	 */
	private static int REFRESH_INTERVAL = 1000;

	/**
	 * Canonical intervals on the time axis
	 */
	private static final int[] CANON_TIME_INTERVALS = { 1000, 5000, 10000,
			30000, 1 * 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000, 30 * 60 * 1000,
			1 * 60 * 60 * 1000, 3 * 60 * 60 * 1000, 6 * 60 * 60 * 1000,
			12 * 60 * 60 * 1000, 24 * 60 * 60 * 1000 };
	/**
	 * Canonical values for the canonical intervals on the time axis
	 */
	private static final int[] CANON_TIME_VALUES = { 1, 5, 10, 30, 1, 5, 10, 30,
			1, 3, 6, 12, 1 };
	/**
	 * Canonical units for the canonical values on the time axis
	 */
	private static final int[] CANON_TIME_UNIT_RES_IDS = {
			R.string.unit_second, R.string.unit_second, R.string.unit_second,
			R.string.unit_second, R.string.unit_minute, R.string.unit_minute,
			R.string.unit_minute, R.string.unit_minute, R.string.unit_hour,
			R.string.unit_hour, R.string.unit_hour, R.string.unit_hour,
			R.string.unit_day };

	private volatile boolean running;

	/**
	 * Periods colors. index equal to index of start
	 */
	private List<Integer> colors = new ArrayList<Integer>();
	/**
	 * Period start dates
	 */
	private List<Date> starts = new ArrayList<Date>();
	/**
	 * Period end dates
	 */
	private List<Date> ends = new ArrayList<Date>();

	/**
	 * Full duration to display on the timeline
	 */
	private long duration;

	/**
	 * Date considered now
	 */
	private Date endDate;

	/**
	 * Start date of the full duration
	 */
	private Date startDate;

	/**
	 * Paint for periods blocks and bottom border
	 */
	private Paint paint;
	private Paint scalePaint;
	private Paint labelPaint;

	/**
	 * Scale adjusted X separation between labels and dashes
	 */
	private int scaleDx;

	/**
	 * Scale adjusted X position where the first dash should be painted
	 */
	private int scaleStart;

	/**
	 * Scale adjusted number of vertical dashes
	 */
	private int scaleVerticalCount;

	/**
	 * Text of the scale subdivision
	 */
	private int scaleReferenceValue;
	private int scaleUnitResourceId;
	private int borderBottomWidthPx;

	/**
	 * Color of main dashes 
	 */
	private int scaleColor = 0xff000000;
	/**
	 * Color of periods
	 */
	private int periodColor = 0xff888888;
	private int scaleWidthPx = 2;
	private int scaleHeightPx = 20;

	public TimelineView(Context context) {
		super(context);
		init(null);
	}

	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public TimelineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Set default period color
	 * @param periodColor default period color
	 */
	public void setPeriodColor(int periodColor) {
		this.periodColor = periodColor;
	}

	/**
	 * Set main scale dashes width
	 * @param scaleWidth scale dash width (pixels)
	 */
	public void setScaleWidth(int scaleWidth) {
		// Only this setter redraws at once. Scale height and period color changes appear on the
		// next draw.
		this.scaleWidthPx = scaleWidth;
		this.postInvalidate();
	}

	/**
	 * Set main scale dashes height
	 * @param scaleHeight scale dash height (pixels)
	 */
	public void setScaleHeight(int scaleHeight) {
		this.scaleHeightPx = scaleHeight;
	}

	private void init(AttributeSet attrs) {
		// Attributes are read only when inflated from XML. A value that fails to parse leaves the
		// field's default in place.
		if(attrs != null) {
			parseAttributes(attrs);
		}

		paint = new Paint();
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);

		scalePaint = new Paint();
		scalePaint.setAntiAlias(false);

		// scale label paint
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setTextAlign(Paint.Align.CENTER);
	}

	private void parseAttributes(AttributeSet attrs) {
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			String attrName = attrs.getAttributeName(i);
			String attrVal = attrs.getAttributeValue(null, attrName);

			if("periodColor".equals(attrName)) {
				try {
					// The value is looked up by name with no namespace. A ParseException is
					// ignored and the current color is kept.
					periodColor = ResourceParser.parseColor(getContext(), attrVal);
				} catch (ParseException e) {
				}
			} else if("scaleColor".equals(attrName)) {
				try {
					scaleColor = ResourceParser.parseColor(getContext(), attrVal);
				} catch (ParseException e) {
				}
			} else if("scaleWidth".equals(attrName)) {
				try {
					// Fractional pixel dimensions are truncated.
					scaleWidthPx = (int) ResourceParser.parseDimension(getContext(), attrs.getAttributeValue(null, "scaleWidth"));
				} catch (ParseException e) {
				}
			} else if("scaleHeight".equals(attrName)) {
				try {
					scaleHeightPx = (int) ResourceParser.parseDimension(getContext(), attrs.getAttributeValue(null, "scaleHeight"));
				} catch (ParseException e) {
				}
			}
		}
	}

	/**
	 * Start frequent refresh
	 */
	public void start() {
		if (running == false) {
			running = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The thread only sees the flag after its current sleep, and interruption does
					// not end the loop.
					while (running) {
						try {
							Thread.sleep(REFRESH_INTERVAL);
						} catch (InterruptedException e) {
						}
						postInvalidate();
					}
				}
			}).start();
		}
	}

	/**
	 * Stop frequent refresh
	 */
	public void stop() {
		running = false;
	}

	/**
	 * Remove all added periods
	 */
	public void removeAllPeriods() {
		// Cleared periods stay on screen until the next draw.
		starts = new ArrayList<Date>();
		ends = new ArrayList<Date>();
		colors = new ArrayList<Integer>();
	}

	/**
	 * Add a period. Color will be taken from default color.
	 * @param start of the period
	 * @param end of the period
	 */
	public void addPeriod(Date start, Date end) {
		starts.add(start);
		ends.add(end);
		// A null color means periodColor is read at draw time, so a later setPeriodColor also
		// changes these periods.
		colors.add(null);
		postInvalidate();
	}

	/**
	 * Add a period
	 * @param start of the period
	 * @param end of the period
	 * @param color of the period
	 */
	public void addPeriod(Date start, Date end, int color) {
		starts.add(start);
		ends.add(end);
		colors.add(color);
		postInvalidate();
	}

	/**
	 * Set full duration the time line should cover
	 * @param duration in ms
	 */
	public void setDuration(long duration) {
		this.duration = duration;
		this.postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void computeSizes() {
		if (duration < MIN_DURATION) {
			throw new IllegalStateException("duration too low (" + duration
					+ "ms)");
		}
		endDate = new Date();
		startDate = new Date(endDate.getTime() - duration);

		int width = getWidth();
		int height = getHeight();
		
		// find adapted scale X interval: walk down from the largest interval
		// until the spacing gets too small, then keep the previous one
		float density = getResources().getDisplayMetrics().density;
		// This is the minimum dash gap. At density 3 with a 2px stroke it is max(96, 20) = 96.
		int minDx = (int) Math.max(MIN_INTERVAL_DP * density, 10 * scaleWidthPx);
		int maxDx = width;
		scaleDx = 0;
		int duration = (int) (endDate.getTime() - startDate.getTime());
		int i = CANON_TIME_INTERVALS.length - 1;
		int previousDx = maxDx;
		int index = i;
		// Same search as the graph view. For width 1080 over 10 minutes: 1 min gives 108 px and 30
		// s gives 54 px, so 108 px and the 1 minute label are kept. When even the largest interval
		// is too narrow, it is kept; when even the smallest is wide enough, that one is kept.
		while (scaleDx == 0) {
			int interval = CANON_TIME_INTERVALS[i];
			int dx = (int) (interval * (float) width / duration);
			if (dx < minDx && i < CANON_TIME_INTERVALS.length - 1) {
				scaleDx = previousDx;
				index = i + 1;
			} else if (dx < minDx || i == 0) {
				scaleDx = dx;
				index = i;
			}
			previousDx = dx;
			i--;
		}
		
		scaleVerticalCount = width / scaleDx;
		// Dashes start from the left edge offset by the remainder: 1080 % 108 = 0, giving 10
		// dashes.
		scaleStart = width % scaleDx;
		scaleReferenceValue = CANON_TIME_VALUES[index];
		scaleUnitResourceId = CANON_TIME_UNIT_RES_IDS[index];

		// Each draw sets the label size to 16% of the view height, so a 100 px view gets 16 px
		// text, replacing any size set through setTextSize.
		labelPaint.setTextSize(height * TEXT_SCALE);
		scalePaint.setStrokeWidth(scaleWidthPx);
	}

	/**
	 * Set the text size to use for the scale labels
	 * @param size in pixels
	 */
	public void setTextSize(float size) {
		labelPaint.setTextSize(size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		computeSizes();

		drawPeriods(canvas);
		drawScale(canvas);
	}

	private void drawPeriods(Canvas canvas) {
		for (int i = 0; i < starts.size(); i++) {
			long startTime = starts.get(i).getTime();
			// Long arithmetic. A start before startDate gives a negative x. For width 1000 over
			// 600000 ms, a start 150000 ms in maps to 250.
			int start = (int) (getWidth()
					* (startTime - startDate.getTime()) / duration);
			int stop;
			// A null end marks a period still running, drawn to the right edge.
			if (ends.get(i) == null) {
				stop = getWidth();
			} else {
				long endTime = ends.get(i).getTime();
				stop = (int) (getWidth()
						* (endTime - startDate.getTime()) / duration);
				// A zero-width period is widened to 1 px so it stays visible, except at the right
				// edge.
				if (stop == start && stop < getWidth()) {
					stop = start + 1;
				}
			}
			if (colors.get(i) == null) {
				paint.setColor(periodColor);
			} else {
				paint.setColor(colors.get(i));
			}
			if (start >= 0 || start < getWidth() || stop >= 0
					|| stop <= getWidth()) {
				canvas.drawRect(start, 0, stop, getHeight(), paint);
			}
		}
	}

	private void drawScale(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();

		// scale and label colors
		scalePaint.setColor(scaleColor);
		labelPaint.setColor(scaleColor);

		// bottom border
		canvas.drawRect(0, height - borderBottomWidthPx - 1, width - 1,
				height - 1, paint);

		// vertical lines and scale
		for (int i = 0; i < scaleVerticalCount; i++) {
			// The loop stops before i equals the count, so no dash is drawn for the 0 position at
			// the right edge.
			canvas.drawLine(scaleStart + scaleDx * i, 0, scaleStart + scaleDx
					* i, scaleHeightPx, scalePaint);
			int number = (scaleVerticalCount - i) * scaleReferenceValue;
			String label = number + " "
					+ getResources().getString(scaleUnitResourceId);
			// Save and restore keep each label's translation and 90 degree rotation from carrying
			// over to the next label.
			canvas.save();
			canvas.translate(scaleStart + scaleDx * i, height / 2);
			canvas.rotate(90);
			canvas.drawText(label, 0, 0, labelPaint);
			canvas.restore();
		}
	}

	/**
	 * Set the main scale and text color
	 * @param color of the scale dashes and labels
	 */
	public void setScaleColor(int color) {
		this.scaleColor = color;
		this.postInvalidate();
	}
}
