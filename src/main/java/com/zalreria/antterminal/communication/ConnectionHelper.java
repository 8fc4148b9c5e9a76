package com.zalreria.antterminal.communication;

import android.net.http.AndroidHttpClient;

import com.zalreria.antterminal.Exceptions.ExceptionHandler;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helper class to keep alive connection resources (like cookies)
 */
public class ConnectionHelper {
//region Private static fields
    /**
     * Cookie store shared by requests
     */
    private static CookieStore cookieStore;
//endregion

//region Private static fields
    private static AndroidHttpClient httpClient;
    /** Connection and socket time-out in ms **/
    private static final int TIME_OUT = 15000;
//endregion

//region Public static methods
    public static void SetCookieStore(CookieStore cookies){
        // Replaces the store used by every request; null makes GetCookieStore log and return null.
        cookieStore = cookies;
    }

    public static boolean cookieStoreExists(){
        return cookieStore != null;
    }
    public static CookieStore GetCookieStore(){
        // Logs but does not throw, and still returns null, so check cookieStoreExists first.
        if(cookieStore == null){
            Exception e = new NullPointerException("cookieStore is null");
            ExceptionHandler eh = new ExceptionHandler("ConnectionHelper expcetion handler");
            eh.LogError(e, Thread.currentThread(), false);
        }
        return cookieStore;
    }

    /**
     * Get httpClient with AndroidHttpClient.
     *
     * This method set timeouts of connection and socket. Timeout are set max to 15 seconds, after which
     * the connection or sockets timeouts.
     *
     * @return shared http client
     */
    public static HttpClient GetHttpClient(){
        // Created on the first call and reused by every later request.
        if(httpClient == null){
            httpClient = AndroidHttpClient.newInstance("AndroidUserAgent");

            HttpParams httpParams = httpClient.getParams();

            // Connect and read time-outs both use TIME_OUT = 15000 ms, 15 seconds.
            HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
            // Disables Nagle's algorithm, so small requests are sent without delay.
            HttpConnectionParams.setTcpNoDelay(httpParams, true);
        }
        return httpClient;
    }

    /**
     * Helper method to show string representation of cookies in CookieStore
     * @return String representation of cookies
     */
    public static String cookiesToString(){
        StringBuilder sb = new StringBuilder();
        if(cookieStore != null){
            List<Cookie> cookies = cookieStore.getCookies();
            if(cookies.isEmpty()){
                sb.append("None cookie in Cookie Store");
            }else{
                for(int i = 0; i < cookies.size(); ++i){
                    // Cookies are concatenated as "[a][b]" with no separator.
                    sb.append("[" + cookies.get(i).toString() + "]");
                }
            }
        }else{
            sb.append("Cookie Store is null");
        }

        return sb.toString();
    }
//endregion
}
