/*
 * Works out login state from the shared HTTP cookie store held by ConnectionHelper. The user
 * counts as authenticated while an unexpired cookie named .ASPXAUTH is present, and logging out
 * empties the whole store.
 */
package com.zalreria.antterminalManagement;

import com.zalreria.antterminal.communication.ConnectionHelper;

import java.util.Date;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class AuthCookieManager {
    private static final String AUTH_COOKIE_NAME = ".ASPXAUTH";

    public static boolean isAuthenticated() {
        CookieStore cookieStore = ConnectionHelper.GetCookieStore();
        if (cookieStore != null) {
            Date today = new Date();
            for (Cookie cookie : cookieStore.getCookies()) {
                if (cookie.getName().equals(AUTH_COOKIE_NAME)) {
                    // Expiry is checked against the current device clock.
                    if (!cookie.isExpired(today)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void unAuthenticated() {
        CookieStore cookieStore = ConnectionHelper.GetCookieStore();
        if (cookieStore != null) {
            // Removes every cookie, not only the auth cookie.
            cookieStore.clear();
        }
    }

}
