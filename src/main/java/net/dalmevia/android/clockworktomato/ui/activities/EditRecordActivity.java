package net.dalmevia.android.clockworktomato.ui.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.model.TaskItem;
import net.dalmevia.android.clockworktomato.model.TaskParser;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.AndroidCompat;
import net.dalmevia.android.utils.widgets.DotIndicatorDrawable;

/*
 * Activity to edit a TimerRecord's fields (start/end times, task label).
 * 
 *  Caller should pass the following parameter Bundle:
 *   > "EdReAc_LogDbId" (long)   : TimerRecord database id
 *   > "EdReAc_StartTimeMillis" : (long) : record's start time in millis since epoch (secs*1000)
 *   > "EdReAc_EndTimeMillis" : (long) : record's end time in millis since epoch (secs*1000)
 *   > "EdReAc_TaskName" : (String) : record's task label. 
 */
public class EditRecordActivity extends ToolbarActivity {
	long logDbId;
	long startTimeMillis;
	long endTimeMillis;
	String taskName;
	TextView startDateLabel;
	TextView startTimeLabel;
	TextView endDateLabel;
	TextView endTimeLabel;
	TextView taskLabel;
	
	AndroidCompat.BackgroundSetter viewHelper = AndroidCompat.createBackgroundSetter();
	
	
	/*
	 * apply dynamic theme color to a layout
	 */
	private void styleTitle(int vId, int r) {
		View v = findViewById(vId);
		// The view's background is replaced by a DotIndicatorDrawable built with colour r.
		viewHelper.apply(v, new DotIndicatorDrawable(v, r));		
	}
	
	@Override
	protected final int getLayoutResId() 
	{
		return R.layout.activity_editrecord;
	};
	
