/*
 * Imports contractions from the URI in the launching intent and then lets the user replace or
 * extend the stored ones. onCreate shows a loading message and starts a background task that reads
 * the stream with ContractionReader. It refreshes the message through the reader's item callback.
 * When the task ends, onPostExecute either shows the count with Replace and Append buttons or
 * reports the error and closes. Replace deletes every stored contraction and then appends. Append
 * only adds. Both run in a background task and then return to MainActivity. The fields
 * contractions, error and currentTask are shared between the UI thread and these tasks.
 */
package ch.cynotro.contractions.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ch.cynotro.contractions.ContractionReader;
import ch.cynotro.contractions.ContractionsApplication;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.dao.ContractionDao;
import ch.cynotro.contractions.model.Contraction;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;

public class ImportActivity extends Activity {

    protected static final boolean LOG = false;

    // //////////////////////////////////////////////////////////////// //
    // FIELDS
    // //////////////////////////////////////////////////////////////// //

    private boolean isStarted = false;
    /**
     * Set by the Replace or Append background task when append throws; read by that task's
     * onPostExecute to show the failure toast.
     */
    private boolean error = false;
    private TextView textView;
    private String filename;
    /**
     * Assigned on the loading thread only after readContractions returns, so it stays null while
     * reading; read afterwards by onObjectsLoaded and append.
     */
    private List<Contraction> contractions;

    /**
     * Holds the loading task until its onPostExecute clears it; Replace and Append start only
     * while it is null and then keep their own task in it, so further taps on either button are
     * ignored.
     */
    private AsyncTask currentTask;

