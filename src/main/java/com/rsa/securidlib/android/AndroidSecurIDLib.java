package com.rsa.securidlib.android;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.provision.CtkipImporter;
import com.rsa.ctkip.provision.ProvisionCrypto;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.TransactionSignature;
import com.rsa.securidlib.android.crypto.AesMode;
import com.rsa.securidlib.android.crypto.PaddingMode;
import com.rsa.securidlib.android.crypto.FipsCryptoProvider;
import com.rsa.securidlib.android.crypto.aes.AesCipherFactory;
import com.rsa.securidlib.android.crypto.engine.CipherCodec;
import com.rsa.securidlib.android.crypto.keystore.SecretStore;
import com.rsa.securidlib.android.device.DeviceIdentifier;
import com.rsa.securidlib.android.net.HttpConnection;
import com.rsa.securidlib.android.storage.SecureDatabase;
import com.rsa.securidlib.android.storage.SqlTokenStore;
import com.rsa.securidlib.android.util.Base64Codec;
import com.rsa.securidlib.android.support.RuntimeGuard;
import com.rsa.securidlib.android.transaction.TransactionParser;
import com.rsa.securidlib.android.xml.XmlDocument;
import com.rsa.securidlib.ctf.CtfVersionDetector;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPasswordException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.StorageInitializationException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.crypto.engine.CryptoProvider;
import com.rsa.securidlib.sdtid.TokenImporter;
import com.rsa.securidlib.crypto.TokenSigner;
import com.rsa.securidlib.SecurIdManager;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenRecord;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * <h1>SecurID software token library for Android</h1>
 *
 * <p>
 * The {@link AndroidSecurIDLib} class provides the methods required to import, store and delete
 * tokens, to generate One-Time Passcodes (OTP) and to sign transactions.
 * </p>
 *
 * <p>
 * Call clearPasswordKey() when done to clear the cached key material.
 * </p>
 *
 * <p>
 * Example usage from a single application thread:
 * 
 * <pre>
 * class Example {
 * 	private byte[] userPassword = USER_PASSWORD.getBytes();
 * 
 *         ...
 * 	public void doLibraryStuff(Context context)
 * 	{
 * 		AndroidSecurIDLib lib = new AndroidSecurIDLib(context, userPassword);
 * 
 * 		String serialNumber = "123456789012";
 * 		byte[] pin = PIN.getBytes();
 * 		try {
 * 			lib.getTokenSignatureCount(serialNumber);
 * 			Otp genOtp = lib.getOtp(serialNumber, pin);
 * 		} catch (InvalidPinLengthException pw) {
 * 		} finally {
 * 			Arrays.fill(pin, (byte) 0);
 * 		}
 * 	}
 * }
 * </pre>
 * 
 */
public final class AndroidSecurIDLib
{

    /**
     * Instance methods synchronize on this object only, while tokenManager comes from a
     * process-wide singleton, so two instances do not serialize against each other.
     */
    private static final String CLASS_NAME = AndroidSecurIDLib.class.getName();
    private Context context;
    private FipsCryptoProvider cipher;
    private DeviceIdentifier deviceIdProvider;
    private TokenFormatValidator storageHelper;
    private SecurIdManager tokenManager;
    
    /** Major library version number */
    public static final int MAJOR_VERSION = 2;
    /** Minor library version number */
    public static final int MINOR_VERSION = 8;
    /** Patch library version number */
    public static final int PATCH_VERSION = 0;
    /** Maximum length of a token file path */
    public static final int SECURIDLIB_MAX_FILEPATH_LEN = 256;
    /** Maximum number of tokens managed by the library */
    public static final int SECURIDLIB_MAX_TOKEN_COUNT = 10;

    /**
     * Constructor for AndroidSecurIDLib class with default password. Multiple AndroidSecurIDLib
     * objects can exist at the same time and share the same token storage.
     * 
     * @param ct The Context of the application.
     * @throws SecurIDLibException if the library could not be initialized
     */
    public AndroidSecurIDLib(Context ct) throws SecurIDLibException
    {
        // A null array goes through decodeBytes and becomes a null password, which
        // SecureDatabase.initWithPassword receives as the default.
        this(ct, decodeBytes(null));
    }

    /**
     * Constructor for AndroidSecurIDLib class with user specified password. Multiple
     * AndroidSecurIDLib objects can exist at the same time and share the same token storage.
     *
     * @param ct The Context of the application.
     * @param pwd Password protecting the stored tokens; may be null or empty.
     * @throws InvalidParameterException
     * @throws SecurIDLibException if the library could not be initialized
     */
    public AndroidSecurIDLib(Context ct, byte[] pwd) throws SecurIDLibException
    {
        // Null and empty arrays both become null, the same as the one-argument constructor; the
        // string constructor receives the encoded form.
        this(ct, decodeBytes(pwd));
    }
    
