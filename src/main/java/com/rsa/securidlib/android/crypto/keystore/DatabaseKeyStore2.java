/*
 * Keeps a stored secret tied to the device. The secret is held as byte blobs in database columns,
 * each encrypted under a device identity value from CryptoProvider. read creates the blobs on
 * first use, or decrypts column 0 under the first identity value and falls back to column 3 under
 * the third. restore tries every stored blob against every identity value plus an alternate token
 * value. bindContext re-encrypts the secret that read returns under the current identities, and
 * generate creates blobs only when none exist. Every save writes columns 0 and 3 and clears
 * columns 1 and 2, while per-identity flags are set in AppSettings.
 */
package com.rsa.securidlib.android.crypto.keystore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.android.storage.AppSettings;
import com.rsa.securidlib.android.storage.DeviceIdType;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.crypto.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Secret store that keeps the secret in the stored value columns, encrypted under the
 * device identity values returned by the {@link CryptoProvider}.
 */
public final class DatabaseKeyStore2 extends AbstractSecretStore implements SecretStore {

    /**
     * Rejects a null context before resolving the AppSettings instance that the blob flags are
     * written to through state.
     */
    public DatabaseKeyStore2(Context context) throws InvalidParameterException {
        super();
        if (context == null) {
            throw new InvalidParameterException();
        }
        state = AppSettings.getInstance(context);
    }

    /**
     * Returns the decrypted secret, or creates the blobs when both column 0 and column 3 are
     * empty. Encryption, identity and database failures all leave as DecryptFailException with a
     * code string; identity failures keep their own code, such as 1001, 1003 or 1005.
     */
    @Override
    public final byte[] read(SQLiteDatabase db) throws DecryptFailException, InvalidParameterException {
        byte[] kb_shared = null, kb_custom = null;
        byte[] shared_part = null;
        try {
            try {
                // get the array of values from the database
                Vector columns = AbstractSecretStore.loadValues(db);
                // Only columns 0 and 3 are read here; columns 1 and 2 are cleared whenever this
                // method saves.
                kb_shared = (byte[])columns.get(0);
                kb_custom = (byte[])columns.get(3);

                // get the information about the device
                Vector deviceInfo = CryptoProvider.getInstance().getDeviceList();
                // Indexes 0 to 2 are read next, so a null or shorter identity list ends as
                // DecryptFailException carrying 1005.
                if (null == deviceInfo || deviceInfo.size() < 3) {
                    throw (new DeviceIDInaccessibleException("1005"));
                }
                // get the various bits of identity information
                byte[] kn_shared = (byte[])deviceInfo.get(0);
                byte[] kn_model = (byte[])deviceInfo.get(1);
                byte[] kn_custom = (byte[])deviceInfo.get(2);

                // A store counts as new only when both blobs are missing; if just one exists, the
                // else branch decrypts it.
                if (((kb_shared == null) && (kb_custom == null))) {
                    // The blobs were empty, so initialize them
                    byte[] newKey = new byte[16];
                    // The same 16-byte buffer is encrypted under each non-null identity, so either
                    // blob yields the same secret. A null identity leaves its blob null, and the
                    // model identity gets no blob, only its flag set to false.
                    CryptoProvider.getInstance().erase(newKey);
                    if (kn_shared != null) {
                        kb_shared = CryptoProvider.getInstance().encrypt(newKey, kn_shared);
                        state.setBlobFlag(DeviceIdType.IMEI, true);
                    }
                    if (kn_model != null) {
                        state.setBlobFlag(DeviceIdType.MAC, false);
                    }
                    if (kn_custom != null) {
                        kb_custom = CryptoProvider.getInstance().encrypt(newKey, kn_custom);
                        state.setBlobFlag(DeviceIdType.HWSN, true);
                    }

                    // set the newly generated values and save values to the database
                    columns.set(0, kb_shared);
                    columns.set(1, null);
                    columns.set(2, null);
                    columns.set(3, kb_custom);
                    AbstractSecretStore.saveValues(db, columns);
                }
                else {
                    // decrypt the shared blob first, fall back to the custom blob
                    if (kb_shared != null && kn_shared != null) {
                        try {
                            shared_part = CryptoProvider.getInstance().decrypt(kb_shared, kn_shared);
                        } catch (DecryptFailException e) {
                            shared_part = null;
                        }
                    }
                    byte[] custom_part = null;

                    // Column 3 is tried only when column 0 gave nothing, and a failure here is
                    // final, ending as DecryptFailException with 1003.
                    if (shared_part == null && kb_custom != null && kn_custom != null) {
                        try {
                            custom_part = CryptoProvider.getInstance().decrypt(kb_custom, kn_custom);
                        }
                        catch (DecryptFailException e) {
                            throw (new DeviceIDInaccessibleException("1003"));
                        }
                    }
                    // Perform some sanity tests on the contents of the results
                    if (shared_part == null || shared_part.length <= 0) {
                        if (custom_part != null && custom_part.length > 0) {
                            shared_part = custom_part;
                        } else {
                            shared_part = null;
                        }
                    }
                    if (shared_part == null) {
                        // neither blob could be decrypted with the current device identity
                        throw (new DeviceIDInaccessibleException("1001")); //$NON-NLS-1$
                    }
                    // When only column 0 existed and a third identity is now available, the
                    // recovered secret is also sealed under it, so later reads can fall back to
                    // column 3.
                    if (kb_custom == null && kn_custom != null) {
                        // no custom blob was stored yet, create it now
                        kb_custom = CryptoProvider.getInstance().encrypt(shared_part, kn_custom);
                        state.setBlobFlag(DeviceIdType.HWSN, true);
                    }
                    // Set the new values in the vector
                    columns.set(0, kb_shared);
                    columns.set(1, null);
                    columns.set(2, null);
                    columns.set(3, kb_custom);

                    // Save the blobs to the database
                    AbstractSecretStore.saveValues(db, columns);
                }
            }
            catch (EncryptFailException e) {
                // Each checked failure maps to its own code: 2001 for encryption, the original
                // message for identity problems, and 2003 for database errors.
                throw (new DecryptFailException("2001"));
            }
            catch (DeviceIDInaccessibleException e) {
                throw (new DecryptFailException(e.getMessage()));
            }
            catch (DatabaseException e) {
                throw (new DecryptFailException("2003"));
            }
        }
        finally
        {
            try {
                // Only the blob arrays are wiped; the returned shared_part is left intact for the
                // caller, and a failure of the wipe itself surfaces as 2005.
                if (null != kb_shared) {
                    SealedSecret.wipeAll(kb_shared);
                    kb_shared = null;
                }
                if (null != kb_custom) {
                    SealedSecret.wipeAll(kb_custom);
                    kb_custom = null;
                }
            }
            catch (EncryptFailException e) {
                throw (new DecryptFailException("2005"));
            }
        }
        // null when the blobs were only initialized
        return shared_part;
    }

