/*
 * Lists users for an admin and lets each one get a first RFID code, get a second code read over
 * BLE, or have both codes removed. onCreate takes the list from a RfidSectionResult in the intent.
 * The adapter, popup handlers and async tasks all share that same list, and each change calls
 * initUsers to rebuild the view. userAssignPosition remembers the row that started a request so
 * onActivityResult can apply the returned result to it. Successful assignments notify
 * UpdateAlarmReciever.
 */
package com.zalreria.antterminalUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreria.antterminal.Exceptions.ExceptionHandler;
import com.zalreria.antterminal.R;
import com.zalreria.antterminal.communication.AdminCommunication;
import com.zalreria.antterminal.communication.IAdminCommunication;
import com.zalreria.antterminal.communication.results.AssignRfidResult;
import com.zalreria.antterminal.communication.results.RemoveRfidResult;
import com.zalreria.antterminal.communication.results.RfidSectionResult;
import com.zalreria.antterminal.communication.results.UserRfidPermission;
import com.zalreria.antterminal.recievers.UpdateAlarmReciever;
import com.zalreria.antterminalManagement.MessageManager;
import com.zalreria.antterminalUI.AsyncTasks.ErrorMessageProcess;
import com.zalreria.antterminalUI.AsyncTasks.UserAsyncTask;

import java.util.List;

public class UsersSettingsActivity extends Activity
{
	private IAdminCommunication adminCommunication = new AdminCommunication();
	private List<UserRfidPermission> users;
	
	private RfidSectionResult rfidSectionResult;
	/**
	 * -1 means no request has started yet. It is not reset after a result, so it keeps the last
	 * chosen row.
	 */
	private int userAssignPosition = -1;
	/**
	 * The two request codes let onActivityResult tell the RfidLoaderActivity flow from the BLE
	 * scan flow.
	 */
	private static final int ASSIGN_RFID_REQUEST_CODE = 101;
	private static final int ASSIGN_RFID2_REQUEST_CODE = 102;
	