    /**
     * Constructor for AndroidSecurIDLib class with an already encoded password.
     *
     * @param ct The Context of the application.
     * @param password encoded password, or null for the default password
     * @throws SecurIDLibException if the library could not be initialized
     */
    public AndroidSecurIDLib(Context ct, String password) throws SecurIDLibException
    {
        // Throw InvalidParameterException if null arguments
        if (ct == null)
        {
            throw new InvalidParameterException();
        }

        this.context = ct;
        this.deviceIdProvider = new DeviceIdentifier(this.context);
        this.storageHelper = new TokenFormatValidator(this.context);
        this.cipher = new FipsCryptoProvider(
                this.context, 
                this.deviceIdProvider, 
                AesMode.CBC, 
                PaddingMode.PKCS5Padding);

        // The crypto backend is installed only while CryptoProvider is not ready, so the first
        // instance's FipsCryptoProvider stays in place for the process and later instances never
        // replace it.
        CryptoProvider crypto = CryptoProvider.getInstance();
        if (!crypto.isReady())
        {
            crypto.setBackend(this.cipher);
        }

        // Database functions
        SqlTokenStore dbHelper = new SqlTokenStore(ct);
        
        SecureDatabase.initWithPassword(password, ct);
        
        tokenManager = SecurIdManager.getInstance();
        if (tokenManager == null)
        {
            throw new SecurIDLibException();
        }

        if (dbHelper == tokenManager.tokenStore)
        {
            throw new StorageInitializationException();
        }
        else if (tokenManager.tokenStore == null)
        {
            // Only the first instance installs its SqlTokenStore on the shared SecurIdManager;
            // later instances reuse that store, which is how several objects share one token
            // storage.
            tokenManager.tokenStore = dbHelper;
        }
    }

    /*
     * Generate the current or the next tokencode of a token.
     */
    private Otp generateOtp(String serialNumber, byte[] pin, boolean nextToken)
            throws SecurIDLibException
    {
        // The serial number must be 1 to 12 characters; the PIN may be empty but not null.
        if ((serialNumber == null) ||
            (pin == null) ||
            (serialNumber.length() == 0) ||
            serialNumber.length() > 12)
        {
            throw new InvalidParameterException();
        }

        if (tokenManager == null)
        {
            throw new SecurIDLibException();
        }

        Otp genOtp;
        RuntimeGuard.check();
        RuntimeGuard.check();
        
        SealedSecret passwordInt = new SealedSecret(pin);
        // After this call the caller's pin array has been passed to wipeAll, so callers must not
        // reuse its contents.
        SealedSecret.wipeAll(pin);
        
        SecureDatabase.initCachedKey(this.context);
        TokenMetadata clientToken = tokenManager.getTokenMetadata(serialNumber);
        
        if (clientToken != null)
        {
            // Looking ahead one interval makes getNextOtp refuse a code that would fall after
            // expiry; with an interval of 60 the check uses now plus 60000 ms, while getOtp checks
            // against now alone.
            long lookAhead = nextToken ? (clientToken.getInterval() * 1000L) : 0L;
            if (clientToken.isTokenExpired(System.currentTimeMillis() + lookAhead))
            {
                // The cached key is cleared here because the normal path only clears it after
                // generation.
                SecureDatabase.clearCachedKey();
                throw new ExpiredTokenException();
            }
        }
        
        // Generate token code.
        genOtp = tokenManager.getOtp(
                serialNumber, 
                passwordInt, 
                System.currentTimeMillis(), 
                nextToken);
        
        passwordInt.destroy();
        SecureDatabase.clearCachedKey();

        return genOtp;
    }

    private static String decodeBytes(byte[] credentials)
    {
        // Null and zero-length input both map to null, so an empty password opens the same storage
        // as the default-password constructor; any other array is passed through
        // Base64Codec.encode.
        return ((credentials == null) || (credentials.length <= 0)) ? null : Base64Codec.encode(credentials);
    }

    /*
     * Checks if the total number of tokens managed by the library has reached its maximum.
     */
    private boolean isTokenLimitReached() throws SecurIDLibException
    {
        int nToken = 0;

        // Count the stored tokens
        for (Enumeration<TokenMetadata> tktList = this.getTokenList(); tktList.hasMoreElements();)
        {
            tktList.nextElement();
            ++nToken;
        }
        // Compare against maximum
        return (nToken >= SECURIDLIB_MAX_TOKEN_COUNT);
    }

