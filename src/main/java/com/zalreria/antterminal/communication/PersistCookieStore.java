/*
 * Keeps HTTP cookies in two places: an in-memory BasicCookieStore, which answers getCookies, and a
 * private SharedPreferences file, so they survive restarts. Each cookie is saved as an uppercase
 * hex string of its Java-serialized fields under the key "cookie_" plus its name. The key "names"
 * holds the persisted names joined by commas. The constructor reads that list back, decodes each
 * entry into both stores and drops expired ones. addCookie, clear and clearExpired then update the
 * name map, the preferences and the in-memory store together, committing each edit.
 */
package com.zalreria.antterminal.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalreria.antterminal.Exceptions.ExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * This class helps to save the Cookies / CookieStore between application restarts. This is necessary,
 * when cookie based session are needed.
 */
public class PersistCookieStore implements CookieStore {
	private final static String PREFERENCES_FILE_NAME = "PrefCookieStore";
	/**
	 * Key of the comma-joined name list; addCookie and clearExpired rewrite it from cookiesMap's
	 * keys.
	 */
	private final static String COOKIE_NAME_STORE = "names";
	private final static String COOKIE_NAME_PREFIX = "cookie_";
	private final static String SEPARATOR = ",";

	private SharedPreferences cookiePreferences;
	private CookieStore cookieStore;
	/**
	 * Persisted cookies keyed by name alone, so a cookie with the same name as one already held
	 * replaces it here and in the preferences, whatever its domain or path.
	 */
	private HashMap<String, Cookie> cookiesMap;

	/**
	 * Construct a persistent cookie store.
	 * 
	 * @param context Context to attach cookie store to
	 */
	public PersistCookieStore(Context context) {
		cookiePreferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		cookieStore = new BasicCookieStore();
		cookiesMap = new HashMap<String, Cookie>();

		// Load any previously stored cookies into the store
		String storedCookieNames = cookiePreferences.getString(COOKIE_NAME_STORE, null);
		
		// Null means nothing has been saved yet, or clear removed the list; both stores then start
		// empty.
		if (storedCookieNames != null) {
			String[] cookieNames = storedCookieNames.split(SEPARATOR);
			for (String name : cookieNames) {
				String encodedCookie = cookiePreferences.getString(COOKIE_NAME_PREFIX + name, null);
				// A listed name with no saved entry is skipped, and a cookie that cannot be
				// decoded is left out of both stores.
				if (encodedCookie != null) {
					Cookie decodedCookie = decodeCookie(encodedCookie);
					if (decodedCookie != null) {
						cookieStore.addCookie(decodedCookie);
						cookiesMap.put(name, decodedCookie);
					}
				}
			}

			// Clear out expired cookies
			clearExpired(new Date());
		}		
	}

	/**
	 * Returns true if there are no persisted cookies.
	 */
	public boolean isEmpty() {
		// Reads only the persisted map, so it can disagree with getCookies, which asks the
		// in-memory store.
		return cookiesMap.isEmpty();
	}

	@Override
	public void addCookie(Cookie cookie) {
		String name = cookie.getName();

		// Save cookie into local store, or remove if expired
		SharedPreferences.Editor editor = cookiePreferences.edit();
		// An expired cookie deletes any saved entry of the same name instead of being stored. It
		// is still passed to the in-memory store, where BasicCookieStore removes an equivalent
		// cookie and does not keep the expired one.
		if (!cookie.isExpired(new Date())) {
			cookiesMap.put(name, cookie);
			editor.putString(COOKIE_NAME_PREFIX + name, encodeCookie(cookie));
		} else {
			cookiesMap.remove(name);
			editor.remove(COOKIE_NAME_PREFIX + name);
		}

		// Save cookie names to store
		editor.putString(COOKIE_NAME_STORE, TextUtils.join(SEPARATOR, cookiesMap.keySet()));
		editor.commit();

		// Save cookie into in-memory store
		cookieStore.addCookie(cookie);
	}

	@Override
	public void clear() {
		// Clear cookies from local store
		SharedPreferences.Editor editor = cookiePreferences.edit();
		// Entries are found through the names in cookiesMap, so the map is cleared only after the
		// commit.
		for (String name : cookiesMap.keySet()) {
			editor.remove(COOKIE_NAME_PREFIX + name);
		}
		editor.remove(COOKIE_NAME_STORE);
		editor.commit();
		cookiesMap.clear();

		// Clear cookies from in-memory store
		cookieStore.clear();
	}

