/*
 * Shows a logged-in user's attendance figures with a grid of event buttons, records the event the
 * user taps, and then closes. onCreate reads a TermCodeResult from the starting intent and draws
 * the screen from its UserInfo. It then starts a background refresh keyed by the user's pass,
 * which redraws the screen when it succeeds. A Handler finishes the activity once the configured
 * return duration has passed after resume; the settings, absence, back and event handlers clear
 * that timer first. An event tap runs InsertEventAsyncTask, which writes a TbEventFront row,
 * reports the outcome and finishes the activity.
 */
package com.zalreria.antterminalUI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalreria.antterminal.Enums.InsertEventResult;
import com.zalreria.antterminal.Enums.UserTermCodeResult;
import com.zalreria.antterminal.R;
import com.zalreria.antterminal.communication.ITerminalCommunication;
import com.zalreria.antterminal.communication.TerminalCommunication;
import com.zalreria.antterminal.communication.models.UserInfo;
import com.zalreria.antterminal.communication.results.TermCodeResult;
import com.zalreria.antterminal.custom.DialogActivity;
import com.zalreria.antterminal.database.TbEventFront;
import com.zalreria.antterminal.recievers.UpdateAlarmReciever;
import com.zalreria.antterminalManagement.MessageManager;
import com.zalreria.antterminalManagement.PersistRepository;
import com.zalreria.antterminalManagement.TimeManagerProvider;
import com.zalreria.antterminalManagement.UIManager;
import com.zalreria.antterminalUI.AsyncTasks.ErrorMessageProcess;
import com.zalreria.antterminalUI.AsyncTasks.ExceptionAsyncTask;
import com.zalreria.antterminalUI.AsyncTasks.UserAsyncTask;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TerminalActivity extends DialogActivity
{
	/**
	 * Used only by the background refresh in loadUserAttendaceData.
	 */
	private ITerminalCommunication terminalCommunication = new TerminalCommunication();
	/**
	 * Every display method reads this field; onPostWork replaces it with the refreshed copy.
	 */
	private UserInfo userInfo;
	/**
	 * Guards InitEventButtons so the button labels are set once per instance.
	 */
	private boolean isInitialized = false;
	
	private ExceptionAsyncTask<Void, Void, UserInfo> attendanceDataAsyncTask;

	private InsertEventAsyncTask insertEvent;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * timerRunnable runs on the UI thread.
	 */
	private Handler timerHandler = new Handler();
	
	/**
	 * This is the auto-close action. onPostResume posts it, and removeCallbacksAndMessages(null)
	 * cancels it.
	 */
	private Runnable timerRunnable = new Runnable() 
	{

        @Override
        public void run() 
        {
        	TerminalActivity.this.finish();
        }
    };

	private TextView terminalDate;
	private TextView terminalDay;
	private TextView terminalTime;
	
	/**
	 * HH is the 24-hour clock, so 9:05 pm shows as 21:05. EEEE below gives the full day name in
	 * the default locale.
	 */
	private final Format timeFormat = new SimpleDateFormat("HH:mm");
	private final Format dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private final Format dayFormat = new SimpleDateFormat("EEEE");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set up the window layout
		setContentView(R.layout.activity_terminal);
		terminalDate = (TextView)findViewById(R.id.txt_terminal_date);
		terminalTime = (TextView)findViewById(R.id.txt_terminal_time);
		terminalDay = (TextView)findViewById(R.id.txt_terminal_day);
		
		TermCodeResult result;
		
		// The starting intent must carry a TermCodeResult under its key. Without it, result is null
		// and the next line throws.
		result = (TermCodeResult) getIntent().getSerializableExtra(KeyboardActivity.TERM_CODE_RESULT_KEY);
		userInfo = result.getUserInfo();
		
		// Draws the data from the intent right away so the screen is filled while the refresh
		// runs; the refresh redraws with newer data if it gets any.
		SetUserAttendanceData();
		loadUserAttendaceData();

		TextView logedUserTextView = (TextView)findViewById(R.id.txt_logged_user);
		logedUserTextView.setText(result.getUserInfo().getUserName());
		
		if(!isInitialized)
		{
			InitEventButtons();
			isInitialized = true;
		}

		// INVISIBLE rather than GONE keeps the settings area's space in the layout for non-admins.
		findViewById(R.id.layout_settings).setVisibility(userInfo.isIsAdmin()?View.VISIBLE:View.INVISIBLE);
		
		// The clock comes from the keyboard time manager, not the system clock, and is set once,
		// so it does not tick while the screen is open.
		setDateTimeComponents(TimeManagerProvider.getKeyboardTimeManager().getTimeManagerTime());
		UIManager.hideNavigationBar(this);
	}



	private void loadUserAttendaceData()
	{
		attendanceDataAsyncTask = new ExceptionAsyncTask<Void, Void, UserInfo>(this)
		{

			@Override
			protected UserInfo doRealWork(Void... params) throws Exception
			{
				// Any non-Ok result or missing user info gives null, and onPostWork then leaves
				// the screen as drawn from the intent.
				TermCodeResult result = terminalCommunication.GetUserInfoFromTerminalCode(TerminalActivity.this.userInfo.getPass(), false, true);
				if(result != null && result.getResult() == UserTermCodeResult.Ok && result.getUserInfo() != null)
				{
					return result.getUserInfo();
				}
				else
				{
					return null;
				}
			}
			
			@Override
			protected void onPostWork(UserInfo result)
			{
				if(result != null)
				{
					// The pass and RFID are carried over from the current object so the refreshed
					// object still holds them after it replaces userInfo.
					result.setPass(userInfo.getPass());
					result.setRFid(userInfo.getRFid());
					userInfo = result;
					SetUserAttendanceData();		
				}
			}
		};
		
		attendanceDataAsyncTask.execute();
	}
	public void OpenSettings(View view)
	{
		// Without this, the pending timer could finish this activity while settings is open.
		// onPostResume posts it again on return.
		timerHandler.removeCallbacksAndMessages(null);
		startActivity(new Intent(this, SettingsActivity.class));
	}
	public void OpenAbscencePlanning(View view)
	{
		timerHandler.removeCallbacksAndMessages(null);
		Intent intent = new Intent(this, AbscencePlanningActivity.class);
		intent.putExtra(AbscencePlanningActivity.USER_ID_KEY, userInfo.getUserId());
		startActivity(intent);
		// Finishing here means backing out of absence planning does not return to this screen.
		this.finish();
	}

	/**
	 * Fills the pay time, total and monthly balance, remaining time off and last event from
	 * userInfo. A null or negative value hides that item's label.
	 */
	private void SetUserAttendanceData()
	{
		//Pay time
		if(userInfo.getPayTime() != null)
		{
			((TextView)findViewById(R.id.txt_pay_time)).setText(userInfo.getPayTime());
			findViewById(R.id.label_txt_pay_time).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.label_txt_pay_time).setVisibility(View.INVISIBLE);
		}
		
		TextView remainedTimeOffView =  ((TextView)findViewById(R.id.txt_remained_time_off));
		
		boolean showTotalBalance = PersistRepository.GetShowTotalBalance(this);

		TextView saldoLabelView =  ((TextView)findViewById(R.id.label_txt_saldo));
		saldoLabelView.setText(showTotalBalance ? R.string.txt_saldo : R.string.txt_saldo_month_only);
		// This stays true only when both balances are null; then the label is hidden and neither
		// balance field gets the "/" placeholder.
		boolean saldoIsNull = true;
		
		if(userInfo.getSaldo() == null && userInfo.getMonthSaldo() == null)
		{
			saldoLabelView.setVisibility(View.INVISIBLE);
		}
		else
		{
			saldoLabelView.setVisibility(View.VISIBLE);
			saldoIsNull = false;
		}
		
		TextView txtSaldoView =  ((TextView)findViewById(R.id.txt_saldo));
		
		// With total balance turned off, the total field is blanked but the monthly balance is
		// still shown.
		if(!showTotalBalance) 
		{
			txtSaldoView.setText("");
		}
		else if(userInfo.getSaldo() != null) 
		{
			// Only positive values get a "+" prefix, so a string s with a decimal above 0 shows as
			// +s. A zero value gets no sign, and its color is left as it was.
			txtSaldoView.setText( (userInfo.getSaldoDecimal() > 0 ? "+" : "") + userInfo.getSaldo());
			if (userInfo.getSaldoDecimal() < 0)
			{
				txtSaldoView.setTextColor(getResources().getColor(R.color.saldo_minus));
			}
			else if (userInfo.getSaldoDecimal() > 0)
			{
				txtSaldoView.setTextColor(getResources().getColor(R.color.saldo_plus));
			}
		}
		else
		{
			if(!saldoIsNull) {
				txtSaldoView.setText("/");
			}
		}
		
		TextView txtMonthSaldoView =  ((TextView)findViewById(R.id.txt_month_saldo));
		if(userInfo.getMonthSaldo() != null)
		{
			txtMonthSaldoView.setText((userInfo.getMonthSaldoDecimal() > 0 ? "+" : "") + userInfo.getMonthSaldo());
			if (userInfo.getMonthSaldoDecimal() < 0)
			{
				txtMonthSaldoView.setTextColor(getResources().getColor(R.color.saldo_minus));
			}
			else if (userInfo.getMonthSaldoDecimal() > 0)
			{
				txtMonthSaldoView.setTextColor(getResources().getColor(R.color.saldo_plus));
			}
		}
		else
		{
			if(!saldoIsNull) {
				txtMonthSaldoView.setText("/");
			}
		}
		
		//Remained timeoff
		String remainedTimeOff = null;
		// A negative value marks the time off as unknown, and the label is hidden further down.
		double dRemainedTimeOff = userInfo.getRemainedTimeoff();
		boolean isRemainedTimeOffValid = dRemainedTimeOff >= 0;
		if(isRemainedTimeOffValid)
		{
			int remainedTimeOffInt = (int)dRemainedTimeOff;
			
			// Whole numbers use the plural resource, so 3.0 shows as "3" plus the plural text for
			// 3. Fractions such as 2.5 show as "2.5" plus the fixed numberOfHolidays_double text.
			if (dRemainedTimeOff == remainedTimeOffInt)
			{
				remainedTimeOff = String.format("%d", remainedTimeOffInt) + " " + getResources().getQuantityText(R.plurals.numberOfHolidays, (int)userInfo.getRemainedTimeoff());
			}
			else
			{
				remainedTimeOff = String.format("%s", dRemainedTimeOff) + " " + getResources().getString(R.string.numberOfHolidays_double);
			}			

		}		
		
		String lastEventName = "";
		if(userInfo.getLastEventName() != null && !userInfo.getLastEventName().isEmpty())
		{
			lastEventName = userInfo.getLastEventName();
		}
		
		TextView lastEventTextView = (TextView)findViewById(R.id.terminalRunningEvent); 
		lastEventTextView.setText(lastEventName);
		
		String markedColor = "#8AC007";
		
		// Type 1 keeps the default color, type 3 gets a second color, and every other type gets a
		// third.
		if(userInfo.getLastEventType() == 1)
		{
			markedColor = "#8AC007";
		}
		else if(userInfo.getLastEventType() == 3)
		{
			markedColor = "#00BBEA";
		}
		else
		{
			markedColor = "#DF8600";
		}
		
		lastEventTextView.setTextColor(Color.parseColor(markedColor));
		
		if(isRemainedTimeOffValid) {
			TextView remainedTimeOfLabelView = ((TextView)findViewById(R.id.label_txt_remained_time_off));
			remainedTimeOffView.setText(remainedTimeOff);
			remainedTimeOfLabelView.setVisibility(View.VISIBLE);	
		}
		else
		{
			findViewById(R.id.label_txt_remained_time_off).setVisibility(View.INVISIBLE);
		}
		
		
	}
	
	/**
	 * Skips the table's first child and expects each later row to start with three Buttons whose
	 * tags are keys of KeyboardActivity.eventTypes. An unknown tag makes get return null; the
	 * NullPointerException is caught, and that button keeps its layout text.
	 */
	private void InitEventButtons()
	{
		ViewGroup table_events = (ViewGroup)findViewById(R.id.table_events);
		for(int i = 1; i < table_events.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) table_events.getChildAt(i);
			
			for(int j = 0; j < 3; j++)
			{
				Button cell = (Button)row.getChildAt(j);
				String tagStr = cell.getTag().toString();
				try
				{
					cell.setText(KeyboardActivity.eventTypes.get(tagStr).getEventName());
				}
				catch(NullPointerException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void OnClickTerminalButton(View view)
	{
		// The button tag must parse as an int; any other tag throws NumberFormatException.
		int eventType = Integer.parseInt(view.getTag().toString());
		
		insertEvent = new InsertEventAsyncTask(this, eventType, userInfo.getUserId()); 
				
		// Cancelling the timer first stops the auto-close from finishing the activity while the
		// insert is running.
		timerHandler.removeCallbacksAndMessages(null);
		insertEvent.execute();
	}
	
	@Override
	protected void onPostResume() 
	{
        // The stored return duration is in seconds, so a value of 10 posts the finish 10000 ms
        // later. Each resume posts it again.
        timerHandler.postDelayed(timerRunnable, PersistRepository.GetReturnDuration(this) * 1000);
		
        super.onPostResume();
	}
	
	public void onClickBackBtn(View view)
	{
		timerHandler.removeCallbacksAndMessages(null);
		this.finish();
	}
	
	/**
	 * Holds the event type as a string because KeyboardActivity.eventTypes is looked up by the
	 * button's tag string.
	 */
	private class InsertingEventInfo
	{
		public InsertEventResult result;
		public String eventType;
		
		public InsertingEventInfo(InsertEventResult result, String eventType)
		{
			this.result = result;
			this.eventType = eventType;
		}
	}
	
	private void setDateTimeComponents(Date date)
	{
		terminalDate.setText(dateFormat.format(date));
		terminalDay.setText(dayFormat.format(date) + ", ");
		terminalTime.setText(timeFormat.format(date));
	}
	
	/**
	 * Inserts one event row for the user in the background, then shows a message for the outcome.
	 * The Ok, Failed and null outcomes finish the activity right away; LimitConstraint waits for
	 * the dialog.
	 */
	private class InsertEventAsyncTask extends UserAsyncTask<Void, Void, InsertingEventInfo>
	{

		private long userId;
		private int eventType;
		private DialogActivity activity;
		
		public InsertEventAsyncTask(DialogActivity activity, int eventType, long userId) 
		{
			super(activity, new ErrorMessageProcess()
			{

				@Override
				public void processError(String errorMessage) 
				{
					MessageManager.showErrorMessage(TerminalActivity.this, errorMessage);
					
				}
			});
			this.eventType = eventType;
			this.userId = userId;
			this.activity = activity; 
		}

		@Override
		protected InsertingEventInfo doWorkInBackground(Void... params)
				throws Exception 
		{
			InsertEventResult insertResult = null;
			
			// The row gets the time from PersistRepository and the system time. An insert return
			// value above 0 counts as Ok; 0 or less counts as Failed.
			if(TbEventFront.insert(userId, eventType, PersistRepository.GetAktualTime(TerminalActivity.this).getTime(), System.currentTimeMillis()) > 0)
			{
				insertResult = InsertEventResult.Ok;
			}
			else
			{
				insertResult = InsertEventResult.Failed;
			}
			
			return new InsertingEventInfo(insertResult , "" + eventType);
		}

		@Override
		protected void onAfterPostWork(final InsertingEventInfo result) 
		{
			if(result != null)
			{
				switch(result.result)
				{
					case Ok:
						// After a successful insert, UpdateAlarmReciever is notified before the
						// confirmation is shown.
						Intent updateAlarmIntent = new Intent(TerminalActivity.this, UpdateAlarmReciever.class);
						TerminalActivity.this.sendBroadcast(updateAlarmIntent);
						
						String message = getResources().getString(R.string.event_inserted_message, 
								KeyboardActivity.eventTypes.get(result.eventType).getEventName());
						
						
						MessageManager.addToGarbage(MessageManager.showInfoMessage(TerminalActivity.this, message));
						activity.finish();
						break;
						
					case Failed:
						String messageText = getResources().getText(R.string.insert_event_failed).toString() + "\n" + getResources().getText(R.string.error);
						MessageManager.addToGarbage(MessageManager.showErrorMessage(TerminalActivity.this, messageText));
						activity.finish();
						break;
						
					case LimitConstraint:
						// The activity's own dialog is dismissed, and the timer is cleared so the
						// alert stays until Ok, which finishes the activity.
						activity.tryDismissDialog();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        			builder.setMessage(activity.getResources().getText(R.string.error_attendance_limit))
	        			.setTitle(activity.getResources().getText(R.string.error_attendance_limit_title));
	        			builder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialogInterface, int which)
	        				{
	        					activity.finish();
	        				}
	        			});
	        			// Create the AlertDialog object
	        			AlertDialog dialog = builder.create();
	        			
	        			timerHandler.removeCallbacksAndMessages(null);
	        			dialog.show();
	        			
						break;
				}
			}
			else
			{
				// A null result is reported as a warning rather than an error, and the activity
				// still closes.
				MessageManager.addToGarbage(MessageManager.showWarningMessage(TerminalActivity.this, getResources().getText(R.string.insert_event_failed)));
				activity.finish();
			}			
		}

	}
}
