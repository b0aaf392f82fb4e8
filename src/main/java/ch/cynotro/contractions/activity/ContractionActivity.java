/*
 * Main timing screen. One large button starts and stops contractions, and the screen shows the
 * last start and end times, a live timer, and averages over the chosen statistics frame. Each
 * refresh path first reloads the list from the application's DAO and then redraws. The newest
 * entry (index 0) drives every choice that depends on state. A long press or a menu tap opens a
 * dialog whose items and runnables come from a Menu configuration picked by that state. Child
 * screens started for a result trigger a reload when they return OK.
 */
package ch.cynotro.contractions.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.cynotro.android.widget.TimeView;
import ch.cynotro.contractions.AppwidgetProvider;
import ch.cynotro.contractions.ContractionsApplication;
import ch.cynotro.contractions.Menu;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.dao.SettingsDao;
import ch.cynotro.contractions.dao.WaterBrokeDao;
import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.model.Phone;
import ch.cynotro.contractions.model.Statistics;
import ch.cynotro.contractions.widget.StatisticsFrameSelectDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class ContractionActivity extends android.app.Activity {

    private static final boolean LOG = ContractionsApplication.IS_TESTDEVICE;

    /**
     * Request codes for child screens. BASE, ADD and EDIT all reload and redraw on an OK result.
     * CONTACT has no case in onActivityResult, so it goes to the superclass.
     */
    private static final int REQUEST_BASE = 0;
    private static final int REQUEST_ADD = 1;
    private static final int REQUEST_EDIT = 2;
    private static final int REQUEST_CONTACT = 3;
	
    /**
     * The contractions
     **/
    private List<Contraction> contractions;
    private Contraction currentContraction;
    private TimeView durationView;
    private TimeView intervalView;
    private TextView countView;
    private TextView countLabel;
    private TextView avgView;
    private TextView tapView;
    private TextView startView;
    private TextView endView;
    private TextView typeView;
    private TimeView timeView;
    private RelativeLayout mainButton ;

    /**
     * Shared listener that opens the editor for the current contraction. refreshLastBoudaries
     * detaches it from its views while a contraction runs.
     */
    private View.OnClickListener openHistoryListener;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LOG) Log.i("CYNOTRO", "ContractionActivity.onCreate: savedInstanceState="+savedInstanceState);

        if (LOG && (savedInstanceState != null)) Toast.makeText(this, "onCreate: re-creation", Toast.LENGTH_LONG).show();

        // Built before setupUi attaches it to the start and end views, so it must exist before
        // that call.
        openHistoryListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCurrentContractionEditionActivity();
            }
        };

        // The layout must be set before setupUi looks up its views.
        setContentView(R.layout.activity_contraction);

        setupUi();
    }


    private void setupUi() {
        if (LOG) Log.i("CYNOTRO", "ContractionActivity.setupUi");
        startView = (TextView) findViewById(R.id.value_start);
        endView = (TextView) findViewById(R.id.value_end);
        startView.setOnClickListener(openHistoryListener);
        endView.setOnClickListener(openHistoryListener);

        typeView = (TextView) findViewById(R.id.value_type);
        timeView = (TimeView) findViewById(R.id.timeview);
        tapView = (TextView) findViewById(R.id.label_tap);
        avgView = (TextView) findViewById(R.id.value_average);
        durationView = (TimeView) findViewById(R.id.value_duration);
        intervalView = (TimeView) findViewById(R.id.value_interval);
        countView = (TextView) findViewById(R.id.value_contractions);
        countLabel = (TextView) findViewById(R.id.label_contractions);
        mainButton = (RelativeLayout) findViewById(R.id.layout_mainbutton);

        // A long press opens the state menu. Returning true consumes the event, so no normal click
        // follows it.
        mainButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ContractionActivity.this.openMenu();
                return true;
            }
        });
    }


    /**
     * Each step reads contractions and currentContraction, so loadContractions must have run
     * first. refreshMainbutton logs contractions.size() and would fail on a null list.
     */
    private void refreshUi() {
        if (LOG) Log.v("CYNOTRO", "ContractionActivity.refreshUi");
        refreshMainbutton();
        refreshLastBoudaries();
        refreshStatistics();
        refreshWakelockAndPhones();
    }
    
    /**
     * With no contraction, the timer is set to zero rather than blank text. The label under the
     * timer is typeView.
     */
    private void refreshMainbutton() {
        if (LOG) Log.v("CYNOTRO", "ContractionActivity.refreshMainbutton: "+contractions.size()+" contractions, currentContraction="+
                       currentContraction);

        // These defaults cover the idle state and a stopped contraction past the interval window:
        // a duration label and the light color.
        int textRes = LABEL_DURATION;
        int textColor = R.color.pink_light;
        if (currentContraction == null) {
            timeView.stop();
            timeView.setTime(0);
            tapView.setText(R.string.label_taptostart);
        } else if (currentContraction.getStop() == null) {
            if (LOG) Log.d("CYNOTRO", "ContractionActivity.refreshMainbutton: we are in a contraction");
            tapView.setText(R.string.label_taptostop);
            textColor = R.color.pink_vlight;

            long elapsed = System.currentTimeMillis() - currentContraction.getStart().getTime();
            // Beyond MAX_DURATION_TIME the running timer is replaced by duration_over.
            if (elapsed < ContractionsApplication.MAX_DURATION_TIME) {
                timeView.start(currentContraction.getStart().getTime());
            } else {
                timeView.stop();
                timeView.setText(R.string.duration_over);
            }
        } else {
            long elapsed = System.currentTimeMillis() - currentContraction.getStop().getTime();
            // For MAX_ELAPSED_TIME after the stop, the timer runs from the last start and reads as
            // interval. After that it freezes on stop minus start.
            boolean showInterval = (elapsed < ContractionsApplication.MAX_ELAPSED_TIME);
            if (LOG) Log.d("CYNOTRO", "ContractionActivity.refreshMainbutton: elapsed="+elapsed+" showInterval="+showInterval);
            tapView.setText(R.string.label_taptostart);
            if (showInterval) {
                timeView.start(currentContraction.getStart().getTime());
                textRes = LABEL_INTERVAL;
            } else {
                timeView.stop();
                timeView.setTime(currentContraction.getStop().getTime() - currentContraction.getStart().getTime());
            }

            
        }
        timeView.setTextColor(getResources().getColor(textColor));
        typeView.setTextColor(getResources().getColor(textColor));
        // In the idle and running states textRes stays LABEL_DURATION, so the label reads
        // duration.
        typeView.setText(textRes);
    }
    
    private void refreshWakelockAndPhones() {
        boolean keepScreenOnHint = new SettingsDao(this).getBoolean(SettingsDao.SETTINGS_KEEP_SCREEN_ON, false);
        if (LOG) Log.i("CYNOTRO", "ContractionActivity.refreshWakelockAndPhones: on="+keepScreenOnHint);
        if (keepScreenOnHint) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // The phone button is set invisible on every refresh, whatever phones are saved.
        findViewById(R.id.button_phone).setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the newest contraction's start and stop as times of day. While it runs, the end is
     * blank and the listener is removed from all four views, so a tap cannot open the editor
     * mid-contraction. Once it stops, the listener is attached again. With no contraction the
     * listener stays, and a tap opens the editor to add a new one.
     */
    private void refreshLastBoudaries() {
        View.OnClickListener listener = openHistoryListener;
        if (LOG) Log.i("CYNOTRO", "ContractionActivity.refreshLastBoudaries");
        if (currentContraction == null) {
            startView.setText("");
            endView.setText("");
        } else {
            // Locale.US is fixed so formatting does not change with the device locale. The pattern
            // itself comes from a string resource.
            SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.time_hms), Locale.US);
            startView.setText(sdf.format(currentContraction.getStart()));
            if (currentContraction.getStop() == null) {
                endView.setText("");
                listener = null;
            } else {
                // Passes the stop as a millisecond long, which DateFormat.format(Object) accepts
                // as a Number.
                endView.setText(sdf.format(currentContraction.getStop().getTime()));
            }
        }

        startView.setOnClickListener(listener);
        endView.setOnClickListener(listener);

        findViewById(R.id.label_start).setOnClickListener(listener);
        findViewById(R.id.label_end).setOnClickListener(listener);
    }

    /**
     * Fills in the count, average duration and average interval for the chosen frame. The frame's
     * own description is always shown, even with no contractions.
     */
    private void refreshStatistics() {
        Statistics.StatisticsFrame statisticsFrame = new SettingsDao(this).getStatisticsFrame();
        if (LOG) Log.i("CYNOTRO", "ContractionActivity.refreshStatistics: statisticsFrame="+statisticsFrame);

        avgView.setText(Statistics.getStatisticsFrameString(this, statisticsFrame));

        if (currentContraction == null) {
            countView.setText(R.string.default_count);
            countView.setVisibility(View.VISIBLE);
            countLabel.setVisibility(View.VISIBLE);
            findViewById(R.id.label_duration).setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);
            findViewById(R.id.label_interval).setVisibility(View.GONE);
            intervalView.setVisibility(View.GONE);
        } else {
            // Statistics reads through the DAO itself. The loaded list is used below only for its
            // size.
            Statistics statistics = new Statistics(ContractionsApplication.getInstance().getDao(this), statisticsFrame);

            int count = statistics.getAverageCount();

            if (LOG) Log.i("CYNOTRO", "ContractionActivity.refreshStatistics: count="+count);

            countView.setText(String.valueOf(count));
            // For a NUMBER frame the count is hidden once it reaches the frame value. For example,
            // a frame of the last 5 with 5 found hides the 5, since the frame text already states
            // it; with 3 found, the count is shown.
            if ((statisticsFrame.type == Statistics.StatisticsFrame.FrameType.NUMBER) && (count == statisticsFrame.value)) {
                countView.setVisibility(View.GONE);
                countLabel.setVisibility(View.GONE);
            } else {
                countView.setVisibility(View.VISIBLE);
                countLabel.setVisibility(View.VISIBLE);
            }
            // A zero count hides the duration row, so no average is shown when the frame holds no
            // contractions.
            if (count == 0) {
                findViewById(R.id.label_duration).setVisibility(View.GONE);
                durationView.setVisibility(View.GONE);
            } else {
                findViewById(R.id.label_duration).setVisibility(View.VISIBLE);
                durationView.setVisibility(View.VISIBLE);
                durationView.setTime(statistics.getAverageDuration());
            }
            // Uses the size of the whole stored list, not the frame count. An interval needs at
            // least two contractions.
            if (contractions.size() > 1) {
                findViewById(R.id.label_interval).setVisibility(View.VISIBLE);
                intervalView.setVisibility(View.VISIBLE);
                intervalView.setTime(statistics.getAverageInterval());
            } else {
                findViewById(R.id.label_interval).setVisibility(View.GONE);
                intervalView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Index 0 of the DAO's list becomes the current contraction. Both fields are cleared first, so
     * a throwing call leaves both null.
     */
    private void loadContractions() {
        if (LOG) Log.i("CYNOTRO", "loadContractions");
        contractions = null;
        currentContraction = null;

        contractions = ContractionsApplication.getInstance().getDao(this).getContractions();

        if (contractions.size() > 0)
            currentContraction = contractions.get(0);
    }

    @Override
    protected void onStart() {
        if (LOG) Log.i("CYNOTRO", "onStart");
        super.onStart();
        loadContractions();
        refreshUi();
    }

    @Override
    protected void onStop() {
        if (LOG) Log.i("CYNOTRO", "onStop: refreshing widgets");
        // Widgets are refreshed on leaving, so they reflect any change made on this screen.
        AppwidgetProvider.refreshWidgets(this);

        // Stops the live timer while hidden. onStart restarts it through refreshUi.
        timeView.stop();

        super.onStop();
    }

    static final int LABEL_DURATION = R.string.duration;
    static final int LABEL_INTERVAL = R.string.interval;


    /**
     * Has the same effect as the long-press listener set in setupUi.
     */
    public void onLongClickOnMainButton() {
        openMenu();
    }

    /**
     * Works as a toggle. A running contraction is stopped; otherwise, including when none exists,
     * a new one starts. Unlike the base class, no activity result is set.
     */
    public void onClickOnMainButton(View v) {
        if (LOG) Log.i("CYNOTRO", "ContractionActivity.onClickOnMainButton: currentContraction="+currentContraction);
        if ((currentContraction != null) && (currentContraction.getStop() == null)) {
            stopContraction();
        } else {
            startContraction();
        }
    }


    public void onClickOnMenu(View v) {
        openMenu();
    }


    /**
     * The menu depends on state. Undo is offered only for a stopped contraction with another one
     * before it, and only within MAX_UNDO_TIME of the stop.
     */
    public void openMenu() {
        if (LOG) Log.i("CYNOTRO", "openMenu: currentContraction="+currentContraction);
        // A running contraction gets a different config depending on whether it is the only one. A
        // stopped contraction that is alone, or whose stop is older than MAX_UNDO_TIME, gets the
        // stopped-alone config.
        Menu.MenuConfig config;
        if (currentContraction == null) {
            config = Menu.getNoneMenuConfig(this);
        } else if (currentContraction.getStop() == null) {
            if (contractions.size() > 1) {
                config = Menu.getRunningMenuConfig(this);
            } else {
                config = Menu.getRunningAloneMenuConfig(this);
            }
        } else {
            if (contractions.size() > 1) {
                if ((System.currentTimeMillis() - currentContraction.getStop().getTime()) < ContractionsApplication.MAX_UNDO_TIME) {
                    config = Menu.getStoppedUndoable(this);
                } else {
                    config = Menu.getStoppedAloneMenuConfig(this);
                }
            } else {
                config = Menu.getStoppedAloneMenuConfig(this);
            }
        }

        // Copied into a final local so the anonymous listener can capture it. The tapped position
        // indexes the runnables, so items and runnables must line up one to one.
        final Runnable[] finalRunnables = config.runnables;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(config.items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    finalRunnables[item].run();
                }
            });
        builder.show();
    }



    /**
     * Requires a running currentContraction. Redraws everything except the wake-lock and phone
     * step, which does not depend on the contraction.
     */
    private void stopContraction() {
        try {
            currentContraction.setStop(new Date());
            ContractionsApplication.getInstance().getDao(this).updateContraction(currentContraction);
        } catch (JSONException e) {
            if (LOG) Log.e("CYNOTRO", "JSONException writing contraction", e);
        }
        loadContractions();

        refreshMainbutton();
        refreshLastBoudaries();
        refreshStatistics();
    }

    /**
     * Persists a new contraction stamped with the current time. Errors are only logged, and the
     * reload shows whatever the DAO holds.
     */
    private void startContraction() {
        try {
            currentContraction = new Contraction();
            currentContraction.setStart(new Date());
            ContractionsApplication.getInstance().getDao(this).createContraction(currentContraction);
        } catch (JSONException e) {
            if (LOG) Log.e("CYNOTRO", "JSONException writing contraction", e);
        } catch (ParseException e) {
            if (LOG) Log.e("CYNOTRO", "ParseException writing contraction", e);
        }
        loadContractions();
        refreshMainbutton();
        refreshLastBoudaries();
        refreshStatistics();
    }

	
    /**
     * OK reopens the last contraction through doResume. Cancel or back leaves it unchanged.
     */
    public void confirmUndoStop() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_undo_stop)).setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    doResume();
                    dialog.cancel();
                }
            });
        builder.create().show();
    }

	
    /**
     * OK removes the current contraction through doDelete. Cancel or back leaves it in place.
     */
    public void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_cancel)).setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    doDelete();
                    dialog.cancel();
                }
            });
        builder.create().show();
    }

	
    /**
     * After the delete and reload, index 0 of the new list becomes current, or null if none
     * remain.
     */
    private void doDelete() {
        ((ContractionsApplication)getApplication()).getDao(this).deleteContraction(currentContraction);
        loadContractions();
        refreshMainbutton();
        refreshLastBoudaries();
        refreshStatistics();
    }
	
    /**
     * Clearing the stop makes the contraction running again, so the timer resumes counting from
     * its original start.
     */
    private void doResume() {
        currentContraction.setStop(null);
        try {
            ((ContractionsApplication)getApplication()).getDao(this).updateContraction(currentContraction);
        } catch (JSONException e) {
            if (LOG) Log.e("CYNOTRO", "JSONException writing contraction", e);
        }
        loadContractions();
        refreshUi();
    }

    public void startEducationActivity() {
        Intent intent = new Intent(this, EducationActivity.class);
        startActivityForResult(intent, REQUEST_BASE);
    }

    protected void startGraphActivity() {
        Intent intent = new Intent(this, GraphActivity.class);
        startActivityForResult(intent, REQUEST_BASE);
    }

    public void startStatisticsActivity() {
        Intent intent = new Intent(this, StatisticsActivity.class);
        startActivityForResult(intent, REQUEST_BASE);
    }

    public void startHistoryActivity() {
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivityForResult(intent, REQUEST_BASE);
    }

    public void startEditionActivity() {
        Intent intent = new Intent(this, EditionActivity.class);
        startActivityForResult(intent, REQUEST_ADD);
    }

    /**
     * Passes the id as the contraction_id extra under REQUEST_EDIT. With nothing recorded yet, it
     * falls back to adding a new contraction under REQUEST_ADD.
     */
    public void startCurrentContractionEditionActivity() {
        if (currentContraction == null) {
            startEditionActivity();
        } else {
            Intent intent = new Intent(this, EditionActivity.class);
            intent.putExtra("contraction_id", currentContraction.getId());
            startActivityForResult(intent, REQUEST_EDIT);
        }
    }


    public void confirmMerge() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_merge)).setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    doMerge();
                    dialog.cancel();
                }
            });
        builder.create().show();
    }

	
    /**
     * The DAO decides what merge combines. Here the result is only reloaded and redrawn.
     */
    private void doMerge() {
        ((ContractionsApplication)getApplication()).getDao(this).merge();
        loadContractions();
        refreshUi();
    }

	
    /**
     * Only records the current moment. Nothing on this screen is redrawn.
     */
    public void onClickOnWaterBroke(View v) {
        new WaterBrokeDao(this).createWaterBroke(new Date());
    }


    /**
     * Only the statistics depend on the frame, so only that part is redrawn.
     */
    private void setFrame(Statistics.StatisticsFrame frame) {
        new SettingsDao(this).setStatisticsFrame(frame);
        loadContractions();
        refreshStatistics();
    }

    /**
     * Frame selection is offered only when no contraction is running. A tap during a contraction
     * does nothing.
     */
    public void onClickOnAverage(View v) {
        if ((currentContraction == null) || (currentContraction.getStop() != null)) {
            new StatisticsFrameSelectDialog(this, new StatisticsFrameSelectDialog.OnFrameSelectedListener() {
                    public void onFrameSelected(Statistics.StatisticsFrame frame) {
                        setFrame(frame);
                    }
                }).show();
        }
    }


    /**
     * With at least one saved number a picker opens. With a null or empty list, the settings
     * screen opens instead.
     */
    public void onClickOnPhone(View v) {
        List<Phone> numbers = ((ContractionsApplication)getApplication()).getDao(this).getPhones();
        if (LOG) Log.d("CYNOTRO", "ContractionActivity.onClickOnPhone: numbers="+numbers);
        if ((numbers != null) && (numbers.size() > 0)) {
            if (LOG) Log.d("CYNOTRO", "ContractionActivity.onClickOnPhone: "+numbers.size()+" numbers");
            openSelectPhone(numbers);
        } else {
            if (LOG) Log.d("CYNOTRO", "ContractionActivity.onClickOnPhone: no numbers, starting ContactActivity");
            startSettingsActivity();
        }
    }

    private void startContactActivity() {
        Intent intent = new Intent(this, ContactActivity.class);
        startActivityForResult(intent, REQUEST_CONTACT);
    }


		
		
    /**
     * Labels are built in list order, so the tapped index maps back to the same Phone.
     */
    private void openSelectPhone(final List<Phone> phones) {
        String[] phoneStrings = new String[phones.size()];
        for (int i=0; i<phones.size(); i++) {
            phoneStrings[i] = phones.get(i).toMenuItemString(this);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.call);
        builder.setItems(phoneStrings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String phone = phones.get(item).getNumber();
                    startCallActivity(phone);
                }
            });

        builder.show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, and the user still places the call.
     * The number is prefixed with the tel: scheme.
     */
    protected void startCallActivity(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+phone));
        startActivity(intent);
    }


    public void startSettingsActivity() {
        startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_BASE);
    }


    /**
     * A result other than OK leaves the screen unchanged. Codes without a case, including
     * REQUEST_CONTACT, go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_BASE:
            if (resultCode == android.app.Activity.RESULT_OK) {
                loadContractions();
                refreshUi();
            }
            break;
        case REQUEST_ADD:
            if (resultCode == android.app.Activity.RESULT_OK) {
                loadContractions();
                refreshUi();
            }
            break;
        case REQUEST_EDIT:
            if (resultCode == android.app.Activity.RESULT_OK) {
                loadContractions();
                refreshUi();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

}