	@Override
	public boolean clearExpired(Date date) {
		// Clear cookies from local store
		SharedPreferences.Editor editor = cookiePreferences.edit();
		boolean modified = false;
		// Names are gathered first and removed in a second loop, since removing from cookiesMap
		// while iterating its entrySet would throw ConcurrentModificationException.
		ArrayList<String> expiredNames = new ArrayList<String>();
		
		for (Map.Entry<String, Cookie> entry : cookiesMap.entrySet()) {
			String name = entry.getKey();
			Cookie cookie = entry.getValue();
			if (cookie.isExpired(date)) {
				expiredNames.add(name);
				modified = true;
			}
		}

		// Remove expired cookies from the local map and preferences
		if (modified){
			for (String expiredName : expiredNames) {
				cookiesMap.remove(expiredName);
				editor.remove(COOKIE_NAME_PREFIX + expiredName);
			}			
			editor.putString(COOKIE_NAME_STORE, TextUtils.join(SEPARATOR, cookiesMap.keySet()));
		}
		// Commits whether or not anything expired; the boolean returned comes from the in-memory
		// store, not from modified.
		editor.commit();


		// Clear expired cookies from in-memory store
		return cookieStore.clearExpired(date);
	}

	@Override
	public List<Cookie> getCookies() {
		// Return cookies from in-memory store
		return cookieStore.getCookies();
	}

	private String encodeCookie(Cookie cookie) {
		if (cookie == null)
			return null;

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			ObjectOutputStream outputStream = new ObjectOutputStream(os);
			// The fields are written in a fixed order: name, value, comment, domain, expiry, path,
			// version boxed as Integer, and secure as Boolean. decodeCookie reads and casts them
			// in that same order, so both methods must change together.
			outputStream.writeObject(cookie.getName());
			outputStream.writeObject(cookie.getValue());
			outputStream.writeObject(cookie.getComment());
			outputStream.writeObject(cookie.getDomain());
			outputStream.writeObject(cookie.getExpiryDate());
			outputStream.writeObject(cookie.getPath());
			outputStream.writeObject(cookie.getVersion());
			outputStream.writeObject(cookie.isSecure());
		} catch (IOException e) {
			new ExceptionHandler("PersistCookie ExceptionHandler - encodeCookie").LogError(e, Thread.currentThread(), true);
			return null;
		}

		return byteArrayToHexString(os.toByteArray());
	}
	
	protected Cookie decodeCookie(String cookieString) {
		byte[] bytes = hexStringToByteArray(cookieString);
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
		BasicClientCookie cookie = null;
		
		try {
			ObjectInputStream inputStream = new ObjectInputStream(byteArrayInputStream);
			String name = (String)inputStream.readObject();
			String value = (String)inputStream.readObject();
			// If reading fails before this line, the method returns null; a later failure returns
			// this cookie with only the fields read so far.
			cookie = new BasicClientCookie(name, value);
			cookie.setComment((String)inputStream.readObject());
			cookie.setDomain((String)inputStream.readObject());
			cookie.setExpiryDate((Date)inputStream.readObject());
			cookie.setPath((String)inputStream.readObject());
			cookie.setVersion((Integer)inputStream.readObject());
			cookie.setSecure((Boolean)inputStream.readObject());
		} catch (IOException e) {
			new ExceptionHandler("PersistCookie ExceptionHandler - decodeCookie").LogError(e, Thread.currentThread(), true);
		} catch (ClassNotFoundException e) {
			new ExceptionHandler("PersistCookie ExceptionHandler - decodeCookie").LogError(e, Thread.currentThread(), true);
		}
		
		return cookie;
	}

	private String byteArrayToHexString(byte[] bytes) {
		final StringBuilder result = new StringBuilder(bytes.length * 2);
		
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns the signed byte into 0..255, e.g. byte -1 becomes 255, written "ff"
			// and later uppercased to "FF".
			int value = bytes[i] & 0xff;
			// Values below 16 get a leading zero, e.g. 10 becomes "0a", so every byte takes
			// exactly two characters.
			if (value<16)
				result.append("0");
			result.append(Integer.toHexString(value));
		}
		
		return result.toString().toUpperCase(Locale.US);
	}

	private byte[] hexStringToByteArray(String hexString) {
		int len = hexString.length();
		byte[] bytes = new byte[len / 2];
		
		for (int i = 0; i < len; i += 2) {
			// Each pair gives the high digit shifted left by 4 plus the low digit, e.g. "FF" gives
			// 15 << 4 + 15 = 255, cast back to byte -1. An odd-length string throws
			// StringIndexOutOfBoundsException on its last character.
			bytes[i/2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i+1), 16));
		}
		
		return bytes;
	}
}