    /*
     * Read XML document from file as array of bytes.
     */
    private static byte[] readFileBytes(String path, String encoding) throws TokenImportFailureException
    {
        StringBuilder strBuf = new StringBuilder("");
        FileInputStream inStrm;
        try
        {
            inStrm = new FileInputStream(path);
            try
            {
                BufferedReader inBuf;
                if (encoding.equals(""))
                {
                    inBuf = new BufferedReader(new InputStreamReader(inStrm));
                }
                else
                {
                    inBuf = new BufferedReader(new InputStreamReader(inStrm, encoding));
                }
                // Lines are rejoined with "\n", so CRLF endings become LF and the result always
                // ends in a newline.
                for (String buf; ((buf = inBuf.readLine()) != null);)
                {
                    strBuf.append(buf);
                    strBuf.append("\n");
                }
            }
            finally
            {
                inStrm.close();
            }
        }
        catch (IOException ioe)
        {
            // Catch IOException, throw library exception
            throw new TokenImportFailureException();
        }
        byte[] tdpbuf;
        try
        {
            tdpbuf = strBuf.toString().getBytes(encoding);
        }
        catch (UnsupportedEncodingException ce)
        {
            tdpbuf = strBuf.toString().getBytes();
        }

        return tdpbuf;
    }

    /**
     * Delete all stored tokens, clear the cached keys and replace the stored key material.
     * 
     * @param ct The Context where application preferences are available.
     * @throws InvalidParameterException
     * @throws DatabaseException
     * @throws DecryptFailException
     */
    public static synchronized void reset(Context ct)
            throws DatabaseException, DecryptFailException, DeviceIDInaccessibleException,
            InvalidParameterException
    {
        SQLiteDatabase database;
        
        // Database functions
        SqlTokenStore dbHelper = new SqlTokenStore(ct);

        // A static synchronized method locks the class object, not instances, so this inner lock
        // on SecureDatabase.class is what orders the wipe against other code that locks that
        // class.
        synchronized (SecureDatabase.class)
        {
            try
            {
                if (dbHelper.helper == null)
                {
                    throw new DatabaseException();
                }

                dbHelper.database = dbHelper.helper.getWritableDatabase();
                if (dbHelper.database == null)
                {
                    throw new DatabaseException();
                }
                
                // Select and delete all rows from the database file.
                dbHelper.database.delete("tokens", null, null);

                // Verify the physical database was emptied.
                dbHelper.cursor = dbHelper.database.query(
                        "tokens", 
                        null, 
                        null, 
                        null, 
                        null, 
                        null,
                        null);
                // A null cursor or any row remaining after the delete means the table was not
                // emptied, and the key material is left untouched.
                if ((null == dbHelper.cursor) || (!(0 == dbHelper.cursor.getCount())))
                {
                    throw new DatabaseException();
                }
            }
            catch (SQLException e)
            {
                throw new DatabaseException();
            }
            finally
            {
                // The cursor is released and the helper closed on every path, including the
                // failure paths above.
                dbHelper.releaseCursor();
                if (dbHelper.helper != null)
                {
                    dbHelper.helper.close();
                }
            }
        }
        
        SecureDatabase db = new SecureDatabase(ct);
        // Keys are cleared only after the table is empty; clearing then generating leaves the
        // store with fresh key material and no tokens encrypted under the old one.
        SecureDatabase.clearCachedKey();
        SecureDatabase.clearSessionKey();
        SecretStore keyProvider = db.selectKeyProvider();
        
        database = db.databaseHelper.getWritableDatabase();
        keyProvider.clear(database);
        // Generate a fresh key
        keyProvider.generate(database);
    }
    
    /**
     * Wipes the cached session key kept in memory.
     */
    public final synchronized void clearPasswordKey()
    {
        SecureDatabase.clearSessionKey();
    }
    
