package com.zalreria.antterminal.communication;

import com.zalreria.antterminal.Enums.InsertEventResult;
import com.zalreria.antterminal.Enums.UserTermCodeResult;
import com.zalreria.antterminal.communication.models.UserInfo;
import com.zalreria.antterminal.communication.results.EventType;
import com.zalreria.antterminal.communication.results.EventTypesResult;
import com.zalreria.antterminal.communication.results.ServerTime;
import com.zalreria.antterminal.communication.results.TermCodeResult;
import com.zalreria.antterminal.database.TbEventType;
import com.zalreria.antterminal.database.TbUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/*Handles all the communication between terminal and server
 * Uses: 
 * 	AbstractCommunication -> for methods to sending particular server request
 */

public class TerminalCommunication extends AbstractCommunication implements ITerminalCommunication{
	/**
	 * These are relative paths passed to PostRequest.
	 */
	private final String userInfoUrl = "/AttendanceTerminal/GetUserInfoFromTerminalCode";
	private final String eventTypesUrl = "/AttendanceTerminal/GetAttendanceEventTypes";
	private final String insertEventUrl = "/AttendanceTerminal/InsertEventFromTerminal";
	private final String serverTimeUrl = "/AttendanceTerminal/PublicServerTime";
	private final String allUsersInfoUrl = "/AttendanceTerminal/GetAllUsersInfo";
	private final String insertNonattendance = "/AttendanceTerminal/InsertNonattendanceFromTerminal";

