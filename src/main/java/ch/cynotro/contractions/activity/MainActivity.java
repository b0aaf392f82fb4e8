/*
 * Main screen for timing contractions: one button starts a contraction and the next tap stops it,
 * with each change written through the application's DAO. State lives in contractions,
 * currentContraction (running) and lastContraction (newest finished). loadContractions rebuilds
 * all three from storage, and refreshUi pushes them into the button, the time view, both graphs,
 * the timeline and the list. onStart loads, refreshes and starts the animated views. onStop stops
 * them and refreshes the home-screen widgets. Pain values from onPainValueChanged are written onto
 * the running contraction, or else the last finished one.
 */
package ch.cynotro.contractions.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import ch.cynotro.android.widget.TimeView;
import ch.cynotro.android.widget.TimelineView;
import ch.cynotro.contractions.AppwidgetProvider;
import ch.cynotro.contractions.ContractionAdapter;
import ch.cynotro.contractions.ContractionsApplication;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.widget.DurationGraph;
import ch.cynotro.contractions.widget.IntervalGraph;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class MainActivity extends Activity {

    private static final boolean LOG = false;

    /**
     * 1 * 60 * 60 * 1000 = 3,600,000, the span given to the timeline and to both graphs.
     */
    private static final int DURATION = 1 * 60 * 60 * 1000;

    private ListView listView = null;
    private ContractionAdapter adapter;
    private Button startButton = null;
    private TimeView timeView;
    private TimelineView timelineView;
    private DurationGraph durationGraph;
    private IntervalGraph intervalGraph;

    private List<Contraction> contractions;

    /**
     * Both are reset by loadContractions from the first stored contraction: one that is still
     * running becomes currentContraction, a finished one becomes lastContraction, so at most one
     * of them is set after a load.
     */
    private Contraction currentContraction = null;
    private Contraction lastContraction;

    private int currentPainValue;

    // //////////////////////////////////////////////////////////////// //
    // ACTIVITY
    // //////////////////////////////////////////////////////////////// //

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown only when the system re-creates the activity with saved state.
        if (savedInstanceState != null) {
            Toast.makeText(this, "onCreate: re-creation", Toast.LENGTH_LONG).show();
        }

        setContentView(R.layout.activity_main);

        setupUi();
    }

    // //////////////////////////////////////////////////////////////// //
    // USER INTERFACE
    // //////////////////////////////////////////////////////////////// //

    private void setupUi() {
        startButton = (Button) findViewById(R.id.start_button);

        listView = (ListView) findViewById(R.id.list);
        adapter = new ContractionAdapter(this);
        listView.setAdapter(adapter);

        timeView = (TimeView) findViewById(R.id.time);

        timelineView = (TimelineView) findViewById(R.id.timeline);
        timelineView.setDuration(DURATION);
        timelineView.setScaleWidth(5);
        timelineView.setScaleHeight(20);

        durationGraph = (DurationGraph) findViewById(R.id.graph_duration);
        durationGraph.setDuration(DURATION);
        intervalGraph = (IntervalGraph) findViewById(R.id.graph_interval);
        intervalGraph.setDuration(DURATION);
    }

    private void refreshUi() {
        // A contraction with no stop time is running: the button offers Stop and the time view
        // counts from its start.
        if (currentContraction != null && currentContraction.getStop() == null) {
            startButton.setText(R.string.stop);
            timeView.start(currentContraction.getStart().getTime());
        } else {
            startButton.setText(R.string.start);
            timeView.stop();
            if (lastContraction == null) {
                timeView.setTime(0L);
            } else {
                // For a contraction started at 10:00:00 and stopped at 10:01:30 this shows 90,000,
                // its length in milliseconds.
                timeView.setTime(
                        lastContraction.getStop().getTime()
                        - lastContraction.getStart().getTime());
            }
        }

        // contractions must already be loaded, since it is passed on and its size is read below;
        // onStart and onClickOnStartButton always call loadContractions first.
        durationGraph.setContractions(contractions);
        intervalGraph.setContractions(contractions);

        timelineView.removeAllPeriods();
        // A running contraction is passed with a null stop time.
        for (int i = 0; i < contractions.size(); i++) {
            timelineView.addPeriod(
                    contractions.get(i).getStart(),
                    contractions.get(i).getStop(),
                    Color.GRAY);
        }

        adapter.requery();
    }

    /**
     * The first element is treated as the newest. An empty list leaves both fields null, so
     * refreshUi shows Start and a time of 0.
     */
    private void loadContractions() {
        contractions = null;
        currentContraction = null;
        lastContraction = null;

        contractions = ContractionsApplication.getInstance().getDao(this).getContractions();
        if (contractions.size() > 0) {
            if (contractions.get(0).getStop() == null) {
                currentContraction = contractions.get(0);
            } else {
                lastContraction = contractions.get(0);
            }
        }
    }

    // //////////////////////////////////////////////////////////////// //
    // CALLBACKS
    // //////////////////////////////////////////////////////////////// //

    @Override
    protected void onStart() {
        super.onStart();

        loadContractions();
        refreshUi();

        // The views are started only after the data is loaded and pushed into them.
        timelineView.start();
        durationGraph.start();
        intervalGraph.start();
    }

    @Override
    protected void onStop() {
        timeView.stop();
        timelineView.stop();
        durationGraph.stop();
        intervalGraph.stop();

        // Widgets are refreshed each time this screen stops, so changes made here reach them.
        AppwidgetProvider.refreshWidgets(this);

        super.onStop();
    }

    /**
     * First tap: a contraction with start set to now is created. The reload finds it first with no
     * stop time, so it becomes currentContraction and the button reads Stop. Second tap: the stop
     * time is set and stored. The reload then makes it lastContraction, clears currentContraction
     * and shows its length.
     */
    public void onClickOnStartButton(final View v) {
        try {
            if (currentContraction == null) {
                currentContraction = new Contraction();
                currentContraction.setStart(new Date());

                ContractionsApplication.getInstance().getDao(this).createContraction(
                        currentContraction);
            } else {
                currentContraction.setStop(new Date());

                ContractionsApplication.getInstance().getDao(this).updateContraction(
                        currentContraction);

                lastContraction = currentContraction;
            }
            loadContractions();
            refreshUi();
        } catch (final JSONException | ParseException e) {
            // Storage failed: the screen is rebuilt from what storage holds.
            loadContractions();
            refreshUi();
        }
    }

    /**
     * The value goes to the running contraction, or else to the last finished one, and is stored.
     */
    public void onPainValueChanged(final int value) {
        currentPainValue = value;

        if (currentContraction != null) {
            currentContraction.setPain(value);
        } else if (lastContraction != null) {
            lastContraction.setPain(value);
        }
        // The same target as above is written back; when neither contraction exists nothing is
        // stored and only currentPainValue changes.
        final Contraction changed = currentContraction != null ? currentContraction : lastContraction;
        try {
            if (changed != null) ContractionsApplication.getInstance().getDao(this).updateContraction(changed);
        } catch (final JSONException e) {
        }
    }
}
