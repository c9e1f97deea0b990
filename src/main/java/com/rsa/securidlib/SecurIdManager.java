/*
 * Singleton facade over a TokenStore that finds token records by serial number and produces
 * one-time codes and transaction signatures. getOtp checks the PIN and computes the seconds left,
 * then sends algorithm 4 tokens to TokenSigner and any other algorithm to getPasscode, which
 * drives TokenGenerator2. The signing methods check input sizes, require algorithm 4, sign with
 * TokenSigner and write the record back through updateToken. tokenStore is public and starts null,
 * so it must be assigned before lookups, which otherwise fail with DatabaseException.
 */
package com.rsa.securidlib;

import com.rsa.securidlib.crypto.DateTime;
import com.rsa.securidlib.crypto.TokenGenerator2;
import com.rsa.securidlib.crypto.HexUtil;
import com.rsa.securidlib.crypto.TokenSigner;
import com.rsa.securidlib.errors.DecryptException;
import com.rsa.securidlib.errors.InvalidInputException;
import com.rsa.securidlib.errors.OtpState;
import com.rsa.securidlib.errors.SecurIdException;
import com.rsa.securidlib.errors.StorageException;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.crypto.engine.CryptoBackend;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTdpLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.InvalidTxDataLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenRecord;
import com.rsa.securidlib.tokenstorage.TokenStore;
import com.rsa.securidlib.txsigning.TransactionSigner;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class SecurIdManager {
	private static final String TAG = "com.rsa.securidlib.q";
    /**
     * Created on the first getInstance call and then returned for every later call.
     */
    private static SecurIdManager instance;
    public TokenStore tokenStore;
    private CryptoBackend engine;
    private DateTime timer;

    private SecurIdManager()
    {
        tokenStore = null;
        engine = null;
        timer = new DateTime();
    }

    /**
     * Accepts only records whose metadata reports algorithm 4; a null record and any other
     * algorithm both raise TransactionSigningException, each with its own message.
     */
    public static void checkSigningSupported(TokenRecord tokenRecord)
            throws TransactionSigningException
    {
        if(tokenRecord == null)
            throw new TransactionSigningException("invalid token data");
        if(tokenRecord.metadata.getAlgorithm() != 4)
            throw new TransactionSigningException("transaction signing not supported");
        else
            return;
    }

    /**
     * True when every byte is an ASCII digit or letter (48-57, 97-122, 65-90); an empty array
     * passes, and bytes above 127 are negative in Java, so they fail.
     */
    private static boolean isAlphanumeric(byte data[])
    {
        for(int i = 0; i < data.length; i++)
        {
            if((data[i] < 48 || data[i] > 57) && (data[i] < 97 || data[i] > 122) && (data[i] < 65 || data[i] > 90))
                return false;
        }

        return true;
    }

    /**
     * The class lock makes lazy creation happen once even if threads race on the first call.
     */
    public static synchronized SecurIdManager getInstance()
    {
        if(instance == null)
        {
            instance = new SecurIdManager();
        }
        return instance;
    }

    /**
     * Asks TokenSigner.generateCode for the code at the given millisecond time and maps its
     * checked exceptions: OtpState to TransactionSigningException, StorageException to
     * CryptoInitializationException, DecryptException to DecryptFailException,
     * InvalidInputException to InvalidParameterException.
     */
    private static String computeShortOtp(TokenSigner tokensigner, long time, byte pin[])
            throws CryptoInitializationException, DecryptFailException, InvalidParameterException, TransactionSigningException
    {
        if(pin != null)
            new StringBuilder("computeShortOtp pin length = ").append(pin.length);
        new StringBuilder("computeShortOtp sidCToken is normal = ").append(tokensigner.getPaddedSerial2());
        try
        {
            return tokensigner.generateCode(time, pin);
        }
        catch(OtpState e)
        {
            throw new TransactionSigningException();
        }
        catch(StorageException e)
        {
            throw new CryptoInitializationException();
        }
        catch(DecryptException e)
        {
            throw new DecryptFailException();
        }
        catch(InvalidInputException e)
        {
            throw new InvalidParameterException();
        }
    }

    /**
     * Builds the passcode for tokens not on algorithm 4. A fresh TokenGenerator2 is set up from
     * the metadata, seed and PIN and given getOtp's next-code flag as 0 or 1. The result is then
     * combined with the PIN by token type. Null arguments give InvalidParameterException; a digit
     * count outside 4..8, an interval outside 10..86400 seconds, or a null serial gives
     * IllegalArgumentException.
     */
    private String getPasscode(SealedSecret plainseed, TokenMetadata plainMetadata, SealedSecret sealedpin, int nextCode, long time)
            throws InvalidParameterException
    {

        if(plainseed == null || plainMetadata == null || sealedpin == null)
            throw new InvalidParameterException();

        TokenGenerator2 codeGenerator = new TokenGenerator2();

        int digits[] = new int[plainMetadata.getLength()];
        int newLength = digits.length;
        if(newLength < 4 || 8 < newLength)
            throw new IllegalArgumentException("display digits out of range");
        codeGenerator.tcLength = newLength;

        byte[] pinData = sealedpin.getPlainData();
        byte pinSwap[];
        // For type 33, a PIN longer than the code keeps only its last newLength bytes, so addPin,
        // which pairs digits from the right, gets at most one PIN digit per code digit. Example:
        // PIN 123456789 with 8 display digits keeps 23456789.
        if(pinData.length > newLength && plainMetadata.getType() == 33)
        {
            pinSwap = new byte[newLength];
            System.arraycopy(pinData, pinData.length - newLength, pinSwap, 0, newLength);
        } else
        {
            pinSwap = new byte[pinData.length];
            System.arraycopy(pinData, 0, pinSwap, 0, pinData.length);
        }
        // pinSwap now holds its own copy, so the plain bytes taken from the sealed PIN are wiped
        // here.
        SealedSecret.wipeAll(pinData);

        int interval = plainMetadata.getInterval();
        if(interval < 10 || 86400 < interval)
            throw new IllegalArgumentException("interval out of range");
        codeGenerator.tcInterval = interval;
        codeGenerator.pin = new SealedSecret(pinSwap);
        codeGenerator.mode = 0;

        // The shared timer is loaded from this request's time, recalculated and truncated by the
        // interval before setTime hands it to the generator.
        timer.setTimeMillis(time);
        timer.recalculate();
        timer.truncate(plainMetadata.getInterval());
        codeGenerator.setTime(timer);

        codeGenerator.setAlgorithm(1);
        codeGenerator.timeDerivedSeeds = true;

        String serial = plainMetadata.getSerialNumber();
        if(serial == null)
            throw new IllegalArgumentException("a valid string is required");
        codeGenerator.serialNumber = serial;
        codeGenerator.serialBytes = HexUtil.hexToBytes(codeGenerator.serialNumber, 4, 1);

        codeGenerator.yearMark = -1;
        byte seedData[] = plainseed.getPlainData();
        new StringBuilder("getPasscode seedData is not null = ").append(seedData != null);
        codeGenerator.setSeed(seedData);
        SealedSecret.wipeAll(seedData);


        String codeStr = codeGenerator.getCode(nextCode);
        // Subtracting 48 ('0') turns each character into its digit value; the code must have no
        // more characters than digits has slots.
        byte code[] = codeStr.getBytes();
        for(int j = 0; j < code.length; j++)
            digits[j] = code[j] - 48;

        StringBuffer passcode = new StringBuffer();
        // Type 33 adds the PIN into the code digits. Type 31 puts the PIN text in front only if
        // some byte differs from '0' (48), so an all-zero or empty PIN yields the bare code. Other
        // types never include the PIN.
        if(plainMetadata.getType() == 33)
        {
            addPin(pinSwap, digits);
        } else
        if(plainMetadata.getType() == 31)
        {
            boolean found = false;
            for(int k = 0; k < pinSwap.length; k++)
            {
                if(pinSwap[k] != 48)
                {
                    found = true;
                    break;
                }
            }

            if(found)
                passcode.append(new String(pinSwap));
        }
        SealedSecret.wipeAll(pinSwap);

        for(int x = 0; x < digits.length; x++)
        {
            passcode.append(digits[x]);
        }

        return passcode.toString();
    }

    public static void requireNonEmpty(String s) throws InvalidParameterException
    {
        if(s == null || s.length() == 0)
            throw new InvalidParameterException();
        else
            return;
    }

    /**
     * Adds PIN digits to code digits position by position from the right, modulo 10 with no carry,
     * changing digits in place. Example: code 1,2,3,4 with PIN "11" becomes 1,2,4,5; with PIN
     * "9876" each sum is 10, giving 0,0,0,0. An empty PIN leaves the code unchanged.
     */
    private static void addPin(byte pin[], int digits[])
    {
        new StringBuilder("addPin start ").append(pin.length);
        if(pin.length > 0)
        {
            int j = digits.length - 1;
            for(int k = pin.length - 1; k >= 0; k--)
            {
                int l = (char) pin[k] - 48;
                digits[j] = (byte)(((digits[j] + l) % 10));
                j--;
            }

        }
    }

    /**
     * True when every byte is an ASCII digit 48..57; an empty array passes.
     */
    private static boolean isDigits(byte data[])
    {
        for(int i = 0; i < data.length; i++)
            if(data[i] < 48 || data[i] > 57)
                return false;

        return true;
    }

    /**
     * Wraps TokenSigner.signTransactionData with the same exception mapping as signTransaction
     * below.
     */
    private static byte[] signTdp(TokenSigner tokensigner, String s, TransactionSigner transactionSigner)
            throws DecryptFailException, InvalidParameterException, TransactionSigningException
    {
        try
        {
            return tokensigner.signTransactionData(s, transactionSigner);
        }
        catch(OtpState e)
        {
            throw new TransactionSigningException();
        }
        catch(InvalidInputException e)
        {
            throw new InvalidParameterException();
        }
        catch(DecryptException e)
        {
            throw new DecryptFailException();
        }
    }

    /**
     * Wraps TokenSigner.signTransaction, mapping OtpState to TransactionSigningException,
     * InvalidInputException to InvalidParameterException and DecryptException to
     * DecryptFailException.
     */
    private static byte[] signTransaction(TokenSigner tokensigner, byte data[], String s)
            throws DecryptFailException, InvalidParameterException, TransactionSigningException
    {
        try
        {
            return tokensigner.signTransaction(data, s);
        }
        catch(OtpState e)
        {
            throw new TransactionSigningException();
        }
        catch(InvalidInputException e)
        {
            throw new InvalidParameterException();
        }
        catch(DecryptException e)
        {
            throw new DecryptFailException();
        }
    }

    /**
     * Decides by trying the lookup, and only TokenNotFoundException turns into false. An unset
     * store or a null or empty serial still throws instead of answering false.
     */
    public final boolean hasToken(String serialNumber) throws DatabaseException, InvalidParameterException
    {
        boolean hasToken = false;
        try
        {
            getToken(serialNumber);
            hasToken = true;
        }
        catch(TokenNotFoundException e)
        {
            hasToken = false;
        }        
        return hasToken;
    }

    /**
     * Checks that the store is set, then that the serial is non-empty, before delegating to
     * TokenStore.findToken.
     */
    public final TokenRecord getToken(String serialNumber) throws DatabaseException, InvalidParameterException, TokenNotFoundException
    {        
        checkDatabase();
        requireNonEmpty(serialNumber);
        return tokenStore.findToken(serialNumber);
    }

    /**
     * getToken repeats both checks; only the record's metadata is returned.
     */
    public final TokenMetadata getTokenMetadata(String serialNumber) throws DatabaseException, InvalidParameterException, TokenNotFoundException
    {
        requireNonEmpty(serialNumber);
        checkDatabase();
        TokenRecord tokenrecord = getToken(serialNumber);
        return tokenrecord.metadata;
    }

    public final void checkDatabase() throws DatabaseException
    {
        if(tokenStore == null)
            throw new DatabaseException();
        else
            return;
    }

    /**
     * Returns the current code, or the next one when nextCode is true, with the seconds left in
     * the interval. The PIN must be empty or at least 4 bytes, and at most 64 bytes for algorithm
     * 4 or 8 for algorithm 1. Type 33 needs letters and digits for algorithm 4 or digits only for
     * algorithm 1, and type 31 needs letters and digits. All checks run before any code is
     * generated.
     */
    public final Otp getOtp(String serialNumber, SealedSecret otppin, long time, boolean nextCode)
            throws SecurIDLibException
    {
        if(serialNumber == null || time < 0L)
            throw new InvalidParameterException();
        byte pinData[] = otppin.getPlainData();

        TokenRecord tokenRecord = getToken(serialNumber);
        if(tokenRecord == null)
        throw new TokenNotFoundException();
        TokenMetadata tokenMetadata = tokenRecord.metadata;

        boolean nullPin = pinData == null;
        boolean pinTooShort = !nullPin && pinData.length > 0 && pinData.length < 4;
        boolean pinTooLongAlg4 = !nullPin && tokenMetadata.getAlgorithm() == 4 && pinData.length > 64;
        boolean pinTooLongAlg1 = !nullPin && tokenMetadata.getAlgorithm() == 1 && pinData.length > 8;

        new StringBuilder("getOtp nullPin").append(nullPin).append(" ; ").append(pinTooShort).append(" ; ").append(pinTooLongAlg4).append(" ; ").append(pinTooLongAlg1);

        if(pinTooShort || pinTooLongAlg4 || pinTooLongAlg1)
            throw new InvalidPinLengthException();

        int type = tokenMetadata.getType();
        if(type == 33)
        {
            // Each flag is true when the PIN breaks its algorithm's character rule, which leads to
            // InvalidPinException after the PIN bytes are wiped.
            boolean validAlg4Pin = tokenMetadata.getAlgorithm() == 4 && !isAlphanumeric(pinData);
            boolean validAlg1Pin = tokenMetadata.getAlgorithm() == 1 && !isDigits(pinData);

            if(validAlg4Pin || validAlg1Pin)
            {
                SealedSecret.wipeAll(pinData);
                throw new InvalidPinException();
            }
        } else
        if(type == 31 && !isAlphanumeric(pinData))
        {
            SealedSecret.wipeAll(pinData);
            throw new InvalidPinException();
        }

        Otp otp;
        int interval = tokenMetadata.getInterval();
        // A zero or negative interval is rejected here because the interval is used as a divisor
        // just below.
        if(interval <= 0)
            throw new InvalidParameterException();

        // Takes the seconds into the day (time modulo 86,400,000 ms), then the seconds left in the
        // current interval, which run from interval down to 1 and are never 0. Example: at second
        // 90 with a 60 s interval, 90 % 60 = 30 and 60 - 30 = 30 remain; at second 120 the result
        // is 60.
        int timeRemaining = (int)((time % 86400000L) / 1000L);
        timeRemaining = interval - timeRemaining % interval;
        SealedSecret tokenSeed = tokenRecord.owner;

        if(4 == tokenMetadata.getAlgorithm())
        {
            // For the next code, time moves ahead by one interval. Example: a 60 s interval adds
            // 60,000 ms.
            time += (nextCode ? 1 : 0) * tokenMetadata.getInterval() * 1000L;
            TokenSigner tokenSigner = new TokenSigner(tokenRecord);
            int tokenInterval = tokenMetadata.getInterval();

            // Any failure inside this block, whether mapped by computeShortOtp or not, surfaces as
            // a plain SecurIDLibException.
            try
            {
                String nextTokenCode;
                // Type 31 generates the code with an empty PIN and puts the PIN text in front;
                // other types pass the PIN to the signer.
                if(31 == type)
                {
                    String shortOtp = computeShortOtp(tokenSigner, time, new byte[0]);
                    nextTokenCode = new String(pinData);
                    nextTokenCode = nextTokenCode + shortOtp;
                } else
                {
                    nextTokenCode = computeShortOtp(tokenSigner, time, pinData);
                }

                otp = new Otp(nextTokenCode, timeRemaining);
            }
            catch(Exception e)
            {
                throw new SecurIDLibException();
            }
        } else
        {
            // This path gets the sealed PIN itself, not pinData, and the next-code flag as 1 or 0;
            // time is not shifted here.
            String nextTokenCode = getPasscode(tokenSeed, tokenMetadata, otppin, nextCode ? 1 : 0, time);
            otp = new Otp(nextTokenCode, timeRemaining);
        }

        // Reached only when generation succeeds; an exception above skips both this destroy call
        // and the PIN wipe.
        tokenSeed.destroy();
        SealedSecret.wipeAll(pinData);
        return otp;
    }

    /**
     * Signs transaction data with an algorithm 4 token and writes the record back. It requires a
     * non-empty serial, 1..2048 bytes of data, and a PIN that is empty or 4..64 bytes whose sealed
     * toString is at most 256 bytes in UTF-8. The PIN reaches the signer as a String decoded with
     * the platform default charset.
     */
    public final TransactionSignature generateSignature(String serialNumber, SealedSecret otppin, byte transactionData[])
            throws CryptoInitializationException, DatabaseException, DecryptFailException, InvalidParameterException, TokenNotFoundException, TransactionSigningException
    {
        if(serialNumber == null || transactionData == null || serialNumber.length() <= 0 || transactionData.length <= 0)
            throw new InvalidParameterException();

        byte pinData[] = otppin.getPlainData();
        if(pinData == null)
            throw new InvalidParameterException();
        if(pinData.length > 0 && pinData.length < 4)
        {
            new StringBuilder("generateSignature InvalidPinLengthException pinData.length min").append(pinData.length);
            throw new InvalidPinLengthException();
        } else
        if(pinData.length > 64)
        {
            new StringBuilder("generateSignature InvalidPinLengthException pinData.length max").append(pinData.length);
            throw new InvalidPinLengthException();
        }

        try
        {
            String utf8String = otppin.toString();
            byte utf8Data[] = utf8String.getBytes("UTF-8");
            if(utf8Data.length > 256)
                throw new InvalidPinException();
        }
        catch(UnsupportedEncodingException e)
        {
            throw new InvalidPinException();
        }
        if(transactionData.length > 2048)
            throw new InvalidTxDataLengthException();

        // updateToken runs only after signing returns, so an exception from lookup or signing
        // means the record is not written back.
        TokenRecord tokenRecord = getToken(serialNumber);
        checkSigningSupported(tokenRecord);
        TokenSigner signer = new TokenSigner(tokenRecord);
        byte signature[] = signTransaction(signer, transactionData, new String(pinData));
        tokenStore.updateToken(serialNumber, tokenRecord);

        return new TransactionSignature(signature);
    }

    /**
     * Like generateSignature, but with a 4096 byte limit, no 256 byte cap on the PIN text, and a
     * caller's TransactionSigner that receives the TokenSigner and is reset and validated before
     * signTdp. From the lookup on, a missing token is rethrown as a new TokenNotFoundException,
     * and every other exception becomes TransactionSigningException carrying the original message.
     */
    public final TransactionSignature generateSignatureForTdp(String serialNumber, SealedSecret otppin, byte transactionData[], TransactionSigner transactionSigner)
            throws InvalidParameterException, TokenNotFoundException, TransactionSigningException
    {
        if(serialNumber == null || transactionData == null || serialNumber.length() <= 0 || transactionData.length <= 0)
            throw new InvalidParameterException();

        byte pinData[] = otppin.getPlainData();
        if(pinData == null)
            throw new InvalidParameterException();
        if(pinData.length > 0 && pinData.length < 4)
        {
            new StringBuilder("generateSignatureForTdp InvalidPinLengthException = ").append(pinData.length);
            throw new InvalidPinLengthException();
        } else
        if(pinData.length > 64)
        {
            new StringBuilder("generateSignatureForTdp InvalidPinLengthException = ").append(pinData.length);
            throw new InvalidPinLengthException();
        }

        try
        {
            String utf8String = otppin.toString();
            byte utf8Data[] = utf8String.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new InvalidPinException();
        }
        if(transactionData.length > 4096)
        {
            throw new InvalidTdpLengthException();
        }

        try
        {
            TokenRecord tokenRecord = getToken(serialNumber);
            checkSigningSupported(tokenRecord);
            TokenSigner signer = new TokenSigner(tokenRecord);

            transactionSigner.setRequest(signer);
            transactionSigner.reset();
            transactionSigner.validate();
            byte signature[] = signTdp(signer, new String(pinData), transactionSigner);
            new StringBuilder("generateSignatureForTdp longSignature = ").append(signature != null);
            tokenStore.updateToken(serialNumber, tokenRecord);

            return new TransactionSignature(signature);
        }
        catch (TokenNotFoundException e)
        {
            throw new TokenNotFoundException();
        }
        catch (Exception e)
        {
            throw new TransactionSigningException("Error signing TDP: " + e.getMessage());
        }
    }

    /**
     * Returns the TDP field map that TokenSigner builds, without signing, saving or checking the
     * size of transactionData. A token whose algorithm is not 4 raises
     * InvalidTokenOperationException before checkSigningSupported runs. InvalidInputException
     * becomes InvalidParameterException, and other SecurIdException types become
     * TransactionSigningException with their message.
     */
    public final HashMap generateSignatureMap(String serialNumber, byte transactionData[], TransactionSigner transactionSigner)
            throws DatabaseException, InvalidParameterException, InvalidTokenOperationException, TokenNotFoundException, TransactionSigningException
    {
        try
        {
            TokenRecord tokenRecord = getToken(serialNumber);
            if(tokenRecord.metadata.getAlgorithm() != 4)
                throw new InvalidTokenOperationException();
            checkSigningSupported(tokenRecord);
            TokenSigner signer = new TokenSigner(tokenRecord);

            return signer.buildTdpFields(transactionData, transactionSigner);
        }
        catch(InvalidInputException e)
        {
            throw new InvalidParameterException();
        }
        catch(SecurIdException e)
        {
            throw new TransactionSigningException(e.getMessage());
        }
    }

    /**
     * Requires an assigned store and a non-null record, checked in that order, then delegates to
     * TokenStore.saveToken.
     */
    public final void saveToken(TokenRecord tokenRecord)
            throws CryptoInitializationException, DatabaseException, DecryptFailException, InvalidParameterException
    {
        if(tokenStore == null)
            throw new DatabaseException();
        if(tokenRecord == null)
        {
            throw new InvalidParameterException();
        } else
        {
            tokenStore.saveToken(tokenRecord);
            return;
        }
    }
}
