/*
 * Lets the user set the time and note of a water-broke record: either one loaded by the id from
 * the intent, or a new entry that defaults to now. The state lives in date, note and id. refreshUi
 * copies date and note into the views, and the TextWatcher copies typed text back into note. The
 * minus, plus and date handlers change date and then call refreshUi. The saved bundle keeps id,
 * date and note; on restore the record is reloaded and then overridden by the saved values.
 */
package ch.cynotro.contractions.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import ch.cynotro.android.widget.DateView;
import ch.cynotro.android.widget.TimeView;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.dao.WaterBrokeDao;
import ch.cynotro.contractions.model.WaterBroke;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WaterBrokeActivity extends BaseActivity {

  // !! Warning !! Do not forget to deactivate LOG before releasing apk
  private static final boolean LOG = false;
  /**
   * Window in milliseconds within which a further click counts as a repeat and enlarges the step.
   */
  private static final long CLICK_TIME = 500;

  private TimeView startView = null;
  private DateView dateView = null;
  private EditText noteView = null;
  /**
   * Step in milliseconds. It starts at 0 and is read only after a first click has set it to 1000.
   */
  private int step;
  /**
   * -1 means no stored record, so the screen edits a new entry.
   */
  private int id = -1;
  private WaterBrokeDao dao = null;
  private Date date = null;
  private String note = null;
  private long lastClickTime = 0;
  private String lastClickButton = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (dao == null) {
      dao = new WaterBrokeDao(this);
    }
    Intent intent = getIntent();
    if (intent != null && intent.getExtras() != null) {
      // The id arrives under the "contraction_id" extra, the same key used in the saved bundle.
      id = intent.getIntExtra("contraction_id", -1);
      if (id != -1) {
        WaterBroke waterBroke = dao.findWaterBrokeById(id);
        date = waterBroke.getTime();
        note = waterBroke.getNote();
      }
    }
    setContentView(R.layout.activity_waterbroke);
    this.setupUi();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putInt("contraction_id", id);
    // The date is stored as text in the mysql_datetime pattern, which onRestoreInstanceState
    // parses back. It is skipped while no date is set.
    SimpleDateFormat sdf = new SimpleDateFormat(this.getString(R.string.mysql_datetime), Locale.US);
    if (date != null) {
      outState.putString("start_date", sdf.format(date));
    }
    outState.putString("note", note);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Values loaded from the record here are then replaced by the saved date when one was stored,
    // and always by the saved note.
    id = savedInstanceState.getInt("contraction_id", -1);
    if (id != -1) {
      WaterBroke waterBroke = dao.findWaterBrokeById(id);
      date = waterBroke.getTime();
      note = waterBroke.getNote();
    }
    String value = savedInstanceState.getString("start_date");
    SimpleDateFormat sdf = new SimpleDateFormat(this.getString(R.string.mysql_datetime), Locale.US);
    if (value != null) {
      try {
        date = sdf.parse(value);
      } catch (ParseException e) {
        // A date that fails to parse leaves date as loaded from the record or as it was before.
        e.printStackTrace();
      }
    }
    note = savedInstanceState.getString("note");
    refreshUi();
  }

  @Override
  protected void setupUi() {
    super.setupUi();
    startView = (TimeView) this.findViewById(R.id.start_time);
    dateView = (DateView) this.findViewById(R.id.start_date);
    noteView = (EditText) this.findViewById(R.id.note);
    // Keeps note in step with typing, so a refresh or a rotation shows what was typed.
    noteView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override
      public void afterTextChanged(Editable editable) {
        note = editable.toString();
      }
    });
  }

  @Override
  protected void refreshUi() {
    super.refreshUi();
    SimpleDateFormat sdf = new SimpleDateFormat(this.getString(R.string.time_hms), Locale.US);
    if (date == null) {
      // With no stored record and no saved date, the entry starts at the current moment.
      date = new Date();
    }
    // The time field shows the time of day in the device's zone, and the calendar day is shown by
    // dateView.
    startView.setText(sdf.format(date));
    dateView.setDate(date);
    // setText fires the TextWatcher, which writes the same text back into note.
    noteView.setText(note);
  }

  public void onClickOnStartMinus(View v) {
    // repeated quick clicks increase the step
    if (System.currentTimeMillis()-lastClickTime<CLICK_TIME){
      // The step climbs through 1 s, 5 s, 10 s, 30 s, 1 min, 2 min, 5 min and 10 min, then stays
      // at 10 min because no branch matches it.
      if (step == 1000) {
        step = 5*1000;
      }
      else if (step == 5000) {
        step = 10*1000;
      }
      else if (step == 10*1000) {
        step = 30*1000;
      }
      else if (step == 30*1000) {
        step = 60*1000;
      }
      else if (step == 60*1000) {
        step = 2*60*1000;
      }
      else if (step == 2*60*1000) {
        step = 5*60*1000;
      }
      else if (step == 5*60*1000) {
        step = 10*60*1000;
      }
      // The time is first floored to a multiple of the new step: with step 5000, 12,345 ms becomes
      // 10,000, then 5,000 after the subtraction below.
      date = new Date(step*(date.getTime()/step));
    }
    else {
      step = 1000;
    }
    // After a slow click (500 ms or more since the last one), step is reset and the time moves
    // exactly one second.
    date = new Date(date.getTime() - step);
    lastClickTime = System.currentTimeMillis();
    this.refreshUi();
  }

  public void onClickOnStartPlus(View v) {
    // repeated quick clicks increase the step
    if (System.currentTimeMillis()-lastClickTime<CLICK_TIME){
      if (step == 1000) {
        step = 5*1000;
      }
      else if (step == 5000) {
        step = 10*1000;
      }
      else if (step == 10*1000) {
        step = 30*1000;
      }
      else if (step == 30*1000) {
        step = 60*1000;
      }
      else if (step == 60*1000) {
        step = 2*60*1000;
      }
      else if (step == 2*60*1000) {
        step = 5*60*1000;
      }
      else if (step == 5*60*1000) {
        step = 10*60*1000;
      }
      // Floored, then increased: with step 5000, 12,345 ms becomes 10,000 and then 15,000, so a
      // fast click can move less than a full step.
      date = new Date(step*(date.getTime()/step));
    }
    else {
      step = 1000;
    }
    date = new Date(date.getTime() + step);
    lastClickTime = System.currentTimeMillis();
    this.refreshUi();
  }

  public void onClickOnStartDate(View v) {
    // The date is picked first, then a time picker opens; date changes only after both are
    // confirmed.
    DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, final int dayOfMonth) {
        TimePickerDialog timeDialog = new TimePickerDialog(WaterBrokeActivity.this, new TimePickerDialog.OnTimeSetListener() {
          @Override
          public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The day goes to 1 first, so the 31st never rolls a shorter month over into the next.
            date.setDate(1);
            // Date takes years since 1900 and zero-based months, which match the picker's
            // monthOfYear. Seconds and milliseconds keep their earlier values.
            date.setYear(year-1900);
            date.setMonth(monthOfYear);
            date.setDate(dayOfMonth);
            date.setHours(hourOfDay);
            date.setMinutes(minute);
            refreshUi();
          }
        }, date.getHours(), date.getMinutes(), false);
        timeDialog.show();
      }
    }, date.getYear()+1900, date.getMonth(), date.getDate());
    dialog.show();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
