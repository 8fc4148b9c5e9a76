/*
 * Queue table of events: each row holds a user id, an event id, a server timestamp and a local
 * timestamp. insert appends a row through Database.insert, getFront returns every row ordered
 * oldest local time first, and delete removes one row by _id.
 */
package com.zalreria.antterminal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

//semafor pred ukladanim eventu na server
public class TbEventFront {
	public static final String TB_NAME = "event_front";
	/**
	 * An integer primary key aliases SQLite's rowid, so the value that insert returns is this id
	 * and can be passed to delete.
	 */
	public static final String ID = "_id";
	public static final String FK_USER_ID = "fk_user_id";
	public static final String EVENT_ID = "event_id";
	public static final String SERVER_TIME = "server_time";
	public static final String LOCAL_TIME = "loc_time";

	public static void onCreate(SQLiteDatabase db) {
		String script = "create table if not exists " + TB_NAME + " ( "
				+ ID + " integer primary key,"
				+ FK_USER_ID + " integer not null,"
				+ EVENT_ID + " integer not null,"
				+ SERVER_TIME + " integer,"
				+ LOCAL_TIME + " integer" + " )";

		db.execSQL(script);
	}

	public static void onUpgrade(SQLiteDatabase db) {
		// Only creates the table if it is missing; it changes no columns.
		onCreate(db);
	}

	public static long insert(long fk_user_id, long event_id, long server_time, long local_time) {
		ContentValues values = new ContentValues();
		values.put(FK_USER_ID, fk_user_id);
		values.put(EVENT_ID, event_id);
		values.put(SERVER_TIME, server_time);
		values.put(LOCAL_TIME, local_time);

		return Database.getInstance().insert(TB_NAME, values);
	}

	public static Cursor getFront() {
		// Rows with the same local time come back in no guaranteed order.
		String sql = "select * from " + TB_NAME + " ORDER BY " + LOCAL_TIME + " ASC";

		// Returns null if the query throws. Otherwise the caller owns the cursor and must close
		// it.
		return Database.getInstance().rawQuery(sql, null);
	}

	public static int delete(long id) {
		// The id is passed as a string bind argument. The result is the number of rows deleted: 0
		// when nothing matched, or -1 on error.
		return Database.getInstance().delete(TB_NAME, ID + " = ?", new String[] { "" + id });
	}
}
