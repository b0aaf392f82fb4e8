/*
 * Draws a live chart of values against time over a window that ends at the moment of each redraw,
 * with labelled time grid lines, horizontal grid lines, and points joined by straight segments.
 * Points live in three parallel lists (timestamp in ms, value, label) that addPoint, insertPoint
 * and removeAllPoints keep index-aligned, while maxY tracks the largest value for vertical
 * scaling. Each onDraw first calls computeSizes to rebuild the window and grid from the current
 * time, then paints scales, segments and points in that order. setDuration must be given at least
 * MIN_DURATION before the first draw, or drawing throws. start runs a background loop that
 * requests a redraw every REFRESH_INTERVAL until stop.
 */
package ch.cynotro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ch.cynotro.contractions.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Graph representing data in function of time
 */
public class TimelineGraphView extends View {
	private static final boolean LOG = false;
	private static final int DEFAULT_COLOR = 0xff000000;
	private static final int DEFAULT_POINT_RADIUS_DP = 5;
	private static final float MIN_INTERVAL_DP = 32;
	/**
	 * computeSizes throws IllegalStateException below this, so a view drawn before setDuration
	 * fails.
	 */
	private static int MIN_DURATION = 1000; //1s
	private static int REFRESH_INTERVAL = 1000; //1s
	/**
	 * Candidate grid spacings in ms, ascending; the three tables are index-aligned, so index 7 (5
	 * minutes) pairs with value 5 and the minute unit.
	 */
	private static final int[] CANON_TIME_INTERVALS = { 100, 500, 1000, 5000,
			10000, 30000, 1 * 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000,
			30 * 60 * 1000, 1 * 60 * 60 * 1000, 3 * 60 * 60 * 1000,
			6 * 60 * 60 * 1000, 12 * 60 * 60 * 1000, 24 * 60 * 60 * 1000 };
	private static final int[] CANON_TIME_VALUES = { 1, 5, 1, 5, 10, 30, 1, 5,
			10, 30, 1, 3, 6, 12, 1 };
	private static final int[] CANON_TIME_UNIT_RES_IDS = { R.string.unit_tenth,
			R.string.unit_half, R.string.unit_second, R.string.unit_second,
			R.string.unit_second, R.string.unit_second, R.string.unit_minute,
			R.string.unit_minute, R.string.unit_minute, R.string.unit_minute,
			R.string.unit_hour, R.string.unit_hour, R.string.unit_hour,
			R.string.unit_hour, R.string.unit_day };

	private long duration;
	private Date endDate;
	private Date startDate;

	/**
	 * Plot area in px; scaleWidth px on the left and scaleHeight px at the bottom are left free
	 * for labels.
	 */
	private int graphBottom;
	private int graphTop;
	private int graphLeft;
	private int graphRight;

	private Paint linePaint;
	private Paint pointPaint;
	private Paint scalePaint;
	private Paint scaleLabelPaint;
	private Paint pointLabelPaint;

	/**
	 * Volatile so the refresh thread sees a stop() made on another thread.
	 */
	private volatile boolean running = false;
	private int scaleXDx;
	private int scaleXVerticalCount;
	private int scaleXStart;
	private int scaleXReferenceValue;
	private int scaleXUnitResourceId;

	private int scaleWidth = 100;
	private int scaleHeight = 50;
	private int scaleYDx;
	private int scaleYVerticalCount;
	private int scaleYStart;
	private int scaleYReferenceValue;
	private int scaleYUnitResourceId;

	private int scaleWidthPx = 2;
	private float pointRadiusPx;

	/**
	 * Parallel lists: the same index in all three describes one point.
	 */
	private List<String> pointsLabel = new ArrayList<String>();
	private List<Long> pointsX = new ArrayList<Long>();
	private List<Integer> pointsY = new ArrayList<Integer>();
	/**
	 * Starts at 0 and only grows with Math.max, so negative values leave it at 0.
	 */
	private long maxY = 0;
	private int scaleStrokeWidthPx;

	public TimelineGraphView(Context context) {
		super(context);
		init();
	}

