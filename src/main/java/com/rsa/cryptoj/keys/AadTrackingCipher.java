/*
 * Wraps a SymmCipher so that, when the init or reInit parameters carry an "authDataLen" value, the
 * first that many bytes fed through update go to the wrapped cipher's updateAAD, and only the rest
 * are encrypted or decrypted. A running count of AAD bytes is checked against that length: doFinal
 * refuses to finish until the length is reached, updateAAD refuses to go past it, and
 * getAlgorithmParams reports the length by splicing it into the IV. A length of -1 means no
 * tracking, and then most calls pass straight through.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

public class AadTrackingCipher implements SymmCipher {

    private SymmCipher cipher;

    /**
     * Bytes of AAD passed on since the last init, reInit, doFinal or clearSensitiveData; it only
     * advances while a length is set.
     */
    private long aadCount;

    /**
     * Expected AAD length in bytes, or -1 when the parameters gave none.
     */
    private long authDataLength = -1L;

    public AadTrackingCipher(SymmCipher cipher) {
        this.cipher = cipher;
    }

    private void resetAadCount() {
        aadCount = 0L;
    }

    /**
     * Each init or reInit starts a fresh count; the cast throws ClassCastException if params is
     * not an AlgInputParams.
     */
    private void loadAuthDataLength(AlgInputParams params) {
        resetAadCount();
        Long value = (Long) params.get("authDataLen");
        this.authDataLength = value == null ? -1L : value;
    }

    public void clearSensitiveData() {
        resetAadCount();
        cipher.clearSensitiveData();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new Error("Clone not supported");
        }
    }

    public int doFinal(byte[] out, int outOff) {
        // Finishing early is refused; after a successful finish the count is cleared, so the next
        // message needs its full AAD again.
        if (authDataLength == -1L || aadCount >= authDataLength) {
            int bytesProduced = cipher.doFinal(out, outOff);
            resetAadCount();
            return bytesProduced;
        } else {
            throw new IllegalBlockSizeException("Insufficient authenticated data." );
        }
    }

    public int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        if (authDataLength == -1L || aadCount >= authDataLength) {
            int bytesProduced = cipher.doFinal(in, inOff,inLen,out, outOff);
            resetAadCount();
            return bytesProduced;
        } else {
            throw new IllegalBlockSizeException("Insufficient authenticated data." );
        }
    }

    public String getAlg() {
        return cipher.getAlg();
    }

    public AlgorithmParams getAlgorithmParams() {
        //Override iv with one which contains auth data len.
        AlgInputParams params = (AlgInputParams) cipher.getAlgorithmParams();

        byte[] iv = (byte[]) params.get("iv");

        // Example: a 12-byte IV becomes 20 bytes, holding IV byte 0, then the eight length bytes
        // at 1 to 8, then IV bytes 1 to 11 from index 9.
        byte[] ivAndAuthLen = new byte[iv.length+8];

        //Copy first iv byte
        ivAndAuthLen[0] = iv[0];

        //Copy auth data len into bytes 1-8
        ByteUtil.writeLong(authDataLength,ivAndAuthLen,1);

        //Append remaining iv bytes
        System.arraycopy(iv,1,ivAndAuthLen,9,iv.length-1);

        // The new IV is set on the params object returned by the wrapped cipher.
        params.set("iv", ivAndAuthLen);

        return params;
    }

    public int getBlockSize() {
        return cipher.getBlockSize();
    }

    public CryptoModule getCryptoModule() {
        return null;
    }

    public int getFeedbackSize() {
        return cipher.getFeedbackSize();
    }

    public int getMaxInputLen() {
        return cipher.getMaxInputLen();
    }

    public int getOutputSize(int inputLen) {
        return cipher.getOutputSize(inputLen);
    }

    public void init(int mode, Key key, AlgorithmParams params, SecureRandom rng) {
        loadAuthDataLength((AlgInputParams) params);
        cipher.init(mode, key, params, rng);
    }

    public boolean isIVRequired() {
        return cipher.isIVRequired();
    }

    public void reInit(AlgorithmParams params) {
        loadAuthDataLength((AlgInputParams) params);
        cipher.reInit(params);
    }

    public int update(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        if(authDataLength == -1 || authDataLength-aadCount <= 0) {
            return cipher.update(in, inOff, inLen, out, outOff);
        }

        //If there is an adata len, input is taken as aad until that length is reached.
        //Whatever input remains after that is encrypted/decrypted.

        if (inLen <= authDataLength - aadCount) {
            // When all of the input is AAD, no output is produced and 0 is returned.
            cipher.updateAAD(in, inOff, inLen);
            aadCount += inLen;
            return 0;
        }

        // Example: with length 16, count 10 and inLen 20, 6 bytes go to AAD here and the other 14
        // are enciphered from inOff + 6.
        int aadOffAndLen = (int)(authDataLength - aadCount);
        cipher.updateAAD(in, inOff, aadOffAndLen);
        aadCount += aadOffAndLen;
        inLen -= aadOffAndLen;
        inOff += aadOffAndLen;

        return cipher.update(in, inOff, inLen, out, outOff);
    }

    public void updateAAD(byte[] authData, int authOff, int authLen) {
        // With no length set, AAD is passed on without being counted.
        if (authDataLength != -1L && (authLen + aadCount) > authDataLength) {
            throw new IllegalStateException("Too much authenticated data was input.");
        } else {
            cipher.updateAAD(authData, authOff, authLen);
            if(authDataLength != -1)
                aadCount += authLen;
        }
    }
}
