/*
 * Holds the SQL operations on the log table as static methods that take an open database, so
 * callers control transactions and closing. A new instance only fetches the shared
 * LogDatabaseHelper, which callers use to open the database. Trimming works in two steps: select
 * the IDs of the oldest rows, then delete them with a parameterized IN clause.
 */
package com.rsa.securidlib.android.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.android.util.AppLibraryHolder;

import support.text.format.util.MessageUtils;

import java.util.ArrayList;
import java.util.List;

public final class LogStore {
	public LogStore(Context context) {
		helper = LogDatabaseHelper.getInstance(context);
	}

	
	/**
	 * Returns up to topHowMany IDs as strings, oldest first, or null when the table is empty.
	 */
	private static List selectOldestIds(SQLiteDatabase db, int topHowMany) {
		String sql = "SELECT " + LogColumn.ID.columnName + " FROM " + TABLE
				+ " ORDER BY " + LogColumn.CREATED_ON.columnName + " LIMIT "
				+ topHowMany;

		List ids = new ArrayList();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			if (cursor.getCount() == 0) {
				return null;
			}
			do {
				ids.add(cursor.getString(0));
				AppLibraryHolder.getLibrary().label = "-audit";
				AppLibraryHolder.getLibrary();
				new StringBuilder("delete log - ").append(cursor.getString(0));
			} while (cursor.moveToNext());
		} finally {
			closeCursor(cursor);
		}

		return ids;
	}



	public static void closeDatabase(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}

	public static int countLogs(SQLiteDatabase db) {
		Cursor cursor = null;
		int result = 0;
		try {
			// count(*) always yields one row, so column 0 after moveToFirst holds the count, zero
			// for an empty table.
			String sql = "SELECT count(*)  from " + TABLE;
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			result = cursor.getInt(0);
		} finally {
			closeCursor(cursor);
		}
		return result;
	}

	public static int deleteOldest(SQLiteDatabase db, int topHowMany) {
		List ids = selectOldestIds(db, topHowMany);
		return deleteIds(db, ids);
	}

	private static int deleteIds(SQLiteDatabase db, List ids) {
		int result = 0;
		// Null and empty lists both return 0 before placeholders is reached, which would throw for
		// zero.
		if (ids == null || ids.size() == 0) {
			return result;
		}
		String[] values = new String[ids.size()];

		// For three IDs the where clause is "_ID in (?,?,?)", with each ID bound as a string
		// argument; the result is the number of rows deleted.
		return db.delete(
				TABLE,
				MessageUtils.concatenate(
						new StringBuilder().append(LogColumn.ID.columnName)
								.append(" in ("),
						placeholders(ids.size()),
						")"),
				(String[]) ids.toArray(values));
	}

	private static String placeholders(int len) {
		if (len <= 0) {
			throw new RuntimeException("No placeholders");
		}
		// Capacity is exact: three placeholders need "?,?,?", five characters, 3 * 2 - 1.
		StringBuilder sb = new StringBuilder(len * 2 - 1);
		sb.append("?");
		for (int i = 1; i < len; i++) {
			sb.append(",?");
		}
		return sb.toString();
	}

	public static void closeCursor(Cursor cursor) {
		if ((cursor != null) && (!cursor.isClosed()))
			cursor.close();
	}

	LogDatabaseHelper helper;

	public static final String TABLE = "logs";

	public static void insertLog(SQLiteDatabase db, String msg, int level) {
		ContentValues cv = new ContentValues();
		Long now = Long.valueOf(System.currentTimeMillis());
		cv.put(LogColumn.MESSAGE.columnName, msg);
		cv.put(LogColumn.LEVEL.columnName, Integer.valueOf(level));
		cv.put(LogColumn.CREATED_ON.columnName, now);
		// _ID is not set, so SQLite assigns it as the integer primary key; insert reports failure
		// as -1.
		long rowID = db.insert(TABLE, LogColumn.ID.columnName, cv);
		// A non-positive row ID is treated as failure and raised as SQLException, which writeEntry
		// catches before rolling back.
		if (rowID > 0) {
			AppLibraryHolder.getLibrary().label = "-audit";
			AppLibraryHolder.getLibrary();
		} else {
			throw new SQLException("Failed to insert row into " + TABLE);
		}
	}
}