	@Override
	protected final int getToolbarResId() { return -1; };	// no toolbar
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger2.debug("onActivityResult() req.code:%d", requestCode);
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case 1: 
				/*
				 * callback from TasklistNavDrawerActivity (tasklist activity in 'picker' mode)
				 * - get selected task from intent
				 * - refresh task label and title style
				 */
				Bundle extras = data.getExtras(); 
				// A missing extra becomes an empty string, so the parser never receives null.
				taskName = extras.getString("EXTRA_PICKED_TASK");
				if (taskName == null) {
					taskName = "";
				}
				refreshLabels();
				break;
			}
		}
	}
	
	
	/*
	 * Called on create (entering screen) or on resume (return focus event)
	 * Bind button listeners, theme color, fetch parameters sent by caller Intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* fetch parameters from intent or start up state */
		Bundle params = null;
		// Stays -1 when neither a saved state nor intent extras are available.
		logDbId = -1L;
		// After recreation the saved bundle wins over the intent extras, so edits made before a
		// rotation are kept and not reset to the caller's values.
		if (savedInstanceState != null) {		// restore state from savedInstanceState Bundle 
			params = savedInstanceState.getBundle("EdReAc_Params");
		}
		if (savedInstanceState == null) {			// restore params from intent
			Intent intent = this.getIntent();
			if (intent != null) {
				params = intent.getExtras();
			}
		}
		// now fetch parameters from Bundle params
		if (params != null) {
			logDbId = params.getLong("EdReAc_LogDbId");
			// A missing start or end time defaults to -1.
			startTimeMillis = params.getLong("EdReAc_StartTimeMillis", -1);
			endTimeMillis = params.getLong("EdReAc_EndTimeMillis", -1);
			taskName = params.getString("EdReAc_TaskName");
			// Same rule as the picker result: the task label is never null.
			if (taskName==null) {
				taskName = "";
			}
		}
		
		startDateLabel = (TextView) findViewById(R.id.recordedit_startdate_lbl);
		startTimeLabel = (TextView) findViewById(R.id.recordedit_starttime_lbl);
		endDateLabel = (TextView) findViewById(R.id.recordedit_enddate_lbl);
		endTimeLabel = (TextView) findViewById(R.id.recordedit_endtime_lbl);
		taskLabel = (TextView) findViewById(R.id.recordedit_task_lbl);
		
		// The task row is shown only in the premium version. Its click handler checks this again.
		if (GlobalSettings.isPremiumVersion()) {
		findViewById(R.id.recordedit_task).setVisibility(View.VISIBLE);
		}
		
		/* 
		 * Bind all click events at once
		 */
		findAndBindClick(R.id.recordedit_startdate);
		findAndBindClick(R.id.recordedit_starttime);
		findAndBindClick(R.id.recordedit_enddate);
		findAndBindClick(R.id.recordedit_endtime);
		findAndBindClick(R.id.recordedit_task);
		findAndBindClick(R.id.idlg_btn_left);	// cancel 		
		findAndBindClick(R.id.idlg_btn_right);	// save 
	    
		// Dates are formatted from milliseconds, but clock times from seconds. For example,
		// 90061000 ms becomes 90061 s.
		startDateLabel.setText(DateUtils.formatLongDate(startTimeMillis));	
	    startTimeLabel.setText(DateUtils.formatClockTime(startTimeMillis/1000));
		endDateLabel.setText(DateUtils.formatLongDate(endTimeMillis));	
	    endTimeLabel.setText(DateUtils.formatClockTime(endTimeMillis/1000));
		
		refreshLabels();
	}
	

	/********************* 
	 * Controls event handlers
	 *********************/
	
	/*
	 * Parse the task name, show it and style the titles with the primary tag's color
	 */
	private void refreshLabels() {
		TaskParser parser = new TaskParser();
    	TaskItem parsedTask = new TaskItem(taskName);
    	parser.parseAndLink(parsedTask);
    	parsedTask.applyPlainStyle();
    	
		taskLabel.setText(parsedTask.plainDisplay);
		// All five titles share the colour of the parsed task's primary tag.
		int r = parsedTask.getPrimaryTag().palette.color;		// set items background color according to primary tag
		styleTitle(R.id.recordedit_startdate_title, r);
		styleTitle(R.id.recordedit_starttime_title, r);
		styleTitle(R.id.recordedit_enddate_title, r);
		styleTitle(R.id.recordedit_endtime_title, r);
		styleTitle(R.id.recordedit_task_title, r);
	}
	
	
	/*
	 * Basic view click handling with button (setOnClickListener() & matching id);
	 *  in case of date/time picker selection, new startTimeMillis & endTimeMillis are set
	 *  in related picker callback.
	 */
    private View.OnClickListener clickListener = new View.OnClickListener() {
    	public final void onClick(View v) {
    		boolean ok;
    		final boolean isStart;

    		switch(v.getId()) {
	    		case R.id.recordedit_startdate:
	    		case R.id.recordedit_enddate:
	    			// One case serves both pickers. The clicked view id decides which time is
	    			// edited.
	    			isStart = (v.getId() == R.id.recordedit_startdate);
	    			// The calendar starts from the current value, so the picker opens on it. Only
	    			// the date is replaced, and the hour and minute are kept.
	    			final Calendar cal = DateUtils.calendarAt(isStart? startTimeMillis: endTimeMillis);
	    			DatePickerDialog.OnDateSetListener cb = new DatePickerDialog.OnDateSetListener() {
	    				@Override
	    				public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    					Logger2.debug("Got new time: %d/%d/%d", year, monthOfYear, dayOfMonth);
	    					cal.set(Calendar.YEAR, year);
	    					// monthOfYear is 0-based, like Calendar.MONTH, so it is passed through
	    					// unchanged.
	    					cal.set(Calendar.MONTH, monthOfYear);
	    					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		    				if (isStart) {
		    					startTimeMillis = cal.getTimeInMillis();
		    					startDateLabel.setText(DateUtils.formatLongDate(startTimeMillis));
		    				}else{
		    					endTimeMillis = cal.getTimeInMillis();
		    					endDateLabel.setText(DateUtils.formatLongDate(endTimeMillis));
		    				}
	    				}    				
	    			};
	    	        new DatePickerDialog(EditRecordActivity.this, cb, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	    			
	    			break;
	    			
	    		case R.id.recordedit_starttime:
	    		case R.id.recordedit_endtime:
	    			isStart = (v.getId() == R.id.recordedit_starttime);
	    			final Calendar tCal = DateUtils.calendarAt(isStart? startTimeMillis: endTimeMillis);
	    			final boolean is24Hour = DateFormat.is24HourFormat(AppData.getAppContext());
	    			TimePickerDialog.OnTimeSetListener tCB = new TimePickerDialog.OnTimeSetListener() {
	    				@Override
	    				public final void onTimeSet(TimePicker tp, int h, int min) {
	    					tCal.set(Calendar.HOUR_OF_DAY, h);
	    					tCal.set(Calendar.MINUTE, min);
	    					// Seconds are reset, so a time of 10:42:37 changed to 11:05 becomes
	    					// 11:05:00. Only hour and minute are replaced; the date is kept.
	    					tCal.set(Calendar.SECOND, 00);
		    				if (isStart) {
		    					startTimeMillis = tCal.getTimeInMillis(); 
		    					startTimeLabel.setText(DateUtils.formatClockTime(startTimeMillis/1000));
		    				}else{
		    					endTimeMillis = tCal.getTimeInMillis();
		    					endTimeLabel.setText(DateUtils.formatClockTime(endTimeMillis/1000));            					
		    				}   
	    				}
	    			};	    			
	    	        TimePickerDialog tpd = new TimePickerDialog(
	    	        		EditRecordActivity.this, tCB, tCal.get(Calendar.HOUR_OF_DAY), tCal.get(Calendar.MINUTE), is24Hour);
	    	        tpd.show();
	    			break;
	    			
	    		case R.id.idlg_btn_left:	// cancel
	    			finish();
	    			break;
	    			
	    		case R.id.idlg_btn_right:	// save updated record's start/end time and logged task
	    		{
	    			ok = true;			// final save button ? validate start/end time and update record
	    	    	// Equal times are rejected too, so a saved record always has a positive
	    	    	// duration.
	    	    	if (startTimeMillis >= endTimeMillis) {
	    	    		Toast.makeText(EditRecordActivity.this, getString(R.string.stats_modif_error), Toast.LENGTH_LONG).show();
	    	    		ok = false;
	    	    	}    	    	    				
	    			if (ok) {
	    				// The database is opened before the record is looked up by id.
	    				AppDatabase.getInstance().open();
	    				TimerRecord record = StatsTable.getById(logDbId);
	    				// The record stores seconds. Integer division drops sub-second parts, so
	    				// 1500 ms becomes 1 s.
	    				record.startTime = startTimeMillis / 1000;
	    				record.endTime = endTimeMillis / 1000;
	    				record.setLabel(taskName);
	    				StatsTable.update(record);
	    				Intent intent = new Intent();
	    				// The result uses the same keys as the input bundle, so the caller can
	    				// read back the saved values.
	    				intent.putExtras(buildStateBundle());
	    				EditRecordActivity.this.setResult(RESULT_OK, intent);
	    				finish();
	    				break;
	    			}
	    		    break;		// case IDLG_BTN_RIGHT
		    		}	
	    		case R.id.recordedit_task:
	    		{
	    			if (GlobalSettings.isPremiumVersion()) {
	    				Intent intent = ToolbarActivity.createIntent(EditRecordActivity.this, TasklistNavDrawerActivity.class);
	    				// Request code 1 matches the case handled in onActivityResult.
	    				startActivityForResult(intent, 1);
	    			}
	    		}
	    		default:
	    			
	    	}
	    }
    };

	
	private View findAndBindClick(int id) {
		View v = findViewById(id);
		v.setOnClickListener(clickListener);
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				CharSequence desc = v.getContentDescription();
				if (desc != null) {
					Toast.makeText(EditRecordActivity.this, desc, Toast.LENGTH_LONG).show();
				}
				// The long click is not consumed, so the normal click handler can also run when
				// the press is released.
				return false;
			}
		});
		return v;
	}	
	
	
    /*
     * build state Bundle from persistent fields (eg startTime & endTime & taskStr for RecordEdit Activity)
     * Used in onSaveInstanceState = save activity state when entering background (going to PAUSED state)
     * and as result data when the record is saved
     */
	private Bundle buildStateBundle() {
		Bundle bundle = new Bundle();
		bundle.putLong("EdReAc_LogDbId", logDbId);
		bundle.putLong("EdReAc_StartTimeMillis", startTimeMillis);
		bundle.putLong("EdReAc_EndTimeMillis", endTimeMillis);
		bundle.putString("EdReAc_TaskName", taskName);
		return bundle;
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The state is nested under "EdReAc_Params", the key onCreate reads on recreation.
		outState.putBundle("EdReAc_Params", buildStateBundle());
	}
}
