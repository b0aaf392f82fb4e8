/*
 * Builds a statistics screen for recorded contractions: a summary of the first and latest
 * contraction, then averages over several windows, and a timeline of every contraction. setupUi
 * binds the content layout and the timeline, then calls loadContractions. refreshUi clears the
 * content layout and rebuilds every row from the shared contractions list, which it treats as
 * newest first: index 0 is the latest contraction and the last index the earliest. Each section
 * builds its own Statistics from the application DAO and a frame. A listener on timeView re-runs
 * refreshUi until onStop removes it and stops the timeline.
 */
package ch.cynotro.contractions.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cynotro.android.widget.TimeView;
import ch.cynotro.android.widget.TimelineView;
import ch.cynotro.contractions.ContractionsApplication;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.dao.SettingsDao;
import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.model.Statistics;
import ch.cynotro.contractions.model.Statistics.StatisticsFrame;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class StatisticsActivity extends BaseActivity {
  // !! Warning !! Do not forget to deactivate LOG before releasing apk
  private static final boolean LOG = false;

  private LinearLayout contentLayout;
  private TimelineView timeline;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_statistics);
    this.setupUi();
  }

  @Override
  protected void setupUi() {
    super.setupUi();
    contentLayout = (LinearLayout) this.findViewById(R.id.content);
    timeline = (TimelineView) this.findViewById(R.id.timeline);
    loadContractions();
  }

  /**
   * Adds a bold section heading with top padding. Sizes are read as pixel dimensions and applied
   * in raw pixels, so TextView does not rescale them.
   */
  private void addTitle(String title) {
    TextView v = new TextView(this);
    v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));
    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stats_title_text));
    v.setTextColor(getResources().getColor(R.color.pink_black));
    v.setTypeface(null, Typeface.BOLD);
    v.setText(title);
    v.setPadding(0, getResources().getDimensionPixelSize(R.dimen.stats_title_margin_top), 0, 0);
    contentLayout.addView(v);
  }

  /**
   * Numeric overload: the value becomes a decimal string, which the other overload parses back
   * with Long.parseLong when timeView is true.
   */
  private void addRow(String label, long time, boolean timeView) {
    addRow(label, String.valueOf(time), timeView);
  }

  /**
   * Adds one row to the content layout, with the label pinned left and the value pinned right in a
   * full-width RelativeLayout. When timeView is true, data must be a decimal long, because it goes
   * to TimeView through Long.parseLong and any other text throws NumberFormatException.
   */
  private void addRow(String label, String data, boolean timeView) {
    RelativeLayout l = new RelativeLayout(this);
    LayoutParams params = new LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    l.setLayoutParams(params);
    RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    TextView v = new TextView(this);
    v.setLayoutParams(leftParams);
    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stats_details_text));
    v.setTextColor(getResources().getColor(R.color.pink_black));
    v.setText(label);
    l.addView(v);
    TextView valueView;
    if (timeView){
      valueView = new TimeView(this);
      ((TimeView)valueView).setTime(Long.parseLong(data));
      valueView.setTextColor(getResources().getColor(R.color.pink_black));
    }
    else {
      valueView = new TextView(this);
      valueView.setText(data);
      valueView.setTextColor(getResources().getColor(R.color.pink_black));
    }
    valueView.setLayoutParams(rightParams);
    valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.stats_details_text));
    l.addView(valueView);
    contentLayout.addView(l);
  }

  /**
   * Adds a divider: a full-width View whose height is the line_width dimension, rounded to whole
   * pixels by getDimensionPixelOffset.
   */
  private void addHorizontalLine() {
    View v = new View(this);
    int width = getResources()
        .getDimensionPixelOffset(R.dimen.line_width);
    v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, width));
    v.setBackgroundResource(R.color.pink_dark);
    contentLayout.addView(v);
  }

  @Override
  protected void refreshUi() {
    super.refreshUi();
    // Removing every view first keeps repeated refreshes from stacking duplicate rows.
    contentLayout.removeAllViews();

    if (contractions.size()>0) {

      SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.time_hms), Locale.US);

      // In newest-first order the last element is the earliest contraction, so this row shows when
      // recording began.
      Contraction contraction = contractions.get(contractions.size()-1);
      addRow(
          getString(R.string.first_contraction),
          sdf.format(contraction.getStart()),
          false);
    }

    // This row is added even for an empty list, so with no contractions the screen shows only this
    // row reading 0.
    addRow(getString(R.string.number_of_contractions), contractions.size(), false);

    if (contractions.size()>0) {
      Contraction contraction = contractions.get(0);

      addTitle(getString(R.string.last));
      addHorizontalLine();

      long duration;
      // A contraction still in progress has no stop time, so its duration runs up to now; one that
      // started 90,000 ms ago gives 90,000.
      if (contraction.getStop()==null){
        duration = System.currentTimeMillis()-contraction.getStart().getTime();
      }
      else {
        duration = contraction.getStop().getTime()-contraction.getStart().getTime();
      }
      addRow(getString(R.string.duration), duration, true);

      if (contractions.size()>1){
        Contraction previous = contractions.get(1);
        // The interval runs from the previous contraction's end to the latest one's start: a stop
        // at 10:00:00 and a start at 10:04:30 give 270,000 ms.
        long interval = contraction.getStart().getTime()-previous.getStop().getTime();
        addRow(getString(R.string.frequency), interval, true);
      }

      // ALL passes Long.MAX_VALUE as an unbounded window. TIME frames take a span in milliseconds
      // (3,600,000 is one hour, 1,800,000 thirty minutes, 1,200,000 twenty minutes), and NUMBER
      // frames take a count of contractions.
      addSection(getString(R.string.frequency_allset), new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.ALL, Long.MAX_VALUE));
      addSection(getString(R.string.frequency_last_h), new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.TIME, 60*60*1000L));
      addSection(getString(R.string.frequency_last_30m), new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.TIME, 60*30*1000L));
      addSection(getString(R.string.frequency_last_20m), new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.TIME, 60*20*1000L));
      addSection(getString(R.string.frequency_last20), new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.NUMBER, 20L));
      addSection(getString(R.string.frequency_last10), new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.NUMBER, 10L));
      addSection(getString(R.string.frequency_last5), new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.NUMBER, 5L));
      addSection(getString(R.string.frequency_last3), new Statistics.StatisticsFrame(Statistics.StatisticsFrame.FrameType.NUMBER, 3L));

    }
    contentLayout.invalidate();
    // The listener is set again on every refresh, and each change reported by timeView rebuilds
    // the whole screen through refreshUi.
    timeView.setOnTimeChangedListener(new TimeView.OnTimeChangedListener() {
      @Override
      public void onTimeChanged() {
        refreshUi();
      }
    });
    refreshTimeline();
  }

  /**
   * The timeline span comes from the frame stored in settings, not from the sections above.
   * Periods are cleared before one is re-added per contraction, so refreshes do not duplicate
   * them.
   */
  private void refreshTimeline(){
    StatisticsFrame frame = new SettingsDao(this).getStatisticsFrame();
    Statistics statistics = new Statistics(ContractionsApplication.getInstance().getDao(this), frame);
    long duration = statistics.getTimelineDuration();
    timeline.setDuration(duration);
    timeline.removeAllPeriods();
    for (int i=0; i<contractions.size(); i++){
      timeline.addPeriod(contractions.get(i).getStart(), contractions.get(i).getStop());
    }
  }

  private void addSection(String title, StatisticsFrame frame){
    addTitle(title);
    addHorizontalLine();

    Statistics statistics = new Statistics(ContractionsApplication.getInstance().getDao(this), frame);
    int count = statistics.getAverageCount();
    // For a count-based frame, the count row is hidden when the average count equals the frame
    // size. If the last-5 section gets 5, the row is skipped; if it gets 3, the row shows 3.
    if (frame.type==StatisticsFrame.FrameType.NUMBER && count==frame.value) {
      // don't display anything
    }
    else {
      addRow(getString(R.string.number_of_contractions), statistics.getAverageCount(), false);
    }
    addRow(getString(R.string.duration), statistics.getAverageDuration(), true);
    addRow(getString(R.string.frequency), statistics.getAverageInterval(), true);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The timeline runs only between onStart and onStop.
    timeline.start();
  }

  @Override
  protected void onStop() {
    // Clearing the listener first keeps timeView from calling refreshUi once the activity is
    // stopped.
    timeView.setOnTimeChangedListener(null);
    timeline.stop();
    super.onStop();
  }

}
