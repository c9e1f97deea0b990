/*
 * Produces one-time codes and transaction signatures for a single token record, and decrypts
 * transaction data carried by a signer request. Each operation builds a TokenGenerator from the
 * record's secret and zero-padded serial and asks it for a key at a date, with a different
 * TreeVersion per purpose: LEVEL_0 for codes, LEVEL_1 for signing, LEVEL_2 for decryption and
 * LEVEL_3 for deriveKeyForDate. Internal exceptions are translated into public types at each
 * public method.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.errors.ConfigException;
import com.rsa.securidlib.errors.DecryptException;
import com.rsa.securidlib.errors.ImportException;
import com.rsa.securidlib.errors.InvalidInputException;
import com.rsa.securidlib.errors.OtpState;
import com.rsa.securidlib.errors.ParseException2;
import com.rsa.securidlib.errors.SecurIdException;
import com.rsa.securidlib.errors.StorageException;
import com.rsa.securidlib.errors.TokenStateException;
import com.rsa.securidlib.errors.ValidationException;
import com.rsa.securidlib.time.DateKeySource;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.models.ITokenMetadata;
import com.rsa.securidlib.models.TokenRecord;
import com.rsa.securidlib.crypto2.SecretSource;
import com.rsa.securidlib.txsigning.TransactionSigner;

import codec.base64.Base64Util;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TokenSigner implements DateKeySource {
    /**
     * Source of zeros for wiping; each wiped buffer must be at most 512 bytes, since buf.length
     * bytes are copied from here.
     */
    private static final byte[] zeroBuffer = new byte[512];
    /**
     * powersOfTen[n] is 10^n, so a code length outside 0 to 9 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
    public TokenRecord tokenData;
    /**
     * Passed as seedTime and intervalCode by both transaction-signing methods; nothing here
     * assigns them, so both pass 0.
     */
    private int modeCode = 0;
    private int counterBase = 0;

    static {
        Arrays.fill(zeroBuffer, (byte) 0);
    }

    public TokenSigner(TokenRecord tokenData2) {
        this.tokenData = tokenData2;
    }

    private String getPaddedSerial() {
        return padSerialNumber(this.tokenData.getMetadata().getSerialNumber());
    }

    /**
     * Overwrites each byte array in place; the vector keeps its entries, and a non-byte[] element
     * throws ClassCastException.
     */
    private static void clearBuffers(Vector buffers) {
        for (int i = 0; i < buffers.size(); i++) {
            byte[] buf = (byte[]) buffers.elementAt(i);
            System.arraycopy(zeroBuffer, 0, buf, 0, buf.length);
        }
    }

    /**
     * Splits a 16-byte block into four big-endian unsigned 32-bit values and reduces each to the
     * token's code length, left-padded with zeros. With length 6, bytes 00 00 01 02 give 258, and
     * 258 % 1000000 pads to "000258".
     */
    private String[] convertRawOtpToCodes(byte[] raw) throws ImportException {
        String[] result = null;
        if (raw == null || raw.length != 16) {
            throw new ImportException("invalid input array for convertRawOtpToCodes");
        }
        result = new String[4];
        for (int i = 0; i < 4; i++) {
            byte[] input = new byte[4];
            System.arraycopy(raw, i * 4, input, 0, 4);
            long num = 0;
            for (int j = 0; j < 4; j++) {
                num *= 256;
                // Adding 256 reads a negative byte as unsigned, so 0xFF counts as 255; four bytes
                // reach at most 4294967295, which fits in a long.
                num += (long) (input[j] < 0 ? input[j] + 256 : input[j]);
            }
            result[i] = String.valueOf(num % ((long) powersOfTen[this.tokenData.getMetadata().getLength()]));
            while (result[i].length() < this.tokenData.getMetadata().getLength()) {
                String[] codes = result;
                String pad = "0";
                codes[i] = pad.concat(String.valueOf(codes[i]));
            }
        }
        return result;
    }

    /**
     * "12345" becomes "000000012345"; serials of 12 or more characters are returned unchanged.
     */
    private static String padSerialNumber(String serial) {
        while (serial.length() < 12) {
            String pad = "0";
            serial = pad.concat(String.valueOf(serial));
        }
        return serial;
    }

    /**
     * Keeps the last eight decimal digits of the first four bytes read as an unsigned big-endian
     * value: FF FF FF FF gives 4294967295 % 100000000 = 94967295. Null or empty input throws an
     * undeclared ImportException with an empty message.
     */
    public static String toEightDigitCode(byte[] input) {
        String result = "";
        if (input == null || 8 >= powersOfTen.length) {
            throw sneakyThrow(new ImportException(result));
        } else if (input.length <= 0) {
            throw sneakyThrow(new ImportException(result));
        } else {
            long num = 0;
            for (int i = 0; i < 4; i++) {
                num *= 256;
                num += (long) (input[i] < 0 ? input[i] + 256 : input[i]);
            }
            result = Long.toString(num % ((long) powersOfTen[8]));
            while (result.length() < 8) {
                String pad = "0";
                result = pad.concat(String.valueOf(result));
            }
            return result;
        }
    }

    public static void clearBufferList(Vector buffers) {
        for (int i = 0; i < buffers.size(); i++) {
            byte[] buf = (byte[]) buffers.elementAt(i);
            System.arraycopy(zeroBuffer, 0, buf, 0, buf.length);
        }
    }

    /**
     * Decrypts base64 ciphertext with AES-CBC and PKCS5 padding under the LEVEL_2 key for ts and
     * the base64 IV. Returns null when no key is derived; any failure, bad base64 or padding
     * included, becomes a ValidationException carrying the original class and message.
     */
    private byte[] decryptTransactionData(String b64buffer, String b64iv, Date ts) throws ImportException, ValidationException {
        SecretSource secret = this.tokenData.getSecretSource();
        TokenGenerator tokenGenerator = new TokenGenerator(secret.getData(), getPaddedSerial2(), TreeType.TYPE_ONE);
        try {
            byte[] iv = Base64Util.decode(b64iv);
            byte[] dataKey = tokenGenerator.generate(ts, TreeVersion.LEVEL_2);
            byte[] decryptedData = null;
            if (dataKey != null) {
                byte[] encData = Base64Util.decode(b64buffer);
                Cipher dataCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "JsafeJCE");
                dataCipher.init(2, new SecretKeySpec(dataKey, "AES/CBC/PKCS5Padding"), new IvParameterSpec(iv));
                decryptedData = dataCipher.doFinal(encData);
            }
            return decryptedData;
        } catch (Exception ex) {
            throw new ValidationException("failed to decrypt data: type[" + ex.getClass().getName() + "] message:" + ex.getMessage());
        }
    }

    /**
     * Derives the LEVEL_1 key for ts and passes it with the count, timing values and data to
     * BlockBuilder.signTransaction, whose bytes are returned.
     */
    private byte[] buildTransactionPayload(Date ts, int PINDigits, String operation, int seedTime, int intervalCode, byte[] data) throws ImportException, ValidationException, ConfigException, ParseException2 {
        byte[] codeArg = null;
        String serial = getPaddedSerial();
        try {
            SecretSource secret = this.tokenData.getSecretSource();
            codeArg = new TokenGenerator(secret.getData(), serial, TreeType.TYPE_ONE).generate(ts, TreeVersion.LEVEL_1);
            BlockBuilder builder = new BlockBuilder(getPaddedSerial(), operation);
            return builder.signTransaction(codeArg, ts, PINDigits, seedTime, intervalCode, data);
        } catch (InvalidParameterException e) {
            throw new ImportException(e.getMessage());
        } catch (DecryptFailException e2) {
            throw new ValidationException(e2.getMessage());
        }
    }

    public final synchronized String getPaddedSerial2() {
        return padSerialNumber(this.tokenData.getMetadata().getSerialNumber());
    }

    public final synchronized int getTxCount2() {
        return this.tokenData.getMetadata().getTxCount();
    }

    // The buffers hold key material and are zeroed on every exit.
    public final String generateCode(long currentTime, byte[] codeArg) throws InvalidInputException, OtpState, DecryptException, StorageException {
        Vector buffers = new Vector();
        String result = null;
        try {
            BlockBuilder builder = new BlockBuilder(this.tokenData.getMetadata().getSerialNumber(), codeArg);
            buffers.addAll(builder.buildPinBlocks());
            long interval = this.tokenData.getMetadata().getInterval();
            // The block's minute is divided by 4 for a 60-second interval and by 2 otherwise, then
            // multiplied by 16 for buildTimeBlock.
            int offset = 60 == interval ? 4 : 2;
            long divisor = this.tokenData.getMetadata().getInterval();
            // Time is split into blocks of four intervals: the block start selects the key, the
            // interval within it one of four codes. For interval 60 and currentTime 1000000000 ms:
            // minTime 240, baseTime 4166, timeBlockTime 999840 s, rollOverEstimate 16666,
            // seedRotationTime 999960 - 999840 = 120, index 120 / 60 = 2. An interval of zero
            // throws ArithmeticException.
            long minTime = ((long) this.tokenData.getMetadata().getInterval()) * 4;
            long baseTime = (currentTime / 1000) / minTime;
            long timeBlockTime = baseTime * minTime;
            long rollOverEstimate = (currentTime / 1000) / divisor;
            long seedRotationTime = (rollOverEstimate * divisor) - timeBlockTime;
            Date ts = new Date(1000 * timeBlockTime);
            // Field 12 is Calendar.MINUTE in UTC; 999840 s falls at minute 44, giving 44 / 4 * 16
            // = 176.
            Calendar midn = Calendar.getInstance(DateTime.UTC);
            midn.setTime(ts);
            buffers.add(builder.buildTimeBlock(ts, (midn.get(12) / offset) * 16));
            SecretSource secret = this.tokenData.getSecretSource();
            byte[] rawOutput = builder.signBlocks(buffers, new TokenGenerator(secret.getData(), getPaddedSerial(), TreeType.TYPE_ONE).generate(ts, TreeVersion.LEVEL_0));
            if (rawOutput != null && rawOutput.length > 0) {
                // seedRotationTime is below four intervals, so the index is 0 to 3; a null or
                // empty output returns null.
                result = convertRawOtpToCodes(rawOutput)[(int) (seedRotationTime / divisor)];
            }
        } catch (ConfigException e) {
            throw new OtpState();
        } catch (ImportException e) {
            throw new InvalidInputException();
        } catch (ValidationException e) {
            throw new DecryptException();
        } catch (ParseException2 e) {
            throw new StorageException();
        } catch (UnsupportedEncodingException e) {
            throw new InvalidInputException();
        } catch (DecryptFailException e) {
            throw new DecryptException();
        } catch (InvalidParameterException e) {
            throw new InvalidInputException();
        } finally {
            clearBuffers(buffers);
        }
        return result;
    }

    /**
     * Returns four UTF-8 strings and the decrypted transaction data, which is null when no key was
     * derived. The signer is reset, given this object and validated before any getter is read.
     */
    public final HashMap buildTdpFields(byte[] data, TransactionSigner signer) throws InvalidParameterException, SecurIdException {
        HashMap result = new HashMap();
        if (data == null || data.length <= 0) {
            throw new ImportException("");
        }
        signer.reset();
        signer.setRequest(this);
        signer.validate();
        // Getter names differ from the keys they fill; these pairings decide each field, e.g.
        // getChallenge supplies the ciphertext and getMessage the IV.
        String version = signer.getSessionId();
        String keyTime = signer.getResponse();
        String binaryTdpData = signer.getChallenge();
        String serialNumber = signer.getTransactionId();
        String transactionID = signer.getStatus();
        String b64iv = signer.getMessage();
        try {
            result.put("tdpVersion", version.getBytes("UTF-8"));
            result.put("tdpKeytime", keyTime.getBytes("UTF-8"));
            result.put("tdpSerialNumber", serialNumber.getBytes("UTF-8"));
            result.put("tdpTransactionID", transactionID.getBytes("UTF-8"));
            result.put("tdpTransactionData", decryptTransactionData(binaryTdpData, b64iv, signer.getTimestamp()));
            return result;
        } catch (UnsupportedEncodingException e) {
            throw new SecurIdException("cannot convert TDP data to UTF-8");
        } catch (ParseException e) {
            throw new SecurIdException("Error converting TDP Key Time to binary");
        } catch (Exception e) {
            throw new SecurIdException("Error retrieving data from TDP: " + e.getMessage());
        }
    }

    /**
     * Signs the signer's bytes at its timestamp with the count argument fixed at 32768, the base
     * signTransaction adds its count to. It neither checks nor updates the record's count, and
     * unexpected exceptions become OtpState.
     */
    public final byte[] signTransactionData(String operation, TransactionSigner signer) throws InvalidInputException, OtpState, DecryptException {
        byte[] result = null;
        if (signer == null) {
            throw new InvalidInputException();
        }
        try {
            result = buildTransactionPayload(signer.getTimestamp(), 32768, operation, this.counterBase, this.modeCode, signer.getSignedBytes());
            return result;
        } catch (ParseException2 e) {
            throw new InvalidInputException();
        } catch (ConfigException e) {
            throw new OtpState("error: " + e.getMessage());
        } catch (ValidationException e) {
            throw new DecryptException();
        } catch (ImportException e) {
            throw new InvalidInputException();
        } catch (Exception e) {
            throw new OtpState();
        }
    }

    /**
     * Returns the LEVEL_3 key for ts, or null when any step throws, because the exception is
     * discarded.
     */
    @Override
    public final byte[] deriveKeyForDate(Date ts) {
        byte[] dataKey = null;
        try {
            SecretSource secret = this.tokenData.getSecretSource();
            dataKey = new TokenGenerator(secret.getData(), getPaddedSerial(), TreeType.TYPE_ONE).generate(ts, TreeVersion.LEVEL_3);
        } catch (Exception e) {
        }
        return dataKey;
    }

    /**
     * Limits signatures per clock hour, counting hours as epoch milliseconds divided by 3600000.
     * Within the same hour, a maximum of 5 lets a count of 4 pass and stops a count of 5 with
     * TokenStateException. A stored hour later than now is reported as OtpState; an earlier one
     * calls setVersion(0) first.
     */
    public final byte[] signTransaction(byte[] data, String operation) throws InvalidInputException, OtpState, DecryptException {
        byte[] result = null;
        if (data == null || operation == null || data.length <= 0) {
            throw new InvalidInputException();
        }
        try {
            long currentHour = Calendar.getInstance().getTime().getTime() / 3600000;
            long hour = this.tokenData.getMetadata().getLastTxTime() / 3600000;
            if (currentHour == hour) {
                if (this.tokenData.getMetadata().getTxCount() + 1 > this.tokenData.getMetadata().getMaxTxCount()) {
                    throw new TokenStateException();
                }
            } else if (currentHour <= hour) {
                throw new ConfigException("Invalid clock time for signature");
            } else {
                this.tokenData.setVersion(0);
            }
            ITokenMetadata metadata = this.tokenData.getMetadata();
            Date timestamp = new Date();
            result = buildTransactionPayload(timestamp, metadata.getTxCount() + 32768, operation, this.counterBase, this.modeCode, data);
            // The record is updated only after the payload is built, so a failed build leaves it
            // unchanged; setVersion gets the count plus one and setExpiry the signing time.
            this.tokenData.setVersion(this.tokenData.getMetadata().getTxCount() + 1);
            this.tokenData.setExpiry(timestamp.getTime());
            return result;
        } catch (ParseException2 e) {
            throw new InvalidInputException();
        } catch (ConfigException e) {
            throw new OtpState("error: " + e.getMessage());
        } catch (ValidationException e) {
            throw new DecryptException();
        } catch (ImportException e) {
            throw new InvalidInputException();
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
