/*
 * Computes contraction statistics over a window chosen by a StatisticsFrame.
 * getContractionsForFrame turns the frame into a query on the ContractionDao, and the timeline
 * duration and average methods each call it afresh, so every result reflects the stored data and
 * current time at the moment of the call. The nested StatisticsFrame pairs a frame type with a
 * value, and the static string methods turn a frame into a display label.
 */
package ch.cynotro.contractions.model;

import android.content.Context;
import android.text.format.DateUtils;

import ch.cynotro.contractions.R;
import ch.cynotro.contractions.dao.ContractionDao;
import ch.cynotro.util.DateUtil;

import java.util.Date;
import java.util.List;

public class Statistics {

	public static final boolean		LOG			= false;

	public static final int			TYPE_TIME	= 0;
	public static final int			TYPE_COUNT	= 1;

	private ContractionDao			dao;
	private StatisticsFrame			statisticsFrame;

	public Statistics(ContractionDao contractionDao, StatisticsFrame statisticsFrame) {
		this.dao = contractionDao;
		this.statisticsFrame = statisticsFrame;
	}

	/**
	 * Picks the dao query by frame type and passes olderOption and openOption through unchanged.
	 */
	public List<Contraction> getContractionsForFrame(boolean olderOption, boolean openOption) {
		List<Contraction> contractions = null;

		switch (statisticsFrame.type) {
			case TIME:
				// For TIME, value is a length in ms. With 3600000, contractions ending within the
				// last hour are returned.
				contractions = dao.getContractionsEndingAfter(new Date(System.currentTimeMillis() - statisticsFrame.value), olderOption, openOption);
				break;
			case NUMBER:
				// For NUMBER, value is a count, narrowed to int for the dao call.
				contractions = dao.getLastContractions((int) statisticsFrame.value, olderOption, openOption);
				break;
			case ALL:
				// Integer.MAX_VALUE stands for no limit on the count.
				contractions = dao.getLastContractions(Integer.MAX_VALUE, olderOption, openOption);
				break;

			default:
				throw new IllegalStateException("unknown frame type " + statisticsFrame.type);
		}

		return contractions;

	}

	public long getTimelineDuration() {
		// default to one hour when there are no contractions to show

		List<Contraction> contractions = getContractionsForFrame(false, false);

		if (contractions == null || contractions.size() == 0) {
			return DateUtils.HOUR_IN_MILLIS;
		}

		long timelineDuration = 0;
		long currentTimeMillis = System.currentTimeMillis();

		switch (statisticsFrame.type) {
			case TIME:
				// TIME uses the frame length itself, whatever the contractions are.
				timelineDuration = statisticsFrame.value;
				break;
			case NUMBER:
				// Relies on the list being newest first, as noted in getAverageInterval. With
				// value 5 and three contractions, oldest is min(2, 4) = 2, the last element.
				int oldest = (int) Math.min(contractions.size() - 1, statisticsFrame.value - 1);
				long firstContraction = contractions.get(oldest).getStart().getTime();
				timelineDuration = currentTimeMillis - firstContraction;
				break;
			case ALL:
				int last = contractions.size() - 1;
				firstContraction = contractions.get(last).getStart().getTime();
				timelineDuration = currentTimeMillis - firstContraction;
				break;
			default:
				throw new IllegalStateException("unknown frame type " + statisticsFrame.type);

		}

		return timelineDuration;
	}

	/**
	 * Value is in ms for TIME and is a count for NUMBER; ALL does not use it.
	 */
	public static class StatisticsFrame {

		public enum FrameType {
			TIME, NUMBER, ALL
		};

		public StatisticsFrame.FrameType	type;
		public long							value;

		public StatisticsFrame(FrameType type, long value) {
			this.type = type;
			this.value = value;
		}