    /**
     * Delete token from the library.
     * 
     * @param serialNumber token identifier
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized void deleteToken(String serialNumber) throws SecurIDLibException
    {
        if ((serialNumber == null) || (serialNumber.length() <= 0) || (serialNumber.length() > 12))
        {
            throw new InvalidParameterException();
        }
        else if (tokenManager == null)
        {
            throw new SecurIDLibException();
        }
        // checkDatabase runs before the store is touched, so storage errors surface before any
        // delete.
        tokenManager.checkDatabase();
        SecurIdManager.requireNonEmpty(serialNumber);
        tokenManager.tokenStore.deleteToken(serialNumber);
    }

    /**
     * Disable token.
     * 
     * @param serialNumber token identifier
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized void disableToken(String serialNumber) throws SecurIDLibException
    {
        if ((serialNumber == null) || (serialNumber.length() == 0) || (serialNumber.length() > 12))
        {
            throw new InvalidParameterException();
        }
        
        if (tokenManager == null)
        {
            throw new SecurIDLibException();
        }

        SecurIdManager.requireNonEmpty(serialNumber);
        tokenManager.checkDatabase();
        TokenRecord token = tokenManager.getToken(serialNumber);
        if (token == null)
        {
            throw new TokenNotFoundException();
        }
        // The flag change lives only in the loaded record until updateToken writes it back.
        token.metadata.setDisabled(1);
        tokenManager.tokenStore.updateToken(serialNumber, token);
    }

    /**
     * Sign specified data.
     * 
     * @param serialNumber token identifier
     * @param pin user PIN used to authorize operations
     * @param inputData data to be signed
     * @return signed data
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized TransactionSignature generateSignature(
            String serialNumber,
            byte[] pin,
            byte[] inputData) throws SecurIDLibException
    {
        TransactionSignature result = null;
        SealedSecret passwordInt = null;
        try
        {
            if (tokenManager == null)
            {
                throw new SecurIDLibException();
            }

            passwordInt = new SealedSecret(pin);
            SealedSecret.wipeAll(pin);
            result = tokenManager.generateSignature(serialNumber, passwordInt, inputData);
        }
        catch (TransactionSigningException tse)
        {
            // Signing failures reach callers as InvalidTokenOperationException, not
            // TransactionSigningException.
            throw new InvalidTokenOperationException();
        }
        catch (TokenNotFoundException e)
        {
            throw new TokenNotFoundException();
        }
        finally
        {
            // The sealed PIN is destroyed on success and on every exception path.
            if (passwordInt != null)
            {
                passwordInt.destroy();
            }
        }
        return result;
    }

    /**
     * Sign specified data.
     * 
     * @param pin user PIN used to authorize operations
     * @param inputData data to be signed
     * @return signed data
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized TransactionSignature generateSignatureForTdp(
            byte[] pin,
            byte[] inputData) throws SecurIDLibException
    {
        TransactionSignature result = null;
        SealedSecret passwordInt = null;
        // The PIN is sealed before the try so the finally block destroys it even when tokenManager
        // is null.
        passwordInt = new SealedSecret(pin);
        SealedSecret.wipeAll(pin);

        try
        {
            if (tokenManager == null)
            {
                throw new SecurIDLibException();
            }

            TransactionParser tdpParser = new TransactionParser(inputData);
            // This is set before validate() so validation runs with it off.
            tdpParser.verifyPending = false;
            tdpParser.validate();
            // The serial number comes from the parsed payload, not from the caller, so the signing
            // token is chosen by the data itself.
            String serial = tdpParser.serialNumber;
            result = tokenManager.generateSignatureForTdp(serial, passwordInt, inputData, tdpParser);
        }
        catch (TransactionSigningException tse)
        {
            throw new InvalidTokenOperationException();
        }
        catch (InvalidPinException e)
        {
            throw new InvalidPinException();
        }
        catch (InvalidPinLengthException e)
        {
            throw new InvalidPinLengthException();
        }
        catch (InvalidParameterException e)
        {
            throw new InvalidParameterException();
        }
        catch (TokenNotFoundException e)
        {
            throw new TokenNotFoundException();
        }
        catch (Exception e)
        {
            throw new SecurIDLibException();
        }
        finally
        {
            if (passwordInt != null)
            {
                passwordInt.destroy();
            }
        }
        return result;
    }

    /**
     * Return TDP data keys and values.
     * 
     * @param inputData data to read from
     * @return data and values
     * @throws SecurIDLibException if the operation was not successful
     */
    public final HashMap getDataFromTdp(byte[] inputData) throws SecurIDLibException
    {
        if (inputData == null)
        {
            throw new InvalidParameterException();
        }

        HashMap result = null;
        try
        {
            if (tokenManager == null)
            {
                throw new SecurIDLibException();
            }
            TransactionParser tdpParser = new TransactionParser(inputData);
            tdpParser.verifyPending = false;
            tdpParser.validate();
            String serial = tdpParser.serialNumber;
            result = tokenManager.generateSignatureMap(serial, inputData, tdpParser);
        }
        catch (TransactionSigningException tse)
        {
            throw new InvalidTokenOperationException();
        }
        catch (TokenNotFoundException e)
        {
            throw new TokenNotFoundException();
        }
        catch (Exception e)
        {
            throw new SecurIDLibException();
        }
        return result;
    }

    /**
     * Get device identifier
     * 
     * @return the device identifier
     */
    public final String getDeviceId()
    {
        return this.deviceIdProvider.getDeviceId();
    }

    /**
     * Get library version.
     * 
     * @return the version of the library.
     */
    public final String getLibraryInfo()
    {
        // Must match MAJOR_VERSION, MINOR_VERSION and PATCH_VERSION, here 2.8.0.
        return "2.8.0";
    }

