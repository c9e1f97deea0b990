package com.rsa.jsafe;

import com.rsa.cryptoj.keys.ArrayZeroizer;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.FipsModuleLoader;
import com.rsa.cryptoj.keys.ParamStrings;
import com.rsa.cryptoj.keys.RecodeEngine;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.cryptoj.keys.SensitiveDataWiper;

/**
 * Implements text encoding and decoding.
 */
@Deprecated
public final class JSAFE_Recode extends JSAFE_Object {

    /**
     * State machine: encode and decode each go init, updated, final; only the init and updated
     * states accept update or final calls.
     */
    private static final int STATE_READY = 1;
    private static final int STATE_ENCODE_INIT = 2;
    private static final int STATE_ENCODE_UPDATED = 3;
    private static final int STATE_ENCODE_FINAL = 4;
    private static final int STATE_DECODE_INIT = 5;
    private static final int STATE_DECODE_UPDATED = 6;
    private static final int STATE_DECODE_FINAL = 7;

    private static final String NOT_INITIALIZED_MESSAGE = "Object not initialized.";

    private int state;
    private RecodeEngine engine;

    JSAFE_Recode(String deviceName, int[] params) {
        engine = new RecodeEngine(deviceName);
        engine.setParameters(params);
        state = STATE_READY;
    }

    private static JSAFE_Recode fromAlgorithm(String algorithm, String deviceName,
                                              SecurityContext securityContext) throws JSAFE_UnimplementedException {
        // At security level 2, role 10 is refused; other roles pass.
        if (FipsModuleLoader.getSecurityLevel() == 2 && securityContext.getRole() == 10) {
            throw new SecurityException("For FIPS140 Security Level 2 context " +
                    "must be in user role.");
        }
        String[] algorithmParams = JSAFE_Object.parseAlgorithm(algorithm, 1);
        // Only the "Java" device with a single parameter starting with "Base64" is supported;
        // every other request throws.
        if (deviceName != null && deviceName.equals("Java") && algorithmParams != null
                && algorithmParams.length == 1 && algorithmParams[0].startsWith("Base64")) {
            try {
                int[] params = ParamStrings.parseIntArray(algorithmParams[0]);
                return new JSAFE_Recode(deviceName, params);
            } catch (Exception ex) {
                throw new JSAFE_UnimplementedException("A JSAFE_Recode object of " +
                        algorithm + " is not available on any of the devices. ("
                        + deviceName + ")");
            }
        } else {
            throw new JSAFE_UnimplementedException("A JSAFE_Recode object of " +
                    algorithm + " is not available on any of the devices. ("
                    + deviceName + ")");
        }
    }

    /**
     * Returns an instance of JSAFE_Recode for the specified algorithm and
     * device, using the default context. At FIPS140 security level 2 this
     * context must be associated with a user role.
     *
     * @param algorithm Algorithm Name
     * @param deviceName Name of device
     * @throws JSAFE_UnimplementedException if no device supports the specified algorithm
     * @return Instance of JSAFE_Recode.
     */
    @Deprecated
    public static JSAFE_Recode getInstance(String algorithm, String deviceName)
        throws JSAFE_UnimplementedException {
        JSAFE_Recode jsafe = fromAlgorithm(algorithm, deviceName, FipsContextHolder.getContext());
        return jsafe;
    }

    /**
     * Returns an instance of JSAFE_Recode for the specified algorithm, device,
     * and context. At FIPS140 security level 2 the context must be associated
     * with a user role.
     *
     * @param algorithm Algorithm Name
     * @param deviceName Name of device
     * @param fipsContext FIPS140 context which defines the user role
     * @throws JSAFE_UnimplementedException if no device supports the specified algorithm
     * @return Instance of JSAFE_Recode.
     */
    @Deprecated
    public static JSAFE_Recode getInstance(String algorithm, String deviceName,
                                           FIPS140Context fipsContext)
        throws JSAFE_UnimplementedException {
        JSAFE_Recode jsafe = fromAlgorithm(algorithm, deviceName, fipsContext.getSecurityContext());
        return jsafe;
    }

    /**
     * Zeroize the internal data of this instance
     */
    @Override
    @Deprecated
    public void clearSensitiveData() {
        engine.clear();
        // The state goes back to ready, so an encode or decode must be initialised again after
        // clearing.
        state = STATE_READY;
    }

    @Override
    @Deprecated
    public Object clone() throws CloneNotSupportedException {
        JSAFE_Recode clone = (JSAFE_Recode) super.clone();
        // The engine is cloned so the copy's stream state advances apart from this one.
        clone.engine = (RecodeEngine) engine.clone();
        clone.state = this.state;
        return clone;
    }

