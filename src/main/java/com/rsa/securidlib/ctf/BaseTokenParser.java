/*
 * Holds the three collaborators that the token parsers here need, and refuses to be built unless
 * all three are present. Subclasses implement parse, which turns CTF text plus a sealed password
 * into a TokenRecord. The constructor checks settings first, then the crypto backend and the token
 * store. It keeps them in package-visible fields that subclass parse methods read directly.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.TokenInfo2;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.crypto.engine.CryptoBackend;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenRecord;
import com.rsa.securidlib.tokenstorage.TokenVisitor;

public abstract class BaseTokenParser {

    /**
     * Used by the subclasses shown: settings is passed to the record constructors, cryptoConfig
     * sets up the CryptoProvider when it is not ready, and tokenStore receives each finished
     * TokenRecord.
     */
    TokenInfo2 settings;
    CryptoBackend cryptoConfig;
    TokenVisitor tokenStore;

    public BaseTokenParser(final TokenInfo2 settings,
            final CryptoBackend cryptoConfig,
            final TokenVisitor tokenStore) throws InvalidParameterException {

        // A null settings fails here and a null backend or store fails in the inner branch, so one
        // exception type covers all three cases and no field is assigned when construction fails.
        if (settings != null) {
            DebugLog.getInstance();
            DebugLog.isDebug();

            if (cryptoConfig != null && tokenStore != null) {
                this.settings = settings;
                this.cryptoConfig = cryptoConfig;
                this.tokenStore = tokenStore;
            } else {
                throw new InvalidParameterException();
            }
        } else {
            throw new InvalidParameterException();
        }
    }

    /**
     * Processes a CTF file to provide access to its data.
     * 
     * @param ctfLines
     *            Contents of a CTF file.
     * @param inputString
     *            Password to unlock the CTF file.
     * @throws DecryptFailException
     * @throws DeviceIDInaccessibleException
     * @throws InvalidDeviceBindingException
     * @throws InvalidParameterException
     * @throws TokenImportFailureException
     * @throws UnsupportedTokenFormatException
     */
    public abstract TokenRecord parse(final String ctfLines,
            final SealedSecret inputString) throws DecryptFailException,
            DeviceIDInaccessibleException, InvalidDeviceBindingException,
            InvalidParameterException, TokenImportFailureException,
            UnsupportedTokenFormatException;

}
