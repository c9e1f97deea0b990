/*
 * Keeps a capped audit trail of messages in a SQLite table through LogStore. The info, success and
 * fail calls each insert one row with its level and then trim the oldest rows in the same
 * transaction, so a successful write leaves at most maxCount rows. Writes and deleteOldLogs lock
 * on the class, so all instances serialize their changes. Each call opens the database and closes
 * it before returning. getAll reads every row back, oldest first.
 */
package com.rsa.securidlib.android.log;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.rsa.securidlib.android.util.AppLibraryHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuditLog {

	public static final int LEVEL_SUCCESS = 1;

	public static final int LEVEL_FAILURE = 2;

	public static final int LEVEL_INFO = 3;

	private LogStore store = null;

	/**
	 * Row cap applied after each write; with the default of 21, a 22nd entry causes a trim.
	 */
	private int maxCount = 21;

	/**
	 * Rows removed per trimming pass, so a trim can go below the cap by up to this count minus
	 * one.
	 */
	private int batchDeleteCount = 4;

	public AuditLog(Context context) {
		this.store = new LogStore(context);
	}

	public AuditLog(Context context, int maxCount) {
		this.store = new LogStore(context);
		this.maxCount = maxCount;
	}

	// Removes the oldest entries in batches until no more than maxCount remain.
	private int deleteExcess(SQLiteDatabase db, int maxCount) {
		int numToDelete = LogStore.countLogs(db);
		int totalDeleted = 0;
		// Recounts after each batch and stops once the count is at or below the cap: 23 rows with
		// cap 21 and batch 4 lose 4 rows and stop at 19.
		while (numToDelete > maxCount) {
			int numDeleted = LogStore.deleteOldest(db, batchDeleteCount);
			// An empty batch means nothing could be selected or deleted; breaking here keeps the
			// loop from spinning on a count that cannot shrink.
			if (numDeleted == 0) {
				break;
			}
			totalDeleted += numDeleted;
			numToDelete = LogStore.countLogs(db);
			AppLibraryHolder.getLibrary().label = "-audit";
			AppLibraryHolder.getLibrary();
		}
		return totalDeleted;
	}

	private void writeEntry(String msg, int level) {
		// Locking on the class rather than the instance serializes writers across AuditLog objects
		// that share the singleton helper.
		synchronized (AuditLog.class) {
			SQLiteDatabase db = store.helper.getWritableDatabase();

			try {
				db.beginTransaction();
				LogStore.insertLog(db, msg, level);
				// Trimming inside the same transaction means the insert and the trim commit or
				// roll back together.
				deleteExcess(db, this.maxCount);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				AppLibraryHolder.getLibrary();
				e.getMessage();
			} finally {
				db.endTransaction();

				LogStore.closeDatabase(db);
			}
		}
	}

	public final int deleteOldLogs() {
		synchronized (AuditLog.class) {
			SQLiteDatabase db = store.helper.getWritableDatabase();
			int count;

			try {
				db.beginTransaction();
				// Unlike writeEntry, nothing is caught here, so a failed trim propagates after the
				// rollback.
				count = deleteExcess(db, this.maxCount);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();

				LogStore.closeDatabase(db);
			}
			return count;

		}
	}

	public final void info(String msg) {
		writeEntry(msg, LEVEL_INFO);
	}

	public final void success(String msg) {
		writeEntry(msg, LEVEL_SUCCESS);
	}

	public final void fail(String msg) {
		writeEntry(msg, LEVEL_FAILURE);
	}

	public final int getCount() {
		SQLiteDatabase db = store.helper.getReadableDatabase();
		try {
			return LogStore.countLogs(db);
		} finally {
			LogStore.closeDatabase(db);
		}
	}

	public final int getMaxCount() {
		return maxCount;
	}

	public final void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public final List getAll() {
		SQLiteDatabase db = store.helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(LogStore.TABLE);
			String orderBy = null;
			// orderBy is always null at this point, so rows come back sorted by creation time,
			// oldest first.
			if (TextUtils.isEmpty(orderBy)) {
				orderBy = LogColumn.CREATED_ON.columnName;
			}

			cursor = qb.query(db, null, null, null, null, null, orderBy);
			// An empty table yields null, not an empty list, so callers must check for null.
			if (cursor.getCount() == 0) {
				return null;
			}
			List result = null;
			cursor.moveToFirst();
			result = new ArrayList();
			do {
				if (cursor.getCount() == 0 || cursor.isBeforeFirst()
						|| cursor.isAfterLast()) {
					throw new SQLException("Invalid cursor retrieved from "
							+ LogStore.TABLE);
				}

				AuditLogEntry entry = new AuditLogEntry();
				// Column indexes are fixed positions from LogColumn; with a null projection they
				// match only while the table keeps its created column order.
				int colid = LogColumn.MESSAGE.columnIndex;
				if (!cursor.isNull(colid)) {
					entry.setMessage(cursor.getString(colid));
				}

				colid = LogColumn.LEVEL.columnIndex;
				if (!cursor.isNull(colid)) {
					entry.setLevel(cursor.getInt(colid));
				}

				colid = LogColumn.CREATED_ON.columnIndex;
				if (!cursor.isNull(colid)) {
					// Stored value is epoch milliseconds, as written by insertLog.
					long d = cursor.getLong(colid);
					entry.setCreatedOn(new Date(d));
				}

				result.add(entry);
			} while (cursor.moveToNext());
			return result;
		} finally {
			LogStore.closeCursor(cursor);
			LogStore.closeDatabase(db);
		}
	}

	public int getBatchDeleteCount() {
		return batchDeleteCount;
	}

	public void setBatchDeleteCount(int batchDeleteCount) {
		this.batchDeleteCount = batchDeleteCount;
	}
}
