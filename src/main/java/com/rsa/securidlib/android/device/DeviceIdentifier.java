/*
 * Supplies the identifiers that tie a token to one Android device, through the TokenInfo2
 * accessors. Each hardware-derived value (IMEI slot, Wi-Fi MAC, serial) is looked up once and
 * written to AppSettings, so later calls and later processes read the stored copy first.
 * AppSettings.getDeviceIdVersion picks the source: 0 reads platform identifiers, any other value
 * uses android_id or a random UUID stored on first use. Static fields are process-wide copies
 * shared by all instances, instance fields keep this object's choice, and none is refreshed once
 * set.
 */
package com.rsa.securidlib.android.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rsa.securidlib.TokenInfo2;
import com.rsa.securidlib.android.storage.AppSettings;
import com.rsa.securidlib.android.storage.DeviceIdType;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.crypto.engine.CryptoProvider;

import java.util.HashMap;
import java.util.UUID;

public final class DeviceIdentifier implements TokenInfo2 {
    /**
     * Process-wide caches: once one of these is non-null, every instance returns it without asking
     * the platform again.
     */
    private static String buildSerial = null;
    private static String cachedDeviceId = null;
    private static String telephonyId = null;
    private static String wifiMac = null;
    /**
     * Per-instance resolver results; null means not yet resolved, so a null result is retried on
     * the next call.
     */
    private String androidId;
    public Context context = null;
    private String macAddress;
    private AppSettings settingsStore = null;
    private String serialNumber;

    /**
     * When context is null, every resolver skips its lookup and returns whatever its field already
     * holds.
     */
    public DeviceIdentifier(Context context) {
        this.context = context;
        this.settingsStore = AppSettings.getInstance(context);
    }

    private String resolveAndroidId() {
        if (this.androidId == null && this.context != null) {
            AppSettings appSettings = AppSettings.getInstance(this.context);
            // Version 0 uses only the stored slot or, on API 28 and below, the telephony device
            // ID; above API 28 a blank slot leaves the field null or blank.
            if (appSettings.getDeviceIdVersion() == 0) {
                this.androidId = this.settingsStore.getCachedDeviceId(DeviceIdType.IMEI);
                if (Build.VERSION.SDK_INT <= 28) {
                    String str2 = this.androidId;
                    if (str2 == null || str2.trim().equals("")) {
                        this.androidId = resolveTelephonyId();
                    }
                }
            } else {
                this.androidId = this.settingsStore.getCachedDeviceId(DeviceIdType.IMEI);
                String str3 = this.androidId;
                if (str3 == null || str3.trim().equals("")) {
                    String string = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
                    // The listed constant, null and blank are all treated as unusable and replaced
                    // by a fresh UUID.
                    if ("9774d56d682e549c".equals(string) || string == null || string.trim().equals("")) {
                        string = UUID.randomUUID().toString();
                    }
                    this.androidId = string;
                    // Storing the value makes the slot return it in later runs, so the UUID is
                    // generated only while the stored settings are empty.
                    this.settingsStore.setCachedDeviceId(DeviceIdType.IMEI, this.androidId);
                }
            }
        }
        return this.androidId;
    }

    /**
     * Reads TelephonyManager.getDeviceId once per process and fills the IMEI slot only when it is
     * empty, so a stored value is never overwritten.
     */
    private String resolveTelephonyId() {
        TelephonyManager telephonyManager;
        if (telephonyId == null && this.context != null && (telephonyManager = (TelephonyManager) this.context.getSystemService("phone")) != null) {
            // A RuntimeException such as SecurityException is swallowed; telephonyId stays null,
            // so the next call tries again.
            try {
                telephonyId = telephonyManager.getDeviceId();
                if (telephonyId != null) {
                    String cachedDeviceId2 = this.settingsStore.getCachedDeviceId(DeviceIdType.IMEI);
                    if (cachedDeviceId2 == null || cachedDeviceId2.equals("")) {
                        AppSettings appSettings = this.settingsStore;
                        int deviceIdType = DeviceIdType.IMEI;
                        appSettings.setCachedDeviceId(deviceIdType, telephonyId);
                    }
                }
            } catch (RuntimeException unused) {
            }
        }
        return telephonyId;
    }