    /**
     * Generate the subsequent tokencode for the specified token.
     * 
     * @param serialNumber token identifier
     * @param pin user PIN used to authorize operations
     * @return the next tokencode
     * @throws InvalidParameterException
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized Otp getNextOtp(String serialNumber, byte[] pin)
            throws SecurIDLibException
    {
        return generateOtp(serialNumber, pin, true);
    }

    /**
     * Generate tokencode to aid in user authentication.
     * 
     * @param serialNumber token identifier
     * @param pin byte array representing the PIN
     * @return tokencode and related information
     * @throws InvalidParameterException
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized Otp getOtp(String serialNumber, byte[] pin) throws SecurIDLibException
    {
        return generateOtp(serialNumber, pin, false);
    }

    /**
     * Get last signature date.
     * 
     * @param serialNumber serial number
     * @return the last signature date
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized long getTokenLastSignatureDate(String serialNumber)
            throws SecurIDLibException
    {
        if (serialNumber == null)
        {
            throw new InvalidParameterException();
        }

        long rsltInt = 0;

        try
        {
            if (tokenManager == null)
            {
                throw new SecurIDLibException();
            }
            TokenRecord token = tokenManager.getToken(serialNumber);
            // Tokens without signing support fail here with TransactionSigningException, which
            // surfaces as InvalidTokenOperationException.
            SecurIdManager.checkSigningSupported(token);
            rsltInt = token.metadata.getLastTxTime();
        }
        catch (TransactionSigningException tse)
        {
            throw new InvalidTokenOperationException();
        }
        catch (TokenNotFoundException e)
        {
            throw new TokenNotFoundException();
        }
        catch (Exception e)
        {
            throw new SecurIDLibException();
        }
        return rsltInt;
    }

    /**
     * Return a list of all tokens. If there are no tokens, the list will be empty.
     * 
     * @return the list of all tokens managed by the library
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized Enumeration getTokenList() throws SecurIDLibException
    {
        if (tokenManager == null)
        {
            throw new SecurIDLibException();
        }
        
        SecureDatabase.initCachedKey(this.context);
        tokenManager.checkDatabase();
        // The cached key is held only while listing; the entries are copied into a Vector so the
        // returned enumeration does not read the store again.
        Enumeration tokenList = tokenManager.tokenStore.listTokens();
        SecureDatabase.clearCachedKey();
        
        Vector<TokenMetadata> result = new Vector<TokenMetadata>();
        result.clear();
        while (tokenList.hasMoreElements())
        {
            Object next = tokenList.nextElement();
            if (!(next instanceof TokenMetadata))
            {
                // Any element that is not a TokenMetadata fails the whole listing rather than
                // being skipped.
                throw new DatabaseException();
            }
            TokenMetadata token = (TokenMetadata) next;
            result.add(token);
        }
        return result.elements();
    }

    /**
     * Fetch token maximum number of transactions.
     * 
     * @param serialNumber token serial number
     * @return maximum number of transactions allowed
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized int getTokenMaxTxCount(String serialNumber)
            throws SecurIDLibException
    {
        if (serialNumber == null)
        {
            throw new InvalidParameterException();
        }
        int rsltInt = 0;
        try
        {
            if (tokenManager == null)
            {
                throw new SecurIDLibException();
            }
            TokenRecord token = tokenManager.getToken(serialNumber);
            SecurIdManager.checkSigningSupported(token);
            TokenSigner signer = new TokenSigner(token);
            rsltInt = signer.tokenData.getMetadata().getMaxTxCount();
        }
        catch (TransactionSigningException tse)
        {
            throw new InvalidTokenOperationException();
        }
        catch (TokenNotFoundException e)
        {
            throw new TokenNotFoundException();
        }
        catch (Exception e)
        {
            throw new SecurIDLibException();
        }
        return rsltInt;
    }

    /**
     * Get token signature count.
     * 
     * @param serialNumber serial number
     * @return how many times the token has been signed/used
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized int getTokenSignatureCount(String serialNumber)
            throws SecurIDLibException
    {
        if (serialNumber == null)
        {
            throw new InvalidParameterException();
        }
        int rsltInt = 0;

        try
        {
            if (tokenManager == null)
            {
                throw new SecurIDLibException();
            }
            TokenRecord token = tokenManager.getToken(serialNumber);
            SecurIdManager.checkSigningSupported(token);
            TokenSigner signer = new TokenSigner(token);
            // getTxCount2 is read from a TokenSigner built on the loaded record.
            rsltInt = signer.getTxCount2();
        }
        catch (TransactionSigningException tse)
        {
            throw new InvalidTokenOperationException();
        }
        catch (TokenNotFoundException e)
        {
            throw new TokenNotFoundException();
        }
        catch (Exception e)
        {
            throw new SecurIDLibException();
        }
        return rsltInt;
    }

    /**
     * Imports a token from a CTF URI string.
     * 
     * @param importUri token data
     * @param pin user's PIN
     * @return the serial number of the successfully imported token
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized String importTokenFromCtf(String importUri, byte[] pin)
            throws SecurIDLibException
    {

        if ((importUri == null) || (pin == null))
        {
            throw new InvalidParameterException();
        }
        if (tokenManager == null)
        {
            throw new SecurIDLibException();
        }

        // Error exit if token limit has been reached.
        if (this.isTokenLimitReached())
        {
            throw new DatabaseFullException();
        }

        SealedSecret passwordInt = new SealedSecret(pin);
        SealedSecret.wipeAll(pin);

        // createCtf picks the parser from the URI itself, and parsing with the PIN happens before
        // the cached key is loaded.
        TokenRecord token = CtfVersionDetector.createCtf(
                importUri,
                this.deviceIdProvider,
                this.cipher,
                this.storageHelper).parse(importUri, passwordInt);
        
        SecureDatabase.initCachedKey(this.context);
        
        if (true == tokenManager.hasToken(token.metadata.getSerialNumber()))
        {
            throw new DuplicateTokenException();
        }

        tokenManager.saveToken(token);
        
        SecureDatabase.clearCachedKey();
        
        return token.metadata.getSerialNumber();
    }

    /**
     * Import token from CTKIP server.
     * 
     * @param ctkipUrlString CTKIP URL string
     * @param activationCode CTKIP activation code string
     * @param trustAllCerts passed to the HTTP connection used to reach the CTKIP server
     * @return the serial number of the token successfully imported
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized String importTokenFromCtkip(
            String ctkipUrlString,
            String activationCode,
            boolean trustAllCerts) throws SecurIDLibException
    {

        if ((ctkipUrlString == null) || (activationCode == null))
        {
            throw new InvalidParameterException();
        }
        if (tokenManager == null)
        {
            throw new SecurIDLibException();
        }
        // The URL must be 1 to 1024 characters and the activation code 1 to 40.
        if ((ctkipUrlString.length() == 0) || (ctkipUrlString.length() > 1024))
        {
            throw new CtkipInvalidUrlLengthException();
        }
        else if ((activationCode.length() == 0) || (activationCode.length() > 40))
        {
            throw new CtkipInvalidActivationCodeLengthException();
        }
        //
        // Check that the url uses http or https.
        //
        String tstUrl = ctkipUrlString.toLowerCase();
        boolean vldUrl = tstUrl.startsWith("http://") || tstUrl.startsWith("https://");
        if (!vldUrl)
        {
            throw new CtkipInvalidUrlException();
        }
        // Error exit if token limit has been reached.
        if (isTokenLimitReached())
        {
            throw new DatabaseFullException();
        }

        ProvisionCrypto crypto = ProvisionCrypto.getInstance();
        XmlDocument xmlWriter = new XmlDocument();
        // trustAllCerts is passed unchanged to the connection that reaches the CTKIP server.
        HttpConnection connWrapper = new HttpConnection(trustAllCerts);
        CipherCodec backend = new CipherCodec();
        try
        {
            // CipherCodec is installed as the delegate only when ProvisionCrypto is not yet ready;
            // an existing delegate on a ready instance is left alone.
            if (crypto.isReady())
            {
            }
            else
            {
                if (crypto.isReady())
                {
                    throw new CryptoInitializationException();
                }

                if (crypto.delegate != backend)
                {
                    crypto.delegate = backend;
                }
            }
        }
        catch (CryptoInitializationException e)
        {
            throw new TokenImportFailureException();
        }

        CtkipImporter importer = new CtkipImporter(
                crypto,
                xmlWriter,
                connWrapper,
                cipher,
                deviceIdProvider,
                storageHelper);
        TokenRecord token = importer.importToken(ctkipUrlString, activationCode);

        SecureDatabase.initCachedKey(this.context);
        if (true == tokenManager.hasToken(token.metadata.getSerialNumber()))
        {
            // The cached key is cleared before the duplicate error leaves the method.
            SecureDatabase.clearCachedKey();
            throw new DuplicateTokenException();
        }

        tokenManager.saveToken(token);
        SecureDatabase.clearCachedKey();
        
        return token.metadata.getSerialNumber();
    }

    /**
     * Import token from data bytes. Each token is identified by its serial number.
     * 
     * <p>
     * The password used to encrypt the token must not exceed 24 bytes.
     * </p>
     * 
     * @param tokenData XML data text read from an .sdtid or .rsats file
     * @param password password used to encrypt token
     * @return token serial number
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized String importTokenFromData(byte[] tokenData, byte[] password)
            throws SecurIDLibException
    {
        // Token data must be non-empty; the password may be empty but no longer than 24 bytes.
        if ((tokenData == null) ||
            (password == null) ||
            (password.length > 24) ||
            (tokenData.length == 0))
        {
            throw new InvalidParameterException();
        }

        SealedSecret passwordInt = new SealedSecret(password);
        SealedSecret.wipeAll(password);
        if (tokenManager == null)
        {
            passwordInt.destroy();
            throw new SecurIDLibException();
        }

        if (isTokenLimitReached())
        {
            passwordInt.destroy();
            throw new DatabaseFullException();
        }

        TokenRecord token;
        
        AesCipherFactory decoder = new AesCipherFactory();        
        try
        {
            try
            {
                XmlDocument xmlWriter = new XmlDocument("UTF-8");
                TokenImporter importer = new TokenImporter(
                        xmlWriter,
                        decoder,
                        this.cipher,
                        this.storageHelper);
                token = importer.importToken(tokenData, passwordInt);
            }
            catch (DecryptFailException e)
            {
                // Retry with ISO-8859-1 when decryption with UTF-8 fails
                XmlDocument xmlWriter = new XmlDocument("ISO-8859-1");
                TokenImporter importer = new TokenImporter(
                        xmlWriter,
                        decoder,
                        this.cipher,
                        this.storageHelper);
                token = importer.importToken(tokenData, passwordInt);
            }

            SecureDatabase.initCachedKey(this.context);
            if (true == tokenManager.hasToken(token.metadata.getSerialNumber()))
            {
                throw new DuplicateTokenException();
            }
            tokenManager.saveToken(token);
            SecureDatabase.clearCachedKey();
        }
        finally
        {
            // The sealed password, the caller's tokenData and the cached key are released on every
            // path, including a duplicate or failed import.
            passwordInt.destroy();
            SealedSecret.wipeAll(tokenData);
            SecureDatabase.clearCachedKey();
        }
        
        return token.metadata.getSerialNumber();
    }

    /**
     * Import token from file.
     * 
     * @param fullPathToFile the path to an .sdtid or .rsats file
     * @param password used to encrypt the file
     * @return the token serial number
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized String importTokenFromFile(String fullPathToFile, byte[] password)
            throws SecurIDLibException
    {
        // The 256-character limit applies to the path before trimming, so surrounding spaces count
        // toward it.
        if ((fullPathToFile == null) ||
            (password == null) ||
            (password.length) > 24 ||
            (fullPathToFile.length() <= 0) ||
            (fullPathToFile.length() > SECURIDLIB_MAX_FILEPATH_LEN))
        {
            throw new InvalidParameterException();
        }

        SealedSecret passwordInt = new SealedSecret(password);
        SealedSecret.wipeAll(password);
        if (tokenManager == null)
        {
            throw new SecurIDLibException();
        }
        if (this.isTokenLimitReached())
        {
            // Error exit if token limit has been reached.
            throw new DatabaseFullException();
        }
        String filePath = fullPathToFile.trim();
        if (filePath.length() == 0)
        {
            throw new InvalidParameterException();
        }

        String lwrFilePath = filePath.toLowerCase();
        // The extension test is case-insensitive, so "T.SDTID" is accepted; anything else fails
        // before the file is opened.
        if (!(lwrFilePath.endsWith(".sdtid") || lwrFilePath.endsWith(".rsats")))
        {
            throw new TokenImportFailureException();
        }

        TokenRecord token;
        byte[] xmlbuf = null;
        AesCipherFactory decoder = new AesCipherFactory();        
        try
        {
            try
            {
                xmlbuf = readFileBytes(filePath, "UTF-8");
                XmlDocument xmlWriter = new XmlDocument("UTF-8");
                TokenImporter importer = new TokenImporter(
                        xmlWriter,
                        decoder,
                        this.cipher,
                        this.storageHelper);
                token = importer.importToken(xmlbuf, passwordInt);
            }
            catch (DecryptFailException e)
            {
                // Retry with ISO-8859-1 when decryption with UTF-8 fails
                xmlbuf = readFileBytes(filePath, "ISO-8859-1");
                XmlDocument xmlWriter = new XmlDocument("ISO-8859-1");
                TokenImporter importer = new TokenImporter(
                        xmlWriter,
                        decoder,
                        this.cipher,
                        this.storageHelper);
                token = importer.importToken(xmlbuf, passwordInt);
            }

            SecureDatabase.initCachedKey(context);
            if (true == tokenManager.hasToken(token.metadata.getSerialNumber()))
            {
                throw new DuplicateTokenException();
            }
            tokenManager.saveToken(token);
            SecureDatabase.clearCachedKey();
        }
        finally
        {
            passwordInt.destroy();
            // xmlbuf stays null when the first read failed, so it is only wiped when a buffer
            // exists.
            if (xmlbuf != null)
                SealedSecret.wipeAll(xmlbuf);
            SecureDatabase.clearCachedKey();
        }

        return token.metadata.getSerialNumber();
    }

    /**
     * Checks whether a URI string is in the correct format to import a CTF token.
     * 
     * @param importUri the CTF token URI
     * @return Returns true or false.
     */
    public final boolean isValidCtfFormat(String importUri)
    {
        URI uri;
        try
        {
            // Null is replaced before parsing so new URI does not throw NullPointerException; the
            // result then rests on the validators.
            if (importUri == null)
                importUri = "";
            uri = new URI(importUri);
        }
        catch (URISyntaxException e)
        {
            return false;
        }
        // The URI must have a valid format
        if (!TokenImportDataValidator.isCtfUri(uri))
            return false;
        // The URI must contain a valid query of parameters
        if (!TokenImportDataValidator.isValidCtfQuery(uri.getQuery()))
            return false;
        return true;
    }

