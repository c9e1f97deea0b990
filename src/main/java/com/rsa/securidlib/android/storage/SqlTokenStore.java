/*
 * Stores token records in the "tokens" SQLite table, keyed by serial number, implementing the
 * TokenStore operations. Each operation validates its input, takes a lock on SecureDatabase.class,
 * opens the database through the shared helper, and closes the helper in finally. Records are
 * converted to and from rows by TokenRowMapper, built with the SecureDatabase that is also
 * assigned to the helper as keyManager. SQL errors surface as DatabaseException and an unmatched
 * serial as TokenNotFoundException. The static loadAllRecords and updateRecord work on a database
 * the caller supplies and leave it open.
 */
package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenRecord;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.util.Enumeration;
import java.util.Vector;

public class SqlTokenStore implements TokenStore {
	private static final String TAG = "com.rsa.securidlib.android.v.a";
	/**
	 * Used across calls by findToken and listTokens; the class-wide lock keeps two calls from
	 * using it at once, and releaseCursor clears it afterward.
	 */
	public Cursor cursor;
	/**
	 * Reassigned by each instance operation from getWritableDatabase; because the helper is closed
	 * in finally, it refers to a closed database once an operation returns.
	 */
	public SQLiteDatabase database;
	public TokenDatabaseHelper helper;
	private SecureDatabase tokens;
	private TokenRowMapper mapper;

	public SqlTokenStore(Context context) throws InvalidParameterException {
		if (context == null) {
			throw new InvalidParameterException();
		}
		this.helper = TokenDatabaseHelper.getInstance(context);
		this.tokens = new SecureDatabase(context);
		this.mapper = new TokenRowMapper(context, this.tokens);
		this.cursor = null;
		// The helper gets the same SecureDatabase the mapper uses, before the database is first
		// opened below.
		this.helper.keyManager = this.tokens;
		// Opening the database here makes any table creation or upgrade in the helper happen
		// during construction rather than on the first token call.
		this.helper.getWritableDatabase();
	}

