/*
 * SQLiteOpenHelper for antterminal.db at schema version 1. It hands table creation and upgrade to
 * TbUser, TbEventFront and TbEventType, in that order.
 */
package com.zalreria.antterminal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "antterminal.db";
	private static final int DATABASE_VERSION = 1;

	public MyDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		TbUser.onCreate(database);
		TbEventFront.onCreate(database);
		TbEventType.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade only re-runs each table's create-if-not-exists script. Missing tables get
		// added, while existing tables keep their data and their old columns.
		TbUser.onUpgrade(db);
		TbEventFront.onUpgrade(db);
		TbEventType.onUpgrade(db);
	}

}
