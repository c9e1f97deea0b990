/*
 * Keeps app-wide settings in one private SharedPreferences file: integer versions for the device
 * id and the key store, a biometric key algorithm name, and a cached id string and a blob flag for
 * each device id type. One shared instance wraps the context it was first created with. Every
 * getter reads the file afresh, and every setter writes one key and commits synchronously before
 * returning.
 */
package com.rsa.securidlib.android.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {

  private Context context;
  private static AppSettings instance = null;

  private static final String TAG = "com.rsa.securidlib.android.v.zz";

  private AppSettings(Context context) {
    this.context = context;
  }

  /**
   * The first call creates the instance around its context; later calls return that same object
   * and do not use their context argument.
   */
  public static AppSettings getInstance(Context context) {
    if (instance == null)  {
        instance = new AppSettings(context);
    }
    return instance;
  }

  public final SharedPreferences getPreferences() {
    return context.getSharedPreferences("DataKeySetting", Activity.MODE_PRIVATE);
  }

  /**
   * Returns 0 when no version was ever stored.
   */
  public final int getDeviceIdVersion() {
      return getPreferences().getInt("AppSetting_DEVICE_ID_VERSION", 0);
  }
  
  public final void setDeviceIdVersion(int deviceIdVersion) {
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putInt("AppSetting_DEVICE_ID_VERSION", deviceIdVersion);
      editor.commit();
  }

  public final int getKeystoreVersion() {
      // SecureDatabase.selectKeyProvider picks DatabaseKeyStore2 when this returns 0 on API 23 and
      // later.
      return getPreferences().getInt("AppSetting_KEYSTORE_VERSION", 0);
  }

  public final void setKeystoreVersion(int keystoreVersion) {
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putInt("AppSetting_KEYSTORE_VERSION", keystoreVersion);
      editor.commit();
  }

  public final String getBiometricKeyAlg() {
      return getPreferences().getString("AppSetting_BIOMETRICKEY_ALG", "");
  }

  /**
   * Each of the four known types maps to its own key. UNDEFINED, or any other number such as 5,
   * skips the lookup and yields the empty string, as does a known type whose id was never cached.
   */
  public final String getCachedDeviceId(int deviceIdType) {
    String cachedDeviceId = "";
    SharedPreferences pref = getPreferences();

    if (deviceIdType != DeviceIdType.UNDEFINED) {
        if (deviceIdType == DeviceIdType.IMEI) {
            cachedDeviceId = pref.getString("AppSetting_CachedIMEI", "");
        } else if (deviceIdType == DeviceIdType.MAC) {
            cachedDeviceId = pref.getString("AppSetting_CachedMAC", "");
        } else if (deviceIdType == DeviceIdType.ALT_IMEI) {
            cachedDeviceId = pref.getString("AppSetting_CachedAltIMEI", "");
        } else if (deviceIdType == DeviceIdType.HWSN) {
            cachedDeviceId = pref.getString("AppSetting_CachedHWSN", "");
        }
    }
    return cachedDeviceId;
  }

  /**
   * A null id is stored as the empty string, so a later read cannot tell it apart from an id never
   * cached. An unrecognised type other than UNDEFINED still commits, but the editor holds no
   * change.
   */
  public final void setCachedDeviceId(int deviceIdType, String cachedDeviceId) {
      if (cachedDeviceId == null) {
          cachedDeviceId = "";
      }
      
      if (deviceIdType == DeviceIdType.UNDEFINED) {
          return;
      }
      SharedPreferences.Editor editor = getPreferences().edit();
      if (deviceIdType == DeviceIdType.IMEI) {
          editor.putString("AppSetting_CachedIMEI", cachedDeviceId);
      } else if (deviceIdType == DeviceIdType.MAC) {
          editor.putString("AppSetting_CachedMAC", cachedDeviceId);
      } else if (deviceIdType == DeviceIdType.ALT_IMEI) {
          editor.putString("AppSetting_CachedAltIMEI", cachedDeviceId);
      } else if (deviceIdType == DeviceIdType.HWSN) {
          editor.putString("AppSetting_CachedHWSN", cachedDeviceId);
      }
      editor.commit();
  }

  /**
   * Uses the same type-to-key mapping as the cached id, with separate boolean keys.
   */
  public final void setBlobFlag(int deviceIdType, boolean bInBlob) {

    if (deviceIdType == DeviceIdType.UNDEFINED) {
      return;
    }

    SharedPreferences.Editor editor = getPreferences().edit();

    if (deviceIdType == DeviceIdType.IMEI) {
      editor.putBoolean("AppSetting_IMEI_Blob", bInBlob);
    } else if (deviceIdType == DeviceIdType.MAC) {
      editor.putBoolean("AppSetting_MAC_Blob", bInBlob);
    } else if (deviceIdType == DeviceIdType.ALT_IMEI) {
      editor.putBoolean("AppSetting_AltIMEI_Blob", bInBlob);
    } else if (deviceIdType == DeviceIdType.HWSN) {
      editor.putBoolean("AppSetting_HWSN_Blob", bInBlob);
    }

    editor.commit();
  }

  public final void setBiometricKeyAlg(String biometricKeyAlg) {
      SharedPreferences.Editor editor = getPreferences().edit();
      editor.putString("AppSetting_BIOMETRICKEY_ALG", biometricKeyAlg);
      editor.commit();
  }

}
