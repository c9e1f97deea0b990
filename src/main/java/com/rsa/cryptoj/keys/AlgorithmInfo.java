/*
 * Describes one symmetric content cipher for CMS: its algorithm name, its algorithm/mode/padding
 * parts, key size in bits, block size in bytes, the ParamSpecFactory that makes its parameter
 * specs, and its OID. The static constants are shared entries that AlgorithmTable indexes by OID
 * and by transformation, so a change made through setKeySize or setMode on a looked-up constant is
 * seen by every later lookup of it. The three parameter methods only delegate to the factory,
 * adding the block size when generating, and return null when no factory was given. Key size can
 * change only for RC2, within 40 to 1024 bits.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class AlgorithmInfo {

    /**
     * All AES entries use a 16-byte block; the CBC ones take a plain IV spec, and entries of one
     * mode differ only in key size and OID.
     */
    public static final AlgorithmInfo AES_CBC_128 = new AlgorithmInfo("AES",
                                                                      AlgorithmTable.AES_CBC_PARAM_PARTS,
                                                                      128, 16,
                                                                      ParamSpecFactory.IV_PARAM_SPEC,
                                                                      ObjectIdentifier.AES_128_CBC);

    public static final AlgorithmInfo AES_CBC_192 = new AlgorithmInfo("AES",
                                                                      AlgorithmTable.AES_CBC_PARAM_PARTS,
                                                                      192, 16,
                                                                      ParamSpecFactory.IV_PARAM_SPEC,
                                                                      ObjectIdentifier.AES_192_CBC);

    public static final AlgorithmInfo AES_CBC_256 = new AlgorithmInfo("AES",
                                                                      AlgorithmTable.AES_CBC_PARAM_PARTS,
                                                                      256, 16,
                                                                      ParamSpecFactory.IV_PARAM_SPEC,
                                                                      ObjectIdentifier.AES_256_CBC);

    /**
     * GCM entries use the GCM factory, whose createParameterSpec always throws, so their specs
     * must come from generateParameterSpec or decodeParameterSpec.
     */
    public static final AlgorithmInfo AES_GCM_128 =
                                                        new AlgorithmInfo("AES",
                                                                          AlgorithmTable.AES_GCM_PARAM_PARTS,
                                                                          128, 16,
                                                                          ParamSpecFactory.AES_GCM_NOPAD_IV_PARAM_SPEC,
                                                                          ObjectIdentifier.AES_128_GCM);

    public static final AlgorithmInfo AES_GCM_192 =
                                                        new AlgorithmInfo("AES",
                                                                          AlgorithmTable.AES_GCM_PARAM_PARTS,
                                                                          192, 16,
                                                                          ParamSpecFactory.AES_GCM_NOPAD_IV_PARAM_SPEC,
                                                                          ObjectIdentifier.AES_192_GCM);

    public static final AlgorithmInfo AES_GCM_256 =
                                                        new AlgorithmInfo("AES",
                                                                          AlgorithmTable.AES_GCM_PARAM_PARTS,
                                                                          256, 16,
                                                                          ParamSpecFactory.AES_GCM_NOPAD_IV_PARAM_SPEC,
                                                                          ObjectIdentifier.AES_256_GCM);

    /**
     * CCM entries likewise cannot use createParameterSpec; a generated CCM spec carries a 13-byte
     * random nonce.
     */
    public static final AlgorithmInfo AES_CCM_128 =
                                                        new AlgorithmInfo("AES",
                                                                          AlgorithmTable.AES_CCM_PARAM_PARTS,
                                                                          128, 16,
                                                                          ParamSpecFactory.AES_CCM_NOPAD_IV_PARAM_SPEC,
                                                                          ObjectIdentifier.AES_128_CCM);

    public static final AlgorithmInfo AES_CCM_192 =
                                                        new AlgorithmInfo("AES",
                                                                          AlgorithmTable.AES_CCM_PARAM_PARTS,
                                                                          192, 16,
                                                                          ParamSpecFactory.AES_CCM_NOPAD_IV_PARAM_SPEC,
                                                                          ObjectIdentifier.AES_192_CCM);

    public static final AlgorithmInfo AES_CCM_256 =
                                                        new AlgorithmInfo("AES",
                                                                          AlgorithmTable.AES_CCM_PARAM_PARTS,
                                                                          256, 16,
                                                                          ParamSpecFactory.AES_CCM_NOPAD_IV_PARAM_SPEC,
                                                                          ObjectIdentifier.AES_256_CCM);

    /**
     * The 128-bit key size is only the starting value of the RC2 entries that findByTransform
     * makes. RC2 is the one algorithm whose size setKeySize accepts a change to.
     */
    public static final AlgorithmInfo RC2_CBC =
                                                  new AlgorithmInfo("RC2",
                                                                    AlgorithmTable.RC2_PARAM_PARTS,
                                                                    128, 8,
                                                                    ParamSpecFactory.RC2_CBC_PKCS5_PARAM_SPEC,
                                                                    ObjectIdentifier.RC2_CBC);

    /**
     * DES has a 64-bit key and an 8-byte block, so a generated IV is 8 bytes.
     */
    public static final AlgorithmInfo DES_CBC =
                                                  new AlgorithmInfo("DES",
                                                                    AlgorithmTable.DES_PARAM_PARTS,
                                                                    64, 8,
                                                                    ParamSpecFactory.IV_PARAM_SPEC,
                                                                    ObjectIdentifier.DES_CBC);

    /**
     * Both DESede entries share the DES_EDE_CBC OID; AlgorithmTable maps that OID to this 192-bit
     * entry, so it reaches the 128-bit one below only through findByTransform.
     */
    public static final AlgorithmInfo DESEDE_CBC_192 =
                                                         new AlgorithmInfo("DESede",
                                                                           AlgorithmTable.DESEDE_PARAM_PARTS,
                                                                           192, 8,
                                                                           ParamSpecFactory.IV_PARAM_SPEC,
                                                                           ObjectIdentifier.DES_EDE_CBC);

    public static final AlgorithmInfo DESEDE_CBC_128 =
                                                         new AlgorithmInfo("DESede",
                                                                           AlgorithmTable.DESEDE_PARAM_PARTS,
                                                                           128, 8,
                                                                           ParamSpecFactory.IV_PARAM_SPEC,
                                                                           ObjectIdentifier.DES_EDE_CBC);
    private final String algorithmName;
    /**
     * Held by reference, not copied: the constants pass static arrays from AlgorithmTable, so
     * every entry built from the same array shares it, including each RC2 entry that
     * findByTransform creates.
     */
    private final String[] transformParts;
    /**
     * Not final because setKeySize may change it, and only for RC2.
     */
    private int keySize;
    /**
     * In bytes; generateParameterSpec appends it as the last parameter choice, which the IV
     * factory reads as the IV length.
     */
    private final int blockSize;
    private final ParamSpecFactory paramSpecFactory;
    /**
     * setKeySize tests this with ==, so it must be the very ObjectIdentifier.RC2_CBC instance, not
     * an equal copy.
     */
    private final ObjectIdentifier2 oid;

    /**
     * Stores each argument as given, without checks; a null factory makes the three parameter
     * methods return null.
     */
    public AlgorithmInfo(String algorithmName, String[] transformParts, int keySize, int blockSize,
                         ParamSpecFactory paramSpecFactory, ObjectIdentifier2 oid) {

        this.algorithmName = algorithmName;

        this.transformParts = transformParts;

        this.keySize = keySize;

        this.blockSize = blockSize;

        this.paramSpecFactory = paramSpecFactory;

        this.oid = oid;
    }

    public int getKeySize() {
        return this.keySize;
    }

    /**
     * What tagSize means depends on the factory: the IV factory ignores it, the RC2 factory takes
     * it as effective key bits, and the GCM and CCM factories throw instead of building a spec.
     */
    public AlgorithmParameterSpec createParameterSpec(int tagSize, byte[] iv) {
        AlgorithmParameterSpec result = null;

        if (this.paramSpecFactory != null) {
            result = this.paramSpecFactory.createParameterSpec(tagSize, iv);
        }

        return result;
    }

    /**
     * parameterChoices must not be null here, as its length is read before any factory check.
     * Example for AES_CBC_128 with choices {-1}: sizes becomes {-1, 16}, and the IV factory reads
     * index 1 to make a 16-byte random IV.
     */
    public AlgorithmParameterSpec generateParameterSpec(int[] parameterChoices, SecureRandom prng) {
        AlgorithmParameterSpec result = null;

        if (this.paramSpecFactory != null) {
            // The block size is passed on as the last choice.
            int[] sizes = new int[parameterChoices.length + 1];
            for (int i = 0; i < parameterChoices.length; i++) {
                sizes[i] = parameterChoices[i];
            }
            sizes[parameterChoices.length] = this.blockSize;

            result = this.paramSpecFactory.generateParameterSpec(sizes, prng);
        }

        return result;
    }

    /**
     * Unlike generateParameterSpec, the choices reach the factory unchanged with no block size
     * appended, so each factory reads its own positions from the caller's array.
     */
    public AlgorithmParameterSpec decodeParameterSpec(int[] parameterChoices, byte[] encoding) {
        AlgorithmParameterSpec result = null;

        if (this.paramSpecFactory != null) {
            result = this.paramSpecFactory.decodeParameterSpec(parameterChoices, encoding);
        }

        return result;
    }

    public void setKeySize(int keyLength) throws CMSException {

        // Identity comparison: only entries built with the shared RC2 OID constant pass; every
        // other algorithm rejects any call, even one repeating its current size.
        if (this.oid != ObjectIdentifier.RC2_CBC) {
            throw new CMSException("cannot set key size for fixed key size algorithm");
        }

        // Zero restores the 128-bit default rather than failing; otherwise the range is 40 to 1024
        // inclusive, so 40 and 1024 are kept while 39 or 1025 throw and leave the old size in
        // place.
        if (keyLength == 0) {

            this.keySize = 128;
            return;
        } else if ((keyLength < 40) || (keyLength > 1024)) {
            throw new CMSException("invalid key length");
        }

        this.keySize = keyLength;
    }

    /**
     * Overwrites the mode slot, index 1, of the parts array in place; since that array is shared
     * with other entries and with AlgorithmTable's static parts, the new mode shows up for all of
     * them.
     */
    public void setMode(String modeStr) {
        transformParts[1] = modeStr;
    }

    public String getAlgorithmName() {
        return this.algorithmName;
    }

    /**
     * Returns the stored array itself, so a caller's writes into it change this entry and every
     * other entry sharing it.
     */
    public String[] getTransformParts() {
        return this.transformParts;
    }

    public int getBlockSize() {
        return this.blockSize;
    }

    public ObjectIdentifier2 getOid() {
        return this.oid;
    }
}
