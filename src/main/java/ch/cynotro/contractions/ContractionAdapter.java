/*
 * Feeds a ListView with rows for a list of contractions loaded from the shared DAO, treating index
 * 0 as the newest and giving it the highest number. Registered observers are kept locally and are
 * told about changes only through requery, which reloads the whole list. getView binds one row:
 * sequence number, start and stop times, a running or fixed duration, and the start-to-start
 * interval to the next older contraction.
 */
package ch.cynotro.contractions;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import ch.cynotro.android.widget.TimeView;
import ch.cynotro.contractions.model.Contraction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContractionAdapter implements android.widget.ListAdapter {
	private static final boolean LOG = false;

	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	private List<Contraction> contractions;
	private Context context;
	/**
	 * The pattern comes from the time_hms string resource; Locale.US keeps the formatted digits
	 * the same whatever the device language.
	 */
	private SimpleDateFormat sdf;
	/**
	 * Pixel width shared by every row's number label; 0 means not yet measured.
	 */
	private int numbersWidth;

	public ContractionAdapter(Context context) {
		this.context = context;
		sdf = new SimpleDateFormat(context.getString(R.string.time_hms), Locale.US);
		contractions = ContractionsApplication.getInstance().getDao(context).getContractions();
	}

	/**
	 * Reloads the list first, then calls onChanged on each registered observer so the list view
	 * asks again for the count and the rows.
	 */
	public void requery() {
		contractions = ContractionsApplication.getInstance().getDao(context).getContractions();
		for (int i = 0; i < observers.size(); i++) {
			observers.get(i).onChanged();
		}
	}

	public int getCount() {
		return contractions.size();
	}

	public Object getItem(int position) {
		return contractions.get(position);
	}

	public long getItemId(int position) {
		return contractions.get(position).getId();
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.item, parent, false);
		}

		TextView number = (TextView) convertView.findViewById(R.id.number);
		TextView start = (TextView) convertView.findViewById(R.id.start);
		TextView stop = (TextView) convertView.findViewById(R.id.stop);
		TimeView duration = (TimeView) convertView.findViewById(R.id.duration);
		TimeView interval = (TimeView) convertView.findViewById(R.id.interval);
		TextView intervalLabel = (TextView) convertView.findViewById(R.id.interval_label);
		TextView note = (TextView) convertView.findViewById(R.id.note);

		// Numbers count down from the top: with 5 contractions, position 0 shows #5 and position 4
		// shows #1.
		int num = contractions.size() - position;
		number.setText("#" + num);

		if (position == 0 || numbersWidth == 0) {
			// this is the biggest number, so we measure its width to give the number textview a fixed width to avoid resize
			number.measure(0, 0);
			// Re-measuring whenever row 0 is bound lets the width grow when a new contraction adds
			// a digit, for example going from #9 to #10.
			numbersWidth = number.getMeasuredWidth() + 1;
		}
		number.getLayoutParams().width = numbersWidth;

		Contraction contraction = contractions.get(position);
		Date startDate = contraction.getStart();
		start.setText(sdf.format(startDate));
		Date stopDate = contraction.getStop();
		if (stopDate == null) {
			// A recycled row may still hold an old stop label, so it is cleared for a running
			// contraction.
			stop.setText("");
			duration.start(startDate.getTime());
		} else {
			String stop_at = context.getString(R.string.stop_at);
			String stopFormatted = sdf.format(stopDate);
			stop_at = stop_at.replace("#", stopFormatted);
			stop.setText(stop_at);
			duration.stop();
			duration.setTime(stopDate.getTime() - startDate.getTime());
		}

		// The oldest row has no earlier contraction to measure from; INVISIBLE hides the interval
		// but keeps its space in the layout.
		if (position == getCount() - 1) {
			interval.setTime(0);
			interval.setVisibility(View.INVISIBLE);
			intervalLabel.setVisibility(View.INVISIBLE);
		} else {

			Contraction olderContraction = (Contraction) getItem(position + 1);
			// The interval runs start to start: a start at 10:12:00 after one at 10:05:30 gives
			// 390000 ms.
			long intervalValue = startDate.getTime() - olderContraction.getStart().getTime();
			interval.setTime(intervalValue);

			interval.setVisibility(View.VISIBLE);
			intervalLabel.setVisibility(View.VISIBLE);

		}
		if (contraction.getNote() == null) {
			note.setText(null);
		} else {
			note.setText(contraction.getNote());
		}
		return convertView;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isEmpty() {
		return contractions.size() == 0;
	}

	public void registerDataSetObserver(android.database.DataSetObserver observer) {
		observers.add(observer);
	}

	public void unregisterDataSetObserver(android.database.DataSetObserver observer) {
		observers.remove(observer);
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}
}
