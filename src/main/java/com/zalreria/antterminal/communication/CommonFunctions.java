/*
 * Static helpers for parsing server date text, turning angle brackets in server messages into
 * spaces, and checking whether the device has a connected network.
 */
package com.zalreria.antterminal.communication;

import android.content.Context;
import android.net.ConnectivityManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static class for common use
 */
public class CommonFunctions {

    private static final String urlToTestInternet = "app.attendance.example";
//region Public methods
    public static Date parseDateTime (String dateString){
        Date date = null;
        // Text that does not match this day.month.year 24-hour pattern leaves date null, so
        // callers must check for null.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        try {
            date = sdf.parse(dateString);
        }  catch (ParseException e) {
            // unparseable date yields null
        }
        return date;
}

    public static String CleanXmlMessage(String xmlMessage){
        // Each angle bracket becomes a space, so "<b>x</b>" turns into " b x /b "; a null argument
        // throws.
        return xmlMessage.replace('<', ' ').replace('>', ' ');
    }
    /**
     * Simply test connection and internet connection on device
     */
    public static boolean isInternetConect(Context context) {
        ConnectivityManager cm;
        cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself both available and connected;
        // no active network gives false.
        if(cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected()){
            return true;

        } else{
            return false;

        }
}
//endregion
}
