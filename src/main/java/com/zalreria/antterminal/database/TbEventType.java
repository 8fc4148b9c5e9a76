/*
 * Local cache of event types keyed by type id, each with a name and a display order. insert goes
 * through replace, so writing an existing id overwrites its row. getAll reads every row sorted by
 * order and builds EventType objects, copying the id column into the event type code.
 */
package com.zalreria.antterminal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalreria.antterminal.Exceptions.MyLogger;
import com.zalreria.antterminal.communication.results.EventType;

import java.util.LinkedList;
import java.util.List;

public class TbEventType {
	public static final String TB_NAME = "event_type";
	public static final String ID = "id";
	public static final String NAME = "typ_name";
	public static final String ORDER = "typ_order";

	public static void onCreate(SQLiteDatabase db) {
		String script = "create table if not exists " + TB_NAME + " ( "
				+ ID + " integer primary key,"
				+ NAME + " text not null,"
				+ ORDER + " integer" + " );";

		db.execSQL(script);
	}

	public static void onUpgrade(SQLiteDatabase db) {
		onCreate(db);
	}

	public static long insert(int id, String name, int order) {
		ContentValues values = new ContentValues();
		values.put(ID, id);
		values.put(NAME, name);
		values.put(ORDER, order);

		// SQLite replace deletes any row with the same id and inserts a new one. It returns the
		// new row id, or -1 on failure.
		return Database.getInstance().replace(TB_NAME, values);
	}

	public static List<EventType> getAll() {
		// Rows with equal order come back in no guaranteed order, and SQLite sorts null orders
		// before all others.
		String sql = "select * from " + TB_NAME + " ORDER BY " + ORDER;

		Cursor raw = Database.getInstance().rawQuery(sql, null);
		LinkedList<EventType> list = new LinkedList<EventType>();
		try {
			// A null cursor from a failed query gives an empty list rather than null.
			if (raw != null) {
				while (raw.moveToNext()) {
					EventType type = new EventType();
					// The stored id becomes the event type code; a row has no separate row id.
					type.setEventType(raw.getInt(raw.getColumnIndex(ID)));
					type.setEventName(raw.getString(raw.getColumnIndex(NAME)));
					type.setOrder(raw.getInt(raw.getColumnIndex(ORDER)));

					list.addLast(type);
				}
			}

			if (raw != null)
				raw.close();
		} catch (Exception e) {
			if (raw != null)
				raw.close();
			MyLogger.addError("usera sa nepodarilo vytiahnut z db pri overeni kodu", e);
		}
		return list;
	}
}