	public static Vector loadAllRecords(SecureDatabase keyManager,
			Context context, SQLiteDatabase database)
			throws DatabaseException, InvalidParameterException {
		// Shares the lock with every instance method, so this read cannot interleave with their
		// writes.
		synchronized (SecureDatabase.class) {
			Vector records = new Vector();
			Cursor cursor = null;
			TokenRowMapper mapper = new TokenRowMapper(context, keyManager);

			try {
				if (database == null) {
					throw new DatabaseException();
				}

				cursor = database.query("tokens", null, null, null, null, null, null);
				if (cursor == null) {
					throw new DatabaseException();
				}
				// An empty table gives an empty Vector rather than null.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					records = mapper.getTokens(cursor);
				} else {
					records.clear();
				}
			} catch (SQLException ex) {
				throw new DatabaseException();
			} finally {
				closeCursor(cursor);
			}
			new StringBuilder().append("getAllTokenRecords end ").append(records.size());

			return records;
		}
	}

	private static void closeCursor(Cursor cursor) {
		if ((cursor != null) && (!cursor.isClosed()))
			cursor.close();
	}

	public static void updateRecord(SecureDatabase keyManager, Context context, Object serialNumber,
			TokenRecord updatedRecord, SQLiteDatabase database) throws CryptoInitializationException,
			DatabaseException, DecryptFailException, InvalidParameterException, TokenNotFoundException {
		synchronized (SecureDatabase.class) {
			// Serial must be 1 to 12 ASCII digits, as in the instance methods; "000123456789"
			// passes, "12a4" fails.
			if ((updatedRecord == null) || (serialNumber == null) || (serialNumber.toString().length() > 12) ||
					(serialNumber.toString().length() == 0) || (!isDigits(serialNumber.toString()))) {
				throw new InvalidParameterException();
			}
			TokenRowMapper mapper = new TokenRowMapper(context, keyManager);
			try {
				ContentValues contentValues = new ContentValues();

				// The row is filled from the record before database is checked, so a mapper
				// exception is thrown even when database is null.
				mapper.fillContentValues(updatedRecord, contentValues);

				if (database == null) {
					throw new DatabaseException();
				}
				String whereClause = TokenColumn.SERIAL_NUMBER.columnName + "=?";
				String[] whereArgs = new String[]{ serialNumber.toString() };
				long count = database.update("tokens", contentValues, whereClause, whereArgs);
				// Zero rows matched means no token has that serial.
				if (0L == count) {
					throw new TokenNotFoundException();
				}
				return;
			} catch (SQLException ex) {
				throw new DatabaseException();
			}
		}

	}

	private static boolean isDigits(String paramString) {
		// getBytes uses the platform default charset; bytes 48 to 57 are ASCII '0' to '9', and any
		// other byte fails. An empty string returns true, so callers reject empty input
		// separately.
		byte[] arrayOfByte = paramString.getBytes();
		for (int i = 0; i < arrayOfByte.length; i++)
			if ((arrayOfByte[i] < 48) || (arrayOfByte[i] > 57))
				return false;
		return true;
	}

	@Override
	public final TokenRecord findToken(Object serialNumber)
			throws DatabaseException,
			InvalidParameterException, TokenNotFoundException {
		synchronized (SecureDatabase.class) {
			if ((serialNumber == null) ||
					(serialNumber.toString().length() > 12) ||
					(serialNumber.toString().length() == 0) ||
					(!isDigits(serialNumber.toString()))) {
				throw new InvalidParameterException();
			}
			try {

				if (this.helper == null) {
					throw new DatabaseException();
				}
				// Reopens the database, since the previous call closed the helper in its finally
				// block.
				this.database = this.helper.getWritableDatabase();
				if (this.database == null) {
					throw new DatabaseException();
				}
				String whereClause = TokenColumn.SERIAL_NUMBER.columnName + "=?";
				String[] whereArgs = new String[]{ serialNumber.toString() };
				this.cursor = this.database.query("tokens", null,
					whereClause, whereArgs, null, null, null);
				if (this.cursor == null) {
					throw new DatabaseException();
				}
				if (this.cursor.getCount() == 0) {
					throw new TokenNotFoundException();
				}
				// The check below fails only if moveToFirst did not land on a row, and reports
				// that as InvalidParameterException.
				this.cursor.moveToFirst();
				if (this.cursor == null || this.cursor.getCount() == 0
						|| this.cursor.isBeforeFirst() || this.cursor.isAfterLast()) {
					throw new InvalidParameterException();
				}
				// The record is built before the finally block releases the cursor and closes the
				// helper, so the mapper reads a live row.
				return this.mapper.convertRowToToken(this.cursor);
			} catch (SQLException ex) {
				throw new DatabaseException();
			} finally {
				releaseCursor();
				if (this.helper != null) {
					this.helper.close();
				}
			}
		}
	}

	/**
	 * Nulling the field makes a repeated call a no-op.
	 */
	public final void releaseCursor() {
		if (this.cursor != null) {
			if (!this.cursor.isClosed()) {
				this.cursor.close();
			}
			this.cursor = null;
		}
	}

	@Override
	public final Enumeration listTokens() throws DatabaseException {

		synchronized (SecureDatabase.class) {
			Vector records = new Vector();
			try {

				if (this.helper == null) {
					throw new DatabaseException();
				}
				this.database = this.helper.getWritableDatabase();
				if (this.database == null) {
					throw new DatabaseException();
				}

				this.cursor = this.database.query("tokens", null, null, null, null, null, null);
				if (this.cursor == null) {
					throw new DatabaseException();
				}
				if (this.cursor.getCount() > 0) {
					this.cursor.moveToFirst();
					records = this.mapper.getTokens(this.cursor);
				} else {
					records.clear();
				}
			} catch (SQLException ex) {
				throw new DatabaseException();
			} finally {
				releaseCursor();
				if (this.helper != null) {
					this.helper.close();
				}
			}
			// Only each record's metadata is returned; after it is copied, destroy is called on
			// every record's owner and the record list is cleared. An empty table yields an empty
			// enumeration.
			Vector metadata = new Vector();
			metadata.clear();
			for(int i = 0; i < records.size(); i++) {
				metadata.addElement(((TokenRecord)records.elementAt(i)).metadata);
			}

			new StringBuilder().append("getAllTokenMetadata end size").append(records.size());

			for (int i = 0; i < records.size(); i++)
				((TokenRecord)records.elementAt(i)).owner.destroy();
			records.clear();
			return metadata.elements();
		}
	}

	@Override
	public final void saveToken(TokenRecord record) throws CryptoInitializationException,
			DatabaseException, DecryptFailException, InvalidParameterException {
		synchronized (SecureDatabase.class) {
			if (record == null) {
				throw new InvalidParameterException();
			}
			try {
				if (this.helper == null) {
					throw new DatabaseException();
				}
				ContentValues contentValues = new ContentValues();
				// Filling happens before the database is opened, so mapper errors are thrown
				// without touching the table; finally still closes the helper.
				this.mapper.fillContentValues(record, contentValues);


				this.database = this.helper.getWritableDatabase();
				if (this.database == null) {
					throw new DatabaseException();
				}
				// insert returns -1 when the row cannot be written, reported here as
				// DatabaseException.
				long id = this.database.insert("tokens", null, contentValues);
				if (-1L == id) {
					throw new DatabaseException();
				}
			} catch (SQLException ex) {
				throw new DatabaseException();
			} finally {
				if (this.helper != null) {
					this.helper.close();
				}
			}
		}
	}

	@Override
	public final void deleteToken(Object serialNumber)
			throws DatabaseException, InvalidParameterException,
		TokenNotFoundException {
		synchronized (SecureDatabase.class) {
			if ((serialNumber == null) ||
					(serialNumber.toString().length() > 12) ||
					(serialNumber.toString().length() == 0) ||
					(!isDigits(serialNumber.toString()))) {
				throw new InvalidParameterException();
			}
			try {
				if (this.helper == null) {
					throw new DatabaseException();
				}
				this.database = this.helper.getWritableDatabase();
				if (this.database == null) {
					throw new DatabaseException();
				}
				String serialId = serialNumber.toString();
				String whereClause = TokenColumn.SERIAL_NUMBER.columnName + "=?";
				String whereArgs[] = new String[]{ serialId };
				// A count of zero separates an unmatched serial from a successful delete.
				long count = this.database.delete("tokens", whereClause, whereArgs);
				if (0L == count) {
					throw new TokenNotFoundException();
				}
				return;
			} catch (SQLException ex) {
				throw new DatabaseException();
			} finally {
				if (this.helper != null) {
					this.helper.close();
				}
			}
		}
	}

	@Override
	public final void updateToken(Object serialNumber, TokenRecord updatedRecord)
			throws CryptoInitializationException,
					DatabaseException, DecryptFailException,
					InvalidParameterException, TokenNotFoundException {
		synchronized (SecureDatabase.class) {
			if ((updatedRecord == null) ||
					(serialNumber == null) ||
					(serialNumber.toString().length() > 12) ||
					(serialNumber.toString().length() == 0) ||
					(!isDigits(serialNumber.toString()))) {
				throw new InvalidParameterException();
			}
			// Same validation and update as updateRecord, but this opens the database itself and
			// closes the helper afterward.
			try {
				if (this.helper == null) {
					throw new DatabaseException();
				}
				ContentValues contentValues = new ContentValues();
				this.mapper.fillContentValues(updatedRecord, contentValues);


				this.database = this.helper.getWritableDatabase();
				if (this.database == null) {
					throw new DatabaseException();
				}
				String whereClause = TokenColumn.SERIAL_NUMBER.columnName + "=?";
				String whereArgs[] = new String[]{ serialNumber.toString() };
				long count = this.database.update("tokens", contentValues, whereClause, whereArgs);
				if (0L == count) {
					throw new TokenNotFoundException();
				}
			} catch (SQLException ex) {
				throw new DatabaseException();
			} finally {
				if (this.helper != null) {
					this.helper.close();
				}
			}
		}
	}
}
