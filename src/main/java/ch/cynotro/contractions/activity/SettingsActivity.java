/*
 * Builds the settings screen in code instead of from XML rows. setupUi clears the content
 * container and then appends sections in call order: a bold title, a coloured rule, and rows.
 * Checkbox, list, string and time-frame rows read their current value from SettingsDao when built
 * and write each user change straight back. Every change calls setResult(RESULT_OK) so the caller
 * can tell something changed. Data rows share a CSV by email through a content URI, launch a file
 * picker whose result goes on to ImportActivity, or clear all stored data after confirmation.
 */
package ch.cynotro.contractions.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.cynotro.android.FilePickerActivity;
import ch.cynotro.contractions.ContractionUtil;
import ch.cynotro.contractions.ContractionsApplication;
import ch.cynotro.contractions.R;
import ch.cynotro.contractions.dao.ContractionDao;
import ch.cynotro.contractions.dao.SettingsDao;
import ch.cynotro.contractions.dao.TestDao;
import ch.cynotro.contractions.dao.WaterBrokeDao;
import ch.cynotro.contractions.model.Contraction;
import ch.cynotro.contractions.model.Statistics;
import ch.cynotro.contractions.model.Statistics.StatisticsFrame;
import ch.cynotro.contractions.widget.StatisticsFrameSelectDialog;
import ch.cynotro.contractions.widget.StatisticsFrameSelectDialog.OnFrameSelectedListener;
import ch.cynotro.util.StringUtil;
import ch.cynotro.util.ViewUtil;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * getDao, loadContractions, setupUi and refreshUi are inherited from BaseActivity; the overrides
 * here call through to the parent first.
 */
public class SettingsActivity extends BaseActivity {
	
	private static final boolean LOG = false;
	
