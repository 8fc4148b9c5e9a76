package com.zalreria.antterminal.communication;

import android.util.Pair;

import com.zalreria.antterminal.Exceptions.InternalServerErrorException;
import com.zalreria.antterminal.Exceptions.LogOffException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Basic underlying class for communication between server and terminal. This class helps with underlying
 * communication and perform it. Each request carries a header identifying it as coming from the terminal.
 */
public abstract class AbstractCommunication {
//region publis enum (ServerDestination)
    /**
     * All our destination to which server should be connected
     * CUSTOM -> any address for which the terminal should be configured.
     */
    public enum ServerDestination {
        /**
         * CUSTOM has no entry in adresses; its base address is the second value of the connection
         * pair.
         */
        VIP, APP, PC, PCLIVE, DEBUG, PILOT, LOCALHOST, CUSTOM;
    }
//endregion

//region Private static final fields
    private static final HashMap<ServerDestination, String> adresses;
    private static final String testUrl = "/AttendanceTerminal/TestConnection";
//endregion

//region private static fileds
    private static Pair<ServerDestination, String> connection;
//endregion

//region static constructor
    static{
        adresses = new HashMap<ServerDestination, String>();
        adresses.put(ServerDestination.VIP, "https://vip.attendance.example");
        adresses.put(ServerDestination.APP, "https://app.attendance.example");
        adresses.put(ServerDestination.PC, "http://192.168.100.2:5911");
        adresses.put(ServerDestination.PCLIVE, "http://192.168.100.2:5912");
        adresses.put(ServerDestination.PILOT, "https://pilot.attendance.example");
        adresses.put(ServerDestination.DEBUG, "http://192.168.100.18:8080");
        adresses.put(ServerDestination.LOCALHOST, "http://localhost:5910");
        // Default is APP with no custom address. The field is static, so one destination is shared
        // by every communication instance.
        connection = new Pair<ServerDestination, String>(ServerDestination.APP, null);
    }
//endregion

//region public static methods
    /**
     * Method which allows set server to which terminal should communicate.
     * Default value is APP
     *
     * @param address destination; if its second value (custom address) is set, CUSTOM destination is used
     */
    public static void setServerDestination(Pair<ServerDestination, String> address){
        // Address must be non-null. A non-null custom address overrides the first value: (PC,
        // custom) is stored as (CUSTOM, custom).
        if(address.second != null){
            connection = new Pair<ServerDestination, String>(ServerDestination.CUSTOM, address.second);
        } else{
            connection = address;
        }
    }
//endregion

//region private methods
    /**
     * Helper method for better readability. Prefixes action with server base address.
     * @param action name of action (i.e. /Home/About)
     * @return full url
     */
    private String joinActionWithBaseAdress(String action){

        // Plain concatenation: APP with "/AttendanceTerminal/LogOn" gives the APP base followed
        // directly by that path, so actions start with a slash.
        if(connection.first != ServerDestination.CUSTOM){
            return adresses.get(connection.first) + action;
        }else{
            return connection.second + action;
        }
    }
//endregion

//region public methods
    /**
     * Test connection between terminal and server. Simply 200 OK in response indicates success.
     * @return true if server responded with 200 OK
     */
    public boolean TestConnection(){
        // Fresh DefaultHttpClient, not the shared client, so no stored cookies and none of the
        // ConnectionHelper time-outs.
        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(joinActionWithBaseAdress(testUrl));

        try {
            HttpResponse response = client.execute(request);
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                return true;
        } catch (Exception e) {
            // Any failure, including no network, yields false instead of an exception.
            return false;
        } finally {
            // This client is only for this test: its connection and socket go with it.
            client.getConnectionManager().shutdown();
        }
        return false;
    }
//endregion

//region protected methods
    /**
     * Reads out a body nobody needs, which gives the connection back to the shared client's pool;
     * two unread responses use that pool up and every later request waits for ever.
     */
    protected static void release(HttpResponse response) throws IOException {
        if (response.getEntity() != null)
            response.getEntity().consumeContent();
    }

    protected HttpResponse PostRequest(List<NameValuePair> pairsList, String action) throws Exception{
        // Defaults to attaching the shared cookie store.
        return PostRequest(pairsList, action, true);
    }
    protected HttpResponse PostRequest(List<NameValuePair> pairsList, String action, boolean unregisterCookies) throws Exception{
        // Four attempts in all. Only SSLException leads to another attempt, and after the fourth
        // the last one is rethrown. LogOffException and server errors pass straight out.
        int retry = 0;
        SSLException exception = null;

        // SSL failures are retried up to 4 times, other exceptions are passed on
        while(retry < 4){
            try {
                return postRequest(pairsList, action, unregisterCookies);
            } catch (SSLException e) {
                exception = e;
                ++retry;
            }
        }
        throw exception;
    }

    private HttpResponse postRequest(List<NameValuePair> pairsList, String action, boolean unregisterCookies)
            throws Exception {

        // Client is shared by all requests, while the context is new for each one.
        HttpClient client = ConnectionHelper.GetHttpClient();

        // Send POST request
        HttpContext context = new BasicHttpContext();
        String fullUrl = joinActionWithBaseAdress(action);

        HttpPost request = new HttpPost(fullUrl);
        // When false, ConnectionHelper.GetCookieStore is not called and no cookie store goes into
        // the context.
        if(unregisterCookies){
            // attach stored cookies to the request
            context.setAttribute(ClientContext.COOKIE_STORE, ConnectionHelper.GetCookieStore());
        }

        if(pairsList != null){
            // Body encoded as UTF-8; a null list sends the POST without a body.
            UrlEncodedFormEntity encodedList = new UrlEncodedFormEntity(pairsList, "utf-8");
            request.setEntity(encodedList);
        }

        // mark request as coming from hardware terminal
        request.addHeader("HardwareTerminalRequest", "true");

        // execute request
        HttpResponse response = client.execute(request, context);
        // Any status other than 200 throws, so callers only ever receive a 200 response.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
            HttpEntity entity = response.getEntity();
            // first we check if server reports the terminal as unauthorized
            Header unauthorizedHeader = response.getFirstHeader("Unauthorized");
            // Value must be exactly "true". The body is then read out unused, which gives the
            // shared client its connection back; cookies are cleared so the next call needs a
            // fresh log on.
            if(unauthorizedHeader != null && unauthorizedHeader.getValue().equals("true")){
                release(response);
                // clear stored cookies, terminal has to log on again
                ConnectionHelper.GetCookieStore().clear();
                throw new LogOffException();
            } else {
                // Body is consumed here, and angle brackets are blanked before it goes into the
                // exception message.
                String msg = EntityUtils.toString(entity);
                throw new InternalServerErrorException(CommonFunctions.CleanXmlMessage(msg));
            }
        }

        // Entity is still unread; the caller must consume it.
        return response;
    }

    private String nameValuePairsToString(List<NameValuePair> pairs){
        StringBuilder sb = new StringBuilder();

        if (pairs != null && !pairs.isEmpty()) {
            for (int i = 0; i < pairs.size(); ++i){
                // Every pair ends with '&': a=1, b=2 gives "a=1&b=2&". Values are not URL-encoded.
                sb.append(pairs.get(i).getName() + "=" + pairs.get(i).getValue() + "&");
            }
        }

        return sb.toString();
    }
//endregion
}
