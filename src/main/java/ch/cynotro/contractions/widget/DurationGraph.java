/*
 * Plots each contraction as a timeline point at its midpoint, valued by its length in
 * milliseconds. setContractions swaps the list and queues a redraw, and onDraw rebuilds all points
 * from that list before the base view paints them.
 */
package ch.cynotro.contractions.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import ch.cynotro.android.widget.TimelineGraphView;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.model.Contraction;

import java.util.ArrayList;
import java.util.List;

public class DurationGraph extends TimelineGraphView
{

	private List<Contraction> contractions = new ArrayList<Contraction>();

	public DurationGraph(Context context)
	{
		super(context);
		init();
	}

	public DurationGraph(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DurationGraph(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setPointRadius(getResources().getDimensionPixelOffset(R.dimen.graph_point_radius));
	}

	public void setContractions(List<Contraction> contractions)
	{
		this.contractions = contractions;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Points are cleared first, so each draw shows only the current list.
		removeAllPoints();
		for (int i = 0; i < contractions.size(); i++)
		{
			long start = contractions.get(i).getStart().getTime();
			long stop;
			// A contraction that is still running has no stop, so it is measured up to now and
			// grows on every redraw.
			if (contractions.get(i).getStop() == null)
			{
				stop = System.currentTimeMillis();
			}
			else
			{
				stop = contractions.get(i).getStop().getTime();
			}
			// Example: start 1000 and stop 61000 give time 31000 and duration 60000, labelled by
			// the 1-based position.
			long time = (start + stop) / 2;
			int duration = (int) (stop - start);
			addPoint(time, duration, String.valueOf(i+1));
			
		}
		super.onDraw(canvas);
	}
}