	/**
	 * Container that every add method appends to. It is assigned in setupUi, so no add method may
	 * run before setupUi has looked it up.
	 */
	private LinearLayout contentLayout;
	/**
	 * Created lazily by getSettingsDao. addFrameLine and its listener build their own SettingsDao
	 * instances instead of using this one.
	 */
	private SettingsDao settingsDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before setupUi, because setupUi looks up R.id.content inside
		// it.
		setContentView(R.layout.activity_settings);
		setupUi();
	}

	/**
	 * Add a colored horizontal line, to signal a new section
	 */
	private void addHorizontalLine() {
		View v = new View(this);
		// This dimension becomes the view's height while the width fills the parent, so the view
		// is drawn as a full-width bar of that thickness.
		int width = getResources().getDimensionPixelOffset(R.dimen.line_width);
		
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, width));
		v.setBackgroundResource(R.color.pink_dark);
		contentLayout.addView(v);
	}

		/**
		 * Adds a tappable action row with a title and an optional description under it. The
		 * listener goes on the whole RelativeLayout, so a tap anywhere in the row fires it.
		 */
		private void addLine(String title, String description, View.OnClickListener listener) {
		RelativeLayout l = new RelativeLayout(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		l.setLayoutParams(params);
		l.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.settings_min_height));
		l.setOnClickListener(listener);
		
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		TextView textView = new TextView(this);
		// A generated id is needed because the description view is positioned with a BELOW rule
		// that refers to the title's id.
		int id = ViewUtil.generateViewId();
		textView.setId(id);
		textView.setLayoutParams(leftParams);
		textView.setText(title);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(getResources().getColor(R.color.pink_black));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_label_text));
		l.addView(textView);
		
		// A null or empty description adds only the title, vertically centred. Otherwise the
		// description goes under the title.
		if (description != null && !description.equals("")) {
			RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descriptionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			descriptionParams.addRule(RelativeLayout.BELOW, id);
			TextView descriptionView = new TextView(this);
			descriptionView.setLayoutParams(descriptionParams);
			descriptionView.setText(description);
			descriptionView.setGravity(Gravity.CENTER_VERTICAL);
			descriptionView.setTextColor(getResources().getColor(R.color.pink_black));
			descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_details_text));
			l.addView(descriptionView);
		} else {
			leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		
		contentLayout.addView(l);
	}
		
		/**
		 * Boolean row bound to the key name. The check box starts from the stored value and stores
		 * each new state as soon as it is clicked, so there is no separate save step.
		 */
		private void addCheckBox(final String name, String title, String description) {
			RelativeLayout l = new RelativeLayout(this);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			l.setLayoutParams(params);
			l.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.settings_min_height));
			l.setGravity(Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			TextView tv = new TextView(this);
			int id = ViewUtil.generateViewId();
			tv.setId(id);
			tv.setLayoutParams(leftParams);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setText(title);
			tv.setTextColor(getResources().getColor(R.color.pink_black));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_label_text));
			l.addView(tv);
			
			if (description != null && !description.equals("")) {
				RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				descriptionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				descriptionParams.addRule(RelativeLayout.BELOW, id);
				TextView descriptionView = new TextView(this);
				descriptionView.setLayoutParams(descriptionParams);
				descriptionView.setGravity(Gravity.CENTER_VERTICAL);
				descriptionView.setText(description);
				descriptionView.setTextColor(getResources().getColor(R.color.pink_black));
				descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_details_text));
				l.addView(descriptionView);
			} else {
				leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			
			CheckBox checkBox = new CheckBox(this);
			checkBox.setLayoutParams(rightParams);
			checkBox.setGravity(Gravity.CENTER_VERTICAL);
			// False is passed as the default, so a key that has never been stored shows as
			// unchecked.
			checkBox.setChecked(getSettingsDao().getBoolean(name, false));
			checkBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The result is set on every click, even when the box ends in its original
					// state, so the caller only learns that something was touched.
					setResult(RESULT_OK);
					boolean checked = ((CheckBox)v).isChecked();
					getSettingsDao().setBoolean(name, checked);
				}
			});
			checkBox.setButtonDrawable(R.drawable.settings_checkbox);
			l.addView(checkBox);
			
			contentLayout.addView(l);
		}
		
		/**
		 * Row bound to an int setting holding an index into labels. It shows the label at the
		 * stored index. Tapping opens a dialog listing every label, and the tapped position is
		 * stored. Example: with labels {"A","B","C"} and 2 stored, the row shows "C"; choosing the
		 * first item stores 0 and shows "A".
		 */
		private void addList(final String name, String title, String description, final String[] labels) {
			RelativeLayout l = new RelativeLayout(this);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			l.setLayoutParams(params);
			l.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.settings_min_height));
			RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			TextView v = new TextView(this);
			int id = ViewUtil.generateViewId();
			v.setId(id);
			v.setLayoutParams(leftParams);
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_label_text));
			v.setTextColor(getResources().getColor(R.color.pink_black));
			v.setText(title);
			v.setGravity(Gravity.CENTER_VERTICAL);
			
			if (description != null && !description.equals("")) {
				RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				descriptionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				descriptionParams.addRule(RelativeLayout.BELOW, id);
				TextView descriptionView = new TextView(this);
				descriptionView.setLayoutParams(descriptionParams);
				descriptionView.setGravity(Gravity.CENTER_VERTICAL);
				descriptionView.setText(description);
				descriptionView.setTextColor(getResources().getColor(R.color.pink_black));
				descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_details_text));
				l.addView(descriptionView);
			} else {
				leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			
			final TextView valueView = new TextView(this);
			int index = getSettingsDao().getInt(name);
			// A negative stored index falls back to the first label, so -1 shows labels[0].
			if (index < 0) index = 0;
			valueView.setText(labels[index]);
			valueView.setTextColor(getResources().getColor(R.color.pink_black));
			valueView.setLayoutParams(rightParams);
			valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_value_text));
			valueView.setGravity(Gravity.CENTER_VERTICAL);
			valueView.setTypeface(null, Typeface.BOLD);
			// Title and value are added after the description. RelativeLayout places children by
			// their rules, not by the order they are added.
			l.addView(v);
			l.addView(valueView);
			
			l.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setItems(labels, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_OK);
							// which is the position of the tapped item in labels. The stored
							// numbers therefore depend on the order of the labels array, and
							// reordering it changes what old values mean.
							getSettingsDao().setInt(name, which);
							valueView.setText(labels[which]);
						}
					});
					builder.show();
				}
			});
			
			contentLayout.addView(l);
		}
		
		/**
		 * The first caller creates the DAO and later callers reuse it. Every row built by the add
		 * methods therefore shares one instance.
		 */
		private SettingsDao getSettingsDao() {
			if (settingsDao == null) {
				settingsDao = new SettingsDao(this);
			}
			return settingsDao;
		}

		/**
		 * Single-line text row bound to a string setting. Text weight shows its state: bold when a
		 * value is set, normal with the not_set hint when empty. Every edit stores the whole
		 * current text.
		 */
		private void addString(final String name, String title) {
		RelativeLayout l = new RelativeLayout(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		l.setLayoutParams(params);
		l.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.settings_min_height));
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView v = new TextView(this);
		v.setLayoutParams(leftParams);
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_label_text));
		v.setTextColor(getResources().getColor(R.color.pink_black));
		v.setText(title);
		v.setGravity(Gravity.CENTER_VERTICAL);
		
		final EditText editText = new EditText(this);
		String value = getSettingsDao().getString(name);
		// Null and empty both count as unset here and get the normal typeface.
		if (value != null && !"".equals(value)) {
			editText.setTypeface(null, Typeface.BOLD);
		} else {
			editText.setTypeface(null, Typeface.NORMAL);
		}
		editText.setText(value);
		editText.setTextColor(getResources().getColor(R.color.pink_black));
		editText.setLayoutParams(rightParams);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_value_text));
		editText.setGravity(Gravity.CENTER_VERTICAL);
		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setHint(R.string.not_set);
		editText.setHintTextColor(getResources().getColor(R.color.pink_black));
		editText.setSingleLine();
		// The watcher is attached after setText. Loading the stored value therefore neither writes
		// it back nor sets the result.
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				// Runs after every change, including deleting down to nothing. In that case an
				// empty string is passed to setString and the hint shows again.
				setResult(RESULT_OK);
				String current = editText.getText().toString();
				if ("".equals(current) ) {
					editText.setTypeface(null, Typeface.NORMAL);
					editText.setHintTextColor(getResources().getColor(R.color.pink_black));
				} else {
					editText.setTypeface(null, Typeface.BOLD);
				}
				getSettingsDao().setString(name, current);
			}
		});
		l.addView(v);
		l.addView(editText);
		l.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
			}
		});
		contentLayout.addView(l);
	}

	/**
	 * Add the title of a new section
	 * 
	 * @param title Title of the new section
	 */
	private void addTitle(String title, boolean padding) {
		
		// padding adds settings_title_margin above the title. setupUi passes false only for the
		// first section, so that one sits flush at the top.
		TextView v = new TextView(this);
		v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_title_text));
		v.setTextColor(getResources().getColor(R.color.pink_black));
		v.setTypeface(null, Typeface.BOLD);
		v.setText(title);
		int paddingTop = 0;
		if (padding) {
			paddingTop = getResources().getDimensionPixelSize(R.dimen.settings_title_margin);
		}
		v.setPadding(0, paddingTop, 0, 0);
		
		contentLayout.addView(v);		
	}

	@Override
	protected void setupUi() {
		// Rebuilds the whole screen. removeAllViews makes repeated calls replace the rows instead
		// of appending duplicates.
		super.setupUi();
		contentLayout = (LinearLayout) findViewById(R.id.content);
		contentLayout.removeAllViews();
		
		addTitle(getString(R.string.behaviour), false);
		addHorizontalLine();
		// The empty description gives a single-line row with the title centred beside the check
		// box.
		addCheckBox(SettingsDao.SETTINGS_KEEP_SCREEN_ON, getString(R.string.keep_screen_on), "");
		
		addTitle(getString(R.string.display), true);
		addHorizontalLine();
		addFrameLine();
		
		addTitle(getString(R.string.data), true);
		addHorizontalLine();
		addLine(getString(R.string.backup_by_email), "", new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backupByEmail();
			}
		});
		addLine(getString(R.string.import_csv_file), "", new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker's answer arrives in onActivityResult under REQUEST_PICK_FILE.
				startActivityForResult(new Intent(SettingsActivity.this, FilePickerActivity.class), REQUEST_PICK_FILE);
			}
		});
		addLine(getString(R.string.delete_all_data), "", new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletion runs only from the positive button. The negative button has no
				// listener, so it only closes the dialog.
				AlertDialog.Builder vDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
				vDialogBuilder.setMessage(R.string.areyousure);
				vDialogBuilder.setTitle(R.string.delete_all_data);
				vDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteAllData();
					}
				});
				vDialogBuilder.setNegativeButton(android.R.string.no, null);
				
				vDialogBuilder.show();
			}
		});

		// The demo row is added only when the application's test-device flag is set.
		if (ContractionsApplication.IS_TESTDEVICE) {
			addLine("Generate demo dataset", "", new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					generateDemoDataset();
				}
			});
		}
	}
	
	
	/**
	 * Request code for the file picker, matched in onActivityResult to tell its result apart.
	 */
	protected static final int REQUEST_PICK_FILE = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case REQUEST_PICK_FILE:
			// A cancelled or failed pick starts nothing.
			if (resultCode == RESULT_OK) {
				// The returned intent must carry a FILEPATH_KEY extra holding a file system path. It
				// is turned into a file URI for ImportActivity.
				String filepath = data.getExtras().getString(FilePickerActivity.FILEPATH_KEY);
				Intent intent = new Intent(this, ImportActivity.class);
				intent.setData(Uri.fromFile(new File(filepath)));
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Removes every contraction through the inherited DAO and every water-broke record through a
	 * new WaterBrokeDao, then reloads and refreshes. This way the inherited state reflects the now
	 * empty store.
	 */
	protected void deleteAllData() {
		setResult(RESULT_OK);
		getDao().deleteAll();
		WaterBrokeDao waterBrokeDao = new WaterBrokeDao(this);
		waterBrokeDao.deleteAll();
		loadContractions();
		refreshUi();
	}
	
	/**
	 * Row for the statistics time frame. It shows the stored frame's short text and, on tap, opens
	 * StatisticsFrameSelectDialog. The chosen frame is stored and the row's text is replaced.
	 */
	private void addFrameLine() {
		final RelativeLayout l = new RelativeLayout(this);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		l.setLayoutParams(params);
		l.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.settings_min_height));
		
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		TextView titleView = new TextView(this);
		int id = ViewUtil.generateViewId();
		titleView.setId(id);
		titleView.setLayoutParams(leftParams);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_label_text));
		titleView.setTextColor(getResources().getColor(R.color.pink_black));
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setText(getString(R.string.time_frame));
		l.addView(titleView);
		
		String description = getString(R.string.time_frame_description);
		// The description comes from a string resource. If that resource is empty, the title alone
		// is shown and centred vertically.
		if (description != null && !description.equals("")) {
			RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descriptionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			descriptionParams.addRule(RelativeLayout.BELOW, id);
			TextView descriptionView = new TextView(this);
			descriptionView.setLayoutParams(descriptionParams);
			descriptionView.setGravity(Gravity.CENTER_VERTICAL);
			descriptionView.setText(description);
			descriptionView.setTextColor(getResources().getColor(R.color.pink_black));
			descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_details_text));
			l.addView(descriptionView);
		} else {
			leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		
		final TextView valueView = new TextView(this);
		SettingsDao settingsDao = new SettingsDao(this);
		final StatisticsFrame statisticsFrame = settingsDao.getStatisticsFrame();
		// The id lets the selection callback find this value view again through the row l.
		final int valueViewId = ViewUtil.generateViewId();
		valueView.setId(valueViewId);
		valueView.setText(Statistics.getStatisticsFrameShortString(this, statisticsFrame));
		valueView.setTextColor(getResources().getColor(R.color.pink_black));
		valueView.setLayoutParams(rightParams);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_value_text));
		valueView.setGravity(Gravity.CENTER_VERTICAL);
		valueView.setTypeface(null, Typeface.BOLD);
		l.addView(valueView);
		
		l.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new StatisticsFrameSelectDialog(SettingsActivity.this, new OnFrameSelectedListener() {
					
					@Override
					public void onFrameSelected(StatisticsFrame frame) {
						setResult(RESULT_OK);
						// A fresh SettingsDao is created for each selection, separate from the
						// lazily created shared instance.
						SettingsDao settingsDao = new SettingsDao(SettingsActivity.this);
						settingsDao.setStatisticsFrame(frame);
						// The value view is looked up by id inside the row instead of being
						// captured directly, which is why l is final.
						TextView textView = (TextView) l.findViewById(valueViewId);
						textView.setText(Statistics.getStatisticsFrameShortString(SettingsActivity.this, frame));
					}
				}).show();
			}
		});
		
		contentLayout.addView(l);
	}

	@Override
	protected void refreshUi() {
		// Only delegates to the parent. deleteAllData and generateDemoDataset call it after
		// reloading contractions.
		super.refreshUi();
	}
	
	
	@Override
	protected void onStart() {
		// Adds nothing to the parent's start handling.
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// Adds nothing to the parent's stop handling.
		super.onStop();
	}
	
	/**
	 * Replaces all stored contractions with the TestDao set: it deletes first, then creates. A
	 * toast reports success or names the exception type that interrupted creation. Water-broke
	 * records are left as they are.
	 */
	private void generateDemoDataset() {
		setResult(RESULT_OK);
		TestDao testDao = new TestDao();
		List<Contraction> contractions = testDao.getTestContractions();
		ContractionDao dao = ContractionsApplication.getInstance().getDao(this);
		dao.deleteAll();
		// The text starts as the JSONException message, so that path needs no assignment in its
		// catch. Success and ParseException overwrite it.
		String text = "JSONException creating demo contractions";
		try {
			dao.createContractions(contractions);
			text = "Demo contractions successfully created";
		} catch (JSONException e) {
		} catch (ParseException e) {
			text = "ParseException creating demo contractions";
		}
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		loadContractions();
		refreshUi();
	}
	
	
	/**
	 * Builds a share intent. The subject names the device by manufacturer and model, the body
	 * includes the current contraction count, and a CSV attachment is given as a URI. A chooser
	 * lets the user pick the app that sends it.
	 */
	private void backupByEmail() {
		String device = Build.MANUFACTURER + " "+ Build.MODEL;
		String subject = getString(R.string.email_subject, device);
		ContractionDao dao = ((ContractionsApplication)getApplication()).getDao(this);
		String message = getString(R.string.email_message, dao.getContractionCount());
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type asks for apps that handle email messages.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
 		// The attachment name embeds the current date as formatted by StringUtil, so each day's
 		// backup gets a different name.
 		String filename = "contractions_" + StringUtil.getUnderscoredDate(new Date()) + ".csv";
 		Uri uri = Uri.parse("content://" + getPackageName() + "/" + filename);
 		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_contractions_csv)));
	}

	
	/**
	 * Sends a plain email whose body ContractionUtil builds from all contractions, with no
	 * attachment. The subject uses email_subject without a format argument, unlike backupByEmail.
	 */
	private void feedbackByEmail() {
		String subject = getString(R.string.email_subject);
		String message = ContractionUtil.getEmailBody(this, getDao().getContractions());
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_contractions_feedback)));
	}
	
}