    @Override // com.rsa.securidlib.TokenInfo2
    public final String getTokenType() {
        // Returns a 24-character uppercase hex string, taken from the static cache, then from the
        // "AppSetting_DevIDValue" preference, and otherwise built and stored.
        try {
            if (cachedDeviceId != null) {
                return cachedDeviceId;
            }
            SharedPreferences preferences = this.settingsStore.getPreferences();
            String string = preferences.getString("AppSetting_DevIDValue", "");
            if (string == null || string.equals("")) {
                // Twelve bytes are passed to CryptoProvider.erase before encoding; the string
                // reflects whatever that call leaves in the array.
                byte[] bArr = new byte[12];
                try {
                    CryptoProvider.getInstance().erase(bArr);
                    StringBuffer stringBuffer = new StringBuffer(24);
                    for (int i = 0; i < 12; i++) {
                        // Masking with 255 gives 0..255, and values below 16 get a leading zero so
                        // each byte takes two characters; byte 10 becomes "0a", later "0A", for 12
                        // × 2 = 24 characters.
                        int i2 = bArr[i] & 255;
                        if (i2 < 16) {
                            stringBuffer.append('0');
                        }
                        stringBuffer.append(Integer.toHexString(i2));
                    }
                    cachedDeviceId = stringBuffer.toString().toUpperCase();
                    AppSettings appSettings = this.settingsStore;
                    String str2 = cachedDeviceId;
                    if (str2 == null) {
                        str2 = "";
                    }
                    // commit writes synchronously, so the value is stored before it is returned
                    // and later processes reuse it instead of building a new one.
                    SharedPreferences.Editor editor = appSettings.getPreferences().edit();
                    editor.putString("AppSetting_DevIDValue", str2);
                    editor.commit();
                } catch (InvalidParameterException unused) {
                    throw new DeviceIDInaccessibleException();
                } catch (EncryptFailException unused2) {
                    throw new DeviceIDInaccessibleException();
                }
            } else {
                cachedDeviceId = string;
            }
            return cachedDeviceId;
        } catch (Throwable thrown) {
            // passes DeviceIDInaccessibleException on although the interface does not declare it
            throw sneakyThrow(thrown);
        }
    }

    @Override // com.rsa.securidlib.TokenInfo2
    public final String getSeed() {
        return "Android";
    }

    @Override // com.rsa.securidlib.TokenInfo2
    public final String getTokenId() {
        try {
            // Any Exception from the lookup is reported as null rather than thrown.
            return resolveAndroidId();
        } catch (Exception unused) {
            return null;
        }
    }

    @Override // com.rsa.securidlib.TokenInfo2
    public final String getDeviceId() {
        // Fixed string, identical for every device and instance.
        return "a01c4380-fc01-4df0-b113-7fb98ec74694";
    }

    @Override // com.rsa.securidlib.TokenInfo2
    public final String getDisplayName() {
        return "1.2";
    }

    @Override // com.rsa.securidlib.TokenInfo2
    public final HashMap getAttributes() {
        // Reads only the three stored slots and never queries the platform, so an entry is null
        // until a resolver has filled that slot.
        HashMap hashMap = new HashMap();
        String cachedDeviceId2 = this.settingsStore.getCachedDeviceId(DeviceIdType.IMEI);
        // Keys are the DeviceIdKey constants minus one, the same keys getExtraData uses.
        hashMap.put(new Integer(DeviceIdKey.secondaryKey - 1), cachedDeviceId2);
        String cachedDeviceId3 = this.settingsStore.getCachedDeviceId(DeviceIdType.MAC);
        hashMap.put(new Integer(DeviceIdKey.tertiaryKey - 1), cachedDeviceId3);
        String cachedDeviceId4 = this.settingsStore.getCachedDeviceId(DeviceIdType.HWSN);
        hashMap.put(new Integer(DeviceIdKey.macKey - 1), cachedDeviceId4);
        return hashMap;
    }

