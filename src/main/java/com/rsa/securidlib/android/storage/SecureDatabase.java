/*
 * Manages the key that protects the token database and the optional password-derived session key
 * tied to it. Both live in static fields shared by every instance. initWithPassword installs the
 * session key and changePassword replaces it. The database key is read through a SecretStore that
 * selectKeyProvider chooses from the API level and the stored keystore version, and it can be held
 * in cachedKey. getCurrentKey hands out a fresh copy of the cached key, or reads one from the
 * database, and the caller is expected to wipe that copy.
 */
package com.rsa.securidlib.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.rsa.securidlib.android.crypto.keystore.DatabaseKeyStore;
import com.rsa.securidlib.android.crypto.keystore.DatabaseKeyStore2;
import com.rsa.securidlib.android.crypto.keystore.SecretStore;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPasswordException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.SneakyThrows;

public class SecureDatabase {
	/**
	 * Shared helper from TokenDatabaseHelper.getInstance; readKeyFromDatabase closes it after each
	 * read.
	 */
	public TokenDatabaseHelper databaseHelper;
	/**
	 * Password-derived key kept sealed; it is static and guarded by the class lock, so one value
	 * serves all instances.
	 */
	private static SealedSecret sessionKey;

    private static final String TAG = "com.rsa.securidlib.android.v.q";

	Context context;
	
	/**
	 * Only the context is checked; the helper and the settings are singletons fetched from it.
	 */
	public SecureDatabase(Context context) throws InvalidParameterException {

		if (context == null) {
			throw new InvalidParameterException();
		}
		this.context = context;
		databaseHelper = TokenDatabaseHelper.getInstance(context);
		settings = AppSettings.getInstance(context); 
	}

	/**
	 * Plain copy of the database key shared across instances; null means it was never loaded or
	 * has been cleared, and getCurrentKey then falls back to a database read.
	 */
	private static byte[] cachedKey = null;

	/**
	 * Returns a new array each time, so a caller can wipe its copy without erasing the cache;
	 * returns null when nothing is cached.
	 */
	private static synchronized byte[] getCachedKey() {
	    byte cloneKey[] = null;
	    if (cachedKey != null) {
	        cloneKey = new byte[cachedKey.length];
            System.arraycopy(cachedKey, 0, cloneKey, 0, cloneKey.length);
	    }

	    return cloneKey;
	}

  /**
   * Reads the key through a database the caller already opened and leaves it open. Failures become
   * DecryptFailException with codes 4001 to 4003, so the failing step can be told apart; a null db
   * is reported as 4003.
   */
  private byte[] readDatabaseKey(SQLiteDatabase db) throws DecryptFailException, InvalidParameterException {

    try {
      if (db == null) {
        throw new DatabaseException();
      }
      return fetchKeyFromDatabase(db);
    } catch (EncryptFailException e) {
      throw new DecryptFailException("4001");
    } catch (DeviceIDInaccessibleException e) {
      throw new DecryptFailException("4002");
    } catch (DatabaseException e) {
      throw new DecryptFailException("4003");
    }
  }

  /**
   * Destroys the sealed secret before dropping the reference; failures from destroy are ignored
   * and the field is set to null anyway.
   */
  public static synchronized void clearSessionKey() {
	    if (sessionKey != null) {
	        try {
	            sessionKey.destroy();
	        } catch (InvalidParameterException e) {
	        } catch (EncryptFailException e) {
	        }
	    }
	    sessionKey = null;
	}

    /**
     * Unseals a fresh copy of the session key. It returns null both when no key is set and when
     * unsealing fails.
     */
    public static synchronized byte[] getSessionKey() {
        byte sessionKeyBytes[] = null;
        if (sessionKey != null) {
            try {
                sessionKeyBytes = sessionKey.getPlainData();
            } catch (DecryptFailException e) {
                /*
                 * don't handle it, returns null for session key
                 */
            } catch (InvalidParameterException e) {
                /*
                 * don't handle it, returns null for session key
                 */
            }
        }
        return sessionKeyBytes;

    }

  /**
   * Opens the database through the helper and reads the key with the selected store. The finally
   * block closes the helper even when the read throws. Failures become DecryptFailException with
   * codes 3001 to 3003; a missing helper gives 3003.
   */
  private byte[] readKeyFromDatabase() throws DecryptFailException, InvalidParameterException {

    try {

      if (databaseHelper == null) {
        throw new DatabaseException();
      }
      SQLiteDatabase db = databaseHelper.getWritableDatabase();
      return fetchKeyFromDatabase(db);
    } catch (EncryptFailException e) {
      throw new DecryptFailException("3001");
    } catch (DeviceIDInaccessibleException e) {
      throw new DecryptFailException("3002");
    } catch (DatabaseException e) {
      throw new DecryptFailException("3003");
    } finally {
        if (databaseHelper != null) {
            databaseHelper.close();
        }
    }

  }