    /**
     * Stores decoded data in output, returns number of bytes stored.
     *
     * @param output output byte array
     * @param outputOffset offset in output
     * @return number of bytes stored.
     * @throws JSAFE_InvalidUseException if object not initialized
     */
    @Deprecated
    public int decodeFinal(byte[] output, int outputOffset) throws JSAFE_InvalidUseException {
        int res;
        if (state != STATE_DECODE_INIT && state != STATE_DECODE_UPDATED) {
            throw new JSAFE_InvalidUseException(NOT_INITIALIZED_MESSAGE);
        }
        res = engine.decodeFinal(output, outputOffset);
        // After final, update and final calls throw until the matching init is called again.
        state = STATE_DECODE_FINAL;
        return res;
    }

    /**
     * Decodes and returns final bytes.
     *
     * @return decoded byte array
     * @throws JSAFE_InvalidUseException if object not initialized.
     */
    @Deprecated
    public byte[] decodeFinal() throws JSAFE_InvalidUseException {
        // Sized for the final block alone; -1 means neither encoding nor decoding is in progress.
        int outBufLen = getOutputBufferSize(0);
        if (outBufLen == -1) {
            throw new JSAFE_InvalidUseException("Object Not Initialized");
        }
        byte[] out = new byte[outBufLen];
        int outLen = decodeFinal(out, 0);
        if (outLen == 0) {
            return new byte[0];
        }
        // Trims to the real length and wipes the larger buffer so leftover decoded bytes do not
        // linger.
        if (outLen == outBufLen) {
            return out;
        }
        byte[] tmp = new byte[outLen];
        System.arraycopy(out, 0, tmp, 0, outLen);
        SensitiveDataWiper.clear(out);
        return tmp;
    }

    /**
     * Initialize object for decoding.
     */
    @Deprecated
    public void decodeInit() {
        engine.decodeInit();
        this.state = STATE_DECODE_INIT;
    }

    /**
     * Decode input data stored from inputOffset to inputOffset + inputLen,
     * stores results in output array starting at outputOffset.
     * Returns the number of bytes stored in output.
     *
     * @param input input byte array
     * @param inputOffset byte offset read from input
     * @param inputLen number of bytes read
     * @param output output byte array
     * @param outputOffset byte offset in output
     * @return number of bytes stored in output
     * @throws JSAFE_InvalidUseException if object not initialized for decoding
     */
    @Deprecated
    public int decodeUpdate(byte[] input, int inputOffset, int inputLen,
                            byte[] output, int outputOffset) throws JSAFE_InvalidUseException {
        int res;
        if (state != STATE_DECODE_INIT && state != STATE_DECODE_UPDATED) {
            if (state == STATE_ENCODE_INIT || state == STATE_ENCODE_UPDATED) {
                throw new JSAFE_InvalidUseException("Object initialized for encoding.");
            } else {
                throw new JSAFE_InvalidUseException(NOT_INITIALIZED_MESSAGE);
            }
        }
        // Empty or null input returns 0 and leaves the state unchanged, so an empty update after
        // init still counts as init.
        if (inputLen <= 0 || input == null || input.length == 0) {
            res = 0;
        } else {
            res = engine.decodeUpdate(input, inputOffset, inputLen, output, outputOffset);
            state = STATE_DECODE_UPDATED;
        }
        return res;
    }

    /**
     * Decodes and returns input array of length inputLen starting from inputOffset.
     *
     * @param input input array
     * @param inputOffset offset in input array
     * @param inputLen number of bytes to decode
     * @return decoded array
     * @throws JSAFE_InvalidUseException if object not initialized for decoding
     */
    @Deprecated
    public byte[] decodeUpdate(byte[] input, int inputOffset, int inputLen)
        throws JSAFE_InvalidUseException {
        // Calls getOutputBufferSize before the state check, so when not initialised it tries to
        // allocate a -1 length array and throws NegativeArraySizeException, not the documented
        // exception.
        byte[] out = new byte[getOutputBufferSize(inputLen)];
        int outLen = decodeUpdate(input, inputOffset, inputLen, out, 0);
        if (outLen == 0) {
            return new byte[0];
        }
        if (outLen == out.length) {
            return out;
        }
        byte[] tmp = new byte[outLen];
        System.arraycopy(out, 0, tmp, 0, outLen);
        SensitiveDataWiper.clear(out);
        return tmp;
    }

    /**
     * Stores the final encoded data in output array starting at outputOffset.
     * Returns the number of bytes stored in output.
     *
     * @param output output byte array
     * @param outputOffset byte offset in output
     * @return number of bytes stored in output
     * @throws JSAFE_InvalidUseException if object not initialized for encoding
     */
    @Deprecated
    public int encodeFinal(byte[] output, int outputOffset)
        throws JSAFE_InvalidUseException {
        int res;
        if (state != STATE_ENCODE_INIT && state != STATE_ENCODE_UPDATED) {
            if (state == STATE_DECODE_INIT || state == STATE_DECODE_UPDATED) {
                throw new JSAFE_InvalidUseException("Object initialized for decoding.");
            } else {
                throw new JSAFE_InvalidUseException(NOT_INITIALIZED_MESSAGE);
            }
        }
        res = engine.encodeFinal(output, outputOffset);
        state = STATE_ENCODE_FINAL;
        return (res);
    }

