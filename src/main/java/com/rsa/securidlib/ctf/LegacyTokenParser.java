/*
 * Imports a legacy-format token. It wraps the string and password in a CtfToken and reads the 12
 * serial characters after the first byte. It decodes option values from bits of the token's flag
 * vector and requires a device match. It then derives and seals the seed, checks the password flag
 * (bit 129), and gives the resulting TokenRecord to the token store. The password-flag check comes
 * after the seed has been derived and sealed.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.TokenInfo2;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.crypto.engine.CryptoBackend;
import com.rsa.securidlib.crypto.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenRecord;
import com.rsa.securidlib.tokenstorage.TokenVisitor;

import support.text.format.util.MessageUtils;

public class LegacyTokenParser extends BaseTokenParser {

    private static final String className = "com.rsa.securidlib.ctf.h";

    public LegacyTokenParser(final TokenInfo2 settings,
            final CryptoBackend cryptoConfig,
            final TokenVisitor tokenStore) throws InvalidParameterException {

        super(settings, cryptoConfig, tokenStore);
    }

    /**
     * Processes a legacy CTF file to provide access to its data.
     * 
     * @param tokenBytes
     *            Contents of a CTF file.
     * @throws DeviceIDInaccessibleException
     * @throws InvalidDeviceBindingException
     * @throws InvalidParameterException
     * @throws TokenImportFailureException
     * @throws UnsupportedTokenFormatException
     */
    @Override
    public final TokenRecord parse(final String tokenBytes, final SealedSecret password) throws DeviceIDInaccessibleException,
            InvalidDeviceBindingException, InvalidParameterException,
            TokenImportFailureException, UnsupportedTokenFormatException {

        String cardSerial;

        int flag = 1;
        int dancing = 9;
        int formatCode = 6;
        boolean PASSWDflag;

        long ccardSerial;

        if (tokenBytes == null) {
            throw new InvalidParameterException();
        }

        CtfToken legacyCtf = new CtfToken(tokenBytes, password, settings);

        // Serial number characters follow the first byte
        cardSerial = "";
        // Bytes 1 to 12 are each cast to char and appended in order; for example, twelve ASCII
        // digit bytes give a 12-digit serial string.
        for (int k = 0; k < 12; ++k) {
            cardSerial = MessageUtils.newBuilder(cardSerial).append((char) legacyCtf.ctfBytes[k + 1]).toString();
        }

        ccardSerial = legacyCtf.getSerialNumber();

        // Bits 135, 136 and 137 form a three-bit value added to 1, giving a range of 1 to 8; for
        // example, set, clear, set gives 1 + 4 + 1 = 6.
        flag = 1;
        if (legacyCtf.flags.bits[135]) {
            flag += 4;
        }
        if (legacyCtf.flags.bits[136]) {
            flag += 2;
        }
        if (legacyCtf.flags.bits[137]) {
            flag += 1;
        }

        // Duration
        int duration = (legacyCtf.flags.bits[142] ? 2
                : 0);
        // Bits 142 and 143 form a two-bit code: 0 maps to 30, 1 to 60, 2 to 90, and 3 (both bits
        // set) falls to the default and gives 0.
        duration += legacyCtf.flags.bits[143] ? 1 : 0;
        switch (duration) {
            case 0:
                duration = 30;
                break;
            case 1:
                duration = 60;
                break;
            case 2:
                duration = 90;
                break;
            default:
                duration = 0;
        }

        // Dancing
        dancing = legacyCtf.flags.bits[134] ? 0 : 9;

        // Bit 141 takes priority over bit 139: with 141 set the result is 32, otherwise 139 set
        // gives 33, and neither gives 31.
        formatCode = legacyCtf.flags.bits[141] ? 32 : legacyCtf.flags.bits[139] ? 33
                : 31;

        PASSWDflag = legacyCtf.flags.bits[129];

        // Legacy Device Binding
        if (!legacyCtf.matchesDevice()) {
            // A token bound to another device is rejected before any key is derived. matchedId is
            // read only after this check succeeds.
            throw new InvalidDeviceBindingException();
        }

        final String deviceSerial = legacyCtf.matchedId;

        CryptoProvider cp = CryptoProvider.getInstance();//Lazy init of crypto
        if (!cp.isReady()) {
            try {
                // An existing provider backend is kept, and an initialisation failure is ignored
                // here.
                cp.setBackend(cryptoConfig);
            } catch (CryptoInitializationException e) {}
        }
        byte[] seedBytes = null;
        SealedSecret sealedSeed;
        try {
            // The derived seed is sealed and its plain bytes are wiped in finally, even when
            // sealing fails.
            seedBytes = legacyCtf.deriveKey();
            sealedSeed = new SealedSecret(seedBytes);
        } catch (EncryptFailException e) {
            throw new TokenImportFailureException();
        } finally {
            if (seedBytes != null) {
                try {
                    SealedSecret.wipeAll(seedBytes);
                } catch (EncryptFailException e) {
                }
            }
        }
        // A token whose bit 129 is clear is rejected as unsupported. This check runs after the
        // sealing step above.
        if (!PASSWDflag) {
            throw new UnsupportedTokenFormatException();
        }

        // The label is empty for this format. The numeric serial and the decoded values are passed
        // by position.
        TokenRecord rc = new TokenRecord(sealedSeed, "", cardSerial,
                ccardSerial, flag, duration, dancing, formatCode, deviceSerial);
        tokenStore.accept(rc);
        return rc;
    }
}
