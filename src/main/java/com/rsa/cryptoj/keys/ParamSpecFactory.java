/*
 * Builds the AlgorithmParameterSpec for one cipher family per constant: plain IV, AES-GCM, AES-CCM
 * and RC2. Each constant can build a spec from given values, generate one from positional size
 * choices and a SecureRandom, or decode one from its DER parameters. In the choice arrays -1 means
 * no choice, and positions differ between generating and decoding; AlgorithmInfo appends its block
 * size to the choices before generating.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.CCMParameterSpec;
import com.rsa.jsafe.provider.GCMParameterSpec;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public enum ParamSpecFactory {
    IV_PARAM_SPEC {
        @Override
        public AlgorithmParameterSpec createParameterSpec(int icvSize, byte[] iv) {
            return new IvParameterSpec(iv);
        }

        @Override
        public AlgorithmParameterSpec generateParameterSpec(int[] parameterChoices,
                                                            SecureRandom prng) {

            // Reads the IV length from index 1, where AlgorithmInfo puts the block size after one
            // caller choice, so AES gets a 16-byte IV and DES or DESede an 8-byte one. Left at -1,
            // the array allocation below throws NegativeArraySizeException.
            int size = -1;
            if ((parameterChoices != null) && (parameterChoices.length > 0) &&
                                                   (parameterChoices[1] != -1)) {
                size = parameterChoices[1];
            }

            byte[] iv = new byte[size];
            prng.nextBytes(iv);

            return new IvParameterSpec(iv);
        }

        // Choices are ignored; the encoding must be a DER OCTET STRING, and its bytes become the
        // IV.
        @Override
        public AlgorithmParameterSpec decodeParameterSpec(int[] parameterChoices, byte[] encoding) {

            Asn1OctetString paramEnc = (Asn1OctetString) Asn1Util.decode(
                                                                              OctetStringType.INSTANCE,
                                                                              encoding, 0);
            return new IvParameterSpec(paramEnc.getBytes());
        }
    },

    AES_GCM_NOPAD_IV_PARAM_SPEC {
        // Always throws, so GCM specs can only be generated or decoded.
        @Override
        public AlgorithmParameterSpec createParameterSpec(int icvSize, byte[] iv) {
            throw new RuntimeException("Incorrect parameters for GCM.");
        }

        @Override
        public AlgorithmParameterSpec generateParameterSpec(int[] parameterChoices,
                                                            SecureRandom prng) {

            // Tag size comes from index 0 and IV size from index 1; unset values pass as -1 to
            // GCMParameterSpec, and no random bytes are drawn here, so prng goes unused.
            int tagSize = -1;
            int ivSize = -1;

            if ((parameterChoices != null) && (parameterChoices.length > 0)) {

                if (parameterChoices[0] != -1) {
                    tagSize = parameterChoices[0];
                }

                if (parameterChoices[1] != -1) {
                    ivSize = parameterChoices[1];
                }
            }

            return new GCMParameterSpec(tagSize, ivSize);
        }

        @Override
        public AlgorithmParameterSpec decodeParameterSpec(int[] parameterChoices, byte[] encoding) {

            // When decoding, the IV size is read from index 0 rather than 1, while the tag length
            // and nonce come from the "aes-ICVlen" and "aes-nonce" fields of the GCMParameters
            // sequence.
            int ivSize = -1;

            if ((parameterChoices != null) && (parameterChoices.length > 0)) {

                if (parameterChoices[0] != -1) {
                    ivSize = parameterChoices[0];
                }
            }

            Asn1Value paramEnc = Asn1Util.decode("GCMParameters", encoding, 0);

            byte[] aesNonce = ((Asn1OctetString) paramEnc.withName("aes-nonce")).getBytes();

            int aesIcvLen = ((Asn1Integer) paramEnc.withName("aes-ICVlen")).intValue();

            return new GCMParameterSpec(aesIcvLen, ivSize, aesNonce);
        }
    },

    AES_CCM_NOPAD_IV_PARAM_SPEC {
        // Like GCM, always throws; CCM specs are only generated or decoded.
        @Override
        public AlgorithmParameterSpec createParameterSpec(int icvSize, byte[] iv) {
            throw new RuntimeException("Incorrect parameters for CCM.");
        }

        @Override
        public AlgorithmParameterSpec generateParameterSpec(int[] parameterChoices,
                                                            SecureRandom prng) {

            // Tag, IV and data sizes come from indexes 0, 1 and 2. The nonce is always 13 random
            // bytes, whatever IV size was chosen.
            int tagSize = -1;
            int ivSize = -1;
            int dataSize = -1;

            if ((parameterChoices != null) && (parameterChoices.length > 0)) {

                if (parameterChoices[0] != -1) {
                    tagSize = parameterChoices[0];
                }

                if (parameterChoices[1] != -1) {
                    ivSize = parameterChoices[1];
                }

                if (parameterChoices[2] != -1) {
                    dataSize = parameterChoices[2];
                }

            }

            byte[] nonce = new byte[13];
            prng.nextBytes(nonce);

            return new CCMParameterSpec(tagSize, ivSize, dataSize, nonce);
        }

        @Override
        public AlgorithmParameterSpec decodeParameterSpec(int[] parameterChoices, byte[] encoding) {
            // Decoding reads the IV size from index 0 and the data size from index 1, and takes
            // the tag length and nonce from the CCMParameters encoding.
            int ivSize = -1;
            int dataSize = -1;

            if ((parameterChoices != null) && (parameterChoices.length > 0)) {

                if (parameterChoices[0] != -1) {
                    ivSize = parameterChoices[0];
                }

                if (parameterChoices[1] != -1) {
                    dataSize = parameterChoices[1];
                }

            }

            Asn1Value paramEnc = Asn1Util.decode("CCMParameters", encoding, 0);

            byte[] aesNonce = ((Asn1OctetString) paramEnc.withName("aes-nonce")).getBytes();

            int aesIcvLen = ((Asn1Integer) paramEnc.withName("aes-ICVlen")).intValue();

            return new CCMParameterSpec(aesIcvLen, ivSize, dataSize, aesNonce);
        }
    },

    RC2_CBC_PKCS5_PARAM_SPEC {
        // The size argument is taken as RC2 effective key bits.
        @Override
        public AlgorithmParameterSpec createParameterSpec(int effectiveKeyBits, byte[] iv) {
            return new RC2ParameterSpec(effectiveKeyBits, iv);
        }

        @Override
        public AlgorithmParameterSpec generateParameterSpec(int[] parameterChoices,
                                                            SecureRandom prng) {

            // Effective bits come from index 0, and the IV is always 8 random bytes, RC2's block
            // size, regardless of any later choice.
            int effBits = -1;

            if ((parameterChoices != null) && (parameterChoices.length > 0) &&
                                             (parameterChoices[0] != -1)) {
                effBits = parameterChoices[0];
            }

            byte[] iv = new byte[8];
            prng.nextBytes(iv);

            return new RC2ParameterSpec(effBits, iv);
        }

        @Override
        public AlgorithmParameterSpec decodeParameterSpec(int[] parameterChoices, byte[] encoding) {

            // Choices are ignored; any failure to parse the encoding is reported as a
            // RuntimeException with a fixed message.
            Rc2Parameters paramDecoder = new Rc2Parameters();

            try {
                paramDecoder.engineInit(encoding);
                return paramDecoder.engineGetParameterSpec(RC2ParameterSpec.class);
            } catch (Exception exception) {
                throw new RuntimeException("Invalid RC2 parameters");
            }
        }
    };

    public abstract AlgorithmParameterSpec createParameterSpec(int size, byte[] iv);

    public abstract AlgorithmParameterSpec generateParameterSpec(int[] parameterChoices, SecureRandom prng);

    public abstract AlgorithmParameterSpec decodeParameterSpec(int[] parameterChoices, byte[] encoding);
}