    /**
     * Checks whether a URI string is in the correct format to import a CTKIP token.
     * 
     * @param importUri
     * @return Returns true on success, otherwise false
     */
    public final boolean isValidCtkipFormat(String importUri)
    {
        URI uri;
        try
        {
            // Null is replaced before parsing so new URI does not throw NullPointerException; the
            // result then rests on the validators.
            if (importUri == null)
                importUri = "";
            uri = new URI(importUri);
        }
        catch (URISyntaxException e)
        {
            return false;
        }
        // The URI must have a valid format
        if (!TokenImportDataValidator.isCtkipUri(uri))
            return false;
        // The URI must contain a valid ctkip query
        if (!TokenImportDataValidator.isValidCtkipQuery(uri.getQuery()))
            return false;
        return true;
    }

    /**
     * Set token nickname
     * 
     * <p>
     * The trimmed nickname must contain 1 to 32 characters.
     * </p>
     * 
     * @param serialNumber token identifier
     * @param nickname new nickname
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized void setTokenNickname(String serialNumber, String nickname)
            throws SecurIDLibException
    {
        if ((serialNumber == null) ||
            (serialNumber.length() == 0) ||
            serialNumber.length() > 12 ||
            nickname == null)
        {
            throw new InvalidParameterException();
        }
        // The trimmed nickname is both checked and stored, so "  home  " is saved as "home"; it
        // must then be 1 to 32 characters.
        String trimmedNickname = nickname.trim();
        if (trimmedNickname.length() == 0 || trimmedNickname.length() > 32)
        {
            throw new InvalidParameterException();
        }
        if (tokenManager == null)
        {
            throw new SecurIDLibException();
        }

        SecureDatabase.initCachedKey(context);
        TokenMetadata metadata = tokenManager.getTokenMetadata(serialNumber);
        // Missing metadata skips the expiry check, and the missing token is then reported by
        // getToken below.
        if (metadata != null)
        {
            if (metadata.isTokenExpired(System.currentTimeMillis()))
            {
                SecureDatabase.clearCachedKey();
                throw new ExpiredTokenException();
            }
        }
        SecurIdManager.requireNonEmpty(serialNumber);
        tokenManager.checkDatabase();
        TokenRecord token = tokenManager.getToken(serialNumber);
        if (token == null)
        {
            throw new TokenNotFoundException();
        }
        // The new nickname is not kept until updateToken writes the record back.
        token.metadata.setNickname(trimmedNickname);
        tokenManager.tokenStore.updateToken(serialNumber, token);
        SecureDatabase.clearCachedKey();
    }

    /**
     * Checks whether a token supports transaction signing.
     * 
     * @param serialNumber token identifier
     * @return TRUE - the token supports transaction signing FALSE - the token does not support
     *         transaction signing or was not found
     * @throws SecurIDLibException if the operation was not successful
     */
    public final synchronized boolean supportsTransactionSigning(String serialNumber)
            throws SecurIDLibException
    {
        if (serialNumber == null)
        {
            throw new InvalidParameterException();
        }
        boolean result = false;
        Enumeration<TokenMetadata> tktList;
        TokenMetadata tokenRec;
        for (tktList = this.getTokenList(); tktList.hasMoreElements();)
        {
            tokenRec = tktList.nextElement();
            // Compare token serial number strings
            if (tokenRec.getSerialNumber().equals(serialNumber))
            {
                result = 4 == tokenRec.getAlgorithm();
                break;
            }
        }
        return result;
    }

