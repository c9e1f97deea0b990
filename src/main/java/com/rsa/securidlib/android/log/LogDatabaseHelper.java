/*
 * Creates and versions the SQLite database that holds the audit log table, handing out one shared
 * helper per process.
 */
package com.rsa.securidlib.android.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LogDatabaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;

	private static LogDatabaseHelper instance;

	/**
	 * The first call's context builds the helper; later calls return that same helper and ignore
	 * their context argument.
	 */
	public static LogDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LogDatabaseHelper(context);
		}
		return instance;
	}

	private LogDatabaseHelper(Context context) {
		super(context, "securidlogdb7", null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("create table ").append(LogStore.TABLE);
		sb.append(" (");
		sb.append(LogColumn.ID.columnName).append(" ")
				.append(LogColumn.ID.sqlType).append(" PRIMARY KEY, ");
		sb.append(LogColumn.MESSAGE.columnName).append(" ")
				.append(LogColumn.MESSAGE.sqlType).append(" null, ");
		sb.append(LogColumn.LEVEL.columnName).append(" ")
				.append(LogColumn.LEVEL.sqlType).append(" not null,");
		// Appending the enum constant itself writes its name, which equals its columnName.
		sb.append(LogColumn.CREATED_ON).append(" ").append(LogColumn.CREATED_ON.sqlType).append(" not null);");
		db.execSQL(sb.toString());
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Any version change drops the table and recreates it, discarding stored log rows.
		db.execSQL("DROP TABLE IF EXISTS " + LogStore.TABLE);
		onCreate(db);
	}
}
