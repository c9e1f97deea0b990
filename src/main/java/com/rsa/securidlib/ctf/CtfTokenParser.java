/*
 * Imports a CTF token. It builds a CtfRecord from the string and password, then reads the
 * password-lock and device-lock flags from payload fields F1 and F2. It checks the device binding,
 * a salted password hash stored in F4, and a MAC over everything before F19, and only then
 * decrypts the payload. The 16 bytes of F5, the padded device serial and the plain password feed
 * the hash, the MAC key and the payload decryption, and a finally block wipes them whether or not
 * a check throws. Token attributes are then read from the record, the expiry date is enforced, the
 * seed is sealed, and the TokenRecord goes to the token store before it is returned.
 */
package com.rsa.securidlib.ctf;

import android.text.TextUtils;

import com.rsa.crypto.MacGenerator;
import com.rsa.securidlib.TokenInfo2;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.crypto.engine.CryptoBackend;
import com.rsa.securidlib.crypto.engine.CryptoProvider;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.tokenstorage.TokenRecord;
import com.rsa.securidlib.tokenstorage.TokenVisitor;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Parses a CTF file and provides access to its data.
 * 
 * 
 */
public class CtfTokenParser extends BaseTokenParser {

    private static final String className = "com.rsa.securidlib.ctf.c";
    
    public CtfTokenParser(TokenInfo2 settings,
            CryptoBackend cryptoConfig,
            TokenVisitor tokenStore) throws InvalidParameterException {

        super(settings, cryptoConfig, tokenStore);

        DebugLog.getInstance();
    }