	public TimelineGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimelineGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setDuration(long duration) {
		this.duration = duration;
		this.postInvalidate();
	}

	/**
	 * Linear map from startDate to graphLeft and endDate to graphRight; with graphLeft 100, width
	 * 600 and a 60000 ms window, a point 15000 ms in gives ratio 0.25 and x 250.
	 */
	private int getScreenX(long millis) {
		double ratio = (double) (millis - startDate.getTime()) / duration;
		return graphLeft + (int) Math.round((graphRight - graphLeft) * ratio);
	}

	/**
	 * Value 0 maps to graphBottom and maxY to graphTop; with height 400 and maxY 80, y 20 gives
	 * ratio 0.25 and 300.
	 */
	private int getScreenY(long y) {
		double ratio;
		if (maxY == 0) {
			ratio = (double) y / scaleYDx;
		} else {
			ratio = (double) y / maxY;
		}
		return graphBottom - (int) Math.round((graphBottom - graphTop) * ratio);
	}

	private void computeSizes() {
		if (duration < MIN_DURATION) {
			throw new IllegalStateException("duration too low (" + duration
					+ "ms)");
		}

		// endDate is the current time, so the window slides forward on every redraw.
		endDate = new Date();
		startDate = new Date(endDate.getTime() - duration);

		// graph display area
		graphTop = 0;
		graphBottom = getHeight() - scaleHeight;
		graphLeft = scaleWidth;
		graphRight = getWidth();
		int width = graphRight - graphLeft;
		int height = graphBottom - graphTop;

		// find adapted scale X interval: walk down from the largest interval
		// until the spacing gets too small, then keep the previous one
		float density = getResources().getDisplayMetrics().density;
		// With density 2, 32 dp gives 64 px against 20 px from the stroke width, so 64 wins.
		int minDx = (int) Math.max(MIN_INTERVAL_DP * density, 10 * scaleWidthPx);
		int maxDx = width;
		scaleXDx = 0;
		int duration = (int) (endDate.getTime() - startDate.getTime());
		int i = CANON_TIME_INTERVALS.length - 1;
		int previousDx = maxDx;
		int index = i;
		// Walks from the largest interval down and stops at the first one whose spacing drops
		// below minDx, keeping the one before it. For width 600, a 1 h duration and minDx 64: 10
		// min gives 100 px and 5 min gives 50 px, so 100 px and the 10 minute label are kept. When
		// even the largest interval is too narrow, or the smallest wide enough, that one is kept.
		while (scaleXDx == 0) {
			int interval = CANON_TIME_INTERVALS[i];
			int dx = (int) (interval * (float) width / duration);
			if (dx < minDx && i < CANON_TIME_INTERVALS.length - 1) {
				scaleXDx = previousDx;
				index = i + 1;
			} else if (dx < minDx || i == 0) {
				scaleXDx = dx;
				index = i;
			}
			previousDx = dx;
			i--;
		}
		// With width 650 and dx 100, six intervals fit and the 50 px remainder shifts the first
		// line right, so the last line lands on graphRight.
		scaleXVerticalCount = width / scaleXDx;
		scaleXStart = graphLeft + width % scaleXDx;
		scaleXReferenceValue = CANON_TIME_VALUES[index];
		scaleXUnitResourceId = CANON_TIME_UNIT_RES_IDS[index];

		// horizontal lines
		minDx = (int) Math.max(MIN_INTERVAL_DP * density, 10 * scaleWidthPx);
		maxDx = height;
		// With no positive value, spacing is height divided by the first interval, clamped to
		// [minDx, height]; height 400 gives 4, raised to minDx.
		if (maxY == 0) {
			index = 0;
			int interval = CANON_TIME_INTERVALS[index];
			scaleYDx = (int) ((float) height / interval);
			if (scaleYDx < minDx) {
				scaleYDx = minDx;
			} else if (scaleYDx > maxDx) {
				scaleYDx = maxDx;
			}
		} else {
			scaleYDx = 0;
			i = CANON_TIME_INTERVALS.length - 1;
			previousDx = maxDx;
			index = i;
			while (scaleYDx == 0) {
				int interval = CANON_TIME_INTERVALS[i];
				// Same search, measured against maxY; height 400, maxY 60000, minDx 64: 10000
				// gives 66 px, 5000 gives 33, so 66 px and the 10000 entry are kept.
				int dx = (int) (interval * (float) height / maxY);
				if (dx < minDx && i < CANON_TIME_INTERVALS.length - 1) {
					scaleYDx = previousDx;
					index = i + 1;
				} else if (dx < minDx || i == 0) {
					scaleYDx = dx;
					index = i;
				}
				previousDx = dx;
				i--;
			}
		}
		scaleYVerticalCount = height / scaleYDx;
		scaleYStart = graphTop + height % scaleYDx;
		scaleYReferenceValue = CANON_TIME_VALUES[index];
		scaleYUnitResourceId = CANON_TIME_UNIT_RES_IDS[index];

		scalePaint.setStrokeWidth(scaleWidthPx);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Must run first because every draw step reads the window and grid it sets; scales are
		// drawn before data so points sit on top.
		computeSizes();
		drawScales(canvas);
		drawLines(canvas);
		drawPoints(canvas);
	}