    /**
     * Rebinds the store after identity values change. Every non-null blob in all four columns is
     * tried against every identity value and against an alternate value from index 1 of the token
     * list. Database, encryption and invalid-parameter failures are swallowed, and
     * DeviceIDInaccessibleException is thrown when all four identity values are null.
     */
    @Override
    public final void restore(SQLiteDatabase db) throws DeviceIDInaccessibleException {
        byte[] kb_shared = null, kb_model = null, kb_custom = null, kb_old_imei = null;
        byte[] useptr = null;
        try {
            // get the array of values from the database
            Vector columns = AbstractSecretStore.loadValues(db);
            kb_shared = (byte[])columns.get(0);
            kb_model = (byte[])columns.get(1);
            kb_old_imei = (byte[])columns.get(2);
            kb_custom = (byte[])columns.get(3);

            Vector deviceInfo = CryptoProvider.getInstance().getDeviceList();
            byte[] kn_shared = (byte[])deviceInfo.get(0);
            byte[] kn_model = (byte[])deviceInfo.get(1);
            byte[] kn_custom = (byte[])deviceInfo.get(2);
            // grab the alternate imei value
            byte[] kn_alternate_imei = (byte[])(CryptoProvider.getInstance().getTokenList()).get(1);

            if (kn_shared == null && kn_model == null && kn_custom == null && kn_alternate_imei == null) {
                throw (new DeviceIDInaccessibleException());
            }
            // add the alternate imei value to the deviceinfo vector. The order of the values is not important
            deviceInfo.add(kn_alternate_imei);
            Iterator blobs = columns.iterator();
            // try every stored blob against every identity value
            search:
            while (blobs.hasNext()) {
                byte[] blob = (byte[])blobs.next();
                if (blob == null)
                    continue;
                Iterator ids = deviceInfo.iterator();
                while (ids.hasNext()) {
                    byte[] id = (byte[])ids.next();
                    if (id == null)
                        continue;
                    try {
                        useptr = CryptoProvider.getInstance().decrypt(blob, id);
                        // copy the blob matching the shared identity into the first column
                        if (Arrays.equals(id, kn_shared)) {
                            kb_shared = blob.clone();
                            break search;
                        }
                    } catch (DecryptFailException e) {
                    }
                }
            }
            // A recovered secret is sealed under the third identity only when column 3 is still
            // empty.
            if (useptr != null && kb_custom == null && kn_custom != null) {
                kb_custom = CryptoProvider.getInstance().encrypt(useptr, kn_custom);
                state.setBlobFlag(DeviceIdType.HWSN, true);
            }

            // These two flags are set to false on every restore that reaches this point, whatever
            // the search found.
            state.setBlobFlag(DeviceIdType.MAC, false);
            state.setBlobFlag(DeviceIdType.ALT_IMEI, false);

            // first column is the shared, blank the rest
            columns.set(0, kb_shared);
            columns.set(1, null);
            columns.set(2, null);
            columns.set(3, kb_custom);
            // write back to the db and we are done
            AbstractSecretStore.saveValues(db, columns);
        }
        catch (InvalidParameterException e) {
        }
        catch (DatabaseException e) {
        }
        catch (EncryptFailException e) {
        }
        finally
        {
            try {
                // The recovered secret and all four loaded blobs are wiped, and failures of the
                // wipe itself are ignored.
                if (null != useptr) {
                    SealedSecret.wipeAll(useptr); useptr = null;
                }
                if (null != kb_shared) {
                    SealedSecret.wipeAll(kb_shared); kb_shared = null;
                }
                if (null != kb_model) {
                    SealedSecret.wipeAll(kb_model); kb_model = null;
                }
                if (null != kb_old_imei) {
                    SealedSecret.wipeAll(kb_old_imei); kb_old_imei = null;
                }
                if (null != kb_custom) {
                    SealedSecret.wipeAll(kb_custom); kb_custom = null;
                }
            } catch (EncryptFailException | InvalidParameterException ex) {}
        }
    }