    /**
     * Overwrites the cached bytes before dropping them, so the key does not linger in memory.
     */
    public static synchronized void clearCachedKey() {
        if (cachedKey != null) {
            try {
                SealedSecret.wipeAll(cachedKey);
            } catch (InvalidParameterException e) {
            } catch (EncryptFailException e) {
            }
        }
        cachedKey = null;
    }

    /**
     * Loads the key only when nothing is cached. Any failure leaves cachedKey null, and
     * getCurrentKey then reads from the database on each call.
     */
    public static synchronized void initCachedKey(Context context) {
        try {
            if (cachedKey == null) {
                SecureDatabase keyStore = new SecureDatabase(context);
                cachedKey = keyStore.readKeyFromDatabase();
            }
        } catch (InvalidParameterException e) {
            /*
             * don't handle it, no cached key
             */
        } catch (DecryptFailException e) {
            /*
             * don't handle it, no cached key
             */
        }
    }

    /**
     * Works like initCachedKey but reads through the caller's open database and leaves it open;
     * the failure codes from readDatabaseKey are dropped.
     */
    public static synchronized void initCachedKeyFromDatabase(Context context, SQLiteDatabase db) {
        try {
            if (cachedKey == null) {
                SecureDatabase keyStore = new SecureDatabase(context);
                cachedKey = keyStore.readDatabaseKey(db);
            }
        } catch (InvalidParameterException e) {
            /*
             * don't handle it, no cached key
             */
        } catch (DecryptFailException e) {
            /*
             * don't handle it, no cached key
             */
        }
    }

    /**
     * A non-empty password is stretched with deriveKeyFromPassword; an empty or null one installs
     * a SealedSecret of null. The session key is replaced before the test read and stays replaced
     * even when that read throws.
     */
    public static synchronized void initWithPassword(String pwd, Context context) throws DecryptFailException, InvalidParameterException {
        if (pwd != null && pwd.length() > 0) {
            sessionKey = new SealedSecret(deriveKeyFromPassword(pwd));
        } else {
            //Initialize sessionKey to an empty SealedSecret
            sessionKey = new SealedSecret(null);
        }
        
        SecureDatabase keyStore = new SecureDatabase(context);
        keyStore.readKeyFromDatabase();  //read once so that a wrong password will cause initWithPassword() to throw exception
    }

    /**
     * Compares a derived key with the current session key. Both null or both empty match, and
     * exactly one null does not. Otherwise the lengths and every byte must agree: two 16-byte keys
     * that differ only in the last byte fail at i = 15. The unsealed copy is wiped in finally.
     */
    private static boolean matchesSessionKey(byte[] sessionKeyBytes) {
        byte refSessionKey[] = null;
        try {
            refSessionKey = getSessionKey();
            if (sessionKeyBytes == null && refSessionKey == null) {
                return true;
            } else if (sessionKeyBytes == null || refSessionKey == null) {
                return false;
            } else if (sessionKeyBytes.length == 0 && refSessionKey.length == 0) {
                return true;
               }
            if (refSessionKey.length != sessionKeyBytes.length) return false;
            for (int i = 0; i < refSessionKey.length; i++) {
                if (refSessionKey[i] != sessionKeyBytes[i]) {
                    return false;
                }
            }
        } finally {
            SealedSecret.wipeKey(refSessionKey);
        }

        return true;
    }

    // PBKDF2 salt
    private static final byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Uses PBKDF2 with SHA-256, 10000 iterations and a 128-bit length, so a result is 16 bytes.
     * Returns null for a null or empty password, and also when the algorithm or provider is
     * unavailable; in that case only a stack trace is printed.
     */
    private static byte[] deriveKeyFromPassword(String password) {

        SecretKeyFactory keyFactory;
        byte[] key = null;
        if (password != null && password.length() != 0) {

            try {
                keyFactory = SecretKeyFactory.getInstance("PBKDF2WithSHA256", "JsafeJCE");
                PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 10000, 128);
                SecretKey secretKey = keyFactory.generateSecret(keySpec);
                key = secretKey.getEncoded();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
        }
        return key;
    }