	/**
	 * These are the popup item ids that the menu click switch compares against.
	 */
	public static final int UPDATE_RFID_POPUP_ID = 1;
	public static final int UPDATE_RFID2_POPUP_ID = 2;
	public static final int REMOVE_RFID_POPUP_ID = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The handler is installed only when the current default is not already an
		// ExceptionHandler, so creating this activity again does not replace it.
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler("Activty Exception handler"));
		}
		
		setContentView(R.layout.activity_users_settings);
		
		// The intent must carry a RfidSectionResult; without it the next line throws.
		rfidSectionResult = (RfidSectionResult) getIntent().getSerializableExtra(SettingsActivity.RFID_RESULT_KEY);
		users = rfidSectionResult.getUsers();
		
		initUsers() ;
	}
	

	
	/**
	 * Each call builds a new adapter and listener over the same users list, which is how the rows
	 * are refreshed after a change.
	 */
	private void initUsers() 
	{		
		UsersListAdapter usersAdapter = new UsersListAdapter(this,  users);

		ListView usersListView = (ListView)findViewById(R.id.list_users);
		usersListView.setAdapter(usersAdapter);
		
		usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

	        @Override
	        public void onItemClick(AdapterView<?> adapter, View view, final int positionFinal, long id) 
	        {
	            

	            // The list has no header, so the clicked position indexes users directly.
	            final UserRfidPermission itemSelected = users.get(positionFinal);
	            
	            PopupMenu popup = new PopupMenu(UsersSettingsActivity.this, view);
	            
	            // Only users marked as using RFID are offered the remove item. Both load items are
	            // offered to everyone.
	            if(itemSelected.isUsingRfid())
	            {
		            popup.getMenu().add(Menu.NONE, UPDATE_RFID_POPUP_ID, 1, R.string.rfid_assign_activity_popup_load);
		            popup.getMenu().add(Menu.NONE, UPDATE_RFID2_POPUP_ID, 2, R.string.rfid2_assign_activity_popup_load);
		            popup.getMenu().add(Menu.NONE, REMOVE_RFID_POPUP_ID, 3, R.string.rfid_assign_activity_popup_remove);
	            }
	            else
	            {
		            popup.getMenu().add(Menu.NONE, UPDATE_RFID_POPUP_ID, 1, R.string.rfid_assign_activity_popup_load);
		            popup.getMenu().add(Menu.NONE, UPDATE_RFID2_POPUP_ID, 2, R.string.rfid2_assign_activity_popup_load);
	            }
	            
	            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		            public boolean onMenuItemClick(MenuItem item) 
		            {

		                switch (item.getItemId()) 
		                {
			                case UPDATE_RFID_POPUP_ID:
			                {
			                	assignRfidCode(positionFinal);
			                	break;
			                }
			                case  UPDATE_RFID2_POPUP_ID:
			                {
			                	assignRfid2Code(positionFinal);
			                	break;
			                }
			                
			                case REMOVE_RFID_POPUP_ID:
			                	new RemoveRfidUserAsyncTask(UsersSettingsActivity.this, new ErrorMessageProcess() {
									
									@Override
									public void processError(String errorMessage) {
										MessageManager.showErrorMessage(UsersSettingsActivity.this, errorMessage);										
									}
								}, itemSelected).execute();
			                	
			                	break;
			                }
			                
		                return true;
		            }
	            });

	            popup.show(); 
	         }



			

	    });				
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The result is applied only when it is RESULT_OK and a row was chosen before.
		if(requestCode == ASSIGN_RFID_REQUEST_CODE && resultCode == Activity.RESULT_OK && userAssignPosition != -1)
		{
			// A missing USER_ASSIGN_RESULT extra reads as false and marks the user as not using RFID.
			boolean userAssign = data.getBooleanExtra(RfidLoaderActivity.USER_ASSIGN_RESULT, false);
			
			users.get(userAssignPosition).setUsingRfid(userAssign);
			
			initUsers();
			
			Intent updateAlarmIntent = new Intent(UsersSettingsActivity.this, UpdateAlarmReciever.class);
			UsersSettingsActivity.this.sendBroadcast(updateAlarmIntent);
		}
		
		// The serial number comes back from the BLE scan, and the server assignment then runs in
		// AssignRfid2UserAsyncTask.
		if(requestCode == ASSIGN_RFID2_REQUEST_CODE && resultCode == Activity.RESULT_OK && userAssignPosition != -1)
		{
			String rfid = data.getStringExtra(BLEreaderActivity.EXTRAS_CARD_SERIAL_NUM);
			
			// A null or empty serial shows a toast and sends nothing to the server.
			if(rfid == null || rfid.equals(""))
			{
				Toast.makeText(this, getString(R.string.rfid_assign_activity_code_blefailed), Toast.LENGTH_LONG).show();
			}
			else
			{
				new AssignRfid2UserAsyncTask(this, new ErrorMessageProcess() 
				{
					
					@Override
					public void processError(String errorMessage) 
					{
						MessageManager.showErrorMessage(UsersSettingsActivity.this, errorMessage);
					}
				}, users.get(userAssignPosition), rfid  ).execute();
			}
		}
	}
	
	private void assignRfidCode(int position) 
	{
		userAssignPosition = position;
		
		Intent intent = new Intent(this, RfidLoaderActivity.class);
		// RfidLoaderActivity receives the whole user object, not just its id.
		intent.putExtra(RfidLoaderActivity.USER_KEY, users.get(position));
		
		startActivityForResult(intent, ASSIGN_RFID_REQUEST_CODE);
    }
    
    private void assignRfid2Code(int position) 
    {
    	// BLE scanning needs API 18 (JELLY_BEAN_MR2). Older devices get only a toast, and
    	// userAssignPosition stays unchanged.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
    	{
    		Toast.makeText(this, getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
	    	userAssignPosition = position;
	    	
	    	Intent intent = new Intent(this, BLEdeviceScanActivity.class);
			
			startActivityForResult(intent, ASSIGN_RFID2_REQUEST_CODE);
    	}
    }
	
	/**
	 * Sends the scanned code as the user's second RFID. On success it updates the local user and
	 * the list, shows a dialog and broadcasts the alarm update. If the code is refused, the dialog
	 * names the user who already holds it. A null result shows the log_on_fail toast.
	 */
	private class AssignRfid2UserAsyncTask extends UserAsyncTask<Void, Void, AssignRfidResult>
	{

		private UserRfidPermission user;
		private String rfid;
		
		public AssignRfid2UserAsyncTask(Activity mainActivity, ErrorMessageProcess errorMessageProcess, UserRfidPermission userRfidPermission, String rfid) 
		{
			super(mainActivity, errorMessageProcess);
			
			user = userRfidPermission;
			this.rfid = rfid;
		}

		@Override
		protected AssignRfidResult doWorkInBackground(Void... params) throws Exception 
		{
			return adminCommunication.SetUserRfid2(user.getUserId(), rfid);
		}

		@Override
		protected void onAfterPostWork(AssignRfidResult result) 
		{
			if(result != null)
			{
				if(result.isAssigned())
				{
					user.setUsingRfid(true);
					user.setRfidCode2(rfid);
					
					initUsers();
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UsersSettingsActivity.this);
			        alertDialogBuilder.setPositiveButton(R.string.Ok, null);
					alertDialogBuilder.setMessage(R.string.rfid2_assign_activity_code_assigned)
					.create().show();
					
					Intent updateAlarmIntent = new Intent(UsersSettingsActivity.this, UpdateAlarmReciever.class);
					UsersSettingsActivity.this.sendBroadcast(updateAlarmIntent);
				}
				else
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UsersSettingsActivity.this);
			        alertDialogBuilder.setPositiveButton(R.string.Ok, null);
					alertDialogBuilder.setMessage(getString(R.string.rfid2_assign_activity_code_notassigned, result.getExistingUserName()))
					.create().show();
				}				
			}
			else
			{
				Toast.makeText(UsersSettingsActivity.this, getString(R.string.log_on_fail), Toast.LENGTH_LONG).show();
			}
		}		
	}
	private class RemoveRfidUserAsyncTask extends UserAsyncTask<Void, Void, RemoveRfidResult>
	{

		private UserRfidPermission user;
		
		public RemoveRfidUserAsyncTask(Activity mainActivity, ErrorMessageProcess errorMessageProcess, UserRfidPermission user) 
		{
			super(mainActivity, errorMessageProcess);
			
			this.user = user;
		}

		@Override
		protected RemoveRfidResult doWorkInBackground(Void... params) throws Exception 
		{
			// The second code is removed only if removing the first succeeds, and the returned
			// result is then the second call's. If the first call fails or returns null, that is
			// returned instead, and onAfterPostWork shows nothing.
			RemoveRfidResult result = adminCommunication.RemoveUserRfid(user.getUserId());
			
			if(result != null && result.isSuccess())
			{
				result = adminCommunication.RemoveUserRfid2(user.getUserId());
			}
			return result;
		}

		@Override
		protected void onAfterPostWork(RemoveRfidResult result) 
		{
			// Both codes are cleared locally only when the final result succeeds. This path sends
			// no alarm broadcast.
			if(result != null && result.isSuccess())
			{
				user.setUsingRfid(false);
				user.setRfidCode(null);
				user.setRfidCode2(null);
				initUsers();
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UsersSettingsActivity.this);
		        alertDialogBuilder.setPositiveButton(R.string.Ok, null);
				alertDialogBuilder.setMessage(R.string.rfid_assign_code_deleted)
				.create().show();;
			}
		}
		
		
	}

	/**
	 * Holds the activity's list itself, so changes made to its elements show up when initUsers
	 * sets a new adapter.
	 */
	private class UsersListAdapter extends BaseAdapter
	{
		private List<UserRfidPermission> rfidUsers;
		private LayoutInflater inflater;

		public UsersListAdapter(Activity mainActivity, List<UserRfidPermission> users)
		{
			rfidUsers = users;
			inflater  = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}
		
		@Override
		public int getCount() 
		{
			return rfidUsers.size();
			
		}

		@Override
		public Object getItem(int position) 
		{
			return rfidUsers.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// The user id doubles as the row id.
			return rfidUsers.get(position).getUserId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			UserRfidPermission user = rfidUsers.get(position);
			
			View view = convertView;
	        // A recycled row view is reused, and only a missing one is inflated.
	        if (convertView == null)
	        {
	            view = inflater.inflate(R.layout.user_settings_list_item, null);
	        }
	 
	        TextView userName = (TextView) view.findViewById(R.id.list_item_rfid_user);
	        ImageView rfiActive = (ImageView) view.findViewById(R.id.rfid_active);
	        
	        userName.setText(user.getUserName());
	        // INVISIBLE keeps the icon's space, so names stay aligned whether or not a user has
	        // RFID.
	        rfiActive.setVisibility(user.isUsingRfid() ? View.VISIBLE : View.INVISIBLE);
	 
	        view.setTag(user);
			
			return view;
		}
		
		
	}
}
