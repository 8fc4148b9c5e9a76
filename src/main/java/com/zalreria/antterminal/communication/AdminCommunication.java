/*
 * Sends administrator requests about users' RFID codes to the server: listing users with
 * permissions, assigning a code and removing it. Each method builds form pairs and posts them
 * through the inherited PostRequest with the stored cookies attached. It then decodes the JSON
 * reply into a result class via HttpResponseUtil.extractResult. A null result therefore means an
 * empty body or an Error key in the reply, and replies other than 200 arrive as exceptions from
 * PostRequest.
 */
package com.zalreria.antterminal.communication;

import com.zalreria.antterminal.communication.results.AssignRfidResult;
import com.zalreria.antterminal.communication.results.RemoveRfidResult;
import com.zalreria.antterminal.communication.results.RfidSectionResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AdminCommunication extends AbstractCommunication implements IAdminCommunication {
//region private final fields
    private final String rfidUsersUrl = "/AttendanceTerminal/GetUsersWithPermissions";
    private final String setRfidUrl = "/AttendanceTerminal/SetUserRfidCode";
    private final String removeRfidUrl = "/AttendanceTerminal/RemoveUserRfidCode";
//endregion

//region constructor
    public AdminCommunication(){
    }
//endregion

//region public methods
    @Override
    public RfidSectionResult GetUsersWithRfidPermissions() throws Exception {
        // Sends an empty form, so only the attached cookies and the terminal header go with the
        // request.
        HttpResponse response = PostRequest(null, rfidUsersUrl);

        return HttpResponseUtil.extractResult(response, RfidSectionResult.class);
    }

    @Override
    public AssignRfidResult SetUserRfid(long userId, String rfidCode) throws Exception {
        List<NameValuePair> pairsList = new ArrayList<NameValuePair>();
        // userId is sent as decimal text, so 42 becomes "42", and the code is sent exactly as
        // given.
        pairsList.add(new BasicNameValuePair("userId", Long.toString(userId)));
        pairsList.add(new BasicNameValuePair("code", rfidCode));

        HttpResponse response = PostRequest(pairsList, setRfidUrl);

        return HttpResponseUtil.extractResult(response, AssignRfidResult.class);
    }

    @Override
    public AssignRfidResult SetUserRfid2(long userId, String rfidCode) throws Exception {
        // Sends the same two fields to the same address as SetUserRfid, so the server receives an
        // identical request.
        List<NameValuePair> pairsList = new ArrayList<NameValuePair>();
        pairsList.add(new BasicNameValuePair("userId", Long.toString(userId)));
        pairsList.add(new BasicNameValuePair("code", rfidCode));

        HttpResponse response = PostRequest(pairsList, setRfidUrl);

        return HttpResponseUtil.extractResult(response, AssignRfidResult.class);
    }

    @Override
    public RemoveRfidResult RemoveUserRfid(long userId) throws Exception {
        List<NameValuePair> pairsList = new ArrayList<NameValuePair>();
        pairsList.add(new BasicNameValuePair("userId", Long.toString(userId)));

        HttpResponse response = PostRequest(pairsList, removeRfidUrl);

        return HttpResponseUtil.extractResult(response, RemoveRfidResult.class);
    }

    @Override
    public RemoveRfidResult RemoveUserRfid2(long userId) throws Exception {
        // Same single field and same address as RemoveUserRfid.
        List<NameValuePair> pairsList = new ArrayList<NameValuePair>();
        pairsList.add(new BasicNameValuePair("userId", Long.toString(userId)));

        HttpResponse response = PostRequest(pairsList, removeRfidUrl);

        return HttpResponseUtil.extractResult(response, RemoveRfidResult.class);
    }
//endregion
}
