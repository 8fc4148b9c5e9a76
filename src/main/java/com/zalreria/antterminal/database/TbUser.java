/*
 * Local user table holding a name, a password, an RFID code and an admin flag. insert replaces any
 * row with the same id, getUserCount counts the rows, and getUserByPass matches on one column and
 * maps the first hit to a UserInfo.
 */
package com.zalreria.antterminal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalreria.antterminal.Exceptions.MyLogger;
import com.zalreria.antterminal.communication.models.UserInfo;

public class TbUser {
	public static final String TB_NAME = "user";
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String PASS = "password";
	public static final String RFID = "rfid";
	public static final String ISADMIN = "is_admin";

	public static void onCreate(SQLiteDatabase db) {
		String script = "create table if not exists " + TB_NAME + " ( "
				+ ID + " integer primary key,"
				+ NAME + " text not null,"
				+ PASS + " text ,"
				+ RFID + " text ,"
				+ ISADMIN + " integer" + " );";

		db.execSQL(script);
	}

	public static void onUpgrade(SQLiteDatabase db) {
		onCreate(db);
	}

	public static long insert(long id, String name, String pass, String rf, boolean isadm) {
		ContentValues values = new ContentValues();
		values.put(ID, id);
		values.put(NAME, name);
		// Both null and the literal text "null" are stored as an empty string, and the RFID value
		// gets the same treatment on the next line.
		values.put(PASS, pass == null || pass.equals("null") ? "" : pass);
		values.put(RFID, rf == null || rf.equals("null") ? "" : rf);
		// Stored as 1 or 0, and getUserByPass treats only 1 as admin.
		values.put(ISADMIN, isadm ? 1 : 0);

		return Database.getInstance().replace(TB_NAME, values);
	}

	public static int getUserCount() {
		String sql = "select count(*) as pocet from " + TB_NAME;

		Cursor raw = Database.getInstance().rawQuery(sql, null);
		// A failed query returns 0, the same as an empty table.
		if (raw != null) {
			int count = 0;

			if (raw.moveToFirst()) {
				count = raw.getInt(0);
			}
			raw.close();
			return count;
		}
		return 0;
	}

	public static UserInfo getUserByPass(String pass, boolean isRfid) {
		// Only the column name is concatenated, and it is one of two constants. The code itself is
		// bound as a parameter.
		String sql = "select * from " + TB_NAME + " where " + (isRfid ? RFID : PASS) + " = ? ";

		Cursor raw = Database.getInstance().rawQuery(sql, new String[] { pass });
		UserInfo info = null;
		try {
			if (raw != null) {
				// Only the first matching row is used. If several users share a code, which one is
				// returned is not ordered.
				if (raw.moveToFirst()) {
					info = new UserInfo();
					info.setUserId(raw.getLong(raw.getColumnIndex(ID)));
					info.setUserName(raw.getString(raw.getColumnIndex(NAME)));
					info.setPass(raw.getString(raw.getColumnIndex(PASS)));
					info.setRFid(raw.getString(raw.getColumnIndex(RFID)));
					info.setIsAdmin(raw.getInt(raw.getColumnIndex(ISADMIN)) == 1);
				}
			}

			if (raw != null)
				raw.close();
			return info;
		} catch (Exception e) {
			if (raw != null)
				raw.close();
			MyLogger.addError("usera sa nepodarilo vytiahnut z db pri overeni kodu", e);
		}
		return info;
	}
}
