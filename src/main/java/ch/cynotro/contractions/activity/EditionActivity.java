/*
 * Edits one contraction record, or creates one when the launching intent carries no
 * contraction_id. onCreate loads start, stop, pain and note from the DAO into fields. Each button
 * or picker handler changes those fields and then calls refreshUi. refreshUi fills missing dates
 * with now, redraws times, dates, duration, pain and note, and asks the DAO for the contraction's
 * number when needed. The step buttons share step, lastClickTime and lastClickedView, so fast
 * repeated clicks on one button move a time by growing, rounded amounts. onClickOnOk writes the
 * fields back through the DAO, reports RESULT_OK and finishes.
 */
package ch.cynotro.contractions.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.cynotro.android.widget.DateView;
import ch.cynotro.android.widget.TimeView;
import ch.cynotro.contractions.ContractionsApplication;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.dao.ContractionDao;
import ch.cynotro.contractions.model.Contraction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class EditionActivity extends Activity
{
  /**
   * Gates every log call, so logging happens only when the application reports a test device.
   */
  private static final boolean LOG = ContractionsApplication.IS_TESTDEVICE;
 
  /**
   * Two clicks on the same view less than this many milliseconds apart count as a rapid repeat and
   * grow the step.
   */
  private static final long CLICK_TIME = 500; // msec

  private TimeView startView = null;


  private TimeView endView = null;
  private TimeView durationView = null;

  private DateView startDateView = null;
  private DateView endDateView = null;
  
  private TextView painView = null;
  
  private EditText noteView = null;
 
 
  private ContractionDao dao = null;

  // do not reset to anything else
  private long id = -1;
  /**
   * Start and end being edited; null until loaded or until refreshUi replaces them with the
   * current time. After some clamps both fields point to the same Date object.
   */
  private Date startDate = null;
  private Date endDate = null;
  
  /**
   * Record loaded by id; null makes OK create a new record instead of updating.
   */
  private Contraction contraction;
  
  /**
   * Pain level, kept between 0 and 10 by the pain buttons.
   */
  private int pain = 0;

  /**
   * Trimmed note text, kept in step with the note field by its text watcher.
   */
  private String note = null;

  /**
   * Time and view of the previous step-button click, compared on the next click to detect a rapid
   * repeat.
   */
  private long lastClickTime = 0;
  private View lastClickedView = null;
  
  /**
   * Current step in milliseconds; a click that is not a rapid repeat resets it to 1000.
   */
  private int step;
  
  
  /**
   * Number the DAO gives for the current start, shown in the title; -1 means not yet looked up.
   */
  private int number = -1;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Set first so that leaving by back, or any path other than OK, reports a cancel.
    setResult(RESULT_CANCELED);

    if (LOG)
      Log.i("CYNOTRO", "onCreate: savedInstanceState=" + savedInstanceState);
    
    dao = ((ContractionsApplication)getApplication()).getDao(this);
    
    contraction = null;

    Intent intent = getIntent();
    if (LOG)
      Log.i("CYNOTRO", "onCreate: intent=" + intent);
    
    if (intent != null && intent.getExtras() != null)
    {      
      // -1 marks a new contraction, the same value the id field holds when nothing is loaded.
      id = intent.getLongExtra("contraction_id", -1);
      if (LOG)
        Log.i("CYNOTRO", "onCreate: id=" + id);
      if (id != -1)
      {
        contraction = dao.findContractionById(id);

        startDate = contraction.getStart();
        endDate = contraction.getStop();
   
        pain = contraction.getPain();
        note = contraction.getNote();
      }
    }
    
    if (LOG)
      Log.i("CYNOTRO", "onCreate: contraction=" + contraction);
    
    // The layout must be set before setupUi looks up its views, and setupUi must run before
    // refreshUi writes to them.
    setContentView(R.layout.activity_edition);

    setupUi();
    refreshUi();

  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    if (LOG)
      Log.i("CYNOTRO", "onSaveInstanceState: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " pain=" + pain);
    
    // Dates go into the bundle as text in the mysql_datetime pattern with Locale.US, and the same
    // pattern and locale parse them back on restore.
    outState.putLong("contraction_id", id);

    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.mysql_datetime), Locale.US);

    if (startDate != null)
      outState.putString("start_date", sdf.format(startDate));
    
    if(endDate != null)
      outState.putString("end_date", sdf.format(endDate));
    
    outState.putInt("pain", pain);
    
    outState.putString("note", note);

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    

    // First reloads the stored record into the fields, then overwrites them with the bundle's
    // values, so edits made before the restart win over the stored ones. The contraction field
    // itself is not set here; it keeps what onCreate loaded.
    id = savedInstanceState.getLong("contraction_id", -1);
    if (LOG)
      Log.i("CYNOTRO", "onRestoreInstanceState: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " pain=" + pain);
    if (id != -1)
    {
      Contraction contraction = dao.findContractionById(id);

      startDate = contraction.getStart();
      endDate = contraction.getStop();
      pain = contraction.getPain();
      note = contraction.getNote();
    }
    
    if (LOG)
      Log.d("CYNOTRO", "onRestoreInstanceState: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " pain=" + pain);

    String sStartDate = savedInstanceState.getString("start_date");
    if (LOG)
      Log.d("CYNOTRO", "onRestoreInstanceState: start_date=" + sStartDate);
    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.mysql_datetime), Locale.US);
    if (sStartDate != null)
    {

      try
      {
        // On a parse failure the start keeps its earlier value, or stays null, which refreshUi
        // turns into now.
        startDate = sdf.parse(sStartDate);
      }
      catch (ParseException e)
      {
        e.printStackTrace();
      }

    }

    String sEndDate = savedInstanceState.getString("end_date");
    if (LOG)
      Log.d("CYNOTRO", "onRestoreInstanceState: end_date=" + sEndDate);
    if (sEndDate != null)
    {
      try
      {
        endDate = sdf.parse(sEndDate);
      }
      catch (ParseException e)
      {
        e.printStackTrace();
      }

    }


    // A missing key gives pain 0.
    pain = savedInstanceState.getInt("pain", 0);
    
    note = savedInstanceState.getString("note");
    
    if (LOG)
      Log.v("CYNOTRO", "onRestoreInstanceState: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " pain=" + pain);

    // Redraws with the restored values; refreshUi already ran in onCreate with the intent's
    // values.
    refreshUi();
  }
  
  private void setupUi()
  {
    if (LOG)
      Log.v("CYNOTRO", "EditionActivity.setupUi");
   
    startView = (TimeView)findViewById(R.id.start_time);
    endView = (TimeView)findViewById(R.id.end_time);
    
    durationView = (TimeView)findViewById(R.id.duration_time);
    
    startDateView = (DateView)findViewById(R.id.start_date);
    endDateView = (DateView)findViewById(R.id.end_date);
    
    painView = (TextView)findViewById(R.id.pain);
    noteView = (EditText)findViewById(R.id.note);

    // Stores the trimmed text in note on every edit, including the setText call in refreshUi,
    // which fires this watcher too.
    noteView.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count)
      {
        if (LOG)
          Log.v("CYNOTRO", "EditionActivity.onTextChanged: text=" + text + " start=" + start + " before=" + before + " count=" + count);
      }
      
      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after)
      {
        if (LOG)
          Log.v("CYNOTRO", "EditionActivity.beforeTextChanged: text=" + text + " start=" + start + " count=" + count + " after=" + after);
      }
      
      @Override
      public void afterTextChanged(Editable editable)
      {
        if (LOG)
          Log.v("CYNOTRO", "EditionActivity.afterTextChanged: editable=" + editable);
        note = editable.toString().trim();        
      }
    });
    
    // Keeps the soft keyboard closed when the screen opens, even though the note field is present.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    
    // The start's label, time and date all open the same start pickers; the three listeners after
    // them do the same for the end.
    findViewById(R.id.label_start).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v)
      {
        onClickOnStartDate(v);
      }
    });
    findViewById(R.id.start_time).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v)
      {
        onClickOnStartDate(v);
      }
    });
    findViewById(R.id.start_date).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v)
      {
        onClickOnStartDate(v);
      }
    });
    findViewById(R.id.label_end).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v)
      {
        onClickOnEndDate(v);
      }
    });
    findViewById(R.id.end_time).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v)
      {
        onClickOnEndDate(v);
      }
    });
    findViewById(R.id.end_date).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v)
      {
        onClickOnEndDate(v);
      }
    });
  }
  
  private void refreshUi()
  {
    if (LOG)
      Log.v("CYNOTRO", "EditionActivity.refreshUi: id=" + id + " startDate=" + startDate + " endDate=" + endDate);
    
    // One hours-minutes-seconds formatter serves both the start time and the end time.
    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.time_hms), Locale.US);


    // A new contraction starts at the current time, and the end below is also set to now, so its
    // duration starts at about zero.
    if (startDate == null)
    {
      startDate = new Date();
      if (LOG)
        Log.d("CYNOTRO", "refreshUi: using now as start, startDate=" + startDate);
    }
    
    // Shows the time of day in the device's zone. The date part is shown by startDateView.
    startView.setText(sdf.format(startDate));
    
    startDateView.setDate(startDate);
    
   
    if (endDate == null)
    {
      endDate = new Date();
    }
    
    endView.setText(sdf.format(endDate));
    
    endDateView.setDate(endDate);
    
    
    
    
    // The DAO lookup runs only when no number is known yet, when no record is loaded, or when the
    // start differs from the stored start. Only the start is set on the search object.
    if (number == -1 || contraction == null || !startDate.equals(contraction.getStart()))
    {
      Contraction search = new Contraction();
      search.setStart(startDate);

      number = dao.getNumber(search);

      if (LOG)
        Log.i("CYNOTRO", "refreshUi: number=" + number);

      setTitle(getString(R.string.edit_contraction_x, number));
    }
    
    
    // Duration in milliseconds; for example, a start at 10:00:00 and an end at 10:01:30 give
    // 90000.
    long duration = endDate.getTime() - startDate.getTime();

    if (LOG)
      Log.i("CYNOTRO", "refreshUi: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " pain=" + pain);
    durationView.setTime(duration);
    
    painView.setText(String.valueOf(pain));
    // Setting the text fires the note watcher, which stores the trimmed text back into note.
    noteView.setText(note);

  }
  
  
  
  // grows the step on rapid repeated clicks, only for new contractions
  private void increaseStepOpt()
  {
    // Each rapid repeat climbs one rung: 1, 2, 5, 10 and 30 seconds, then 1, 2, 5 and 10 minutes.
    // At 600000 no branch matches, so the step stays there.
    if(id < 0)
    {
      if(step == 1000)
      {
        step = 2000;
      }
      else if(step == 2000)
      {
        step = 5000;
      }
      else if(step == 5000)
      {
        step = 10000;
      }
      else if(step == 10000)
      {
        step = 30000;
      }
      else if(step == 30000)
      {
        step = 60000;
      }
      else if(step == 60000)
      {
        step = 120000;
      }
      else if(step == 120000)
      {
        step = 300000;
      }
      else if(step == 300000)
      {
        step = 600000;
      }
    }
    else
    {
      // For a stored contraction the step is one second, however fast the clicks come.
      step = 1000;
    }
  }
  
  
  
  public void onClickOnStartMinus(View view)
  {
    // On a rapid repeat the start is first floored to a multiple of the new step, so repeated
    // clicks land on round values. For example, getTime() 123457 with step 5000 floors to 120000,
    // and the subtraction below then gives 115000.
    if (System.currentTimeMillis() - lastClickTime < CLICK_TIME && lastClickedView == view)
    {
      if (LOG)
        Log.i("CYNOTRO", "refreshUi: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " pain=" + pain);
      increaseStepOpt();
      startDate = new Date(step * (startDate.getTime() / step));
    }
    else
    {
      step = 1000;
    }

    startDate = new Date(startDate.getTime() - step);

    // Recorded after the move, so the next click measures its gap from this one.
    lastClickTime = System.currentTimeMillis();
    lastClickedView = view;

    refreshUi();
  }

  public void onClickOnStartPlus(View view)
  {
    if (System.currentTimeMillis() - lastClickTime < CLICK_TIME && lastClickedView == view)
    {
      if (LOG)
        Log.i("CYNOTRO", "refreshUi: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " pain=" + pain);

      increaseStepOpt();
      startDate = new Date(step * (startDate.getTime() / step));
    }
    else
    {
      step = 1000;
    }

    startDate = new Date(startDate.getTime() + step);
    
    
    
    // The start is capped at the current time. If it overtakes the end, the end is pushed to the
    // start, and both fields become the same Date object.
    Date now = new Date();
    if(startDate.after(now))
      startDate = now;
    
    if(startDate.after(endDate))
      endDate = startDate;

    lastClickTime = System.currentTimeMillis();
    lastClickedView = view;

    refreshUi();
  }

  public void onClickOnEndMinus(View view)
  {
    if (System.currentTimeMillis() - lastClickTime < CLICK_TIME && lastClickedView == view)
    {
      if (LOG)
        Log.i("CYNOTRO", "refreshUi: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " pain=" + pain);
      increaseStepOpt();
      endDate = new Date(step * (endDate.getTime() / step));
    }
    else
    {
      step = 1000;
    }

    endDate = new Date(endDate.getTime() - step);
    
    // Moving the end before the start drags the start back with it.
    if(startDate.after(endDate))
      startDate = endDate;

    lastClickTime = System.currentTimeMillis();
    lastClickedView = view;

    refreshUi();
  }

  public void onClickOnEndPlus(View view)
  {
    if (System.currentTimeMillis() - lastClickTime < CLICK_TIME && lastClickedView == view)
    {
      if (LOG)
        Log.i("CYNOTRO", "refreshUi: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " pain=" + pain);
      increaseStepOpt();
      endDate = new Date(step * (endDate.getTime() / step));
    }
    else
    {
      step = 1000;
    }

    endDate = new Date(endDate.getTime() + step);

    Date now = new Date();
    // Capped at the current time, so the end never lies in the future.
    if(endDate.after(now))
      endDate = now;

    lastClickTime = System.currentTimeMillis();
    lastClickedView = view;

    refreshUi();
  }

  /**
   * Changes the duration by moving only the end; unlike the start and end buttons, it does not
   * round to the step.
   */
  public void onClickOnDurationMinus(View view)
  {
    if (System.currentTimeMillis() - lastClickTime < CLICK_TIME && lastClickedView == view)
    {
      if (LOG)
        Log.i("CYNOTRO", "onClickOnDurationMinus: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " pain=" + pain);
      increaseStepOpt();
    }
    else
    {
      step = 1000;
    }

    endDate = new Date(endDate.getTime() - step);
    // Floors the duration at zero by holding the end at the start.
    if (endDate.before(startDate))
      endDate = startDate;

    lastClickTime = System.currentTimeMillis();
    lastClickedView = view;

    refreshUi();
  }

  public void onClickOnDurationPlus(View view)
  {
    if (System.currentTimeMillis() - lastClickTime < CLICK_TIME && lastClickedView == view)
    {
      if (LOG)
        Log.i("CYNOTRO", "onClickOnDurationPlus: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " pain=" + pain);
      increaseStepOpt();
    }
    else
    {
      step = 1000;
    }

    endDate = new Date(endDate.getTime() + step);

    // The end never goes past now, as with end plus.
    Date now = new Date();
    if(endDate.after(now))
      endDate = now;

    lastClickTime = System.currentTimeMillis();
    lastClickedView = view;
    refreshUi();
  }
  
  
  
  public void onClickOnPainMinus(View view)
  {
    // Pain changes only within 0 to 10, and the screen is redrawn only when the value changed.
    if(pain > 0)
    {
      pain--;
      refreshUi();
    }
  }

  public void onClickOnPainPlus(View view)
  {
    if(pain < 10)
    {
      pain++;
      refreshUi();
    }
  }
  
 
  public void onClickOnStartDate(View v)
  {
    if (LOG)
      Log.i("CYNOTRO", "EditionActivity.onClickOnStartDate");

    // A date picker opens first, seeded with the start's year, month and day. Choosing a date
    // opens a time picker in 12-hour display, and only setting the time changes startDate.
    // Cancelling either dialog leaves the start as it was.
    DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
    {
      @Override
      public void onDateSet(DatePicker datePicker, final int pYear, final int pMonth, final int pDay)
      {
        new TimePickerDialog(EditionActivity.this, new TimePickerDialog.OnTimeSetListener()
        {
          @Override
          public void onTimeSet(TimePicker tp, int hourOfDay, int minute)
          {
            // setYear takes years since 1900, and the month is 0-based, as the DatePicker gives
            // it. Seconds are kept. A copy is changed, so the stored contraction and endDate keep
            // theirs until OK. The day goes to 1 first, so the 31st never rolls a shorter month
            // over into the next.
            startDate = new Date(startDate.getTime());
            startDate.setDate(1);
            startDate.setYear(pYear - 1900);
            startDate.setMonth(pMonth);
            startDate.setDate(pDay);
            startDate.setHours(hourOfDay);
            startDate.setMinutes(minute);

            refreshUi();
          }
        }, startDate.getHours(), startDate.getMinutes(), false).show();
      }
    }, startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate());
    datePickerDialog.show();
  }
  
  
  /**
   * The same two-step date-then-time picker as for the start, applied to endDate.
   */
  public void onClickOnEndDate(View v)
  {
    if (LOG)
      Log.i("CYNOTRO", "EditionActivity.onClickOnEndDate");
    
    DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
    {
      @Override
      public void onDateSet(DatePicker datePicker, final int pYear, final int pMonth, final int pDay)
      {
        new TimePickerDialog(EditionActivity.this, new TimePickerDialog.OnTimeSetListener()
        {
          @Override
          public void onTimeSet(TimePicker tp, int hourOfDay, int minute)
          {
            // A copy is changed because endDate can be the very same object as startDate after a
            // clamp, and changing it in place would move the start too.
            endDate = new Date(endDate.getTime());
            endDate.setDate(1);
            endDate.setYear(pYear - 1900);
            endDate.setMonth(pMonth);
            endDate.setDate(pDay);
            endDate.setHours(hourOfDay);
            endDate.setMinutes(minute);

            refreshUi();
          }
        }, endDate.getHours(), endDate.getMinutes(), false).show();
      }
    }, endDate.getYear() + 1900, endDate.getMonth(), endDate.getDate());
    datePickerDialog.show();
  }

 
  public void onClickOnOk(View v)
  {
    // Read straight from the field, so the saved note is the text shown at the moment OK is
    // pressed.
    note = noteView.getText().toString().trim();
    if (LOG)
      Log.d("CYNOTRO", "onClickOnOk: id=" + id + " startDate=" + startDate + " endDate=" + endDate + " note=" + note);
    
    // With no loaded record a new one is created; otherwise the loaded record gets the edited
    // fields and is updated.
    if(contraction == null)
    {
      contraction = new Contraction();
      contraction.setStart(startDate);
      contraction.setStop(endDate);
      contraction.setNote(note);
      contraction.setPain(pain);
      try
      {
        dao.createContraction(contraction);
      }
      catch (JSONException e)
      {
        if (LOG)
          Log.e("CYNOTRO","EditionActivity.onClickOnOk: JSONException", e);
        
      }
      catch (ParseException e)
      {
        if (LOG)
          Log.e("CYNOTRO","EditionActivity.onClickOnOk: ParseException", e);
        
      }
    }
    else
    {
      contraction.setStart(startDate);
      contraction.setStop(endDate);
      contraction.setNote(note);
      contraction.setPain(pain);
      try
      {
        dao.updateContraction(contraction);
      }
      catch (JSONException e)
      {
        if (LOG)
          Log.e("CYNOTRO","EditionActivity.onClickOnOk: JSONException", e);
        
      }
    }
    
    // Reached even when saving threw, since the exceptions above are only logged.
    setResult(RESULT_OK);
    finish();
  }
  
 
  public void onClickOnCancel(View v)
  {
    // Edits are discarded; nothing is written through the DAO.
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  
}