    /**
     * Reads the secret through read, which may itself save the store, then reloads the columns and
     * re-encrypts the secret under the current first and third identity values. When read returns
     * null because it has just created the blobs, the reloaded blobs are saved back unchanged.
     * Read and database failures become DeviceIDInaccessibleException, while parameter and
     * encryption failures are swallowed.
     */
    @Override
    public final void bindContext(Context ctx, SQLiteDatabase db) throws DeviceIDInaccessibleException
    {
        byte[] kb_shared = null, kb_custom = null;
        byte[] decrypted_token = null;
        try {
            decrypted_token = read(db);
            // get the array of values from the database
            Vector columns = AbstractSecretStore.loadValues(db);
            kb_shared = (byte[])columns.get(0);
            kb_custom = (byte[])columns.get(3);

            // The biometric key algorithm setting is written before the identity check, so it
            // changes even when no identity is available.
            AppSettings.getInstance(ctx).setBiometricKeyAlg("PBKDF");
            // get the device information
            Vector deviceInfo = CryptoProvider.getInstance().getDeviceList();
            byte[] kn_shared = (byte[])deviceInfo.get(0);
            byte[] kn_custom = (byte[])deviceInfo.get(2);

            // The model identity is not used here; the rebind stops only when both the first and
            // third values are null.
            if (kn_shared == null && kn_custom == null)
            {
                throw (new DeviceIDInaccessibleException());
            }
            // Each blob is replaced only when its identity is present; otherwise the loaded blob
            // is saved as it was. Only the first identity sets a flag here.
            if (decrypted_token != null && kn_custom != null) {
                kb_custom = CryptoProvider.getInstance().encrypt(decrypted_token, kn_custom);
            }
            if (decrypted_token != null && kn_shared != null) {
                kb_shared = CryptoProvider.getInstance().encrypt(decrypted_token, kn_shared);
                state.setBlobFlag(DeviceIdType.IMEI, true);
            }
            columns.set(0, kb_shared);
            columns.set(1, null);
            columns.set(2, null);
            columns.set(3, kb_custom);
            AbstractSecretStore.saveValues(db, columns);
        }
        catch (InvalidParameterException e) {
        }
        catch (DatabaseException e) {
            throw (new DeviceIDInaccessibleException());
        }
        catch (EncryptFailException e) {
        }
        catch (DecryptFailException e) {
            throw (new DeviceIDInaccessibleException(e.getMessage()));
        }
        finally
        {
            try {
                // The decrypted secret and the blobs just saved are all wiped once the columns are
                // written.
                if (null != decrypted_token) {
                    SealedSecret.wipeAll(decrypted_token); decrypted_token = null;
                }
                if (null != kb_shared) {
                    SealedSecret.wipeAll(kb_shared); kb_shared = null;
                }
                if (null != kb_custom) {
                    SealedSecret.wipeAll(kb_custom); kb_custom = null;
                }
            } catch (EncryptFailException | InvalidParameterException ex) {}
        }
    }