	/**
	 * Only points whose pixel lies inside the plot area are drawn; a non-empty label sits 20 px
	 * above the centre.
	 */
	private void drawPoints(Canvas canvas) {
		for (int i = 0; i < pointsX.size(); i++) {
			int xPx = getScreenX(pointsX.get(i));
			int yPx = getScreenY(pointsY.get(i));
			if ((xPx >= graphLeft) && (xPx < graphRight)
					&& (yPx >= graphTop) && (yPx < graphBottom)) {
				canvas.drawCircle(xPx, yPx, pointRadiusPx, pointPaint);
				if (pointsLabel.get(i) != null && !pointsLabel.get(i).equals("")) {
					canvas.drawText(pointsLabel.get(i), xPx, yPx - 20,
							pointLabelPaint);
				}
			}
		}
	}

	/**
	 * Joins neighbours in list order, not time order, and draws a segment only when both ends are
	 * inside the plot area.
	 */
	private void drawLines(Canvas canvas) {
		for (int i = 1; i < pointsX.size(); i++) {
			int x1Px = getScreenX(pointsX.get(i - 1));
			int y1Px = getScreenY(pointsY.get(i - 1));
			int x2Px = getScreenX(pointsX.get(i));
			int y2Px = getScreenY(pointsY.get(i));
			if ((x2Px >= graphLeft) && (x2Px < graphRight)
					&& (y2Px >= graphTop) && (y2Px < graphBottom)
					&& (x1Px >= graphLeft) && (x1Px < graphRight)
					&& (y1Px >= graphTop) && (y1Px < graphBottom)) {
				canvas.drawLine(x1Px, y1Px, x2Px, y2Px, linePaint);
			}
		}
	}

	private void drawScales(Canvas canvas) {
		drawScaleX(canvas);
		drawScaleY(canvas);
	}

	private void drawScaleY(Canvas canvas) {
		for (int i = 0; i <= scaleYVerticalCount; i++) {
			int yPx = graphTop + scaleYDx * i + scaleYStart;
			canvas.drawLine(graphLeft, yPx, graphRight, yPx, scalePaint);
			int number = (scaleYVerticalCount - i) * scaleYReferenceValue;
			String label = number + " "
					+ getResources().getString(scaleYUnitResourceId);
			canvas.drawText(label, scaleWidth / 2, yPx, scaleLabelPaint);
		}
	}

	private void drawScaleX(Canvas canvas) {
		for (int i = 0; i <= scaleXVerticalCount; i++) {
			canvas.drawLine(scaleXStart + scaleXDx * i, graphTop, scaleXStart
					+ scaleXDx * i, graphBottom, scalePaint);
			// The leftmost line gets count times value and the rightmost 0, so labels show time
			// before now.
			int number = (scaleXVerticalCount - i) * scaleXReferenceValue;
			String label = number + " "
					+ getResources().getString(scaleXUnitResourceId);
			// Centred alignment places the label under its line, halfway down the bottom margin.
			canvas.drawText(label, scaleXStart + scaleXDx * i, graphBottom
					+ scaleHeight / 2, scaleLabelPaint);
		}
	}

