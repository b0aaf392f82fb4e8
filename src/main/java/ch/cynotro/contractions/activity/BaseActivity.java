/*
 * Shared base for screens that time contractions. onStart reloads the stored list through the
 * application's DAO and redraws a start/stop button, a label and a TimeView from the newest entry.
 * A subclass must call setupUi after its layout is set, because refreshUi and onStop use the views
 * it looks up. A tap on the start button either stops the running contraction or creates a new
 * one, writes it through the DAO, then reloads and redraws. Each such tap sets the activity result
 * to OK, which starts out as canceled.
 */
package ch.cynotro.contractions.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ch.cynotro.android.widget.TimeView;
import ch.cynotro.contractions.AppwidgetProvider;
import ch.cynotro.contractions.ContractionsApplication;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.dao.ContractionDao;
import ch.cynotro.contractions.dao.SettingsDao;
import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.model.Statistics;
import ch.cynotro.contractions.widget.StatisticsFrameSelectDialog;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public abstract class BaseActivity extends android.app.Activity {

    @SuppressWarnings("unused")
	private static final boolean LOG = ContractionsApplication.IS_TESTDEVICE;

    /**
     * The contractions
     **/
    protected List<Contraction> contractions;
    /**
     * Newest contraction, taken from index 0 of the loaded list, or null when the list is empty. A
     * null stop time means it is still running.
     */
    protected Contraction currentContraction;
    protected TimeView timeView;
    private Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result starts as canceled, so a caller sees OK only after onClickOnStart or
        // onClickOnWaterBroke has run.
        setResult(android.app.Activity.RESULT_CANCELED);
        if (LOG) Log.i("CYNOTRO", "BaseActivity.onCreate: savedInstanceState="+savedInstanceState);

        if (LOG && (savedInstanceState != null)) Toast.makeText(this, "onCreate: re-creation", Toast.LENGTH_LONG).show();
    }


    /**
     * Must run after the content view is set. findViewById returns null for ids missing from the
     * current layout, and refreshUi and onStop would then fail on these fields.
     */
    protected void setupUi() {
        durationLabel = (TextView) findViewById(R.id.label_duration);
        startButton = (Button) findViewById(R.id.button_start);
        timeView = (TimeView) findViewById(R.id.timeview);
    }

    static final int LABEL_DURATION = R.string.duration;
    static final int LABEL_INTERVAL = R.string.interval;


    private TextView durationLabel;
    
    /**
     * Picks one of three display states from currentContraction. With none, the timer is blank and
     * the button reads Start. While running, a live timer in full color and Stop are shown. Once
     * stopped, the button reads Start and the timer shows the interval or the fixed duration. The
     * keep-screen-on setting is applied again on every call, so a changed setting takes effect at
     * the next refresh.
     */
    protected void refreshUi() {
        if (LOG) Log.i("CYNOTRO", "BaseActivity.refreshUi");

        boolean keepScreenOnHint = new SettingsDao(this).getBoolean(SettingsDao.SETTINGS_KEEP_SCREEN_ON, false);
        if (keepScreenOnHint) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // These defaults give the idle and stopped states the dimmed color. Only the running
        // branch switches to the full color.
        int labelText = LABEL_DURATION;
        int textColor = R.color.pink_black_alpha;
        if (currentContraction == null) {
            durationLabel.setText("");
            timeView.stop();
            timeView.setText("");
            startButton.setText(R.string.start);
        } else if (currentContraction.getStop() == null) {
            startButton.setText(R.string.stop);
            textColor = R.color.pink_black;
            labelText = LABEL_DURATION;
            long elapsed = System.currentTimeMillis() - currentContraction.getStart().getTime();
            // A contraction left running longer than MAX_DURATION_TIME shows duration_over instead
            // of a live counter.
            if (elapsed < ContractionsApplication.MAX_DURATION_TIME) {
                timeView.start(currentContraction.getStart().getTime());
            } else {
                timeView.stop();
                timeView.setText(R.string.duration_over);
            }
            durationLabel.setText(labelText);
        } else {
            startButton.setText(R.string.start);
            long elapsed = System.currentTimeMillis() - currentContraction.getStop().getTime();
            // Within MAX_ELAPSED_TIME after the stop, the timer counts from the last start and is
            // labelled as interval. After that it shows the fixed duration: start 10:00:00 and stop
            // 10:01:05 give 65,000 ms.
            boolean showInterval = (elapsed < ContractionsApplication.MAX_ELAPSED_TIME);
            if (showInterval) {
                timeView.start(currentContraction.getStart().getTime());
                labelText = LABEL_INTERVAL;
            } else {
                timeView.stop();
                timeView.setTime(
                    currentContraction.getStop().getTime() - 
                    currentContraction.getStart().getTime()
                );
            }
            durationLabel.setText(labelText);
        }
        ((TextView)findViewById(R.id.label_duration)).setTextColor(getResources().getColor(textColor));
        timeView.setTextColor(getResources().getColor(textColor));

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Reloads before redrawing, so the screen shows changes stored while the activity was not
        // visible.
        loadContractions();
        refreshUi();
    }

    @Override
    protected void onStop() {
        // Halts the TimeView while the activity is not visible. onStart restarts it through
        // refreshUi.
        timeView.stop();

        if (LOG) Log.i("CYNOTRO", "BaseActivity.onStop: refreshing widgets");
        // Home-screen widgets are refreshed here so they pick up any contraction started or
        // stopped on this screen.
        AppwidgetProvider.refreshWidgets(this);

        super.onStop();
    }

    /**
     * Index 0 of the DAO's list becomes the current contraction. Both fields are cleared first, so
     * if getContractions throws, both stay null and no stale entry is kept.
     */
    protected void loadContractions() {
        contractions = null;
        currentContraction = null;

        contractions = ContractionsApplication.getInstance().getDao(this).getContractions();

        if (contractions.size() > 0)
            currentContraction = contractions.get(0);
    }


    /**
     * Stores the chosen statistics frame, then reloads and redraws so the new frame applies at
     * once.
     */
    private void setFrame(Statistics.StatisticsFrame frame) {
        new SettingsDao(this).setStatisticsFrame(frame);
        loadContractions();
        refreshUi();
    }

    public void onClickOnTimeline(View v) {
        new StatisticsFrameSelectDialog(this, new StatisticsFrameSelectDialog.OnFrameSelectedListener() {
            public void onFrameSelected(Statistics.StatisticsFrame frame) {
                setFrame(frame);
            }
        }).show();
    }

    /**
     * Creates a contraction stamped with the current time and persists it. On a JSON or parse
     * error only a log entry is written. The reload that follows then shows whatever the DAO
     * actually holds.
     */
    protected void startContraction() {
        try {
            currentContraction = new Contraction();
            currentContraction.setStart(new Date());
            ContractionsApplication.getInstance().getDao(this).createContraction(currentContraction);
        } catch (JSONException e) {
            if (LOG) Log.e("CYNOTRO", "BaseActivity.startContraction: JSONException writing contraction", e);
        } catch (ParseException e) {
            if (LOG) Log.e("CYNOTRO", "BaseActivity.startContraction: ParseException writing contraction", e);
        }
        loadContractions();
        refreshUi();
    }

    /**
     * Requires a non-null currentContraction. onClickOnStart only calls this while one is running.
     */
    protected void stopContraction() {
        try {
            currentContraction.setStop(new Date());
            ContractionsApplication.getInstance().getDao(this).updateContraction(currentContraction);
        } catch (JSONException e) {
            if (LOG) Log.e("CYNOTRO", "BaseActivity.stopContraction: JSONException writing contraction", e);
        }
        loadContractions();
        refreshUi();
    }

    /**
     * Works as a toggle. A running contraction (stop still null) is stopped; otherwise a new one
     * starts, including when none exists yet.
     */
    public void onClickOnStart(View v) {
        setResult(android.app.Activity.RESULT_OK);
        if ((currentContraction != null) && (currentContraction.getStop() == null)) {
            stopContraction();
        } else {
            startContraction();
        }
    }


    public ContractionDao getDao() {
	return ((ContractionsApplication)getApplication()).getDao(this);
    }

	
    /**
     * Only sets the result to OK. Nothing is recorded here.
     */
    public void onClickOnWaterBroke(View v) {
        setResult(android.app.Activity.RESULT_OK);
    }

}
