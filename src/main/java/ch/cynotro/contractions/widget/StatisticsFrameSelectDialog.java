/*
 * Offers a list dialog of statistics windows (recent minutes, the last few contractions, or all)
 * and reports the chosen Statistics.StatisticsFrame to a listener. The constructor builds labels
 * and actions as two parallel arrays. The click handler runs the action at the tapped position,
 * which builds the frame and calls the listener if one is set.
 */
package ch.cynotro.contractions.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;

import ch.cynotro.contractions.R;
import ch.cynotro.contractions.model.Statistics;

public class StatisticsFrameSelectDialog
{

	private final static boolean LOG = false;

	private AlertDialog.Builder builder;
	private OnFrameSelectedListener listener;

	public StatisticsFrameSelectDialog(Context context)
	{
		this(context, null);
	}

	public void setOnFrameSelectedListener(OnFrameSelectedListener listener)
	{
		this.listener = listener;
	}

	public StatisticsFrameSelectDialog(Context context, OnFrameSelectedListener listener)
	{
		this.listener = listener;

		MenuConfig config = new MenuConfig();
		// These labels and the runnables below are matched by index, so both arrays must keep the
		// same order and length.
		config.items = new String[]
		{ context.getString(R.string.frequency_last_20m), context.getString(R.string.frequency_last_30m),
				context.getString(R.string.frequency_last_h), context.getString(R.string.frequency_last3), context.getString(R.string.frequency_last5),
				context.getString(R.string.frequency_last10), context.getString(R.string.frequency_last20), context.getString(R.string.frequency_allset) };

		config.runnables = new Runnable[]
		{ new Runnable()
		{

			@Override
			public void run()
			{
				setTimeFrame(20);
			}

		}, new Runnable()
		{

			@Override
			public void run()
			{
				setTimeFrame(30);
			}

		}, new Runnable()
		{

			@Override
			public void run()
			{
				setTimeFrame(60);
			}

		}, new Runnable()
		{

			@Override
			public void run()
			{
				setNumberFrame(3);
			}

		}, new Runnable()
		{

			@Override
			public void run()
			{
				setNumberFrame(5);
			}

		}, new Runnable()
		{

			@Override
			public void run()
			{
				setNumberFrame(10);
			}

		}, new Runnable()
		{

			@Override
			public void run()
			{
				setNumberFrame(20);
			}

		}, new Runnable()
		{

			@Override
			public void run()
			{
				setAllsetFrame();
			}

		} };

		// Copied into a final local so the anonymous click listener can capture it.
		final Runnable[] finalRunnables = config.runnables;
		builder = new AlertDialog.Builder(context);
		builder.setItems(config.items, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the tapped item's position in config.items; for example, index 3 runs
				// setNumberFrame(3).
				finalRunnables[which].run();
			}

		});
	}

	private void setTimeFrame(int minutes)
	{
		// Minutes become milliseconds: 20 gives 20 * 60000 = 1200000.
		Statistics.StatisticsFrame frame = new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.TIME, minutes * DateUtils.MINUTE_IN_MILLIS);
		// The listener is read when an item is chosen, so one set after construction is still
		// used; with none, the choice is dropped.
		if (listener != null)
		{
			listener.onFrameSelected(frame);
		}
	}

	private void setNumberFrame(int number)
	{
		Statistics.StatisticsFrame frame = new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.NUMBER, number);
		if (listener != null)
		{
			listener.onFrameSelected(frame);
		}
	}

	private void setAllsetFrame()
	{
		Statistics.StatisticsFrame frame = new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.ALL);
		if (listener != null)
		{
			listener.onFrameSelected(frame);
		}
	}

	/**
	 * Each call creates and shows a new dialog from the same builder.
	 */
	public void show()
	{
		builder.show();
	}

	private static class MenuConfig
	{
		private String[] items;
		private Runnable[] runnables;
	}

	public interface OnFrameSelectedListener
	{
		public void onFrameSelected(Statistics.StatisticsFrame frame);
	}

}