    @Override
    public final TokenRecord parse(String preDecodedString,
            SealedSecret inPassword) throws DecryptFailException,
            DeviceIDInaccessibleException, InvalidDeviceBindingException,
            InvalidParameterException, TokenImportFailureException {

        // The CTF string is required.
        if (preDecodedString == null) {
            throw new InvalidParameterException();
        }

        CtfRecord record;

        try {
            // An encoding failure while building the record is reported as
            // InvalidCtfFormatException rather than passed on as an UnsupportedEncodingException.
            record = new CtfRecord(preDecodedString, inPassword, settings);
        } catch (UnsupportedEncodingException e) {
            throw new InvalidCtfFormatException();
        }

        boolean isPasswordFlagSet = false;
        byte[] propertiesF1FieldData = record.payload;
        // readField reads the single byte at the field's offset (F1 starts at sizes[0]). Only an
        // integer value of exactly 1 sets the flag. A non-numeric value makes Integer.valueOf
        // throw NumberFormatException, which is not caught here.
        String property = SegmentReader.readField(propertiesF1FieldData, 1);
        int intProperty = Integer.valueOf(property.toString());
        isPasswordFlagSet = (1 == intProperty);
        boolean isDeviceFlagSet = false;

        propertiesF1FieldData = record.payload;
        property = SegmentReader.readField(propertiesF1FieldData, 2);
        intProperty = Integer.valueOf(property.toString());
        isDeviceFlagSet = (1 == intProperty);

        byte[] b = null;
        byte[] ux = null;
        byte[] phrase2 = null;
        String sDeviceSerial = "";

        try {
            // The 16 bytes at F5 are the first argument to checkDevice, hashWithSalt, decryptBlock
            // and decryptPayload below. The outer finally wipes this copy.
            b = new byte[16];
            System.arraycopy(record.payload,
                    SegmentReader.fieldOffset(5), b, 0, 16);

            DebugLog.getInstance();
            DebugLog.getInstance();
            DebugLog.getInstance();
            DebugLog.getInstance();

            inPassword.getPlainData();

            // When Device Lock flag is set - Match the serial number

            if (isDeviceFlagSet) {
                // With the device lock set, the F5 bytes must match this device. matchedDeviceId
                // then becomes the serial used in key derivation and stored in the TokenRecord.
                // Without the lock the serial stays empty, and the empty string is what gets
                // padded.
                if (!record.checkDevice(b)) {
                    throw new InvalidDeviceBindingException();
                }
                sDeviceSerial = record.matchedDeviceId;
                DebugLog.getInstance();
            }
            ux = CtfUtil.toPaddedSerial(sDeviceSerial);

            // When Password Lock flag is set - match the password
            if (isPasswordFlagSet) {
                // Unseal the password, hash it and compare with
                // the stored password hash
                phrase2 = inPassword.getPlainData();
                // When the password lock is set, a missing or empty password fails before any
                // hashing. When the lock is off, phrase2 stays null and is passed as null to the
                // decryption calls below.
                if (phrase2 == null || phrase2.length == 0) {
                    throw new CtfPasswordIncorrectException();
                }
                DebugLog.getInstance();

                DebugLog.getInstance();

                byte[] dataPasswordHash = null;
                byte[] tempArray = null;
                try {
                    // The hash of the F5 bytes, the password and the padded serial is compared
                    // with the 32 bytes stored at F4. Arrays.equals also fails if the computed
                    // hash has a different length.
                    dataPasswordHash = CtfUtil.hashWithSalt(b,
                            phrase2, ux);

                    DebugLog.getInstance();
                    DebugLog.getInstance();

                    tempArray = new byte[32];
                    System.arraycopy(record.payload,
                            SegmentReader.fieldOffset(4), tempArray, 0, 32);

                    DebugLog.getInstance();
                    DebugLog.getInstance();
                    
                    if (!Arrays.equals(tempArray, dataPasswordHash)) {
                        throw new CtfPasswordIncorrectException();
                    }
                } finally {
                    // wipe it, so it goes away.
                    try {
                        // Both hash copies are wiped even when the comparison throws. A failure
                        // while wiping is swallowed, so the password exception is the one that
                        // propagates.
                        if (dataPasswordHash != null) {
                            SealedSecret.wipeAll(dataPasswordHash);
                        }
                        if (tempArray != null) {
                            SealedSecret.wipeAll(tempArray);
                        }
                    } catch (EncryptFailException e) {
                    }
                }
            }

            // Validate the typo checksum
            byte[] macKeyA = null;
            byte[] deviceMac = null;
            byte[] tokenDeviceMac = null;
            try {
                // decrypt with key A
                macKeyA = CtfUtil.decryptBlock(
                        CtfConstants.keyA, b, phrase2, ux);

                // Key A is decrypted with the same F5 bytes, password and serial to give the MAC
                // key. The typo check therefore also depends on those three inputs.
                new StringBuilder("validateTypoChecksum macKey = ").append(macKeyA != null);
                DebugLog.getInstance();
                DebugLog.getInstance();

                // MAC over everything before field F19
                int macLength = SegmentReader.headerLength() + 176;
                // macLength is the header (F0 to F5) plus 176 body bytes, the same position
                // fieldOffset(19) returns, so the MAC covers everything before F19. A shorter
                // payload is rejected before arraycopy could throw.
                byte[] payload = record.payload;
                if (payload == null || payload.length < macLength) {
                    throw new InvalidParameterException();
                }
                MacGenerator macGenerator = new MacGenerator();
                byte[] macInput = new byte[macLength];
                System.arraycopy(payload, 0, macInput, 0, macLength);
                deviceMac = macGenerator.generate(macInput, macKeyA);

                DebugLog.getInstance();
                DebugLog.getInstance();

                // F19 holds the stored 32-byte MAC. Any difference from the computed MAC raises
                // CtfTypoChecksumException.
                tokenDeviceMac = new byte[32];
                System.arraycopy(record.payload,
                        SegmentReader.fieldOffset(19), tokenDeviceMac, 0,
                        32);
                DebugLog.getInstance();
                DebugLog.getInstance();
                if (!Arrays.equals(deviceMac, tokenDeviceMac)) {
                    throw new CtfTypoChecksumException();
                }
            } finally {
                try {
                    // The MAC key and both MAC copies are wiped on every path. Any exception from
                    // wiping is ignored.
                    if (macKeyA != null) {
                        SealedSecret.wipeAll(macKeyA);
                    }
                    if (deviceMac != null) {
                        SealedSecret.wipeAll(deviceMac);
                    }
                    if (tokenDeviceMac != null) {
                        SealedSecret.wipeAll(tokenDeviceMac);
                    }
                } catch (Exception e) {
                }
            }
            // The payload is decrypted only after every enabled check has passed, with the same
            // inputs that the outer finally wipes next.
            record.data = record.decryptPayload(b, phrase2, ux);
        } finally {
            // Wipes the password, F5 and serial buffers on success or failure. This runs before
            // the attribute reads below, which use only the record.
            try {
                if (phrase2 != null) {
                    SealedSecret.wipeAll(phrase2);
                }
                if (b != null) {
                    SealedSecret.wipeAll(b);
                }
                if (ux != null) {
                    SealedSecret.wipeAll(ux);
                }
            } catch (EncryptFailException e) {
            }
        }

        // These values are passed to the TokenRecord constructor by position, so the order of that
        // argument list must follow these local names as they stand.
        String tokenSerialNumber = record.getTokenSerial();
        int versionLadder = record.getVersionFlag();
        int flags = record.getFlag();
        int pinType = record.getVariant();
        int paddingLength = record.getTokenType();
        int pinMinLength = record.getSpecialCode();
        long issueDate = record.getIssueTime();
        long seedDate = record.getSeedTime();
        long deathDate = record.getUnlockTime();
        int checkNybble = record.getCheckByte();
        String label = record.getLabel();
        DebugLog.getInstance();
        DebugLog.isDebug();

        // validate the label is within the allowed length
        if (!TextUtils.isEmpty(label)
                && label.length() > 32) {
            label = label.substring(0, 32);
        }

        // validate the death date.
        final Calendar now = new GregorianCalendar();

        now.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        // A death date of 0 means no expiry. Any later date already passed rejects the token.
        // getTimeInMillis is the same instant in any zone, so setting the zone does not change the
        // comparison.
        if ((deathDate != 0L) && (now.getTimeInMillis() > deathDate)) {
            throw new CtfExpiredDeathDateException();
        }

        // The crypto provider is given this parser's backend only when it is not yet ready, so an
        // existing backend is kept. An initialisation failure is swallowed here.
        CryptoProvider cp = CryptoProvider.getInstance();//Lazy init of crypto
        if (!cp.isReady()) {
            try {
                cp.setBackend(cryptoConfig);
            } catch (CryptoInitializationException e) {}
        }
        byte[] seedBytes = null;
        SealedSecret sealedSeed;
        try {
            // The plain seed is sealed and then wiped in finally. A failure while sealing becomes
            // TokenImportFailureException.
            seedBytes = record.getSeedBytes();
            sealedSeed = new SealedSecret(
                    seedBytes);
            DebugLog.getInstance();
            DebugLog.getInstance();
        } catch (EncryptFailException e) {
            throw new TokenImportFailureException();
        } finally {
            try {
                if (seedBytes != null) {
                    SealedSecret.wipeAll(seedBytes);
                }
            } catch (EncryptFailException ex) {
            }
        }
        // The two trailing arguments are fixed at 0 and 0L for this format.
        TokenRecord rc = new TokenRecord(
                sealedSeed,
                label, tokenSerialNumber, issueDate, seedDate, pinType,
                pinMinLength, flags, paddingLength, sDeviceSerial,
                versionLadder, checkNybble,
                0, 0L);

        // The store accepts the record before it is returned to the caller.
        tokenStore.accept(rc);
        return rc;
    }
}
