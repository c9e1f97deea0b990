package com.rsa.securidlib.android.crypto.keystore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Keeps the database key in the "datas" table, wrapped under keys derived from the device
 * identity.
 */
public interface SecretStore {

    /**
     * Returns the database key.
     */
    byte[] read(SQLiteDatabase db) throws DecryptFailException, InvalidParameterException;

    /**
     * Recovers the key from whatever stored value the current device identity opens and stores
     * it again in this store's layout.
     */
    void restore(SQLiteDatabase db) throws DeviceIDInaccessibleException;

    /**
     * Wraps the key again under the device identity of the given context.
     */
    void bindContext(Context ctx, SQLiteDatabase db) throws DeviceIDInaccessibleException;

    /**
     * Creates and stores a new key unless one is stored.
     */
    void generate(SQLiteDatabase db) throws DeviceIDInaccessibleException;

    /**
     * Removes the stored key.
     */
    void clear(SQLiteDatabase db);
}
