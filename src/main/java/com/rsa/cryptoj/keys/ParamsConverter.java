/*
 * Converts algorithm parameters between JCA spec classes (PBE, DSA, DH and X9.42, EC) and the
 * library's parameter objects, in both directions. Inbound, specs become AlgInputParams or
 * PQGParams built by a module's key builder. Outbound, octet strings from module parameters are
 * read as unsigned integers into JCA specs. All methods are static and keep no state. PBE values
 * are stored under the keys "salt" and "iterCount", which createAlgParams writes and toPBESpec
 * reads back.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ECExtendedParameterSpec;
import com.rsa.jsafe.provider.ECPointVerifiable;
import com.rsa.jsafe.provider.ProviderFactory;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class ParamsConverter {
    /**
     * Type codes for createAlgParams; the code only matters when no spec is given, and then only
     * PBE is allowed.
     */
    public static final byte PARAM_TYPE_PBE = 1;
    public static final byte PARAM_TYPE_DSA = 2;
    public static final byte PARAM_TYPE_DH = 3;
    public static final byte PARAM_TYPE_EC = 4;

    public static final byte PARAM_TYPE_DEFAULT = PARAM_TYPE_PBE;

    /**
     * Used when no PBE spec is supplied: a 20-byte salt drawn from the caller's random source and
     * 1024 iterations.
     */
    private static final int DEFAULT_SALT_LENGTH = 20;
    private static final int DEFAULT_ITERATIONS = 1024;

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private ParamsConverter() {
        super();
    }

    public static AlgInputParams createAlgParams(int type,
        AlgorithmParameterSpec pAlgParamSpec, SecurityContext ctx, List cryptoModuleChoice, SecureRandom pSecRand)
    throws InvalidAlgorithmParameterException {
        AlgInputParams params;

        byte[] salt;
        int iterCount;
        // if no algorithm parameter specs were given, create the defaults
        if(pAlgParamSpec == null) {
            // Defaults exist only for PBE, so any other type code with a null spec is rejected.
            if (type != PARAM_TYPE_PBE) {
                throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
            }

            salt = new byte[DEFAULT_SALT_LENGTH];
            // The random source is only used on this path and must be non-null here, because the
            // salt is filled from it.
            pSecRand.nextBytes(salt);
            iterCount = DEFAULT_ITERATIONS;
        } else {
            // When a spec is given, the type code is not consulted; only PBEParameterSpec is
            // accepted.
            if(pAlgParamSpec instanceof PBEParameterSpec) {
                PBEParameterSpec palgp = (PBEParameterSpec) pAlgParamSpec;
                salt = palgp.getSalt();
                iterCount = palgp.getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException(
                    "Unsupported parameter spec: " +
                    pAlgParamSpec.getClass().getName());
            }
        }

        // The params object comes from the first module in the choice list under the context, and
        // the salt and count are stored under the keys toPBESpec reads.
        params = ModuleSelector.firstParams(ctx, cryptoModuleChoice);
        params.set("salt", salt);
        params.set("iterCount", iterCount);
        return params;
    }

    /**
     * Translates an X.942 DH parameters spec into PQG params built by the module's key builder.
     */
    public static PQGParams toPQGParamsFromX942(X942DHParameterSpec pParamSpec, String jsafeName, CryptoModule cryptoModule) {

        // A missing generation counter becomes 0 before it is passed to the builder.
        int pgenCtr = pParamSpec.getPGenCounter() == null ? 0 : pParamSpec.getPGenCounter().intValue();
        return cryptoModule.getKeyBuilder().newDSAParams(BigIntegerUtil.toByteArray(pParamSpec.getP()),
            BigIntegerUtil.toByteArray(pParamSpec.getQ()), BigIntegerUtil.toByteArray(pParamSpec.getG()), pParamSpec.getSeed(),
            pgenCtr, jsafeName);
    }

    public static PQGParams toPQGParams(DSAParameterSpec pParamSpec, CryptoModule cryptoModule) {
        return toPQGParamsNamed(pParamSpec, null, cryptoModule);
    }

    public static PQGParams toPQGParamsNamed(DSAParameterSpec pParamSpec,
            String jsafeName, CryptoModule cryptoModule) {
        BigInteger p = pParamSpec.getP();
        BigInteger q = pParamSpec.getQ();
        BigInteger g = pParamSpec.getG();

        // Generation specs keep seed, counter and name by going through newDSAParams; plain DSA
        // specs go through newPQGParams, which takes no name, so jsafeName is not used there.
        if (pParamSpec instanceof DSADomainParameterGenerationSpec) {
            KeyBuilder keyBuilderjse = cryptoModule.getKeyBuilder();
            // A null component is passed as a null array instead of failing.
            byte[] pByte = (p == null) ? null : BigIntegerUtil.toByteArray(p);
            byte[] qByte = (q == null) ? null : BigIntegerUtil.toByteArray(q);
            byte[] gByte = (g == null) ? null : BigIntegerUtil.toByteArray(g);
            return keyBuilderjse.newDSAParams(pByte, qByte, gByte,
                    ((DSADomainParameterGenerationSpec) pParamSpec).getSeedBytes(),
                    ((DSADomainParameterGenerationSpec) pParamSpec).getCounter(),
                    jsafeName);
        } else {
            byte[] pByte = (p == null) ? null : BigIntegerUtil.toByteArray(p);
            byte[] qByte = (q == null) ? null : BigIntegerUtil.toByteArray(q);
            byte[] gByte = (g == null) ? null : BigIntegerUtil.toByteArray(g);
            return cryptoModule.getKeyBuilder().newPQGParams(pByte, qByte, gByte);
        }
    }

    /**
     * Trinomials have one mid term and the same array is returned; otherwise the first three
     * entries are reversed, e.g. {2, 5, 10} becomes {10, 5, 2}.
     */
    private static int[] reverseMidTerms(int[] pMidTerms) {
        // if pMidTerms.length == 1, this is a trinomial, no change needed.
        if (pMidTerms.length == 1) {
            return pMidTerms;
        } else {
            // if pMidTerms.length == 3, this is a pentanomial, reverse
            return new int[] { pMidTerms[2], pMidTerms[1], pMidTerms[0] };
        }
    }

    /**
     * Returns null for null input; the extended spec keeps the base point's seed and digest and
     * the curve digest, which toECSpec leaves out.
     */
    public static ECExtendedParameterSpec toECExtendedSpec(ECParams pECParams) {
        if (pECParams == null) {
            return null;
        }

        ECField field = null;
        // Field type 0 builds a prime field from the field prime; any other value is treated as a
        // binary field of the given size.
        if (pECParams.getFieldType() == 0) {
            field = new ECFieldFp(
                new BigInteger(1,
                    pECParams.getFieldPrime().toOctetString()));
        } else {
            if (pECParams.getFieldMidTerms() == null) {
                // With no mid terms, ECFieldF2m is built from the field size alone, which gives a
                // normal basis field in the JDK.
                field = new ECFieldF2m(pECParams.getFieldSize());
            } else {
                // mid terms come in the reverse order of what ECFieldF2m expects
                field = new ECFieldF2m(pECParams.getFieldSize(),
                        reverseMidTerms(pECParams.getFieldMidTerms()));
            }
        }

        // Signum 1 reads each octet string as unsigned, so a leading byte of 0x80 or more does not
        // make the value negative; the single byte 0xFF gives 255, not -1.
        EllipticCurve curve = new EllipticCurve(field,
            new BigInteger(1, pECParams.getA().toOctetString()),
            new BigInteger(1, pECParams.getB().toOctetString()),
            pECParams.getSeed());

        ECPoint base = new ECPoint(new BigInteger(1, pECParams.getBase().getX()),
                                   new BigInteger(1, pECParams.getBase().getY()));

        // The base point is wrapped together with its seed and digest so they can be checked
        // later.
        ECPointVerifiable pv = new ECPointVerifiable(base,
                pECParams.getBaseSeed(),
                pECParams.getBaseDigest());

        BigInteger order =
            new BigInteger(1, pECParams.getOrder().toOctetString());

        ECExtendedParameterSpec ecSpec = new ECExtendedParameterSpec(curve,
                pv,
                order,
                pECParams.getCofactor(),
                pECParams.getDigest());

        return ecSpec;
    }

    /**
     * The provider is chosen from the context and module list; if "PBE" parameters are not
     * available or reject the spec, null is returned instead of an exception.
     */
    public static AlgorithmParameters toPbeAlgParams(SecurityContext pCtx, Cipher pCipher, List cryptoModuleChoice) {
        try {
            Provider provider = ProviderFactory.getProvider(pCtx, cryptoModuleChoice);
            // The cipher's parameters must be AlgInputParams that hold the salt and iteration
            // count entries.
            PBEParameterSpec spec = toPBESpec((AlgInputParams)pCipher.getAlgorithmParams());
            AlgorithmParameters params = AlgorithmParameters.getInstance("PBE", provider);
            params.init(spec);
            return params;
        } catch (NoSuchAlgorithmException nsae) {
            return null;
        } catch (InvalidParameterSpecException ipse) {
            return null;
        }
    }

    /**
     * Returns null for null input, and each missing component stays null instead of failing.
     */
    public static DSAParameterSpec toDSASpec(PQGParams pDSAParams) {
        if (pDSAParams == null) {
            return null;
        }
        return new DSAParameterSpec(
            (pDSAParams.getP() == null ?
                         null : new BigInteger(1, pDSAParams.getP().toOctetString())),
            (pDSAParams.getQ() == null ?
                         null : new BigInteger(1, pDSAParams.getQ().toOctetString())),
            (pDSAParams.getG() == null ?
                         null : new BigInteger(1, pDSAParams.getG().toOctetString()))
        );
    }

    /**
     * Builds the same field, curve, base point and order as toECExtendedSpec, but into a plain
     * ECParameterSpec without the seeds and digests.
     */
    public static ECParameterSpec toECSpec(ECParams pECParams) {
        if (pECParams == null) {
            return null;
        }

        ECField field = null;
        if (pECParams.getFieldType() == 0) {
            field = new ECFieldFp(
                new BigInteger(1,
                    pECParams.getFieldPrime().toOctetString()));
        } else {
            if (pECParams.getFieldMidTerms() == null) {
                field = new ECFieldF2m(pECParams.getFieldSize());
            } else {
                // mid terms come in the reverse order of what ECFieldF2m expects
                field = new ECFieldF2m(pECParams.getFieldSize(),
                        reverseMidTerms(pECParams.getFieldMidTerms()));
            }
        }

        EllipticCurve curve = new EllipticCurve(field,
            new BigInteger(1, pECParams.getA().toOctetString()),
            new BigInteger(1, pECParams.getB().toOctetString()),
            pECParams.getSeed());

        ECPoint base = new ECPoint(new BigInteger(1,
            pECParams.getBase().getX()),
            new BigInteger(1, pECParams.getBase().getY()));

        BigInteger order =
            new BigInteger(1, pECParams.getOrder().toOctetString());

        ECParameterSpec ecSpec = new ECParameterSpec(curve,
            base, order, pECParams.getCofactor());

        return ecSpec;
    }

    public static PBEParameterSpec toPBESpec(AlgInputParams pAlgParams) {
        byte[] salt;
        int iterCount;

        // Reads back the two entries that createAlgParams stores.
        salt = (byte[]) pAlgParams.get("salt");
        iterCount = (Integer) pAlgParams.get("iterCount");

        return new PBEParameterSpec(salt, iterCount);
    }

    public static DSAParameterSpec toDSASpecAuto(PQGParams pDSAParams) {
        if (pDSAParams == null) {
            return null;
        }

        // DSAParams carry seed and counter and become a generation spec; other PQG params become a
        // plain DSA spec.
        if (pDSAParams instanceof DSAParams) {
            return new DSADomainParameterGenerationSpec(
                new BigInteger(1, pDSAParams.getP().toOctetString()),
                new BigInteger(1, pDSAParams.getQ().toOctetString()),
                new BigInteger(1, pDSAParams.getG().toOctetString()),
                new BigInteger(1, BigIntegerUtil.toByteArray(2)),     // g_index
                ((DSAParams) pDSAParams).getSeed(),       // seed
                ((DSAParams) pDSAParams).getCounter());   // pgen_counter
        } else {
            return new DSAParameterSpec(
                new BigInteger(1, pDSAParams.getP().toOctetString()),
                new BigInteger(1, pDSAParams.getQ().toOctetString()),
                new BigInteger(1, pDSAParams.getG().toOctetString()));
        }
    }

    public static DSADomainParameterGenerationSpec toDSADomainSpec(PQGParams pDSAParams) {
        if (pDSAParams == null) {
            return null;
        }
        // Each absent component maps to null, as in toDSASpec.
        BigInteger p = (pDSAParams.getP() == null ? null : new BigInteger(1, pDSAParams.getP().toOctetString()));
        BigInteger q = (pDSAParams.getQ() == null ? null : new BigInteger(1, pDSAParams.getQ().toOctetString()));
        BigInteger g = (pDSAParams.getG() == null ? null : new BigInteger(1, pDSAParams.getG().toOctetString()));

        // Inputs that are not DSAParams give no seed, no index and counter 0.
        byte[] seed = null;
        BigInteger index = null;
        int counter = 0;
        if (pDSAParams instanceof DSAParams) {
        	DSAParams dsaParms = (DSAParams)pDSAParams;
            seed = dsaParms.getSeed();
            counter = dsaParms.getCounter();
            // A g_index of 2 is set only when a seed is present; without a seed the index stays
            // null.
            index = seed != null ? BigInteger.valueOf(2) : null;  // g_index
        }

        return new DSADomainParameterGenerationSpec(p, q, g, index, seed, counter);
    }

    public static DHParameterSpec toDHSpec(PQGParams pDSAParams) {
        if (pDSAParams == null) {
            return null;
        }
        BigInteger p = new BigInteger(1, pDSAParams.getP().toOctetString());
        BigInteger g = new BigInteger(1, pDSAParams.getG().toOctetString());

        // The exponent length l is taken from DHParams when available, left out when there is no
        // Q, and otherwise set to Q's bit length, e.g. a 256-bit Q gives l = 256.
        if (pDSAParams instanceof DHParams) {
            return new DHParameterSpec(p, g,
                ((DHParams) pDSAParams).getMaxExponentLen());
        } else if (pDSAParams.getQ() == null) {
            return new DHParameterSpec(p, g);
        } else {
            return new DHParameterSpec(p, g, pDSAParams.getQ().getBitLength());
        }
    }

    public static X942DHParameterSpec toX942Spec(PQGParams pDSAParams) {
        if (pDSAParams == null) {
            return null;
        }

        // DHParams supply J, seed and counter; the counter is included only when a seed exists, so
        // a seedless input gives a null counter.
        if (pDSAParams instanceof DHParams) {
            DHParams dhParams = (DHParams) pDSAParams;
            return new X942DHParameterSpec(new BigInteger(1, pDSAParams.getP().toOctetString()),
                new BigInteger(1, pDSAParams.getG().toOctetString()),
                new BigInteger(1, pDSAParams.getQ().toOctetString()),
                (dhParams.getJ() == null ? null : new BigInteger(1, dhParams.getJ().toOctetString())),
                dhParams.getSeed(),
                ((dhParams.getSeed() != null) ? BigInteger.valueOf(dhParams.getCounter()) : null));
        } else {
            // Other PQG params give a spec with only P, G and Q; J, seed and counter are null.
            return new X942DHParameterSpec(new BigInteger(1, pDSAParams.getP().toOctetString()),
                new BigInteger(1, pDSAParams.getG().toOctetString()),
                new BigInteger(1, pDSAParams.getQ().toOctetString()),
                null, null, null);
        }
    }
}