		/**
		 * Only ALL may omit a value, and it gets 0; any other type throws
		 * IllegalArgumentException.
		 */
		public StatisticsFrame(FrameType type) {
			if (type == StatisticsFrame.FrameType.ALL) {
				this.type = type;
				this.value = 0;
			} else {
				throw new IllegalArgumentException("FrameType " + type + " must have a value, use new StatisticsFrame(type,value)");
			}

		}

		@Override
		public String toString() {
			return "StatisticsFrame[" + type + "/" + value + "]";
		}

	}

	public static String getStatisticsFrameString(Context context, StatisticsFrame frame) {

		String string = null;

		switch (frame.type) {
			case ALL:
				string = context.getString(R.string.all_set);
				break;
			case NUMBER:
				string = context.getString(R.string.x_contractions, frame.value);
				break;
			case TIME:
				string = DateUtil.getHumanTime(context, frame.value);
				break;
			default:
				throw new IllegalArgumentException("unknown StatisticsFrame type " + frame.type);
		}

		return string;
	}

	/**
	 * Same as getStatisticsFrameString except for NUMBER, which uses the last_x resource instead
	 * of x_contractions.
	 */
	public static String getStatisticsFrameShortString(Context context, StatisticsFrame frame) {

		String string = null;

		switch (frame.type) {
			case ALL:
				string = context.getString(R.string.all_set);
				break;
			case NUMBER:
				string = context.getString(R.string.last_x, frame.value);
				break;
			case TIME:
				string = DateUtil.getHumanTime(context, frame.value);
				break;
			default:
				throw new IllegalArgumentException("unknown StatisticsFrame type " + frame.type);
		}

		return string;
	}

	/*
	 * STATISTICS CALCULATIONS
	 */

	/**
	 * @return average contraction duration in ms
	 */
	public int getAverageDuration() {
		int result = 0;

		List<Contraction> contractionsForFrame = getContractionsForFrame(false, false);
		long sumDuration = 0;

		// An empty frame yields 0 and avoids dividing by zero.
		if (contractionsForFrame.size() != 0) {
			for (int i = 0; i < contractionsForFrame.size(); i++) {
				long startTime = contractionsForFrame.get(i).getStart().getTime();
				long stopTime;
				// open contractions count until now
				if (contractionsForFrame.get(i).getStop() == null) {
					stopTime = System.currentTimeMillis();
				} else {
					stopTime = contractionsForFrame.get(i).getStop().getTime();
				}

				long contractionDuration = stopTime - startTime;

				sumDuration += contractionDuration;
			}

			// Float division then rounding: durations of 60000 ms and 90001 ms give round(75000.5)
			// = 75001.
			result = Math.round(sumDuration / (float) contractionsForFrame.size());
		}

		return result;
	}

	/**
	 * @return average contraction interval in ms
	 */
	public int getAverageInterval() {
		int result = 0;

		// Unlike the other averages, this passes true for both options, so the list can differ
		// from the one used for durations and counts.
		List<Contraction> contractionsForFrame = getContractionsForFrame(true, true);

		// Fewer than two contractions give no interval, so the result stays 0.
		if (contractionsForFrame.size() >= 2) {
			// first list element is the newest contraction, last list
			// element is the oldest
			long timestampNewest = contractionsForFrame.get(0).getStart().getTime();
			int contractionCount = contractionsForFrame.size() - 1;
			long timestampOldest = contractionsForFrame.get(contractionsForFrame.size() - 1).getStart().getTime();

			// Span of start times divided by the gaps between them: starts at 0, 300000 and 600000
			// ms give 600000 / 2 = 300000.
			result = Math.round((timestampNewest - timestampOldest) / (float) contractionCount);
		}

		return result;
	}

	public int getAverageCount() {
		// Uses the same options as getAverageDuration, so the count matches the set that was
		// averaged.
		List<Contraction> contractionsForFrame = getContractionsForFrame(false, false);

		int result = contractionsForFrame.size();
		return result;
	}
}
