/*
 * Keeps four byte-array values as a single row of the "datas" table, one column each, in the order
 * of columns. loadValues and saveValues use the same order, so a Vector read by one can be written
 * back by the other. clear goes through saveValues with four nulls, so it leaves a row of nulls
 * rather than an empty table.
 */
package com.rsa.securidlib.android.crypto.keystore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.android.storage.AppSettings;
import com.rsa.securidlib.exceptions.DatabaseException;

import java.util.Vector;

/**
 * Reads and writes the four key value columns of the single row of the "datas" table.
 */
public abstract class AbstractSecretStore {

    /**
     * Index i of every values Vector maps to columns[i].
     */
    private static final String[] columns = { "KEYVALUEIMEI", "KEYVALUEMAC", "KEYVALUEALTIMEI", "KEYVALUEHWSN" };

    protected AppSettings state = null;

    /**
     * Returns the four stored values in column order; a missing row or column gives nulls.
     */
    public static Vector loadValues(SQLiteDatabase db) throws DatabaseException {
        if (db == null) {
            throw new DatabaseException();
        }
        Vector values = new Vector(4);
        Cursor cursor = null;
        try {
            cursor = db.query("datas", null, null, null, null, null, null);
            // Only the first row is read; with no row, every column reads as null.
            boolean hasRow = cursor != null && cursor.moveToFirst();
            for (int i = 0; i < columns.length; i++) {
                // getColumnIndex gives -1 for a column the table lacks, and the next line turns
                // that into null.
                int index = hasRow ? cursor.getColumnIndex(columns[i]) : -1;
                values.add((index >= 0 && !cursor.isNull(index)) ? cursor.getBlob(index) : null);
            }
        } catch (SQLException e) {
            throw new DatabaseException();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }

    /**
     * Replaces the stored row with the four values of the vector.
     */
    public static void saveValues(SQLiteDatabase db, Vector values) throws DatabaseException {
        // Entries past the fourth are ignored, and each of the first four must be a byte[] or null
        // or the cast below fails.
        if (db == null || values == null || values.size() < columns.length) {
            throw new DatabaseException();
        }
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            byte[] value = (byte[]) values.get(i);
            if (value == null) {
                row.putNull(columns[i]);
            } else {
                row.put(columns[i], value);
            }
        }
        try {
            // Delete and insert share one transaction: if the insert fails, endTransaction without
            // setTransactionSuccessful rolls back the delete, so the old row survives; on success
            // this row is the only one left.
            db.beginTransaction();
            try {
                db.delete("datas", null, null);
                db.insertOrThrow("datas", null, row);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            throw new DatabaseException();
        }
    }

    public void clear(SQLiteDatabase db) {
        Vector empty = new Vector(4);
        for (int i = 0; i < columns.length; i++) {
            empty.add(null);
        }
        // A null db reaches saveValues and fails there with DatabaseException.
        saveValues(db, empty);
    }
}
