/*
 * Keeps the database key in two stored slots, indices 0 and 3 of the values that
 * AbstractSecretStore loads and saves, each encrypted under a wrapping key made from device list
 * entry 0 or 2. read opens slot 0 first and falls back to slot 3, and it calls generate when both
 * slots are empty. saveSecret always writes both slots together. restore and bindContext read the
 * key and then save it, moving an existing key into this layout.
 */
package com.rsa.securidlib.android.crypto.keystore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.android.storage.AppSettings;
import com.rsa.securidlib.android.storage.SecureDatabase;
import com.rsa.securidlib.crypto.engine.CryptoProvider;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * Secret store that also binds the database key to the session (password) key of
 * {@link SecureDatabase}: the key is kept in the shared and custom columns, each wrapped under
 * the matching device identity value mixed with the session key. Without a session key the
 * wrapping equals that of {@link DatabaseKeyStore2}.
 */
public final class DatabaseKeyStore extends AbstractSecretStore implements SecretStore {

    /**
     * Kept for restore, which reads the older layout through a DatabaseKeyStore2 built on this
     * context.
     */
    private Context context;

    public DatabaseKeyStore(Context context) throws InvalidParameterException {
        super();
        if (context == null) {
            throw new InvalidParameterException();
        }
        this.context = context;
        state = AppSettings.getInstance(context);
    }

    /**
     * Builds the material as the device value followed by the session key and mixes it: for
     * example, 16 device bytes and 16 session bytes give 32 bytes of input to mixBytes. The
     * session key array and the material buffer are wiped once mixed.
     */
    private static byte[] wrappingKey(byte[] deviceKey) {
        byte[] sessionKey = SecureDatabase.getSessionKey();
        // A null device value comes back as null, and a null or empty session key leaves the
        // device value unchanged.
        if (deviceKey == null || sessionKey == null || sessionKey.length == 0) {
            return deviceKey;
        }
        byte[] material = new byte[deviceKey.length + sessionKey.length];
        System.arraycopy(deviceKey, 0, material, 0, deviceKey.length);
        System.arraycopy(sessionKey, 0, material, deviceKey.length, sessionKey.length);
        SealedSecret.wipeKey(sessionKey);
        byte[] key = CryptoProvider.mixBytes(material);
        SealedSecret.wipeKey(material);
        return key;
    }

    private static Vector deviceKeys() throws DeviceIDInaccessibleException {
        Vector deviceInfo = CryptoProvider.getInstance().getDeviceList();
        // Callers read entries 0 and 2, so a list of fewer than three entries is refused with code
        // 1005.
        if (null == deviceInfo || deviceInfo.size() < 3) {
            throw new DeviceIDInaccessibleException("1005");
        }
        return deviceInfo;
    }

    @Override
    public final byte[] read(SQLiteDatabase db) throws DecryptFailException, InvalidParameterException {
        Vector columns = AbstractSecretStore.loadValues(db);
        byte[] kb_shared = (byte[]) columns.get(0);
        byte[] kb_custom = (byte[]) columns.get(3);
        if (kb_shared == null && kb_custom == null) {
            // nothing stored yet: create the key
            generate(db);
            columns = AbstractSecretStore.loadValues(db);
            kb_shared = (byte[]) columns.get(0);
            kb_custom = (byte[]) columns.get(3);
        }
        Vector deviceInfo;
        try {
            deviceInfo = deviceKeys();
        } catch (DeviceIDInaccessibleException e) {
            throw new DecryptFailException(e.getMessage());
        }
        byte[] secret = null;
        // Slot 0 is tried with device entry 0; a failed decryption is swallowed so that slot 3
        // still gets its turn.
        if (kb_shared != null && deviceInfo.get(0) != null) {
            try {
                secret = CryptoProvider.getInstance().decrypt(kb_shared, wrappingKey((byte[]) deviceInfo.get(0)));
            } catch (DecryptFailException e) {
                secret = null;
            }
        }
        // Slot 3 is tried with device entry 2 only when slot 0 gave nothing, and an empty result
        // counts as nothing.
        if ((secret == null || secret.length == 0) && kb_custom != null && deviceInfo.get(2) != null) {
            try {
                secret = CryptoProvider.getInstance().decrypt(kb_custom, wrappingKey((byte[]) deviceInfo.get(2)));
            } catch (DecryptFailException e) {
                secret = null;
            }
        }
        if (secret == null || secret.length == 0) {
            // neither value opens with this device identity and session key
            throw new DecryptFailException("1001");
        }
        return secret;
    }

    /**
     * Stores the secret wrapped under the current device identity and session key.
     */
    public final void saveSecret(SQLiteDatabase db, byte[] secret) throws DeviceIDInaccessibleException, InvalidParameterException {
        // Null or empty secrets are refused, matching read, which treats an empty result as a
        // failure to open.
        if (secret == null || secret.length == 0) {
            throw new InvalidParameterException();
        }
        Vector deviceInfo = deviceKeys();
        byte[] kn_shared = (byte[]) deviceInfo.get(0);
        byte[] kn_custom = (byte[]) deviceInfo.get(2);
        // At least one device value is needed; when only one exists, the other slot is saved as
        // null.
        if (kn_shared == null && kn_custom == null) {
            throw new DeviceIDInaccessibleException();
        }
        // Four slots that mirror the loadValues indices: slots 1 and 2 are null, and slots 0 and 3
        // hold the key wrapped for entries 0 and 2.
        Vector columns = new Vector(4);
        columns.add(kn_shared != null ? CryptoProvider.getInstance().encrypt(secret, wrappingKey(kn_shared)) : null);
        columns.add(null);
        columns.add(null);
        columns.add(kn_custom != null ? CryptoProvider.getInstance().encrypt(secret, wrappingKey(kn_custom)) : null);
        AbstractSecretStore.saveValues(db, columns);
    }

    @Override
    public final void restore(SQLiteDatabase db) throws DeviceIDInaccessibleException {
        byte[] secret = null;
        try {
            // values written by DatabaseKeyStore2
            secret = new DatabaseKeyStore2(context).read(db);
            if (secret != null) {
                // Writes the recovered key back in this store's layout, wrapped with the session
                // key if one is set.
                saveSecret(db, secret);
            }
        } catch (DecryptFailException e) {
            throw new DeviceIDInaccessibleException(e.getMessage());
        } finally {
            SealedSecret.wipeKey(secret);
        }
    }

    @Override
    public final void bindContext(Context ctx, SQLiteDatabase db) throws DeviceIDInaccessibleException {
        byte[] secret = null;
        try {
            secret = read(db);
            // The setting in ctx changes between the read and the save, so the key is opened with
            // the device values in place before the change and wrapped with those that deviceKeys
            // returns after it.
            AppSettings.getInstance(ctx).setBiometricKeyAlg("PBKDF");
            saveSecret(db, secret);
        } catch (DecryptFailException e) {
            throw new DeviceIDInaccessibleException(e.getMessage());
        } finally {
            SealedSecret.wipeKey(secret);
        }
    }

    @Override
    public final void generate(SQLiteDatabase db) throws DeviceIDInaccessibleException {
        Vector columns = AbstractSecretStore.loadValues(db);
        // A key is made only when slots 0 and 3 are both empty, so an existing key is never
        // replaced here.
        if (columns.get(0) == null && columns.get(3) == null) {
            byte[] newKey = new byte[16];
            CryptoProvider.getInstance().erase(newKey);
            saveSecret(db, newKey);
            // The plain key is wiped after saveSecret has stored its wrapped forms.
            SealedSecret.wipeKey(newKey);
        }
    }
}