    @Override // com.rsa.securidlib.TokenInfo2
    public final HashMap getExtraData() {
        HashMap hashMap = new HashMap();
        // Unlike getTokenId, exceptions from resolveAndroidId propagate here.
        String tokenId = resolveAndroidId();
        Integer num = new Integer(DeviceIdKey.secondaryKey - 1);
        hashMap.put(num, tokenId);
        // Follows the same version split as resolveAndroidId, with Wi-Fi connection info as the
        // platform source.
        if (this.macAddress == null && this.context != null) {
            AppSettings appSettings = AppSettings.getInstance(this.context);
            if (appSettings.getDeviceIdVersion() == 0) {
                this.macAddress = this.settingsStore.getCachedDeviceId(DeviceIdType.MAC);
                String str = this.macAddress;
                if (str == null || str.trim().equals("")) {
                    // If WifiManager is null, wifiMac stays null and a later call tries again.
                    if (wifiMac == null && this.context != null) {
                        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService("wifi");
                        if (wifiManager != null) {
                            wifiMac = wifiManager.getConnectionInfo().getMacAddress();
                            String str2 = wifiMac;
                            if (str2 != null) {
                                String cachedDeviceId2 = this.settingsStore.getCachedDeviceId(DeviceIdType.MAC);
                                if (cachedDeviceId2 == null || cachedDeviceId2.equals("")) {
                                    this.settingsStore.setCachedDeviceId(DeviceIdType.MAC, str2);
                                }
                            }
                        }
                    }
                    this.macAddress = wifiMac;
                }
            } else {
                this.macAddress = this.settingsStore.getCachedDeviceId(DeviceIdType.MAC);
                String str3 = this.macAddress;
                if (str3 == null || str3.trim().equals("")) {
                    this.macAddress = UUID.randomUUID().toString();
                    this.settingsStore.setCachedDeviceId(DeviceIdType.MAC, this.macAddress);
                }
            }
        }
        String str4 = this.macAddress;
        String cachedDeviceId3 = this.settingsStore.getCachedDeviceId(DeviceIdType.MAC);
        String macValue = null;
        // The MAC is reported only when it matches the stored slot or either side is null or
        // empty; a field of "A" with a stored "B" puts null in the map.
        if (str4 == null || cachedDeviceId3 == null || str4.equals("") || cachedDeviceId3.equals("") || str4.equals(cachedDeviceId3)) {
            macValue = str4;
        }
        hashMap.put(new Integer(DeviceIdKey.tertiaryKey - 1), macValue);
        // Mirrors the MAC block, using Build.SERIAL on version 0 and a stored UUID otherwise.
        if (this.serialNumber == null && this.context != null) {
            AppSettings appSettings2 = AppSettings.getInstance(this.context);
            if (appSettings2.getDeviceIdVersion() == 0) {
                this.serialNumber = this.settingsStore.getCachedDeviceId(DeviceIdType.HWSN);
                String str5 = this.serialNumber;
                if (str5 == null || str5.trim().equals("")) {
                    // The assignment inside the condition reads Build.SERIAL only while
                    // buildSerial is null; a null Build.SERIAL skips storing.
                    if (buildSerial == null && this.context != null && (buildSerial = Build.SERIAL) != null) {
                        // On API 26 and above an "unknown" or blank value triggers
                        // Build.getSerial; a SecurityException keeps the earlier value.
                        if (("unknown".equalsIgnoreCase(buildSerial) || buildSerial.trim().equals("")) && Build.VERSION.SDK_INT >= 26) {
                            try {
                                buildSerial = Build.getSerial();
                            } catch (SecurityException unused) {
                            }
                        }
                        // Whatever buildSerial holds, even "unknown", fills the HWSN slot if that
                        // slot is empty.
                        String cachedDeviceId4 = this.settingsStore.getCachedDeviceId(DeviceIdType.HWSN);
                        if (cachedDeviceId4 == null || cachedDeviceId4.equals("")) {
                            AppSettings appSettings3 = this.settingsStore;
                            int deviceIdType = DeviceIdType.HWSN;
                            appSettings3.setCachedDeviceId(deviceIdType, buildSerial);
                        }
                    }
                    this.serialNumber = buildSerial;
                }
            } else {
                this.serialNumber = this.settingsStore.getCachedDeviceId(DeviceIdType.HWSN);
                String str6 = this.serialNumber;
                if (str6 == null || str6.trim().equals("")) {
                    this.serialNumber = UUID.randomUUID().toString();
                    this.settingsStore.setCachedDeviceId(DeviceIdType.HWSN, this.serialNumber);
                }
            }
        }
        // serialNumber can still be null here on version 0 or with a null context.
        hashMap.put(new Integer(DeviceIdKey.macKey - 1), this.serialNumber);
        return hashMap;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
