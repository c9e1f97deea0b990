package com.rsa.cryptoj.keys;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Describes one cipher by its slash-separated name parts, with optional PBE settings, IV and
 * RC2/RC5 parameters, and builds its DER AlgorithmIdentifier. For PBE names the cipher sits at
 * part 2 and the key-derivation settings in the last part; otherwise the cipher is part 0 and the
 * mode part 1.
 */
public final class CipherAlgorithm extends AbstractAlgorithmId
{

    private static final String cannotEncodePbe = "Cannot DER encode PBE";

    static final String notYetImplemented = "Not yet implemented.";

    private final boolean pbe;

    private byte[] salt;

    private int iterCount;

    private byte[] iv;

    private int keyBytes;

    private int ivBitLength;

    /**
     * Holds twice the word size in bits, divided by 8. Word size 32 gives 8 and word size 64 gives
     * 16. It stays -1 until an RC5 parameter or a "wordSize" entry sets it.
     */
    private int wordSizeBytes = -1;//Is set based on specified algorithm name
                                   //and on algorithm parameters

    private int rounds = -1;

    private int wordSize = -1;

    /**
     * Integer parameters are read only from the first name part. The "wordSize" entry in params is
     * applied after them, so it overrides the value set by applyAlgParams. RC5 rounds and word
     * size are then taken from any four-field RC5 part.
     */
    private CipherAlgorithm(final boolean p, final String[] s, final String n, AlgInputParams params)
            throws JSAFE_InvalidParameterException
    {
        super(s, n, params);
        pbe = p;

        /* We only set algorithm parameters if they are passed in via the name. */
        int [] algParams = null;
        try
        {
            // parseIntArray can return null or an empty array. Both mean there are no parameters
            // to apply.
            algParams = ParamStrings.parseIntArray(s[0]);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new JSAFE_InvalidParameterException(e);
        }
        if (algParams != null && algParams.length > 0)
        {
            applyAlgParams(algParams);
        }
        if (params != null)
        {
            Integer w = (Integer) params.get("wordSize");
            if (w != null)
            {
                // Doubles the word size before converting bits to bytes, matching applyAlgParams.
                // A word size of 32 gives 8.
                wordSizeBytes = (w.intValue() * 2) / 8;
            }
        }
        parseRc5Params(s);
    }

    /**
     * Finds the offset of the next cipher AlgorithmIdentifier in the given
     * buffer of DER/BER.
     * @return The offset found in the buffer.
     * @param input The buffer to search.
     * @param offset The offset of the first byte to consider.
     * @throws JSAFE_UnimplementedException
     *             When the BER data cannot be read.
     */
    public static int nextBerOffset(final byte[] input, final int offset)
            throws JSAFE_UnimplementedException
    {
        try
        {
            // 7 is passed to AlgorithmID as-is. It must match the value used by berDecodeAlgID in
            // fromBerEncoding, so the same family of identifiers is scanned.
            return AlgorithmID.findNextOffset(input, offset, 7);
        }
        catch (ASN_Exception ex)
        {
            throw new JSAFE_UnimplementedException(new StringBuilder()
                    .append("Could not read BER data.(").append(ex).append(")")
                    .toString());
        }
    }

    /**
     * Creates a CipherAlgorithm from a transformation string of the form
     * A/B/C. <note> Not all combinations are currently supported. </note>
     * 
     * @param algo
     *            A crypto module.
     * @param transformation
     *            A transformation to be used with the crypto module.
     * @throws JSAFE_InvalidParameterException
     *             When illegal algorithms/algorithm combinations are supplied
     * @throws JSAFE_UnimplementedException
     *             When the transformation is null or not supported
     */
    public static CipherAlgorithm fromTransformation(
            final CryptoModule algo, final String transformation)
            throws JSAFE_InvalidParameterException,
            JSAFE_UnimplementedException
    {
        if (transformation == null)
        {
            throw new JSAFE_UnimplementedException();
        }

        // A fresh parameter set is made for each call, so settings from earlier calls are never
        // shared.
        AlgInputParams params = algo.newAlgInputParams();

        String[] sp = ParamStrings.splitOnSlash(transformation);

        // A two-part name such as "AES/GCM" becomes "AES/GCM/NoPad". Any other mode given with
        // only two parts is rejected, and the rejection names the padded form.
        if (sp.length == 2)
        {/* Two-part transformations get NoPad appended; only CCM, GCM, XTS or BPS may be given that way */
            String aWithNoPad = transformation + "/" + "NoPad";
            sp = ParamStrings.splitOnSlash(aWithNoPad);
            if (!(sp[1].equals("CCM")) && !(sp[1].equals("GCM"))
                    && !(sp[1].equals("XTS")) && !(sp[1].equals("BPS")))
            {
                throw new JSAFE_UnimplementedException("Algorithm not supported: " + aWithNoPad);
            }          
        }

        String name;
        boolean pbeFlag = false;
        // The PBE test ignores case, so "pbe" also selects the key-derivation path. The name is
        // then built from every part, and params may receive derived settings.
        if (sp[0].equalsIgnoreCase("PBE"))
        {
            name = AlgorithmNames.buildPbkdfName(sp, params);
            pbeFlag = true;
        }
        else
        {
            name = AlgorithmNames.buildAlgorithmName(sp);
        }

        return new CipherAlgorithm(pbeFlag, sp, name, params);
    }

