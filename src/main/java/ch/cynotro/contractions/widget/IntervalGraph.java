/*
 * Plots the gap between the starts of neighbouring contractions as timeline points, each placed
 * midway between the two starts. setContractions swaps the list and queues a redraw, and onDraw
 * rebuilds the points from it each time.
 */
package ch.cynotro.contractions.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import ch.cynotro.android.widget.TimelineGraphView;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.model.Contraction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IntervalGraph extends TimelineGraphView
{

	public IntervalGraph(Context context)
	{
		super(context);
		init();
	}

	public IntervalGraph(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public IntervalGraph(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private List<Contraction> contractions = new ArrayList<Contraction>();

	public void setContractions(List<Contraction> contractions)
	{
		this.contractions = contractions;
		postInvalidate();
	}

	private void init()
	{
		setPointRadius(getResources().getDimensionPixelOffset(R.dimen.graph_point_radius));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		removeAllPoints();

		// Stops one short of the end because each point pairs element i with element i+1, so fewer
		// than two contractions yield no points.
		for (int i = 0; i < contractions.size() - 1; i++)
		{
			Date next = contractions.get(i).getStart();
			Contraction prev = contractions.get(i + 1);

			// The interval is positive only when element i starts after element i+1; starts 300000
			// ms apart give an interval of 300000.
			int interval = (int) (next.getTime() - prev.getStart().getTime());
			long time = (next.getTime() + prev.getStart().getTime()) / 2;
			addPoint(time, interval, String.valueOf(i+1));
		}

		super.onDraw(canvas);

	}

}