    /**
     * Field initializers run before the constructor body, so the constructor's assignment
     * overwrites this null even though the declaration appears later in the source.
     */
    private AppSettings settings = null;
    
    /**
     * On API 23 and later, a nonzero stored keystore version selects DatabaseKeyStore and 0
     * selects DatabaseKeyStore2; below API 23 the choice is always DatabaseKeyStore2. For example,
     * API 28 with version 1 gives DatabaseKeyStore, while API 21 with version 1 gives
     * DatabaseKeyStore2.
     */
    public final SecretStore selectKeyProvider() throws InvalidParameterException {
        
        int keystoreVersion = settings.getKeystoreVersion();
        
        if (Build.VERSION.SDK_INT >= 23) {
            if (keystoreVersion != 0) {
                return new DatabaseKeyStore(context);
            } else {
                return new DatabaseKeyStore2(context);
            }
        } else 	{
            return new DatabaseKeyStore2(context);
        }
    }
	
	protected final byte[] fetchKeyFromDatabase(SQLiteDatabase db)  throws DecryptFailException, InvalidParameterException {
	    SecretStore keyStore = selectKeyProvider();
		return keyStore.read(db);
	}


  /**
   * Unlike storeKeyInDatabase, this ignores the stored version and restores through
   * DatabaseKeyStore on API 23 and later; below that it does nothing. Errors are printed, not
   * thrown.
   */
  final void migrateKeys(SQLiteDatabase db) {

    if (Build.VERSION.SDK_INT >= 23) {
      // on API 23 and above the key is restored through DatabaseKeyStore
      DatabaseKeyStore keyProvider;

      try {
        keyProvider = new DatabaseKeyStore(context);
        keyProvider.restore(db);
      } catch (DecryptFailException e) {
        e.printStackTrace();
      } catch (DeviceIDInaccessibleException e) {
        e.printStackTrace();
      } catch (SecurIDLibException e) {
        e.printStackTrace();
      }

    }

  }

  /**
   * Restores the key into the given database with whichever store selectKeyProvider picks, so the
   * outcome depends on the stored keystore version.
   */
  final void storeKeyInDatabase(SQLiteDatabase db)
			throws DecryptFailException, DeviceIDInaccessibleException, InvalidParameterException {

		SecretStore keyStore = selectKeyProvider();
		keyStore.restore(db);
	}

    /**
     * Does nothing unless the selected store is DatabaseKeyStore. The old password is checked
     * against the current session key before anything is written. The existing secret is read
     * while the old session key is still installed; then the session key is swapped for the new
     * derived key and the same secret is saved again. If sealing the new key throws
     * EncryptFailException, the session key stays cleared.
     */
    @SneakyThrows
    public final void changePassword(String oldPassword, String newPassword) 
            throws DatabaseException, DecryptFailException, InvalidParameterException, InvalidPasswordException {

		SecretStore keyStore = selectKeyProvider();
        if (keyStore instanceof DatabaseKeyStore) {

            byte oldSessionKey[] = null;
            byte newSessionKey[] = null;
            byte existingSessionKey[] = null;
            try {
            	oldSessionKey = deriveKeyFromPassword(oldPassword);
                if (!matchesSessionKey(oldSessionKey)) {
                    throw new InvalidPasswordException();
                }
                newSessionKey = deriveKeyFromPassword(newPassword);
                if (databaseHelper == null) {
                    throw new DatabaseException();
                }

                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                existingSessionKey = ((DatabaseKeyStore) keyStore).read(db);
                
                clearSessionKey();
                try {
                    sessionKey = new SealedSecret(newSessionKey);
                } catch (EncryptFailException e1) { }

                ((DatabaseKeyStore)keyStore).saveSecret(db, existingSessionKey);
            } finally {
               // The three arrays are wiped on both success and failure.
               SealedSecret.wipeKey(oldSessionKey);
            	SealedSecret.wipeKey(newSessionKey);
                SealedSecret.wipeKey(existingSessionKey);
            }
        }
	}

  /**
   * Prefers a copy of the cached key and otherwise reads from the database, which opens and closes
   * the helper each time. Either way the caller owns the returned array and should wipe it.
   */
  protected final byte[] getCurrentKey() throws DecryptFailException, InvalidParameterException {
	    byte currentKey[] = SecureDatabase.getCachedKey();
	    if (currentKey == null) {
	        currentKey = readKeyFromDatabase();
	    }
	    return currentKey;
	}
}