    // //////////////////////////////////////////////////////////////// //
    // ACTIVITY
    // //////////////////////////////////////////////////////////////// //

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isStarted && currentTask == null) {
            setContentView(R.layout.activity_import);
            textView = (TextView) findViewById(R.id.text);

            final Uri dataUri = getIntent().getData();
            this.filename = dataUri.getLastPathSegment();
            // A last path segment equal to "false" is shown as the localized attachment label
            // instead.
            if ("false".equals(this.filename)) {
                this.filename = getString(R.string.attachment);
            }

            // At this point contractions is null, so the message holds only the loading text and
            // the file name.
            refreshLoadingMessage();

            currentTask = startLoadingTask(dataUri);
            isStarted = true;
        }
    }

    /**
     * May be called from the loading thread through the reader's item callback, so the text is
     * built on the caller's thread and only setText is posted to the UI thread.
     */
    private void refreshLoadingMessage() {
        final StringBuilder message =
                new StringBuilder(getString(R.string.loading))
                .append(" ")
                .append(this.filename);

        if (contractions != null) {
            final int count = contractions.size();
            // With count 3 the text gets "\n3", then sp_contraction, "s " and discovered_fem_plur;
            // with count 1 it gets "\n1", sp_contraction, a space and discovered_fem_sing; with 0
            // nothing is added.
            if (count > 0) {
                message.append("\n").append(count)
                .append(getString(R.string.sp_contraction));
                if (count > 1) {
                    message.append("s ");
                    message.append(getString(R.string.discovered_fem_plur));
                } else {
                    message.append(" ").append(getString(R.string.discovered_fem_sing));
                }
            }
        }

        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                textView.setText(message);
            }
        });
    }

    private AsyncTask startLoadingTask(final Uri dataUri) {
        final AsyncTask<Integer, Integer, Integer> task =
                new AsyncTask<Integer, Integer, Integer>() {

                    private Exception exception = null;

                    @Override
                    protected Integer doInBackground(final Integer... params) {
                        final ContentResolver resolver = getContentResolver();
                        InputStream input = null;
                        try {
                            input = resolver.openInputStream(dataUri);
                            // A null stream from the resolver is recorded as a
                            // FileNotFoundException, so onPostExecute reports it like any other
                            // failure to open.
                            if (input == null) {
                                exception = new FileNotFoundException(
                                        "Impossible to open "
                                                + ImportActivity.this.filename);
                            } else {
                                // A cancel that arrives before reading starts returns at once
                                // without reading the stream.
                                if (isCancelled()) {
                                    return null;
                                } else {
                                    final ContractionReader reader =
                                            new ContractionReader(input);
                                    // The reader gets this task and a callback that redraws the
                                    // loading message for each item it finds.
                                    reader.setTask(this);
                                    reader.setOnItemFound(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshLoadingMessage();
                                        }
                                    });
                                    contractions = reader.readContractions();
                                }
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                            exception = e;
                        } finally {
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (final IOException e1) {
                                    e1.printStackTrace();
                                    // A failure while closing replaces any earlier exception, so
                                    // it is the one that gets reported.
                                    exception = e1;
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Integer result) {
                        // Clearing the task is what lets Replace and Append run.
                        currentTask = null;
                        // A cancelled load shows nothing, because onClickOnCancel has already
                        // finished the activity.
                        if (!isCancelled()) {
                            if (exception == null) {
                                onObjectsLoaded();
                            } else {
                                onLoadingError(exception);
                            }
                        }
                    }
                };
        task.execute();

        return task;
    }

    private void onObjectsLoaded() {
        // An absent or empty result ends the import with a toast. Otherwise a summary is shown and
        // the two choice buttons are made visible.
        if (contractions == null || contractions.size() == 0) {
            Toast.makeText(this, R.string.nothingtoimport, Toast.LENGTH_LONG).show();
            finish();
        } else {
            final StringBuilder message =
                    new StringBuilder(filename)
                    .append(" ")
                    .append(getString(R.string.sp_contains));

            // With 3 items and a file named f, the text reads f, a space, sp_contains, then "\n3
            // ", sp_contraction and "s"; with 1 item the "s" is left off.
            final int count = contractions.size();
            if (count > 0) {
                message.append("\n").append(count).append(" ")
                .append(getString(R.string.sp_contraction));
                if (count > 1) {
                    message.append("s");
                }
            }
            textView.setText(message);

            // The question goes onto the same builder, so the final text is the summary followed
            // by the question.
            message.append(getString(R.string.import_question));
            textView.setText(message);

            findViewById(R.id.replace_button).setVisibility(View.VISIBLE);
            findViewById(R.id.append_button).setVisibility(View.VISIBLE);
        }
    }

    private void onLoadingError(final Exception exception) {
        // Each branch shows a toast and finishes. Only ParseException gets its own message.
        if (exception != null) {
            // Subtypes count too. Any other failure, such as a malformed number, means the file
            // could not be read.
            if (exception instanceof FileNotFoundException) {
                Toast.makeText(this, getString(R.string.ioexception), Toast.LENGTH_LONG).show();
                finish();
            } else if (exception instanceof IOException) {
                Toast.makeText(this, getString(R.string.ioexception), Toast.LENGTH_LONG).show();
                finish();
            } else if (exception instanceof ParseException) {
                Toast.makeText(this, getString(R.string.parseexception), Toast.LENGTH_LONG).show();
                finish();
            } else {
                exception.printStackTrace();
                Toast.makeText(this, getString(R.string.ioexception), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    // //////////////////////////////////////////////////////////////// //
    // CALLBACKS
    // //////////////////////////////////////////////////////////////// //

    public void onClickOnReplace(final View v) {
        if (currentTask == null) {
            currentTask = new AsyncTask<Integer, Integer, Integer>() {

                @Override
                protected Integer doInBackground(final Integer... params) {
                    // Delete all
                    final ContractionDao contractionDao = ContractionsApplication.getInstance().getDao(ImportActivity.this);
                    // deleteAll runs before append in the same task, so if append throws partway
                    // the old contractions are already gone and only those created before the
                    // failure remain.
                    contractionDao.deleteAll();

                    // Append
                    try {
                        append();
                    } catch (final JSONException | ParseException e) {
                        // The flag is read in onPostExecute, which runs on the UI thread after
                        // doInBackground has returned.
                        error = true;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Integer result) {
                    // Returns to MainActivity whatever the outcome, then closes the import screen.
                    // A failure is reported first.
                    if (error) {
                        Toast.makeText(ImportActivity.this, R.string.importexception, Toast.LENGTH_LONG).show();
                    }
                    startActivity(
                            new Intent(
                                    getApplicationContext(),
                                    MainActivity.class));
                    finish();
                }
            }.execute();
        }
    }

    public void onClickOnAppend(final View v) {
        // Same flow as Replace, but the stored contractions are kept and the imported ones are
        // added to them.
        if (currentTask == null) {
            currentTask = new AsyncTask<Integer, Integer, Integer>() {

                @Override
                protected Integer doInBackground(final Integer... params) {
                    try {
                        append();
                    } catch (final JSONException | ParseException e) {
                        error = true;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Integer result) {
                    if (error) {
                        Toast.makeText(ImportActivity.this, R.string.importexception, Toast.LENGTH_LONG).show();
                    }
                    startActivity(
                            new Intent(
                                    getApplicationContext(),
                                    MainActivity.class));
                    finish();
                }
            }.execute();
        }
    }

    public void onClickOnCancel(final View v) {
        if (currentTask != null) {
            // cancel(true) also interrupts the worker thread if it is running; finish runs whether
            // or not a task existed.
            currentTask.cancel(true);
            currentTask = null;
        }

        finish();
    }

    // //////////////////////////////////////////////////////////////// //
    // APPEND
    // //////////////////////////////////////////////////////////////// //

    private void append() throws JSONException, ParseException {
        // Runs on a background thread. Contractions are created one by one, so an exception stops
        // the loop with the earlier ones already stored, and the progress text is updated after
        // each one.
        final ContractionDao contractionDao = ContractionsApplication.getInstance().getDao(this);

        int importedCount = 0;
        // remarkCount stays 0, so only importedCount decides singular or plural in the progress
        // text.
        final int remarkCount = 0;

        for (final Contraction contraction : contractions) {
            contractionDao.createContraction(contraction);
            importedCount++;
            refreshImportedMessage(importedCount, remarkCount);
        }
    }

    private void refreshImportedMessage(final int importedCount, final int remarkCount) {
        // The importing text is followed directly by the file name, with no separator.
        final StringBuilder message =
                new StringBuilder(getString(R.string.importing))
                        .append(this.filename);
        if (remarkCount > 0) {
            message.append("\n").append(remarkCount)
                    .append(" ").append(getString(R.string.sp_contraction));
            if (remarkCount > 1) {
                message.append("s");
            }
        }
        message.append("\n");
        // With importedCount 1 the text ends in sp_imported_sing; from 2 on it ends in
        // sp_imported_plur.
        if (importedCount + remarkCount > 1) {
            message.append(getString(R.string.sp_imported_plur));
        } else {
            message.append(getString(R.string.sp_imported_sing));
        }

        // The text is turned into a String on the calling thread before it is posted, so the
        // runnable only sets ready text.
        final String finalMessage = message.toString();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(finalMessage);
            }
        });
    }
}
