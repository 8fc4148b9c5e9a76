/*
 * Process-wide singleton that serialises calls into SQLite through MyDbHelper. Each write method
 * opens the writable database, runs the call and returns its result, or returns -1 after logging
 * an exception. query and rawQuery return a live Cursor, or null, and the caller must close it.
 * close is empty, so the connection stays open between calls.
 */
package com.zalreria.antterminal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalreria.antterminal.app.ApplicationContext;

public class Database {

	private SQLiteDatabase mDB;
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Built when the singleton is first initialised, so ApplicationContext must already hold a
	 * context the first time Database is touched.
	 */
	private final MyDbHelper dbHelper = new MyDbHelper(
			ApplicationContext.getContext());

	private Database() {
	}

	private static final Database instance = new Database();

	public static Database getInstance() {
		return instance;
	}

	/**
	 * Does nothing: the helper's connection is left open and is reused by later open calls.
	 */
	public void close() {
	}

	public void open() {
		// SQLiteOpenHelper caches the connection after the first call, which also creates or
		// upgrades the schema through MyDbHelper.
		mDB = dbHelper.getWritableDatabase();
	}

	public synchronized int delete(final String tableName,
			final String whereClause, final String[] whereArgs) {
		try {
			open();
			int retVal = mDB.delete(tableName, whereClause, whereArgs);
			close();
			return retVal;
		} catch (Exception e) {
			Log.e("DB ERROR", e.getMessage());
		}
		// Reached only after an exception. The -1 lets callers tell a failure apart from zero
		// deleted rows.
		return -1;
	}

	public synchronized long insert(String tableName, ContentValues values) {
		try {
			open();
			return mDB.insert(tableName, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return -1;
	}

	public synchronized Cursor query(String table, String[] columns,
			String selection, String[] selectionArgs, String orderBy) {
		try {
			// Reads use getReadableDatabase, which normally hands back the same cached connection
			// that the writes use.
			mDB = dbHelper.getReadableDatabase();
			return mDB.query(table, columns, selection, selectionArgs, null,
					null, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the number of affected rows, or -1 when an exception is caught.
	 */
	public synchronized int update(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		try {
			open();
			return mDB.update(tableName, values, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;

	}

	public synchronized long replace(String tableName, ContentValues values) {
		try {
			open();
			return mDB.replace(tableName, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return -1;
	}

	public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			mDB = dbHelper.getReadableDatabase();
			// The lock covers only the start of the query. Iterating the returned cursor happens
			// outside the synchronized method.
			return mDB.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
