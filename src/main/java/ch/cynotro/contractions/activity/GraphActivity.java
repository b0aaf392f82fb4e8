/*
 * Shows the recorded contractions over time in a duration graph, an interval graph and a timeline.
 * setupUi finds the three widgets and gives both graphs a one-hour span of 3600000 ms. It then
 * loads the contractions and sets the timeline's span from statistics built with the saved
 * statistics frame. refreshUi hands the loaded list to both graphs and rebuilds the timeline's
 * periods, and onStart and onStop start and stop all three widgets.
 */
package ch.cynotro.contractions.activity;

import android.os.Bundle;

import ch.cynotro.android.widget.TimelineView;
import ch.cynotro.contractions.ContractionsApplication;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.dao.SettingsDao;
import ch.cynotro.contractions.model.Statistics;
import ch.cynotro.contractions.widget.DurationGraph;
import ch.cynotro.contractions.widget.IntervalGraph;

public class GraphActivity extends BaseActivity
{

  private DurationGraph durationGraph;
  private IntervalGraph intervalGraph;
  private TimelineView timeline;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_graph);
    setupUi();
  }
  
  protected void setupUi()
  {
    super.setupUi();
    
    durationGraph = (DurationGraph)findViewById(R.id.graph_duration);
    durationGraph.setDuration(1000 * 60 * 60);

    intervalGraph = (IntervalGraph)findViewById(R.id.graph_interval);
    intervalGraph.setDuration(1000 * 60 * 60);
    
    
    timeline = (TimelineView)findViewById(R.id.timeline);
    
    SettingsDao dao = new SettingsDao(this);
    
    Statistics.StatisticsFrame frame = dao.getStatisticsFrame();
    
    // Must run before refreshUi, which reads the loaded contractions list.
    loadContractions();


    // statistics determine the timeline duration
    Statistics statistics = new Statistics(ContractionsApplication.getInstance().getDao(this), frame);
    long timelineDuration = statistics.getTimelineDuration();
    
    timeline.setDuration(timelineDuration);

  }
  
  
  protected void refreshUi()
  {
    super.refreshUi();
    
    durationGraph.setContractions(contractions);
    intervalGraph.setContractions(contractions);

    // Old periods are cleared first, so each refresh adds each contraction's start-to-stop period
    // only once.
    timeline.removeAllPeriods();
    for(int i = 0; i < contractions.size(); i++)
      timeline.addPeriod(contractions.get(i).getStart(), contractions.get(i).getStop());
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    
    durationGraph.start();
    intervalGraph.start();
    timeline.start();
  }

  @Override
  protected void onStop()
  {
    // The widgets stop before the base class stops, the reverse of the order in onStart.
    durationGraph.stop();
    intervalGraph.stop();
    timeline.stop();

    super.onStop();
  }

}