    /**
     * Creates blobs only for a new store, where columns 0 and 3 are both empty, and leaves an
     * existing store untouched. It needs at least three identity values, with at least one of them
     * non-null, and swallows parameter, database and encryption failures.
     */
    @Override
    public final void generate(SQLiteDatabase db) throws DeviceIDInaccessibleException {
        // buffer for the new secret key
        byte[] newKey = new byte[16];
        byte[] kb_shared = null, kb_custom = null;
        try {
            // get the array of values from the database
            Vector columns = AbstractSecretStore.loadValues(db);
            kb_shared = (byte[])columns.get(0);
            kb_custom = (byte[])columns.get(3);

            // if this is this a new installation create a new encrypted secret
            if (kb_shared == null && kb_custom == null) {
                Vector deviceInfo = CryptoProvider.getInstance().getDeviceList();
                if (null == deviceInfo || deviceInfo.size() < 3) {
                    throw (new DeviceIDInaccessibleException());
                }
                byte[] kn_shared = (byte[])deviceInfo.get(0);
                byte[] kn_model = (byte[])deviceInfo.get(1);
                byte[] kn_custom = (byte[])deviceInfo.get(2);

                if (kn_shared == null && kn_model == null && kn_custom == null) {
                    throw (new DeviceIDInaccessibleException());
                }
                // As in read, the same buffer is sealed under each non-null identity, so column 0
                // and column 3 hold the same secret.
                CryptoProvider.getInstance().erase(newKey);
                if (kn_shared != null) {
                    kb_shared = CryptoProvider.getInstance().encrypt(newKey, kn_shared);
                    state.setBlobFlag(DeviceIdType.IMEI, true);
                }
                if (kn_model != null) {
                    state.setBlobFlag(DeviceIdType.MAC, false);
                }
                if (kn_custom != null) {
                    kb_custom = CryptoProvider.getInstance().encrypt(newKey, kn_custom);
                    state.setBlobFlag(DeviceIdType.HWSN, true);
                }
                // set the newly generated values and save values to the database
                columns.set(0, kb_shared);
                columns.set(1, null);
                columns.set(2, null);
                columns.set(3, kb_custom);
                AbstractSecretStore.saveValues(db, columns);
            }
        }
        catch (InvalidParameterException e) {
        }
        catch (DatabaseException e) {
        }
        catch (EncryptFailException e) {
        }
        finally
        {
            try {
                // Wipe failures are ignored, so the method returns normally after cleanup.
                if (null != kb_shared) {
                    SealedSecret.wipeAll(kb_shared); kb_shared = null;
                }
                if (null != kb_custom) {
                    SealedSecret.wipeAll(kb_custom); kb_custom = null;
                }
            } catch (EncryptFailException | InvalidParameterException ex) {}
        }
    }

}