    /**
     * Encodes and returns final bytes.
     *
     * @return encoded byte array
     * @throws JSAFE_InvalidUseException if object not initialized
     */
    @Deprecated
    public byte[] encodeFinal() throws JSAFE_InvalidUseException {
        int outBufLen = getOutputBufferSize(0);
        if (outBufLen == -1) {
            throw new JSAFE_InvalidUseException("Object not initialized.");
        }
        byte[] out = new byte[outBufLen];
        int outLen = encodeFinal(out, 0);
        if (outLen == 0) {
            return new byte[0];
        }
        if (outLen == out.length) {
            return out;
        }
        byte[] tmp = new byte[outLen];
        System.arraycopy(out, 0, tmp, 0, outLen);
        ArrayZeroizer.zeroize(out);
        return tmp;
    }

    /**
     * Initialize object for encoding.
     */
    @Deprecated
    public void encodeInit() {
        engine.encodeInit();
        state = STATE_ENCODE_INIT;
    }

    /**
     * Encode input data stored from inputOffset to inputOffset + inputLen,
     * stores results in output array starting at outputOffset.
     * Returns the number of bytes stored in output.
     *
     * @param input input byte array
     * @param inputOffset byte offset read from input
     * @param inputLen number of bytes read
     * @param output output byte array
     * @param outputOffset byte offset in output
     * @return number of bytes stored in output
     * @throws JSAFE_InvalidUseException if object not initialized for encoding
     */
    @Deprecated
    public int encodeUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
                            int outputOffset) throws JSAFE_InvalidUseException {
        int res;
        // Same checks as decodeUpdate with the order turned around: the valid encode states return
        // first, then the error cases.
        if (state == STATE_ENCODE_INIT || state == STATE_ENCODE_UPDATED) {
            if (inputLen <= 0 || input == null || input.length == 0) {
                res = 0;
            } else {
                res = engine.encodeUpdate(input, inputOffset, inputLen, output, outputOffset);
                state = STATE_ENCODE_UPDATED;
            }
            return res;
        }
        if (state == STATE_DECODE_INIT || state == STATE_DECODE_UPDATED) {
            throw new JSAFE_InvalidUseException("Object initialized for decoding.");
        } else {
            throw new JSAFE_InvalidUseException(NOT_INITIALIZED_MESSAGE);
        }

    }

    /**
     * Encodes and returns input array of length inputLen starting from inputOffset.
     *
     * @param input input array
     * @param inputOffset offset in input array
     * @param inputLen number of bytes to encode
     * @return encoded array
     * @throws JSAFE_InvalidUseException if object not initialized for encoding
     */
    @Deprecated
    public byte[] encodeUpdate(byte[] input, int inputOffset, int inputLen)
        throws JSAFE_InvalidUseException {
        // As with decodeUpdate, a -1 size when not initialised fails at allocation.
        byte[] out = new byte[(getOutputBufferSize(inputLen))];
        int outLen = encodeUpdate(input, inputOffset, inputLen, out, 0);

        if (outLen == 0) {
            return new byte[0];
        }
        if (outLen == out.length) {
            return out;
        }
        byte[] tmp = new byte[outLen];
        System.arraycopy(out, 0, tmp, 0, outLen);
        ArrayZeroizer.zeroize(out);
        return tmp;
    }

    @Deprecated
    public String getAlgorithm() {
        return engine.getAlgorithm();
    }

    @Deprecated
    public int[] getAlgorithmParameters() {
        return engine.getAlgorithmParameters();
    }

    @Deprecated
    public String getDevice() {
        return engine.getDevice();
    }

    @Deprecated
    public String[] getDeviceList() {
        return new String[]{getDevice()};
    }

    @Deprecated
    public int getOutputBufferSize(int inputLen) {
        RecodeEngine temp;
        int result;

        // The size depends on direction, so it is only known after encodeInit or decodeInit; the
        // ready and final states give -1.
        if (state == STATE_ENCODE_INIT || state == STATE_ENCODE_UPDATED) {
            temp = this.engine;
            result = temp.getOutputBufferSize(inputLen, true);
        } else if (state == STATE_DECODE_INIT || state == STATE_DECODE_UPDATED) {
            temp = this.engine;
            result = temp.getOutputBufferSize(inputLen, false);
        } else {
            result = -1;
        }

        return result;
    }

}