	/**
	 * Add a point to the graph
	 * @param x in ms
	 * @param y value of the point
	 * @param label associated with the point
	 */
	public void addPoint(long x, int y, String label) {
		// All three lists grow together to keep indexes aligned.
		pointsX.add(x);
		pointsY.add(y);
		maxY = Math.max(y, maxY);
		this.pointsLabel.add(label);
		this.postInvalidate();
	}

	/**
	 * Insert a point to the graph
	 * @param x in ms
	 * @param y value of the point
	 * @param label associated with the point
	 * @param index where the point should be inserted
	 */
	public void insertPoint(long x, int y, String label, int index) {
		// index must lie in 0..size; the same position is used in all three lists.
		pointsX.add(index, x);
		pointsY.add(index, y);
		maxY = Math.max(y, maxY);
		this.pointsLabel.add(index, label);
		this.postInvalidate();
	}

	/**
	 * Lists are replaced rather than cleared, and maxY is reset so the vertical scale is rebuilt.
	 */
	public void removeAllPoints() {
		pointsX = new ArrayList<Long>();
		pointsY = new ArrayList<Integer>();
		maxY = 0;
		pointsLabel = new ArrayList<String>();
		this.postInvalidate();
	}

	private void init() {
		// density turns dp constants into px: a 5 dp radius at density 2 is 10 px.
		float density = getResources().getDisplayMetrics().density;

		// point paint
		pointPaint = new Paint();
		pointPaint.setAntiAlias(true);
		pointPaint.setStrokeWidth(1f);
		pointPaint.setColor(DEFAULT_COLOR);
		pointRadiusPx = DEFAULT_POINT_RADIUS_DP * density;

		// scale paint
		scalePaint = new Paint();
		scalePaint.setAntiAlias(false);
		scalePaint.setStrokeWidth(1);
		scalePaint.setColor(DEFAULT_COLOR);
		scaleStrokeWidthPx = (int) (1 * density);

		// scale label paint
		scaleLabelPaint = new Paint();
		scaleLabelPaint.setAntiAlias(true);
		scaleLabelPaint.setTextAlign(Paint.Align.CENTER);
		scaleLabelPaint.setColor(DEFAULT_COLOR);
		// Text sizes here are raw pixels, not scaled by density.
		scaleLabelPaint.setTextSize(20f);

		// point label paint
		pointLabelPaint = new Paint();
		pointLabelPaint.setAntiAlias(true);
		pointLabelPaint.setTextAlign(Paint.Align.CENTER);
		pointLabelPaint.setColor(DEFAULT_COLOR);
		pointLabelPaint.setTextSize(40f);

		// line paint
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(5f);
		linePaint.setColor(DEFAULT_COLOR);
	}

	/**
	 * Changes only the point labels; scale labels keep 20 px.
	 */
	public void setTextSize(float size) {
		pointLabelPaint.setTextSize(size);
	}

	/**
	 * @param color for the scale lines
	 */
	public void setScaleColor(int color) {
		// Takes effect on the next redraw, since no invalidate is requested here.
		scalePaint.setColor(color);
	}

	/**
	 * @param color for the points
	 */
	public void setPointColor(int color) {
		pointPaint.setColor(color);
	}

	/**
	 * @param radius in pixels for the points
	 */
	public void setPointRadius(float radius) {
		pointRadiusPx = radius;
	}

	/**
	 * @param color of the line connecting the points
	 */
	public void setLineColor(int color) {
		linePaint.setColor(color);
	}

	public void start() {
		if (running == false) {
			running = true;
			// postInvalidate is used because this loop runs off the UI thread; interruption is
			// ignored and the loop checks the flag after each sleep.
			new Thread(new Runnable() {
				@Override
				public void run() {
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

	public void stop() {
		// Clears the flag only; the loop ends after its current sleep, posting one last redraw.
		running = false;
	}
}
