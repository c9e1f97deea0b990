/*
 * Opens one shared on-disk token database and builds or migrates its two tables: tokens, one row
 * per token keyed by serial number, and datas, a table of nullable KEYVALUE blob columns. onCreate
 * writes the current layout and settings. onUpgrade first records settings derived from the stored
 * version, then runs four transactions in order: the datas layout, the tokens layout with a hash
 * refresh, key provider binding and migration, and a reload and rewrite of every token record.
 * Each stage commits or rolls back on its own and swallows its failure, so later stages still run
 * after an earlier one rolls back. keyManager supplies the key for decrypting seeds and for the
 * token hash; the creation and migration paths skip it when it is null.
 */
package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rsa.securidlib.android.crypto.HmacSha256;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.crypto.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenRecord;

import java.util.Vector;

public class TokenDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance; the Context from the first call is kept for every later call.
     */
    private static TokenDatabaseHelper instance = null;
    private static final String TAG = TokenDatabaseHelper.class.getName();
    /**
     * Used for AppSettings lookups in onCreate and onUpgrade, and passed to the token store during
     * the record rewrite.
     */
    Context context;
    /**
     * Starts null. onCreate, upgradeDatasTable and the key stages of onUpgrade skip their key
     * steps while it is null, but reencryptTokens and computeTokenHash call it directly.
     */
    SecureDatabase keyManager = null;

    private TokenDatabaseHelper(final Context context) {
        // Database file "securidDB" at schema version 8. SQLiteOpenHelper calls onCreate for a new
        // database and onUpgrade with the stored version when that version is lower than 8.
        super(context, "securidDB", (SQLiteDatabase.CursorFactory)null, 8);
        this.context = context;
    }

    /**
     * Rebuilds tokens into an interim layout without DEVICECOMPLIANCE and DISABLED. It copies only
     * the ten columns named in the insert, so every row gets ALGORITHM 1 and 0 for BIRTHDATE,
     * MAXTXCOUNT, SIGNATURECOUNT and LASTTXTIME. Every exception is swallowed, so onUpgrade goes
     * straight on to upgradeTokensTable. If a tokens_temp table is left behind, that method's
     * create fails and the whole tokens stage rolls back.
     */
    private static void upgradeLegacyTokensTable(final SQLiteDatabase sqLiteDatabase) {
        try {
            // Column order here matches TokenColumn, except that TOKENHASH directly follows
            // LASTTXTIME, so index 16 does not line up with this interim layout.
            sqLiteDatabase.execSQL("create table tokens_temp ( " + TokenColumn.SERIAL_NUMBER.columnName + " " + TokenColumn.SERIAL_NUMBER.sqlType + " primary key not null," + TokenColumn.NICKNAME.columnName + " " + TokenColumn.NICKNAME.sqlType + " not null," + TokenColumn.EXPIRATION_DATE.columnName + " " + TokenColumn.EXPIRATION_DATE.sqlType + " not null," + TokenColumn.PIN_TYPE.columnName + " " + TokenColumn.PIN_TYPE.sqlType + " not null," + TokenColumn.PRN_PERIOD.columnName + " " + TokenColumn.PRN_PERIOD.sqlType + " not null," + TokenColumn.PRN_LENGTH.columnName + " " + TokenColumn.PRN_LENGTH.sqlType + " not null," + TokenColumn.ROOT_SEED.columnName + " " + TokenColumn.ROOT_SEED.sqlType + " not null," + TokenColumn.OTP_MODE.columnName + " " + TokenColumn.OTP_MODE.sqlType + " not null," + TokenColumn.DEVICE_BINDING_DATA.columnName + " " + TokenColumn.DEVICE_BINDING_DATA.sqlType + " not null," + TokenColumn.ALGORITHM.columnName + " " + TokenColumn.ALGORITHM.sqlType + " default 1 not null," + TokenColumn.BIRTH_DATE.columnName + " " + TokenColumn.BIRTH_DATE.sqlType + " default 0 not null," + TokenColumn.MAX_TXCOUNT.columnName + " " + TokenColumn.MAX_TXCOUNT.sqlType + " default 0 not null," + TokenColumn.SIGNATURE_COUNT.columnName + " " + TokenColumn.SIGNATURE_COUNT.sqlType + " default 0 not null," + TokenColumn.LAST_TX_TIME.columnName + " " + TokenColumn.LAST_TX_TIME.sqlType + " default 0 not null," + TokenColumn.TOKEN_HASH.columnName + " " + TokenColumn.TOKEN_HASH.sqlType + " not null );");
            sqLiteDatabase.execSQL("insert into tokens_temp ( " + TokenColumn.SERIAL_NUMBER.columnName + ", " + TokenColumn.NICKNAME.columnName + ", " + TokenColumn.EXPIRATION_DATE.columnName + ", " + TokenColumn.PIN_TYPE.columnName + ", " + TokenColumn.PRN_PERIOD.columnName + ", " + TokenColumn.PRN_LENGTH.columnName + ", " + TokenColumn.ROOT_SEED.columnName + ", " + TokenColumn.OTP_MODE.columnName + ", " + TokenColumn.DEVICE_BINDING_DATA.columnName + ", " + TokenColumn.TOKEN_HASH.columnName + " )  select p." + TokenColumn.SERIAL_NUMBER.columnName + ", p." + TokenColumn.NICKNAME.columnName + ", p." + TokenColumn.EXPIRATION_DATE.columnName + ", p." + TokenColumn.PIN_TYPE.columnName + ", p." + TokenColumn.PRN_PERIOD.columnName + ", p." + TokenColumn.PRN_LENGTH.columnName + ", p." + TokenColumn.ROOT_SEED.columnName + ", p." + TokenColumn.OTP_MODE.columnName + ", p." + TokenColumn.DEVICE_BINDING_DATA.columnName + ", p." + TokenColumn.TOKEN_HASH.columnName + " from tokens p;");
            // The old table is dropped before the rename so the name tokens is free for
            // tokens_temp.
            sqLiteDatabase.execSQL("drop table tokens;");
            sqLiteDatabase.execSQL("alter table tokens_temp rename to tokens;");
        }
        catch (Exception ex) {}
    }

    /**
     * Rebuilds the tokens table into the full current layout, adding DEVICECOMPLIANCE and DISABLED
     * with default 0. The column order matches onCreate and TokenColumn.columnIndex. It then
     * recomputes every row's hash. All failures, including those from reencryptTokens, are
     * rethrown as SQLException so the caller's transaction is not committed.
     */
    private void upgradeTokensTable(final SQLiteDatabase sqLiteDatabase) {
        try {
            // Same column order as onCreate's table, but the later columns carry defaults so the
            // copy below can leave some of them out.
            sqLiteDatabase.execSQL("create table tokens_temp ( " + TokenColumn.SERIAL_NUMBER.columnName + " " + TokenColumn.SERIAL_NUMBER.sqlType + " primary key not null," + TokenColumn.NICKNAME.columnName + " " + TokenColumn.NICKNAME.sqlType + " not null," + TokenColumn.EXPIRATION_DATE.columnName + " " + TokenColumn.EXPIRATION_DATE.sqlType + " not null," + TokenColumn.PIN_TYPE.columnName + " " + TokenColumn.PIN_TYPE.sqlType + " not null," + TokenColumn.PRN_PERIOD.columnName + " " + TokenColumn.PRN_PERIOD.sqlType + " not null," + TokenColumn.PRN_LENGTH.columnName + " " + TokenColumn.PRN_LENGTH.sqlType + " not null," + TokenColumn.ROOT_SEED.columnName + " " + TokenColumn.ROOT_SEED.sqlType + " not null," + TokenColumn.OTP_MODE.columnName + " " + TokenColumn.OTP_MODE.sqlType + " not null," + TokenColumn.DEVICE_BINDING_DATA.columnName + " " + TokenColumn.DEVICE_BINDING_DATA.sqlType + " not null," + TokenColumn.ALGORITHM.columnName + " " + TokenColumn.ALGORITHM.sqlType + " default 1 not null," + TokenColumn.BIRTH_DATE.columnName + " " + TokenColumn.BIRTH_DATE.sqlType + " default 0 not null," + TokenColumn.MAX_TXCOUNT.columnName + " " + TokenColumn.MAX_TXCOUNT.sqlType + " default 0 not null," + TokenColumn.SIGNATURE_COUNT.columnName + " " + TokenColumn.SIGNATURE_COUNT.sqlType + " default 0 not null," + TokenColumn.LAST_TX_TIME.columnName + " " + TokenColumn.LAST_TX_TIME.sqlType + " default 0 not null," + TokenColumn.DEVICE_COMPLIANCE.columnName + " " + TokenColumn.DEVICE_COMPLIANCE.sqlType + " default 0 not null," + TokenColumn.DISABLED.columnName + " " + TokenColumn.DISABLED.sqlType + " default 0 not null," + TokenColumn.TOKEN_HASH.columnName + " " + TokenColumn.TOKEN_HASH.sqlType + " not null );");
            // Copies the fifteen columns both layouts share; the two newer columns are absent from
            // the list and take their defaults.
            sqLiteDatabase.execSQL("insert into tokens_temp ( " + TokenColumn.SERIAL_NUMBER.columnName + ", " + TokenColumn.NICKNAME.columnName + ", " + TokenColumn.EXPIRATION_DATE.columnName + ", " + TokenColumn.PIN_TYPE.columnName + ", " + TokenColumn.PRN_PERIOD.columnName + ", " + TokenColumn.PRN_LENGTH.columnName + ", " + TokenColumn.ROOT_SEED.columnName + ", " + TokenColumn.OTP_MODE.columnName + ", " + TokenColumn.DEVICE_BINDING_DATA.columnName + ", " + TokenColumn.ALGORITHM.columnName + ", " + TokenColumn.BIRTH_DATE.columnName + ", " + TokenColumn.MAX_TXCOUNT.columnName + ", " + TokenColumn.SIGNATURE_COUNT.columnName + ", " + TokenColumn.LAST_TX_TIME.columnName + ", " + TokenColumn.TOKEN_HASH.columnName + " )  select p." + TokenColumn.SERIAL_NUMBER.columnName + ", p." + TokenColumn.NICKNAME.columnName + ", p." + TokenColumn.EXPIRATION_DATE.columnName + ", p." + TokenColumn.PIN_TYPE.columnName + ", p." + TokenColumn.PRN_PERIOD.columnName + ", p." + TokenColumn.PRN_LENGTH.columnName + ", p." + TokenColumn.ROOT_SEED.columnName + ", p." + TokenColumn.OTP_MODE.columnName + ", p." + TokenColumn.DEVICE_BINDING_DATA.columnName + ", p." + TokenColumn.ALGORITHM.columnName + ", p." + TokenColumn.BIRTH_DATE.columnName + ", p." + TokenColumn.MAX_TXCOUNT.columnName + ", p." + TokenColumn.SIGNATURE_COUNT.columnName + ", p." + TokenColumn.LAST_TX_TIME.columnName + ", p." + TokenColumn.TOKEN_HASH.columnName + " from tokens p;");
            sqLiteDatabase.execSQL("drop table tokens;");
            sqLiteDatabase.execSQL("alter table tokens_temp rename to tokens;");
            // Must follow the rename: reencryptTokens queries the table named tokens and reads by
            // column index, which only lines up with this new layout.
            this.reencryptTokens(sqLiteDatabase);
        }
        catch (Exception ex) {
            throw new SQLException("tokens table upgrade failed", ex);
        }
    }

    /**
     * Returns a keyed digest of the serialized metadata followed by array, keyed with what
     * keyManager.fetchKeyFromDatabase returns for this database. A null array is rejected before
     * any key is fetched. A SerializationException from the metadata becomes
     * InvalidParameterException, and a DeserializationException is rethrown without its original
     * cause. The order of the two updates is part of the result: swapping the inputs changes every
     * hash.
     */
    private byte[] computeTokenHash(final TokenRecord tokenRecord, final byte[] array, final SQLiteDatabase sqLiteDatabase) throws DeserializationException, InvalidParameterException, DecryptFailException, CryptoInitializationException {
        if (array == null) {
            throw new InvalidParameterException();
        }
        HmacSha256 hmacSha256;
        try {
            final TokenMetadata metadata = tokenRecord.metadata;
            hmacSha256 = new HmacSha256(this.keyManager.fetchKeyFromDatabase(sqLiteDatabase));
            hmacSha256.update(metadata.serialize());
        }
        catch (SerializationException ex) {
            throw new InvalidParameterException();
        }
        catch (DeserializationException ex) {
            throw new DeserializationException();
        }
        hmacSha256.update(array);
        return hmacSha256.digest();
    }

    /**
     * Returns the one shared helper, creating it on the first call; a Context passed on any later
     * call is ignored.
     */
    public static TokenDatabaseHelper getInstance(final Context context) {
        if (TokenDatabaseHelper.instance == null) {
            TokenDatabaseHelper.instance = new TokenDatabaseHelper(context);
        }
        return TokenDatabaseHelper.instance;
    }

    /**
     * Asks keyManager to migrate its keys using the database handle the caller passes, inside
     * whatever transaction is open; a null keyManager makes this a no-op.
     */
    private void notifyKeyManagerUpgrade(final SQLiteDatabase sqLiteDatabase) {
        final SecureDatabase keyManager = this.keyManager;
        if (keyManager != null) {
            keyManager.migrateKeys(sqLiteDatabase);
        }
    }

    // Recomputes the stored hash of every token row.
    private void reencryptTokens(final SQLiteDatabase sqLiteDatabase) throws DatabaseException {
        // The cursor is closed in finally on every path, including the DatabaseException thrown
        // for a failed row.
        Cursor query = null;
        try {
            if (sqLiteDatabase != null) {
                // A null column list selects every column in table order, which is why the reads
                // below use TokenColumn.columnIndex instead of looking columns up by name.
                query = sqLiteDatabase.query("tokens", (String[])null, (String)null, (String[])null, (String)null, (String)null, (String)null);
                if (query == null) {
                    throw new DatabaseException();
                }
                // Cleared by the first row that throws. The loop then stops and DatabaseException
                // is thrown, which upgradeTokensTable turns into SQLException, so onUpgrade rolls
                // back every hash already written in this pass.
                boolean success = true;
                // An empty table skips the loop and returns normally with nothing updated.
                if (query.getCount() > 0) {
                    query.moveToFirst();
                    while (true) {
                        try {
                            // Guards the cursor position; tripping it counts as a row failure like
                            // any other.
                            if (query.getCount() == 0 || query.isBeforeFirst() || query.isAfterLast()) {
                                throw new InvalidParameterException();
                            }
                            String nickname;
                            // Each read below substitutes null, 0 or 0L for a NULL cell, so a NULL
                            // value does not by itself fail the row.
                            if (!query.isNull(TokenColumn.NICKNAME.columnIndex)) {
                                nickname = query.getString(TokenColumn.NICKNAME.columnIndex);
                            }
                            else {
                                nickname = null;
                            }
                            String serialNumber;
                            if (!query.isNull(TokenColumn.SERIAL_NUMBER.columnIndex)) {
                                serialNumber = query.getString(TokenColumn.SERIAL_NUMBER.columnIndex);
                            }
                            else {
                                serialNumber = null;
                            }
                            long expirationDate;
                            if (!query.isNull(TokenColumn.EXPIRATION_DATE.columnIndex)) {
                                expirationDate = query.getLong(TokenColumn.EXPIRATION_DATE.columnIndex);
                            }
                            else {
                                expirationDate = 0L;
                            }
                            int pinType;
                            if (!query.isNull(TokenColumn.PIN_TYPE.columnIndex)) {
                                pinType = query.getInt(TokenColumn.PIN_TYPE.columnIndex);
                            }
                            else {
                                pinType = 0;
                            }
                            int prnPeriod;
                            if (!query.isNull(TokenColumn.PRN_PERIOD.columnIndex)) {
                                prnPeriod = query.getInt(TokenColumn.PRN_PERIOD.columnIndex);
                            }
                            else {
                                prnPeriod = 0;
                            }
                            int prnLength;
                            if (!query.isNull(TokenColumn.PRN_LENGTH.columnIndex)) {
                                prnLength = query.getInt(TokenColumn.PRN_LENGTH.columnIndex);
                            }
                            else {
                                prnLength = 0;
                            }
                            // The key is fetched for every row. A null keyManager throws here, and
                            // the catch below turns that into a row failure.
                            final byte[] key = this.keyManager.fetchKeyFromDatabase(sqLiteDatabase);
                            byte[] encryptedSeed;
                            SealedSecret rootSeed;
                            if (!query.isNull(TokenColumn.ROOT_SEED.columnIndex)) {
                                encryptedSeed = query.getBlob(TokenColumn.ROOT_SEED.columnIndex);
                                // The stored seed is decrypted with that key and wrapped in a
                                // SealedSecret for the record; a decrypt failure aborts the whole
                                // refresh.
                                rootSeed = new SealedSecret(CryptoProvider.getInstance().decrypt(encryptedSeed, key));
                            }
                            else {
                                encryptedSeed = null;
                                rootSeed = null;
                            }
                            int otpMode;
                            if (!query.isNull(TokenColumn.OTP_MODE.columnIndex)) {
                                otpMode = query.getInt(TokenColumn.OTP_MODE.columnIndex);
                            }
                            else {
                                otpMode = 0;
                            }
                            String deviceBindingData;
                            if (!query.isNull(TokenColumn.DEVICE_BINDING_DATA.columnIndex)) {
                                deviceBindingData = query.getString(TokenColumn.DEVICE_BINDING_DATA.columnIndex);
                            }
                            else {
                                deviceBindingData = null;
                            }
                            if (!query.isNull(TokenColumn.TOKEN_HASH.columnIndex)) {
                                query.getBlob(TokenColumn.TOKEN_HASH.columnIndex);
                            }
                            int algorithm;
                            if (!query.isNull(TokenColumn.ALGORITHM.columnIndex)) {
                                algorithm = query.getInt(TokenColumn.ALGORITHM.columnIndex);
                            }
                            else {
                                // ALGORITHM falls back to -1 rather than 0 when NULL.
                                algorithm = -1;
                            }
                            int maxTxCount;
                            if (!query.isNull(TokenColumn.MAX_TXCOUNT.columnIndex)) {
                                maxTxCount = query.getInt(TokenColumn.MAX_TXCOUNT.columnIndex);
                            }
                            else {
                                maxTxCount = 0;
                            }
                            int signatureCount;
                            if (!query.isNull(TokenColumn.SIGNATURE_COUNT.columnIndex)) {
                                signatureCount = query.getInt(TokenColumn.SIGNATURE_COUNT.columnIndex);
                            }
                            else {
                                signatureCount = 0;
                            }
                            long birthDate;
                            if (!query.isNull(TokenColumn.BIRTH_DATE.columnIndex)) {
                                birthDate = query.getLong(TokenColumn.BIRTH_DATE.columnIndex);
                            }
                            else {
                                birthDate = 0L;
                            }
                            long lastTxTime;
                            if (!query.isNull(TokenColumn.LAST_TX_TIME.columnIndex)) {
                                lastTxTime = query.getLong(TokenColumn.LAST_TX_TIME.columnIndex);
                            }
                            else {
                                lastTxTime = 0L;
                            }
                            // Argument order differs from column order: birth date comes before
                            // expiration, length before period, and pin type after OTP mode, so
                            // matching arguments by column index would swap values.
                            final TokenRecord tokenRecord = new TokenRecord(rootSeed, nickname, serialNumber, birthDate, expirationDate, prnLength, prnPeriod, otpMode, pinType, deviceBindingData, algorithm, maxTxCount, signatureCount, lastTxTime);
                            // The ciphertext read from the row is passed to SealedSecret.wipeAll
                            // once the record is built and is not used after this.
                            SealedSecret.wipeAll(encryptedSeed);
                            final String whereClause = TokenColumn.SERIAL_NUMBER.columnName + "=?";
                            // The record's plain data is encrypted again with a freshly fetched
                            // key. The plain buffer is handed to wipeAll right after, and the hash
                            // covers the serialized metadata plus this new ciphertext.
                            final byte[] plainData = tokenRecord.owner.getPlainData();
                            final byte[] encrypted = CryptoProvider.getInstance().encrypt(plainData, this.keyManager.fetchKeyFromDatabase(sqLiteDatabase));
                            SealedSecret.wipeAll(plainData);
                            final byte[] tokenHash = this.computeTokenHash(tokenRecord, encrypted, sqLiteDatabase);
                            final ContentValues contentValues = new ContentValues();
                            // Only TOKENHASH is written back; ROOTSEED keeps the ciphertext that
                            // was read.
                            contentValues.put(TokenColumn.TOKEN_HASH.columnName, tokenHash);
                            // The row is matched by the serial number from the rebuilt record's
                            // metadata, bound as a query parameter.
                            sqLiteDatabase.update("tokens", contentValues, whereClause, new String[] { tokenRecord.metadata.getSerialNumber().toString() });
                        }
                        catch (Exception ex) {
                            success = false;
                            break;
                        }
                        // moveToNext returns false past the last row, ending the loop after the
                        // final update.
                        if (!query.moveToNext()) {
                            break;
                        }
                    }
                    if (!success) {
                        throw new DatabaseException();
                    }
                }
            }
            else {
                // A null database is reported the same way as a null cursor.
                throw new DatabaseException();
            }
        }
        catch (SQLException ex) {
            // Covers SQLException from the query itself; errors inside the row loop were already
            // caught there.
            throw new DatabaseException();
        }
        finally {
            if (query != null && !query.isClosed()) {
                query.close();
            }
        }
    }

    /**
     * Adds the KEYVALUEHWSN column to datas, set to null for existing rows. It copies through a
     * temporary table, then drops and recreates datas. It then asks keyManager to refill the
     * device key values, ignoring any failure. Unlike the legacy tokens rebuild, SQL errors are not
     * caught here, so they reach the caller's transaction.
     */
    private void upgradeDatasTable(final SQLiteDatabase sqLiteDatabase) {
        // The temporary table exists only for this connection and is dropped at the end. Its
        // columns mirror the final layout, so the copy back is a plain column-for-column select.
        sqLiteDatabase.execSQL("create temporary table datas_temp(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null, KEYVALUEHWSN blob null);");
        sqLiteDatabase.execSQL("insert into datas_temp select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,null from datas;");
        sqLiteDatabase.execSQL("drop table datas;");
        sqLiteDatabase.execSQL("create table datas(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null, KEYVALUEHWSN blob null);");
        sqLiteDatabase.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,KEYVALUEHWSN from datas_temp;");
        sqLiteDatabase.execSQL("drop table datas_temp;");
        final SecureDatabase keyManager = this.keyManager;
        if (keyManager != null) {
            try {
                // Only SecurIDLibException is caught here; any other exception from
                // storeKeyInDatabase reaches onUpgrade's stage handler and rolls back the datas
                // changes.
                keyManager.storeKeyInDatabase(sqLiteDatabase);
            }
            catch (SecurIDLibException ex) {}
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        // Stores the settings for a fresh database: PBKDF, keystore version 1 and device id
        // version 1. onUpgrade gives these values only to the newest stored versions.
        AppSettings.getInstance(this.context).setBiometricKeyAlg("PBKDF");
        AppSettings.getInstance(this.context).setKeystoreVersion(1);
        AppSettings.getInstance(this.context).setDeviceIdVersion(1);
        // Columns are created in TokenColumn.columnIndex order and, unlike the upgrade layouts,
        // have no defaults, so every insert must supply all seventeen values.
        sqLiteDatabase.execSQL("create table tokens (" + TokenColumn.SERIAL_NUMBER.columnName + " " + TokenColumn.SERIAL_NUMBER.sqlType + " primary key not null," + TokenColumn.NICKNAME.columnName + " " + TokenColumn.NICKNAME.sqlType + " not null," + TokenColumn.EXPIRATION_DATE.columnName + " " + TokenColumn.EXPIRATION_DATE.sqlType + " not null," + TokenColumn.PIN_TYPE.columnName + " " + TokenColumn.PIN_TYPE.sqlType + " not null," + TokenColumn.PRN_PERIOD.columnName + " " + TokenColumn.PRN_PERIOD.sqlType + " not null," + TokenColumn.PRN_LENGTH.columnName + " " + TokenColumn.PRN_LENGTH.sqlType + " not null," + TokenColumn.ROOT_SEED.columnName + " " + TokenColumn.ROOT_SEED.sqlType + " not null," + TokenColumn.OTP_MODE.columnName + " " + TokenColumn.OTP_MODE.sqlType + " not null," + TokenColumn.DEVICE_BINDING_DATA.columnName + " " + TokenColumn.DEVICE_BINDING_DATA.sqlType + " not null," + TokenColumn.ALGORITHM.columnName + " " + TokenColumn.ALGORITHM.sqlType + " not null," + TokenColumn.BIRTH_DATE.columnName + " " + TokenColumn.BIRTH_DATE.sqlType + " not null," + TokenColumn.MAX_TXCOUNT.columnName + " " + TokenColumn.MAX_TXCOUNT.sqlType + " not null," + TokenColumn.SIGNATURE_COUNT.columnName + " " + TokenColumn.SIGNATURE_COUNT.sqlType + " not null," + TokenColumn.LAST_TX_TIME.columnName + " " + TokenColumn.LAST_TX_TIME.sqlType + " not null," + TokenColumn.DEVICE_COMPLIANCE.columnName + " " + TokenColumn.DEVICE_COMPLIANCE.sqlType + " not null," + TokenColumn.DISABLED.columnName + " " + TokenColumn.DISABLED.sqlType + " not null," + TokenColumn.TOKEN_HASH.columnName + " " + TokenColumn.TOKEN_HASH.sqlType + " not null);");
        // Creates datas with all four key columns at once, the layout the version 1 to 3 upgrades
        // reach step by step.
        sqLiteDatabase.execSQL("create table datas (KEYVALUEIMEI blob  null,KEYVALUEMAC blob  null,KEYVALUEALTIMEI blob  null,KEYVALUEHWSN blob  null);");
        final SecureDatabase keyManager = this.keyManager;
        if (keyManager != null) {
            try {
                // A SecurIDLibException from generate is swallowed, so the tables still exist when
                // no key was generated; a null keyManager skips generation entirely.
                keyManager.selectKeyProvider().generate(sqLiteDatabase);
            }
            catch (SecurIDLibException ex) {}
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        // Settings are written before and outside the transactions, so they stay set even if a
        // stage rolls back. Example: oldVersion 4 gives AES128, keystore 0 and device id 0;
        // oldVersion 6 gives PBKDF, 0 and 0; oldVersion 7 gives PBKDF, 1 and 0.
        AppSettings instance = AppSettings.getInstance(this.context);
        String biometricKeyAlg;
        if (oldVersion < 5) {
            biometricKeyAlg = "AES128";
        }
        else {
            biometricKeyAlg = "PBKDF";
        }
        instance.setBiometricKeyAlg(biometricKeyAlg);
        if (oldVersion < 7) {
            AppSettings.getInstance(this.context).setKeystoreVersion(0);
        }
        else {
            AppSettings.getInstance(this.context).setKeystoreVersion(1);
        }
        if (oldVersion < 8) {
            AppSettings.getInstance(this.context).setDeviceIdVersion(0);
        }
        else {
            AppSettings.getInstance(this.context).setDeviceIdVersion(1);
        }
        // Stage 1, datas layout. In each stage an exception skips setTransactionSuccessful,
        // endTransaction then rolls that stage back, and the empty catch lets the next stage
        // begin.
        sqLiteDatabase.beginTransaction();
        try {
            switch (oldVersion) {
                // No break: a version 1 database first has DATAVALUE moved into KEYVALUEIMEI with
                // the other two columns NULL, then falls into the HWSN step shared with versions 2
                // and 3. Versions 4 and above skip this stage.
                case 1: {
                    sqLiteDatabase.execSQL("create temporary table datas_temp(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null);");
                    sqLiteDatabase.execSQL("insert into datas_temp select DATAVALUE,null,null from datas;");
                    sqLiteDatabase.execSQL("drop table datas;");
                    sqLiteDatabase.execSQL("create table datas(KEYVALUEIMEI blob null, KEYVALUEMAC blob null, KEYVALUEALTIMEI blob null);");
                    sqLiteDatabase.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI from datas_temp;");
                    sqLiteDatabase.execSQL("drop table datas_temp;");
                }
                case 2:
                case 3: {
                    this.upgradeDatasTable(sqLiteDatabase);
                    break;
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (Exception ex) {}
        sqLiteDatabase.endTransaction();
        // Stage 2, tokens layout and hash refresh. Versions 6 and 7 match no case and commit an
        // empty transaction.
        sqLiteDatabase.beginTransaction();
        try {
            switch (oldVersion) {
                case 1:
                case 2: {
                    // The legacy rebuild runs first so that ALGORITHM, BIRTHDATE and the other
                    // columns the next copy selects exist in tokens.
                    upgradeLegacyTokensTable(sqLiteDatabase);
                    upgradeTokensTable(sqLiteDatabase);
                    break;
                }
                case 3:
                case 4:
                case 5: {
                    upgradeTokensTable(sqLiteDatabase);
                    break;
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (Exception ex) {}
        sqLiteDatabase.endTransaction();
        // Stage 3, key provider binding and key migration.
        sqLiteDatabase.beginTransaction();
        try {
            switch (oldVersion) {
                case 1:
                case 2:
                case 3:
                case 4: {
                    if (this.keyManager != null) {
                        try {
                            final SecureDatabase keyManager = this.keyManager;
                            // Versions 1 to 4 bind the provider with keyManager's own context
                            // before migrating. The two caught exceptions are ignored, so
                            // migration still runs.
                            keyManager.selectKeyProvider().bindContext(keyManager.context, sqLiteDatabase);
                        }
                        catch (DeviceIDInaccessibleException | InvalidParameterException ex) {}
                    }
                    this.notifyKeyManagerUpgrade(sqLiteDatabase);
                    break;
                }
                case 5:
                case 6: {
                    this.notifyKeyManagerUpgrade(sqLiteDatabase);
                    break;
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (Exception ex) {}
        sqLiteDatabase.endTransaction();
        // Stage 4, record rewrite, for every stored version from 1 to 6.
        sqLiteDatabase.beginTransaction();
        try {
            switch (oldVersion) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    try {
                        // The cached key is loaded before the records are read, and the finally
                        // clears it whether or not the rewrite succeeds.
                        SecureDatabase.initCachedKeyFromDatabase(this.context, sqLiteDatabase);
                        final Vector<TokenRecord> records = SqlTokenStore.loadAllRecords(this.keyManager, this.context, sqLiteDatabase);
                        for (final TokenRecord tokenRecord : records) {
                            try {
                                final StringBuilder sb = new StringBuilder("upgradeOld6ToNew7_TokenData updating records");
                                sb.append(tokenRecord.metadata.getSerialNumber());
                                // Each record is written back under its own serial number. A
                                // record reported missing is skipped, while any other failure
                                // aborts and rolls back the whole stage.
                                SqlTokenStore.updateRecord(this.keyManager, this.context, tokenRecord.metadata.getSerialNumber(), tokenRecord, sqLiteDatabase);
                            }
                            catch (TokenNotFoundException ex) {}
                        }
                    }
                    catch (Exception ex) {
                        // Rethrown only to skip setTransactionSuccessful; the outer catch swallows
                        // it.
                        throw new SQLException("token records upgrade failed", ex);
                    }
                    finally {
                        SecureDatabase.clearCachedKey();
                    }
                    break;
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        }
        catch (Exception ex) {}
        sqLiteDatabase.endTransaction();
    }
}