    /**
     * Change the client password.
     * 
     * @param oldPassword old password
     * @param newPassword new password
     * @throws InvalidPasswordException if one of provided passwords is invalid
     * @throws DatabaseException
     * @throws DecryptFailException if decryption with the old password failed
     */
    public final synchronized void updatePasswordKey(String oldPassword, String newPassword)
            throws DatabaseException, DecryptFailException, InvalidParameterException,
            InvalidPasswordException
    {
        SecureDatabase database = new SecureDatabase(context);
        // Strings go straight to changePassword without encoding, so they must be in the encoded
        // form the String constructor takes.
        database.changePassword(oldPassword, newPassword);
    }

    /**
     * Change the client password.
     * 
     * @param oldPassword old password
     * @param newPassword new password
     * @throws InvalidPasswordException if one of provided passwords is invalid
     * @throws DatabaseException
     * @throws DecryptFailException if decryption with the old password failed
     */
    public final synchronized void updatePasswordKey(byte[] oldPassword, byte[] newPassword)
            throws DatabaseException, DecryptFailException, InvalidParameterException,
            InvalidPasswordException
    {
        // Both arrays go through decodeBytes, so they must be given exactly as they were to the
        // byte[] constructor; an empty array counts as the default password. The arrays are not
        // wiped here.
        new SecureDatabase(context).changePassword(decodeBytes(oldPassword), decodeBytes(newPassword));
    }

}