	/*
	 * (non-Javadoc)
	 * @see com.zalreria.antterminal.communication.ITerminalCommunication#GetAllUsersInfo()
	 */
	@Override
	public String GetAllUsersInfo() throws Exception {
		// An empty parameter list is sent here, while event types and server time pass null.
		HttpResponse httpResponse = PostRequest(new ArrayList<NameValuePair>(), this.allUsersInfoUrl);
		return HttpResponseUtil.getJsonResult(httpResponse);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.zalreria.antterminal.communication.ITerminalCommunication#GetUserInfoFromTerminalCode(java.lang.String, boolean, boolean)
	 */
	@Override
	public TermCodeResult GetUserInfoFromTerminalCode(String terminalCode, boolean rfidInput, boolean onlineRequest) throws Exception{
		//if its not online request get user info from offline database
		if (!onlineRequest) {
			UserInfo tempUser = TbUser.getUserByPass(terminalCode, rfidInput);
			TermCodeResult termCodeResult = new TermCodeResult();
			//if user was found return user info and OK state
			if (tempUser != null) {
				// A found user with an id of 0 or less gets neither Ok nor UserNotFound. The
				// result keeps whatever a new TermCodeResult starts with.
				if (tempUser.getUserId() > 0) {
					termCodeResult.setResult(UserTermCodeResult.Ok.getValue());
					termCodeResult.setUserInfo(tempUser);
				}
			} else {//user was not found, return not found state
				termCodeResult.setResult(UserTermCodeResult.UserNotFound.getValue());
			}
			return termCodeResult;
		}

		//if online is required fill in values for post request and return data from server
		List<NameValuePair> requestValues = new ArrayList<NameValuePair>();
        requestValues.add(new BasicNameValuePair("code", terminalCode));
        // The flag is sent as the literal text "true" or "false".
        requestValues.add(new BasicNameValuePair("rfidInput", rfidInput ? "true" : "false"));
        
        HttpResponse httpResponse = PostRequest(requestValues, this.userInfoUrl);
        return HttpResponseUtil.extractResult(httpResponse, TermCodeResult.class);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalreria.antterminal.communication.ITerminalCommunication#GetAttendanceEventTypes(boolean)
	 */
	@Override
	public EventTypesResult GetAttendanceEventTypes(boolean onlineRequest)throws Exception {
		
		// The offline path reads only the local table and never contacts the server.
		if(!onlineRequest){
			//if the event types do not need to be obtained from server get them from local database
			List<EventType> eventTypeList = TbEventType.getAll();
			EventTypesResult eventTypes = new EventTypesResult();
			eventTypes.setEventTypes(eventTypeList);
			return eventTypes;
		}
		//obtain updated list of event types from the server
		HttpResponse httpResponse = PostRequest(null, this.eventTypesUrl);
		//transform json data to event type object 
		EventTypesResult eventTypes = HttpResponseUtil.extractResult(httpResponse, EventTypesResult.class);
		//if no event is returned return result
		if(eventTypes == null || eventTypes.getEventTypes().size() <= 0)return eventTypes; 
			
		//add all the event types form server to local database	
		for(EventType eventType : eventTypes.getEventTypes()){
			// The local table is written only after a non-empty server list. A null or empty
			// response returns early and leaves the stored event types untouched.
			TbEventType.insert(eventType.getEventType(), eventType.getEventName(), eventType.getOrder());
		}
		return eventTypes;
	}

	/**
	 * The date parameter is left out entirely when dateInput is null.
	 */
	@Override
	public InsertEventResult InsertEventFromTerminal(long userId,long eventType, String dateInput)throws Exception {
		//constructs all variables to be sent to server with post request
			List<NameValuePair> requestValues = new ArrayList<NameValuePair>();
			requestValues.add(new BasicNameValuePair("UserId", Long.toString(userId) ));
			requestValues.add(new BasicNameValuePair("AttendanceEventType", Long.toString(eventType)));
			//if a date is given, also send it
	        if(dateInput != null)requestValues.add(new BasicNameValuePair("attendanceEventDate", dateInput));
	        	
	        // The response body is read once into a string, which is then used both for the error
	        // check and for JSON parsing.
	        HttpResponse httpResponse = PostRequest(requestValues, this.insertEventUrl);
	        
	        //parse response in to string
	        String responseString = EntityUtils.toString(httpResponse.getEntity());
	        //check if response has error
	        if(!HttpResponseUtil.isErrorOnServer(responseString)){
	        	//no error so event was sucessfully entered
	        	return InsertEventResult.Ok;			
	        }else{
	        	//server error so specific error has to be found and returned
	        	JSONObject result = new JSONObject(responseString);
	        	//limit error is returned from server
				if(result.getInt("Error") == 108){
					// Only server error code 108 maps to LimitConstraint. A missing "Error" key
					// makes getInt throw JSONException, which propagates to the caller.
					return InsertEventResult.LimitConstraint;					
				}else{
					//any other error
					return InsertEventResult.Failed;					
				}
	        }
	    }
	
	@Override
	public Date GetServerTime()throws Exception  {
		HttpResponse httpResponse = PostRequest(null, this.serverTimeUrl);
		ServerTime time = HttpResponseUtil.extractResult(httpResponse, ServerTime.class);
		// The server's time string is converted by CommonFunctions.parseDateTime. An empty or
		// error answer gives null, as an unparseable time does.
		return time == null ? null : CommonFunctions.parseDateTime(time.getTime());
	}


	/**
	 * Unlike InsertEventFromTerminal, this returns the raw response, so the caller must read and
	 * interpret the body.
	 */
	@Override
	public HttpResponse InsertNonattendanceFromTerminal(long userId, long eventType, String dateFrom, String dateTo) throws Exception{
		List<NameValuePair> requestValues = new ArrayList<NameValuePair>();
		//add all values to post request
		requestValues.add(new BasicNameValuePair("userId", String.valueOf(userId) ));
		requestValues.add(new BasicNameValuePair("attendanceEventType", String.valueOf(eventType) ));
		requestValues.add(new BasicNameValuePair("nonattendanceDateFrom", dateFrom));
		requestValues.add(new BasicNameValuePair("nonattendanceDateTo", dateTo));
		//send post request
		return PostRequest(requestValues, this.insertNonattendance);
	}


	
}