    /**
     * Given a buffer of DER/BER and an offset into it a new CipherAlgorithm is
     * created. If the AlgorithmIdentifier cannot be decoded, the buffer is
     * read as a transformation with an 8-byte salt instead.
     * 
     * @param berValue
     *            The buffer of DER/BER.
     * @param offset
     *            The offset into the buffer of the ASN.1.
     * @param algo
     *            A CryptoModule.
     * @throws JSAFE_UnimplementedException
     *             When the data is empty or cannot be decoded, or the
     *             algorithm is not supported.
     */
    public static CipherAlgorithm fromBerEncoding(
            final CryptoModule algo,
            final byte[] berValue,
            final int offset)
            throws JSAFE_UnimplementedException
    {
        String joinedAlg;
        // Empty or null input is rejected before any decoding, so an empty buffer never reaches
        // the salted-blob fallback.
        if (berValue == null || berValue.length == 0)
        {
            throw new JSAFE_UnimplementedException("Could not decode the data.");
        }
        EncodedContainer ec;
        try
        {
            // This container collects the raw parameter bytes that follow the algorithm OID.
            // dataPresent reports whether any were there.
            ec = new EncodedContainer(130816, false, 0, null, 0, 0);

            // Decode the AlgorithmId and if it uses a built-in encoding
            // the associated data is also decoded.
            //
            joinedAlg = AlgorithmID.berDecodeAlgID(berValue, offset, 7, ec);
        }
        catch (ASN_Exception ex)
        {
            // If the input is not a valid AlgorithmIdentifier, it is read as a salted
            // transformation blob. The first 8 bytes of salt are stored into the parameters of the
            // resulting algorithm.
            try
            {
                byte[] localSalt = new byte[8];
                String blob = SaltedBlob.extractSalt(
                        berValue, localSalt);
                CipherAlgorithm alg = CipherAlgorithm.fromTransformation(algo, blob);
                alg.getParams().set("salt", localSalt);
                return alg;
            }
            catch (InvalidKeyException e)
            {
                throw new JSAFE_UnimplementedException(
                        new StringBuilder().append("Could not decode the data.(")
                        .append(e.getMessage()).append(")")
                        .toString());
            }
            catch (JSAFE_InvalidParameterException e)
            {
                throw new JSAFE_UnimplementedException(
                        new StringBuilder().append("Could not decode the data.(")
                        .append(e.getMessage()).append(")")
                        .toString());
            }
        }
        String[] parts = ParamStrings.splitOnSlash(joinedAlg);
        boolean pbe = false;

        // These ciphers and modes cannot work without encoded parameters, so an identifier that
        // has none is rejected here. A one-part name has no mode part to check.
        if (!ec.dataPresent)
        {
            if (parts[0].startsWith("RC2")
                    || parts[0].startsWith("RC5")
                    || (parts.length > 1 && (parts[1].startsWith("CBC") || parts[1].startsWith("CFB"))))
            {
                throw new JSAFE_UnimplementedException("Invalid BER for PBE cipher");
            }
        }
        AlgInputParams params = algo.newAlgInputParams();
        // Parameters are decoded only when present. RC4 never carries any, so its parameters are
        // skipped even if some are present.
        if (!ec.dataPresent || joinedAlg.equals("RC4"))
        {
            // do nothing for these cases
        }
        else if (joinedAlg.startsWith("PBE"))
        {
            decodePbeParams(ec.data, ec.dataOffset, params);
            int iterCount = AlgorithmParamAccess.getIntOrDefault(params, "iterCount", 1);
            //Create a name for this cipher containing the iterCount
            parts[parts.length-1] = withIterCount(parts[parts.length-1], iterCount);
            pbe = true;
        }
        else if (joinedAlg.startsWith("RC2"))
        {
            decodeRc2Params(ec.data, ec.dataOffset, params);
        }
        else if (joinedAlg.startsWith("RC5"))
        {
            decodeRc5Params(ec.data, ec.dataOffset, params);
        }
        else if ((parts.length > 1 && (parts[1].startsWith("CFB"))))
        {
            // The CFB segment size from the parameters replaces the mode part. For example, a
            // segment size of 8 gives "CFB-8".
            parts[1] = decodeCfbParams(ec.data, ec.dataOffset, params);
        }
        else if (!parts[1].startsWith("ECB"))
        {
            decodeIvParams(ec.data, ec.dataOffset, params);
        }
        String name;
        try
        {
            name = pbe ? AlgorithmNames.buildPbkdfName(parts, params) : AlgorithmNames.buildAlgorithmName(parts);
        }
        catch (JSAFE_InvalidParameterException e)
        {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
        try
        {
            return new CipherAlgorithm(pbe, parts, name, params);
        }
        catch (JSAFE_InvalidParameterException e)
        {
            throw new JSAFE_UnimplementedException(e);
        }
    }

    /**
     * Puts iterCount into the second "-" field and keeps the third field if there is one. For
     * example, "X-1-20" with count 2048 gives "X-2048-20", and "X" gives "X-2048".
     */
    private static String withIterCount(String name, int iterCount)
    {
        String[] n = ParamStrings.split(name, "-");
        if (n.length >= 3)
        {
            return new StringBuilder().append(n[0]).append("-").append(iterCount).append("-").append(n[2]).toString();
        }
        else
        {
            return new StringBuilder().append(n[0]).append("-").append(iterCount).toString();
        }
    }
    
    /**
     * Expects SEQUENCE { OCTET STRING salt, INTEGER iterations }. The salt is copied out of the
     * input buffer, so params never share that buffer.
     */
    static void decodePbeParams(
            final byte[] berValue,
            final int offset,
            final AlgInputParams params)
            throws JSAFE_UnimplementedException
    {
        // The sequence that holds all the data.
        //
        SequenceContainer seq = new SequenceContainer(0);

        // The end of this sequence.
        //
        EndContainer end = new EndContainer();

        // The salt octet string.
        //
        ASN1Container salt = new OctetStringContainer(0);

        // The iteration count.
        //
        IntegerContainer ic = new IntegerContainer(0);

        // Set them all as an inline array.
        //
        ASN1Container[] data = new ASN1Container[] { seq, salt, ic, end };

        // Decode, then store the salt and iterCount in the params.
        //
        try
        {
            ASN1.berDecode(berValue, offset, data);
            byte[] saltbuf = ByteUtil.copyRange(salt.data, salt.dataOffset, salt.dataLen);
            params.set("salt", saltbuf);
            params.set("iterCount", ic.getValueAsInt());
        }
        catch (ASN_Exception ex)
        {
            throw new JSAFE_UnimplementedException(
                    "Could not decode parameters: " + ex);
        }
    }

    /**
     * Only a part with exactly four "-" fields, such as "RC5-x-32-12", sets the word size (field
     * 2) and rounds (field 3). Otherwise both stay -1. A non-numeric field throws
     * NumberFormatException.
     */
    private void parseRc5Params(final String[] parts)
    {
        /* Picks the word size and rounds out of a four-part RC5 name. */
        for (int i=0; i<parts.length; i++)
        {
            if (parts[i].startsWith("RC5"))
            {
                final String[] rc5 = ParamStrings.split(parts[i], "-");
                if (rc5.length == 4)
                {
                    wordSize = Integer.parseInt(rc5[2]);
                    rounds = Integer.parseInt(rc5[3]);
                }
            }
        }
    }

    /** DER encode the parameters for the RC5 cipher.
     *
     * @param version The version of the RC5 algorithm.
     * @param wordSize The word size of the RC5 algorithm; it is encoded doubled.
     * @param rounds The number of rounds of the RC5 algorithm.
     * @param iv The encoded IV included in the algorithm ID, or null.
     * @return The DER parameters, or null if encoding fails. */
    private byte[] derEncodeRc5Params(final int version, final int wordSize,
            final int rounds, final byte[] iv)
    {
        try
        {
            // Fields are encoded in the order version, rounds, word size, IV. The word size is
            // written doubled, and decodeRc5Params halves it again.
            SequenceContainer seq = new SequenceContainer(0, true, 0);
            EndContainer end = new EndContainer();
            IntegerContainer intVersion =
                new IntegerContainer(0,
                        true, 0, version);
            IntegerContainer intRounds =
                new IntegerContainer(0,
                        true, 0, rounds);
            IntegerContainer intWordSize =
                new IntegerContainer(0,
                        true, 0, wordSize * 2);
            int dataLength = 0;
            boolean present = false;
            if (iv != null)
            {
                dataLength = iv.length;
                present = true;
            }
            // When iv is null, the encoded container is marked absent and the IV field is left
            // out.
            EncodedContainer ivEncoded = new EncodedContainer(130816,
                    present, 5,
                    iv, 0, dataLength);
            ASN1Container[] container =
                new ASN1Container[]{ seq, intVersion, intRounds, intWordSize, ivEncoded, end };
            // Any encoding failure returns null. The caller then encodes the identifier with
            // zero-length parameters.
            return ASN1.derEncode(container);
        }
        catch (ASN_Exception ex)
        {
            return null;
        }
    }

    private static byte[] derEncodeRc2Params(
            final int effectiveKeyBits, final byte[] iv)
    {
        // With 32 effective key bits, only the IV is returned, with no version SEQUENCE around it.
        // decodeRc2Params accepts that form because it checks the first byte for a SEQUENCE tag.
        if (effectiveKeyBits == 32)
        {
            return iv;
        }
        try
        {
            SequenceContainer seq = new SequenceContainer(
                    0, true, 0);
            EndContainer end = new EndContainer();
            // The key-bit count is stored as its encoded version number. decodeRc2Params reverses
            // this with decodeRc2KeyBits.
            int var = IntegerUtil.encodeRc2KeyBits(effectiveKeyBits);
            IntegerContainer inner =
                new IntegerContainer(0,
                        true, 0, var);
            int dataLength = 0;
            boolean present = false;
            if (iv != null)
            {
                dataLength = iv.length;
                present = true;
            }
            EncodedContainer ivEncoded = new EncodedContainer(130816,
                    present, 5,
                    iv, 0, dataLength);
            ASN1Container[] container = new ASN1Container[]{ seq, inner, ivEncoded, end };
            return ASN1.derEncode(container);
        }
        catch (ASN_Exception ex)
        {
            return null;
        }
    }

    /**
     * Create a DER Encoded blob from the specified parameters.
     * <note> The resultant DER does not include the AlgorithmID, just the
     * parameters needed by the algorithm. </note>
     * @param iter
     *            The iteration count
     * @param salt
     *            The salt data
     * @param saltLength
     *            The minimum length of the salt
     * @return A byte array that should be placed inside an algorithmID.
     * @throws JSAFE_UnimplementedException
     *             When the iteration count or salt is invalid, or the parts
     *             cannot be converted to bytes.
     */
    static byte[] derEncodePbeParams(
            final int iter,
            final byte[] salt,
            final int saltLength)
            throws JSAFE_UnimplementedException
    {
        // The iteration count must be at least 1.
        if (iter < 1)
        {
            throw new JSAFE_UnimplementedException(cannotEncodePbe
                    + ", no iteration count.");
        }
        // The salt must have at least saltLength bytes. The message says "no salt" when any salt
        // would do, and "invalid salt" when a longer one was required.
        if ((salt == null) || (salt.length < saltLength))
        {
            if (saltLength <= 1)
            {
                throw new JSAFE_UnimplementedException(cannotEncodePbe
                        + ", no salt.");
            }
            else
            {
                throw new JSAFE_UnimplementedException(cannotEncodePbe
                        + ", invalid salt.");
            }
        }
        try
        {
            SequenceContainer seq = new SequenceContainer(
                    0, true, 0);

            EndContainer end = new EndContainer();

            ASN1Container[] container = new ASN1Container[] {
                    seq,
                    new OctetStringContainer(0,
                            true,
                            0,
                            salt,
                            0,
                            salt.length),
                    new IntegerContainer(0,
                            true,
                            0,
                            iter),
                    end };

            return ASN1.derEncode(container);
        }
        catch (ASN_Exception ex)
        {
            throw new JSAFE_UnimplementedException(cannotEncodePbe);
        }
    }

    private static String decodeCfbParams(
            final byte[] berValue,
            final int offset,
            final AlgInputParams params)
            throws JSAFE_UnimplementedException
    {
        try
        {
            SequenceContainer seq = new SequenceContainer(0);
            EndContainer end = new EndContainer();
            ASN1Container iv = new OctetStringContainer(0);
            IntegerContainer ic = new IntegerContainer(0);
            ASN1Container[] info = new ASN1Container[] {seq, iv, ic, end };
            ASN1.berDecode(berValue, offset, info);
            byte[] ivbuf = ByteUtil.copyRange(iv.data, iv.dataOffset, iv.dataLen);
            params.set("iv", ivbuf);
            return "CFB-" + ic.getValueAsInt();
        }
        catch (ASN_Exception ase)
        {
            throw new JSAFE_UnimplementedException(
                    "Invalid BER encoding. (" + ase + ")");
        }
    }

    /**
     * The segment size is read from the mode name, such as "CFB-8". If the name has no number, the
     * IV bit length is used instead. An IV and a non-zero size are both required.
     */
    private byte[] derEncodeCfbParams(final String mode)
            throws JSAFE_UnimplementedException
    {
        int cfbSegSize[];
        try
        {
            cfbSegSize = ParamStrings.parseIntArray(mode);
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            throw new JSAFE_UnimplementedException(
                    "Cannot DER encode" + " CFB, IV or bit length not set.");
        }
        if (cfbSegSize.length == 0)
        {
            if (ivBitLength <= 0)
                {
                    throw new JSAFE_UnimplementedException(
                            "Cannot DER encode CFB, IV or bit length not set.");
                }
            cfbSegSize = new int[] { ivBitLength };
            }
        // A negative size passes this check and is encoded as given.
        if ((iv == null) || (cfbSegSize[0] == 0))
            {
                throw new JSAFE_UnimplementedException(
                    "Cannot DER encode CFB, IV or bit length not set.");
            }
        try
            {
                SequenceContainer seq = new SequenceContainer(
                        0, true, 0);
                EndContainer end = new EndContainer();
                return ASN1.derEncode(new ASN1Container[] {
                        seq,
                        new OctetStringContainer(0,
                                true,
                                0,
                                iv,
                                0,
                                iv.length),
                        new IntegerContainer(0,
                                true,
                                0,
                                cfbSegSize[0]),
                        end });
            }
            catch (ASN_Exception ex)
            {
                // An encoding failure returns null, the same as in the RC encoders.
                return null;
            }
        }

    private static void decodeIvParams(
            final byte[] data,
            final int offset,
            final AlgInputParams params)
            throws JSAFE_UnimplementedException
    {
        // The whole buffer at offset must be a single OCTET STRING. Its contents are copied into
        // "iv".
        ASN1Container iv = new OctetStringContainer(0);
        ASN1Container[] ivEncoded = new ASN1Container[] { iv };
        try
        {
            ASN1.berDecode(data, offset, ivEncoded);
        }
        catch (ASN_Exception ex)
        {
            throw new JSAFE_UnimplementedException(
                new StringBuilder().append("Invalid IV BER encoding. (")
                .append(ex).append(")")
                .toString());
            }
        byte[] ivbuf = ByteUtil.copyRange(iv.data, iv.dataOffset, iv.dataLen);
        params.set("iv", ivbuf);
    }

    private byte[] encodeRcParams(final byte[] iv)
    {
        // RC2 and RC5 wrap the mode parameters in their own structure. Other RC ciphers get empty
        // parameters. Non-RC ciphers pass the mode parameters through unchanged.
        if (getCipherName().startsWith("RC"))
        {
            if (getCipherName().startsWith("RC2"))
            {
                return derEncodeRc2Params(this.getRcParams()[0], iv);
            }
            else if (getCipherName().startsWith("RC5"))
            {
                final int params[] = this.getRcParams();
                return derEncodeRc5Params(params[0], params[1], params[2], iv);
            }
            else
            {
                return new byte[0];
            }
        }
        else
        {
            return iv;
        }
    }

    private static void decodeRc2Params(
            final byte[] berValue,
            final int offset,
            final AlgInputParams params)
            throws JSAFE_UnimplementedException
    {
        boolean decodeIvParams = true;
        byte[] decodeBuffer = berValue;
        int decodeOffset = offset;
        // 48 (0x30) is the SEQUENCE tag. Any other first byte means the parameters are the bare
        // IV. An empty array at offset throws an index exception.
        int unsignedVersion = berValue[offset] & 0xFF;

        // The parameters are either a SEQUENCE with the version and IV,
        // or the IV alone.
        if (unsignedVersion == 48)
        {
            int version = 0;
            SequenceContainer seq = new SequenceContainer(0);
            EndContainer end = new EndContainer();
            IntegerContainer i = new IntegerContainer(0);
            ASN1Container iv = new EncodedContainer(130816);
            ASN1Container[] data = new ASN1Container[] { seq, i, iv, end };
            try
            {
                ASN1.berDecode(berValue, offset, data);
                version = i.getValueAsInt();
            }
            catch (ASN_Exception ex)
            {
                throw new JSAFE_UnimplementedException(
                        new StringBuilder()
                        .append("Invalid RC2 BER encoding. (")
                        .append(ex).append(")").toString());
            }
            // The effective key bits are stored even when no IV follows.
            params.set("effectiveKeyBits", IntegerUtil.decodeRc2KeyBits(version));
            if (iv.dataPresent)
            {
                decodeIvParams = true;
                decodeBuffer = iv.data;
                decodeOffset = iv.dataOffset;
            }
            else
            {
                decodeIvParams = false;
            }
        }
        if (decodeIvParams == true)
        {
            decodeIvParams(decodeBuffer, decodeOffset, params);
        }
    }

    private static void decodeRc5Params(
            final byte[] berValue,
            final int offset,
            final AlgInputParams params)
            throws JSAFE_UnimplementedException
    {
        // Simply declared up front to pass into berDecode().
        //
        SequenceContainer seq = new SequenceContainer(0);
        EndContainer end = new EndContainer();
        IntegerContainer version = new IntegerContainer(0);
        IntegerContainer rounds = new IntegerContainer(0);
        IntegerContainer wordSize = new IntegerContainer(0);
        // The IV is kept as raw encoded bytes and decoded as an OCTET STRING only if present,
        // because the field is optional.
        ASN1Container iv = new EncodedContainer(130816);
        ASN1Container[] data = new ASN1Container[] {
                seq, version, rounds, wordSize, iv, end };
        try
        {
            ASN1.berDecode(berValue, offset, data);
            int var = version.getValueAsInt();
            int roundVar = rounds.getValueAsInt();
            // The word size is encoded doubled, so it is halved here. For example, 64 becomes 32.
            int wordVar = wordSize.getValueAsInt() / 2;
            params.set("version", var);
            params.set("rounds", roundVar);
            params.set("wordSize", wordVar);
            if (iv.dataPresent)
            {
                byte[] ivbuf;

                ASN1Container ivOctString =
                    new OctetStringContainer(0);

                ASN1Container[] derDecode =
                    new ASN1Container[] { ivOctString };

                ASN1.berDecode(iv.data, iv.dataOffset, derDecode);

                ivbuf = ByteUtil.copyRange(ivOctString.data, ivOctString.dataOffset,
                        ivOctString.dataLen);
                params.set("iv", ivbuf);
            }
        }
        catch (ASN_Exception ex)
        {
            throw new JSAFE_UnimplementedException(new StringBuilder()
                    .append("Invalid RC5 BER encoding. (").append(ex).append(")")
                    .toString());
        }
    }

    private byte[] derEncodeRc5AlgId()
            throws JSAFE_UnimplementedException
    {
        // Mode parameters such as the IV or CFB data are encoded first, then wrapped for RC
        // ciphers. Unsupported modes such as GCM or CTR throw here.
        byte[] paramsBuffer = encodeModeParams(getMode().equals("CFB") ? parts[parts.length == 5 ? 3 : 1] : getMode());
        paramsBuffer = encodeRcParams(paramsBuffer);
        int length = 0;
        if (paramsBuffer != null)
        {
            length = paramsBuffer.length;
        }
        String name = getEscapedPath();
        byte[] derName = null;
        try
        {
            // 9 selects an identifier with parameters. It is paired with getEscapedPath, which
            // removes "-" suffixes from the RC names.
            derName = AlgorithmID.derEncodeAlgID(name,
                    9,
                    paramsBuffer,
                    0,
                    length);
        }
        catch (ASN_Exception ex)
        {
            throw new JSAFE_UnimplementedException(
                new StringBuilder()
                        .append("Could not DER encode given transformation.(")
                        .append(ex).append(")").toString());
        }
        return derName;
    }

    private byte[] derEncodeRc4AlgId()
            throws JSAFE_UnimplementedException
    {
        byte[] paramsBuffer = null;
        int length = 0;

        String name = getJoinedName();
        byte[] derName = null;
        try
        {
            // RC4 is encoded by its joined name with no parameters.
            derName = AlgorithmID.derEncodeAlgID(name,
                    8,
                    paramsBuffer,
                    0,
                    length);
        }
        catch (ASN_Exception ex)
        {
            throw new JSAFE_UnimplementedException(
                new StringBuilder()
                        .append("Could not DER encode given transformation.(")
                        .append(ex).append(")").toString());
        }
        return derName;
    }

    private byte[] derEncodePbeAlgId()
            throws JSAFE_UnimplementedException
    {
        // PKCS5PBE names require at least 8 salt bytes. Other schemes accept any non-empty salt.
        int saltlen = getPbeCipherName().startsWith("PKCS5PBE") ? 8 : 1;
        byte[] paramsBuffer = derEncodePbeParams(
                getIterCount(), (this.salt != null || params == null) ? this.salt : (byte[]) params.get("salt"), saltlen);
        int length = 0;
        if (paramsBuffer != null)
        {
            length = paramsBuffer.length;
        }
        String name = getEscapedPath();
        byte[] derName = null;
        try
        {
            derName = AlgorithmID.derEncodeAlgID(name,
                    10,
                    paramsBuffer,
                    0,
                    length);
        }
        catch (ASN_Exception ex)
        {
            throw new JSAFE_UnimplementedException(
                "Could not DER encode given transformation.");
        }
        return derName;
    }

    /**
     * The length goes into one byte, so this is valid DER only for IVs shorter than 128 bytes.
     * Longer IVs would need a long-form length.
     */
    private byte[] derEncodeIv()
            throws JSAFE_UnimplementedException
    {
        if (iv == null)
        {
            throw new JSAFE_UnimplementedException("Cannot DER encode, IV not set.");
        }
        // OCTET STRING tag, short-form length, then the IV bytes
        byte[] result = new byte[iv.length + 2];
        result[0] = 4;
        result[1] = (byte) iv.length;
        System.arraycopy(iv, 0, result, 2, iv.length);
        return result;
    }

    /**
     * Simply used to set extra parameter information.
     * 
     * @param count
     *            The key length in bytes, used in the AES name.
     */
    public void setKeyBytes(final int count)
    {
        keyBytes = count;
    }

    /**
     * @param inSalt
     *            The salt to associate with the algorithm.
     */
    public void setSalt(final byte[] inSalt)
    {
        // A copy is kept so the caller cannot change the stored salt.
        this.salt = ByteUtil.copy(inSalt);
    }

    /**
     * @param algParams
     *            The algorithm specific parameters(e.g PBE iteration count).
     * @throws JSAFE_InvalidParameterException
     *             When illegal algorithm Parameters are specified.
     */
    public void applyPbeParams(final int[] algParams)
            throws JSAFE_InvalidParameterException
    {
        // This only takes effect for PBE algorithms given 1 or 2 values. One value replaces the
        // iteration field and keeps the third "-" field. Two values replace both. A last part with
        // fewer than three fields makes split[2] throw when one value is given.
        if (pbe && algParams != null && algParams.length != 0)
        {
            if (algParams.length != 1 && algParams.length != 2)
            {
                throw new JSAFE_InvalidParameterException(
                        "Incorrect number of algorithm parameters: expected 1 or 2.");
            }
            String[] split = ParamStrings.split(parts[parts.length - 1], "-");
            if (algParams.length == 1)
            {
                parts[parts.length - 1] = split[0] + "-" + algParams[0] + "-" + split[2];
            }
            else if (algParams.length == 2)
            {
                parts[parts.length - 1] = split[0] + "-" + algParams[0] + "-" + algParams[1];
            }
            try
            {
                name = AlgorithmNames.buildPbkdfName(parts, params);
            }
            catch (JSAFE_UnimplementedException e)
            {
                throw new JSAFE_InvalidParameterException(e.getMessage());
            }
        }
    }
    /**
     * A convenience method which determines whether a given wordsize
     * matches this cipherAlgorithm.
     * @param match A wordsize to check against the cipherAlgorithm information.
     * @param ctrWordSize The wordsize to compare with when none is set and
     * the mode is not CCM, GCM or XTS.
     * @return True if this CipherAlgorithm is capable of operating with 
     * wordsize match, or false if it cannot.
     */
    public boolean matchesWordSize(final int match, final int ctrWordSize)
    {
        // An explicit word size must match exactly. Without one, CCM, GCM and XTS accept any size,
        // and other modes must match ctrWordSize.
        if (wordSizeBytes != -1)
        {
            return (match == wordSizeBytes);
        }
        else
        {
            return getMode().equals("CCM") || getMode().equals("GCM") || getMode().equals("XTS") ? true:(match == ctrWordSize);
        }        
    }

    byte[] encodeModeParams(final String mode)
            throws JSAFE_UnimplementedException
    {
        // Modes without an encoder are rejected with "not yet implemented". The check is by exact
        // name.
        if (mode.equals("CCM") || mode.equals("GCM") || mode.equals("XTS") || mode.equals("CTR"))
        {
            throw new JSAFE_UnimplementedException(notYetImplemented);
        }
        else if (mode.equals("ECB"))
        {
            // ECB has no parameters, so null is returned and the identifier gets a zero-length
            // field.
            return null;
        }
        else if (mode.equals("CBC")
                || mode.equals("OFB"))
        {
            return derEncodeIv();
        }
        else if (mode.startsWith("CFB"))
        {
            return derEncodeCfbParams(mode);
        }
        else
        {
            throw new JSAFE_UnimplementedException(notYetImplemented);
        }
    }

    /**
     * @param bitLength
     *            The bit length of the IV used in CFB mode.
     */
    public void setIvBitLength(final int bitLength)
    {
        ivBitLength = bitLength;
    }

    /**
     * @param inIv
     *            An initialization vector.
     */
    public void setIv(final byte[] inIv)
    {
        iv = ByteUtil.copy(inIv);
    }

    /**
     * Apply algorithm parameters to the Cipher. <TT>Ex: RC5 takes
     * (version), (wordSizeBits), (rounds); RC2 takes (effectiveKeyBits).</TT>
     * 
     * @param inParams
     *            An array of the cipher parameters.
     * @throws JSAFE_InvalidParameterException
     *             When the parameters are of the incorrect length/value.
     */
    public void applyAlgParams(final int[] inParams)
            throws JSAFE_InvalidParameterException
    {
        // Null or empty input is a no-op for any cipher. Any other cipher given parameters is
        // rejected.
        if ((inParams == null) || (inParams.length == 0))
        {
            return;
        }
        if (AlgorithmNameUtil.matchesName(getCipherName(), "RC2"))
        {
            if (inParams.length != 1)
            {
                throw new JSAFE_InvalidParameterException("Incorrect number of algorithm parameters:"
                        + "expected 1, effectiveKeyBits.");
            }
            // RC2 accepts 1 to 1024 effective key bits.
            if ((inParams[0] < 1) || (inParams[0] > 1024))
            {
                throw new JSAFE_InvalidParameterException("Effective key bits should be between 1 and 1024.");
            }
            else
            {
                params.set("effectiveKeyBits", inParams[0]);
            }
        }
        else if (AlgorithmNameUtil.matchesName(getCipherName(), "RC5"))
        {
            if (inParams.length != 3)
            {
                throw new JSAFE_InvalidParameterException("Incorrect number of algorithm parameters:"
                        + "expected 3, version, wordSizeBits and rounds.");
            }
            // RC5 accepts only version 16, word size 32 or 64, and 0 to 255 rounds.
            if (inParams[0] != 16)
            {
                throw new JSAFE_InvalidParameterException("Only Version 16 of RC5 is currently supported.");
            }
            if ((inParams[1] != 32) && (inParams[1] != 64))
            {
                throw new JSAFE_InvalidParameterException("Invalid word size for RC5 only 32 and 64 are supported.");
            }
            if ((inParams[2] < 0) || (inParams[2] > 255))
            {
                throw new JSAFE_InvalidParameterException("Number of Rounds for RC5 should be between 0 and 255");
            }
            params.set("version", inParams[0]);
            params.set("wordSize", inParams[1]);
            params.set("rounds", inParams[2]);
            // The stored word size is the raw value, while wordSizeBytes holds twice its byte
            // count. For example, 64 gives 16.
            wordSizeBytes = (inParams[1] * 2) / 8;
        }
        else if (((inParams != null) && (inParams.length != 0)))
        {
            throw new JSAFE_InvalidParameterException("Expected no algorithm parameters.");
        }
    }

    /**
     * @return The escaped representation of the cipher.
     */
    @Override
    public String getEscapedPath()
    {
        String result = "";
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                result += "/";
            }
            if (i == 0)
            {
                // An AES name with a key length gets the size in bits appended. For example, 16
                // bytes gives "AES128".
                if (parts[0].equals("AES") && keyBytes > 0)
                {
                    result += parts[i];
                    result += Integer.toString(keyBytes * 8);
                }
                else
                {
                    if (parts[0].startsWith("RC"))
                    {
                        // RC ciphers drop their "-" parameter suffix, because those values go into
                        // the encoded parameters.
                        result += ParamStrings.split(parts[0], "-")[0];
                    }
                    else
                    {
                        result += parts[i];
                    }
                }
            }
            else if (i == 2)
            {
                if (parts[2].startsWith("RC"))
                {
                    result += ParamStrings.split(parts[2], "-")[0];
                }
                else
                {
                    result += parts[i];
                }
            }
            else if ((i == 4) || (i == 3))
            {
                if (parts[i].startsWith("PKCS12V1PBE"))
                {
                    try
                    {
                        // A PKCS12V1PBE part with two numbers always writes 1 as the first,
                        // keeping the second. Any other count of numbers adds nothing for this
                        // part.
                        int var[] = ParamStrings.parseIntArray(parts[i]);
                        if (var.length == 2)
                        {
                            result += "PKCS12V1PBE"
                                    + "-" + 1
                                    + "-" + Integer.toString(var[1]);
                        }
                    }
                    catch (InvalidAlgorithmParameterException ex)
                    {
                        result += parts[i];
                    }
                }
                else if (parts[i].startsWith("PKCS5PBE"))
                {
                    result += "PKCS5PBE";
                }
                else
                {
                    result += parts[i];
                }
            }
            else
            {
                // CFB and OFB drop the segment size, which is carried in the encoded parameters.
                if (parts[i].startsWith("CFB") || (parts[i].startsWith("OFB")))
                {
                    String[] cfb = ParamStrings.split(parts[i], "-");
                    result += cfb[0];
                }
                else
                {
                    result += parts[i];
                }
            }
        }
        return result;
    }

    /**
     * @return The DER encoded AlgorithmIdentifier.
     * @throws JSAFE_UnimplementedException
     *             When the algorithm contains values that cannot be encoded or
     *             AlgorithmIdentifier for algorithm has not been created.
     */
    @Override
    public byte[] getDerEncoding() throws JSAFE_UnimplementedException
    {
        if (pbe)
        {
            return derEncodePbeAlgId();
        }
        else if (isRc4())
        {
            return derEncodeRc4AlgId();
        }
        // Every cipher that is not PBE or RC4 goes through this path. Despite the method name, it
        // handles AES, DES and others too.
        return derEncodeRc5AlgId();
    }

    /**
     * @return The padding type: 1 for RC4, 3 otherwise.
     */
    public int getPadType()
    {
        return isRc4() ? 1:3;
    }

    /**
     * @return true if PBE, false otherwise
     */
    public boolean isPbe()
    {
        return pbe;
    }

    /**
     * @return true if RC4, false otherwise
     */
    public boolean isRc4()
    {
        return getCipherName().equals("RC4");
    }

    /**
     * @return The word size in bytes, or -1 if not set.
     */
    public int getWordSizeBytes()
    {
        return wordSizeBytes;
    }

    /**
     * @return The cipher name of this CipherAlgorithm.
     * Ex: <tt>AES/CBC/PKCS5Padding</tt>(AES).
     */
    public String getCipherName()
    {
        // PBE names keep the cipher in part 2. Others keep it in part 0. The "-" suffix is
        // removed.
        return ParamStrings.split(parts[pbe ? 2:0], "-")[0];
    }

    /**
     * @return The mode of this CipherAlgorithm. Ex:
     * <tt>AES/CBC/PKCS5Padding</tt>(CBC).
     */
    public String getMode()
    {
        // Three parts means cipher/mode/padding, and five means the PBE layout with the mode in
        // part 3. Any other length gives null, and the mode checks in this class would then throw.
        switch (parts.length)
        {
        case 3:
            return ParamStrings.split(parts[1], "-")[0];
        case 5:
            return ParamStrings.split(parts[3], "-")[0];
        }
        return null;
    }

    /**
     * @return the Padding name of this CipherAlgorithm. Ex:
     * <tt>AES/CBC/PKCS5Padding</tt>(PKCS5Padding).
     */
    public String getPadding()
    {
        switch (parts.length)
        {
        case 3:
            return parts[2];
        case 5:
            // Five-part PBE names always report PKCS5Padding.
            return "PKCS5Padding";
        }
        return null;
    }

    /**
     * @return the name of the digest algorithm used to derive keys for this
     *         cipher.
     */
    public String getPbeHashName()
    {
        return pbe ? parts[1] : null;
    }

    /**
     * @return the name of the cipher algorithm used to encrypt the data with
     *         the key derived for this cipher.
     */
    public String getPbeCipherName()
    {
        return pbe ? ParamStrings.split(parts[parts.length - 1], "-")[0] : null;
    }
    /**
     * @return the underlying cipher for this cipher, prefixed with XTS- in
     * XTS mode
     */
    public String getCipherLabel() {
        String rawCipherName = ParamStrings.split(getCipherName(), "-")[0];
        if ((getMode() != null) && (getMode().equalsIgnoreCase("XTS")))
        {
            rawCipherName = "XTS-" + rawCipherName;
        }
        return rawCipherName;
    }
    /** Retrieves the integer details from the end of the PBE algorithm name.
     * @return The integers, or an empty array if this is not a PBE
     * algorithm or there are none.
     */
    public int[] getAlgParams()
    {
        if (!pbe)
        {
            return new int[0];
        }
        try {
            return ParamStrings.parseIntArray(parts[parts.length - 1]);
        } catch (InvalidAlgorithmParameterException e) {
            return new int[0];
        }
    }

    /**
     * @return The iteration count for this CipherAlgorithm.
     */
    public int getIterCount()
    {
        if (pbe)
        {
            int[] params = getAlgParams();
            if (params.length == 0) 
            {
                return 0;
            }
            else return params[0];
        }
        else
        {
            return 0;
        }
    }

    /**
     * @return The rounds param associated with this CipherAlgorithm.
     */
    public int getRounds()
    {
        return rounds;
    }

    /**
     * @return The word size associated with this CipherAlgorithm.
     */
    public int getWordSize()
    {
        return wordSize;
    }

    /**
     * @return The iteration count for this CipherAlgorithm.
     */
    public int getIterCountFromName()
    {
        if (pbe)
        {
            String[] nameSplit = ParamStrings.splitOnSlash(name);
            // Reads the last slash-separated field of the built name as an integer. A non-numeric
            // field throws NumberFormatException.
            return Integer.valueOf(nameSplit[nameSplit.length - 1]);
        }
        else
        {
            return 0;
        }
    }

    /**
     * RC algorithms have associated parameters.
     * <note>
     * If the cipher is RC5 then it will have three parameters associated with
     * it e.g. {16, 32, 12} stands for Version 16, wordSize 32 bit, rounds 12.
     * If the cipher is RC2 then it will have one parameter, the effective
     * key bits (128 by default).
     * For all other ciphers,it will have zero length array.
     * </note>
     * @return The RC parameters.
     */
    public int[] getRcParams()
    {
        // Values that were never set fall back to defaults: RC5 uses 16/32/12 and RC2 uses 128 key
        // bits.
        if (AlgorithmNameUtil.matchesName(getCipherName(), "RC5"))
        {
            return new int[] {
                    AlgorithmParamAccess.getIntOrDefault(params, "version", 16),
                    AlgorithmParamAccess.getIntOrDefault(params, "wordSize", 32),
                    AlgorithmParamAccess.getIntOrDefault(params, "rounds", 12) };
        }
        else if (AlgorithmNameUtil.matchesName(getCipherName(), "RC2"))
        {
            return new int[] { AlgorithmParamAccess.getIntOrDefault(params, "effectiveKeyBits", 128) };
        }
        return new int[0];
    }
}
