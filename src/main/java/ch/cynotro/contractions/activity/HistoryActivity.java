/*
 * Shows the stored contractions as a list and on a timeline, and lets the user edit or delete any
 * entry. setupUi wires the list listeners, looks up the timeline and loads the data. A tap opens
 * EditionActivity for the row's id. A long press offers an edit-or-delete menu. After a delete, or
 * an edit that comes back with RESULT_OK, the contractions are reloaded and refreshUi requeries
 * the adapter and redraws the timeline, which runs only between onStart and onStop.
 */
package ch.cynotro.contractions.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.cynotro.android.widget.TimelineView;
import ch.cynotro.contractions.ContractionAdapter;
import ch.cynotro.contractions.ContractionsApplication;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.dao.ContractionDao;
import ch.cynotro.contractions.dao.SettingsDao;
import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.model.Statistics;

public class HistoryActivity extends BaseActivity {

    private static final boolean LOG = true;

    /**
     * Request code handed to startActivityForResult and matched in onActivityResult; results with
     * any other code go to the superclass.
     */
    private static final int REQUEST_EDIT = 1;

    /**
     * Both view fields are assigned in setupUi; refreshUi, onStart and onStop use them, so setupUi
     * must run first, which onCreate ensures.
     */
    private TimelineView timeline;

    private ContractionAdapter adapter;

    // //////////////////////////////////////////////////////////////// //
    // ACTIVITY
    // //////////////////////////////////////////////////////////////// //

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        setupUi();
    }

    // //////////////////////////////////////////////////////////////// //
    // USER INTERFACE
    // //////////////////////////////////////////////////////////////// //

    @Override
    protected void setupUi() {
        super.setupUi();

        final ListView listView = (ListView) findViewById(R.id.list);
        adapter = new ContractionAdapter(this);
        listView.setAdapter(adapter);
        // The id a listener receives comes from the adapter and is used as the contraction id,
        // both for editing and for deletion.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final android.view.View view,
                    final int pos, final long id) {
                startEditionActivity(pos, id);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                    final int pos, final long id) {
                openItemMenu(pos, id);
                // Returning true marks the long press as consumed, so the item-click listener does
                // not also open the editor.
                return true;
            }
        });

        timeline = (TimelineView) findViewById(R.id.timeline);

        loadContractions();
    }

    private void openItemMenu(final int pos, final long id) {
        // The labels and the runnables are parallel arrays: the dialog's which index picks the
        // runnable at the same position, so both must keep the edit-then-delete order.
        final String[] items =
                new String[] { getString(R.string.edit), getString(R.string.delete) };
        final Runnable[] runnables = new Runnable[] { new Runnable() {

            @Override
            public void run() {
                startEditionActivity(pos, id);
            }
        }, new Runnable() {

            @Override
            public void run() {
                deleteContraction(pos, id);
            }
        } };
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                runnables[which].run();
            }
        });
        builder.show();
    }

    private void deleteContraction(final int pos, final long id) {
        // The contraction is fetched by id so the stored object itself is handed to
        // deleteContraction; the list is then reloaded before refreshUi so neither the adapter nor
        // the timeline still shows it.
        final ContractionDao dao =
            ((ContractionsApplication) getApplication()).getDao(this);
        final Contraction contraction = dao.findContractionById(id);
        Log.v("CYNOTRO", "HistoryActivity.deleteContraction: contraction=" + contraction);
        dao.deleteContraction(contraction);

        loadContractions();
        refreshUi();
    }

    private void startEditionActivity(final int pos, final long id) {
        Log.d("CYNOTRO", "HistoryActivity.startEditionActivity: pos=" + pos + " id=" + id);
        final Intent intent =
                new Intent(this, EditionActivity.class);
        // EditionActivity gets the row id under the contraction_id key.
        intent.putExtra("contraction_id", id);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
        case REQUEST_EDIT:
            // A cancelled edit leaves the screen as it is; only RESULT_OK causes a reload and
            // refresh.
            if (resultCode == Activity.RESULT_OK) {
                loadContractions();
                refreshUi();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void refreshUi() {
        super.refreshUi();

        adapter.requery();

        // Timeline
        refreshTimeline();
    }

    private void refreshTimeline() {
        // The timeline span is not fixed here: each refresh builds a new Statistics over the
        // statistics frame read from SettingsDao and takes its timeline duration, then redraws
        // every period from contractions.
        final Statistics.StatisticsFrame frame = new SettingsDao(this).getStatisticsFrame();
        final Statistics statistics =
                new Statistics(ContractionsApplication.getInstance().getDao(this), frame);
        final long duration = statistics.getTimelineDuration();
        timeline.setDuration(duration);
        // Clearing first keeps repeated refreshes from drawing the same period twice.
        timeline.removeAllPeriods();
        for (int i = 0; i < contractions.size(); i++) {
            timeline.addPeriod(
                    contractions.get(i).getStart(),
                    contractions.get(i).getStop());
        }
    }

    // //////////////////////////////////////////////////////////////// //
    // CALLBACKS
    // //////////////////////////////////////////////////////////////// //

    @Override
    protected void onStart() {
        super.onStart();
        timeline.start();
    }

    @Override
    protected void onStop() {
        // The timeline is stopped before super.onStop, mirroring onStart, where it is started
        // after super.onStart.
        timeline.stop();
        super.onStop();
    }
}
