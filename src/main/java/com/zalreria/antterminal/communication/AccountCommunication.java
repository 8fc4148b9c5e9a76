/*
 * Sends the terminal's account requests to the server as form-encoded POSTs through the inherited
 * PostRequest. PostRequest adds the base address and the terminal header, and turns replies other
 * than 200 into LogOffException or InternalServerErrorException. Log on and admin verification
 * decode the JSON body through HttpResponseUtil.extractResult. Company selection and log off only
 * read the status and read out the body so the shared client gets its connection back.
 */
package com.zalreria.antterminal.communication;

import com.zalreria.antterminal.communication.results.LogOnResult;
import com.zalreria.antterminal.communication.results.VerifyAdminResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AccountCommunication extends AbstractCommunication implements IAccountCommunication {
//region Private readonly fields
    private final String logUrl = "/AttendanceTerminal/LogOn";
    private final String verifyAdminUrl = "/AttendanceTerminal/VerifyAdmin";
    private final String selectCompanyUrl = "/AttendanceTerminal/SelectCompany";
    private final String logOffUrl = "/AttendanceTerminal/LogOff";
    private final String errorUrl = "/AttendanceTerminal/Error";
//endregion

//region Constructor
    public AccountCommunication(){
    }
//endregion

//region Public methods
    @Override
    public void LogError(String msg) throws Exception{
        // LogError passes false to PostRequest, so the shared cookie store is not attached to this
        // request.
        List<NameValuePair> pairsList = new ArrayList<NameValuePair>();
        pairsList.add(new BasicNameValuePair("ErrorMessage", msg));

        // The unused reply body is read out at once; left unread it would hold one of the shared
        // client's pooled connections.
        release(PostRequest(pairsList, errorUrl, false));
    }

    @Override
    public LogOnResult TryLogOnAdmin(String email, String password, boolean rememberMe, String culture)
            throws Exception {

        // Fields go as form pairs, and RememberMe is sent as the literal text "true" or "false".
        List<NameValuePair> pairsList = new ArrayList<NameValuePair>();
        pairsList.add(new BasicNameValuePair("Email", email));
        pairsList.add(new BasicNameValuePair("Password", password));
        pairsList.add(new BasicNameValuePair("Culture", culture));
        pairsList.add(new BasicNameValuePair("RememberMe", rememberMe ? "true" : "false"));

        HttpResponse response = PostRequest(pairsList, logUrl);

        // extractResult reads the body to a string. It returns null when there is no body or the
        // JSON has an Error key, and raises CustomException when the JSON cannot be decoded.
        return HttpResponseUtil.extractResult(response, LogOnResult.class);
    }

    @Override
    public VerifyAdminResult VerifyAdmin(String email, String password) throws Exception {
        List<NameValuePair> pairsList = new ArrayList<NameValuePair>();
        pairsList.add(new BasicNameValuePair("Email", email));
        pairsList.add(new BasicNameValuePair("Password", password));

        HttpResponse response = PostRequest(pairsList, verifyAdminUrl);

        return HttpResponseUtil.extractResult(response, VerifyAdminResult.class);
    }

    @Override
    public boolean SelectCompany(String email, long companyId, boolean rememberMe, String culture)
            throws Exception {

        List<NameValuePair> pairsList = new ArrayList<NameValuePair>();
        pairsList.add(new BasicNameValuePair("Email", email));
        pairsList.add(new BasicNameValuePair("Culture", culture));
        pairsList.add(new BasicNameValuePair("CompanyId", Long.toString(companyId)));
        pairsList.add(new BasicNameValuePair("RememberMe", rememberMe ? "true" : "false"));

        HttpResponse response = PostRequest(pairsList, selectCompanyUrl);
        // Releasing before the status check works because the status line is kept apart from the
        // body. PostRequest throws on any status other than 200, so this method returns true
        // whenever it returns normally.
        release(response);

        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
    }

    @Override
    public boolean LogOff() throws Exception {
        // No form fields are sent, but the stored cookies still go with the request.
        HttpResponse response = PostRequest(null, logOffUrl);
        release(response);

        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
    }
//endregion
}
