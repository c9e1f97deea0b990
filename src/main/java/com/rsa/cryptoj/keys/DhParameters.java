/*
 * Holds Diffie-Hellman domain parameters for the JSAFE_Parameters API, either decoded from
 * supplied byte arrays or produced by a module parameter generator. generateInit records the prime
 * size, subprime size and digest, checks them, and configures the generator through
 * initParamGenerator, which moves state from created to ready. generate then requires the ready
 * state and stores the generator's output in domainParams. The get and set format methods encode
 * or decode whatever domainParams holds, and any algorithm name other than "DH" is handled as
 * X9.42 DH with stricter prime-size rules.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import lombok.SneakyThrows;

import java.security.SecureRandom;

public final class DhParameters extends JSAFE_Parameters {

    /**
     * Format names accepted by the get and set methods: FORMAT_DH exchanges the separate parameter
     * components, while FORMAT_DH_BER exchanges a single encoded algorithm identifier.
     */
    private static final String FORMAT_DH = "DHParameters";
    private static final String FORMAT_DH_BER = "DHParametersBER";

    /**
     * The object stays in STATE_CREATED until generateInit succeeds; generate and generateReInit
     * refuse to run in any other state than STATE_READY.
     */
    private static final int STATE_CREATED = 1;
    private static final int STATE_READY = 2;

    private AlgParamGenerator paramGenerator;
    /**
     * These three values are the generator settings that initParamGenerator passes on;
     * setParameterData also overwrites subprimeLen.
     */
    private int primeLen;
    private int subprimeLen;
    private String digestAlg;
    
    private int state = STATE_CREATED;

    /**
     * The generator is created eagerly so that generateInit only has to configure it; domainParams
     * is preset, but state remains created.
     */
    DhParameters(CryptoModule cryptoModule, DomainParams pgParams, String algorithm) {
        super(cryptoModule, algorithm);
        domainParams = pgParams;
        paramGenerator = this.cryptoModule.newAlgParamGenerator(getDefaultDeviceName());
    }

    /**
     * @param cryptoModule
     *            The cryptoModule context.
     * @param algorithm The algorithm name.
     */
    DhParameters(CryptoModule cryptoModule, String algorithm) {
        super(cryptoModule, algorithm);
        paramGenerator = this.cryptoModule.newAlgParamGenerator(getDefaultDeviceName());
    }

    /**
     * Builds the generator input from the three fields and checks X9.42 prime sizes before
     * initGen, so a bad size never reaches the generator. For example, 2048 passes (2048 % 256 =
     * 0), 1100 fails (1100 % 256 = 76), and 4352 fails because it is above 4096.
     */
    private void initParamGenerator() throws JSAFE_InvalidParameterException {
        AlgInputParams genParams = cryptoModule.newAlgInputParams();
        genParams.set("primeLen", primeLen);
        genParams.set("subprimeLen", subprimeLen);
        genParams.set("digest", digestAlg);
        if (isX942Dh()) {
            if (primeLen < 1024 || primeLen > 4096 || primeLen % 256 != 0) {
                throw new JSAFE_InvalidParameterException(
                        "Invalid X9.42 DH prime size. Prime size must be between 1024 and 4096 bits and a multiple of 256.");
            }
        }
        try {
            paramGenerator.initGen(genParams, createSecureRandom());
        } catch (InvalidAlgorithmParameterException e) {
            // The generator's checked exception is rewrapped so callers see only JSAFE exception
            // types.
            throw new JSAFE_InvalidParameterException(e);
        }
    }	

    /**
     * The comparison is exact and case-sensitive, so "dh", "X942DH" or a null algorithm all count
     * as X9.42.
     */
    private boolean isX942Dh() {
        return !"DH".equals(algorithm);
    }

    @Override
    protected byte[] encodeDefaultAlgorithmID() throws JSAFE_UnimplementedException {
        try {
            // Encodes the current parameter components; an encoding failure is reported as
            // unimplemented rather than as a parameter error.
            return DomainParamsCodec.encodeDhParams(algorithm, getParameterData());
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_UnimplementedException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#getDefaultDeviceName()
     */
    @Override
    protected String getDefaultDeviceName() {
        // Native devices use a "DH" generator for X9.42 and "PQG" for plain DH; every other device
        // type uses the "DSA" generator.
        if (cryptoModule.getDeviceType().equalsIgnoreCase(Device.NATIVE.toString())) {
            return isX942Dh() ? "DH" : "PQG";
        } else {
            return "DSA";
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DhParameters newPart = (DhParameters) super.clone();
        // The clone gets its own generator rather than sharing the original's. Its state is
        // copied, and a ready clone has initParamGenerator run on the new generator.
        newPart.paramGenerator = cryptoModule.newAlgParamGenerator(getDefaultDeviceName());
        if (newPart.state == STATE_READY) {
            // setParameterData in super.clone may have replaced subprimeLen.
            newPart.subprimeLen = subprimeLen;
            try {
                newPart.initParamGenerator();
            } catch (JSAFE_InvalidParameterException e) {
                // Only the message of the configuration failure is carried over, because
                // CloneNotSupportedException is built from a string here.
                throw new CloneNotSupportedException(e.getMessage());
            }
        }
        return newPart;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#generate()
     */
    @Override
    public void generate() throws JSAFE_InvalidUseException {
        if (state != STATE_READY) {
            throw new JSAFE_InvalidUseException("Object not initialized.");
        }
        // Each call replaces domainParams with a freshly generated set; the cast assumes the
        // generator returns DomainParams.
        domainParams = (DomainParams) paramGenerator.generate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#generateInit(int[], java.security.SecureRandom)
     */
    @Override
    @SneakyThrows
    public void generateInit(int[] size, SecureRandom randobj) {
    	// An already set random is kept and randobj is ignored. @SneakyThrows lets the checked
    	// JSAFE exceptions below escape even though no throws clause is declared.
    	if (random == null) {
    		random = randobj;
    	}
    	if (size == null || size.length < 1) {
            throw new JSAFE_InvalidParameterException("Incorrect number of DH param gen parameters: expected at least 1 of possible 3 params (primeSize, subPrimeSize, digestAlg) (in bits).");
        }

    	// This is reached only when both the existing random and randobj are null.
    	if (this.random == null) {
    		throw new JSAFE_InvalidParameterException("DH Parameter generation needs a random number generating object.");
    	}

        // Three forms are accepted: [p] derives q from p and the digest from q, [p, q] derives
        // only the digest, and [p, q, d] looks up the digest by name from d. Any elements after
        // the third are ignored.
        primeLen = size[0];
        if (size.length == 1) {
            subprimeLen = DsaParametersImpl.getQSizeForPSize(primeLen);
            digestAlg = DsaParametersImpl.getDigestForQSize(subprimeLen);
        } else if (size.length == 2) {
            subprimeLen = size[1];
            digestAlg = DsaParametersImpl.getDigestForQSize(subprimeLen);
        } else {
            subprimeLen = size[1];
            digestAlg = DsaParametersImpl.getDigestName(size[2]);
        }
            
        // If this check or initParamGenerator fails, state keeps its old value, but the three
        // length fields already hold the new values.
        DsaParametersImpl.checkFipsSizes(primeLen, subprimeLen, digestAlg);

        try {
            initParamGenerator();
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidParameterException(e);
        }
            
        // The object becomes ready only after the generator has been configured successfully.
        state = STATE_READY;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#generateInit(int[], java.security.SecureRandom, com.rsa.jsafe.JSAFE_Session[])
     */
    @Override
    public void generateInit(int[] size, SecureRandom randobj, JSAFE_Session[] keySessions) {
        // The sessions are not used; the call behaves exactly like the two-argument form.
        generateInit(size, randobj);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#generateReInit()
     */
    @Override
    public void generateReInit() throws JSAFE_InvalidUseException {
        if (state != STATE_READY) {
            throw new JSAFE_InvalidUseException("Cannot reinitialize, object not initialized.");
        }
        try {
            // Reruns generator setup with the stored sizes, so the generator is configured again
            // from the same settings.
            initParamGenerator();
        } catch (JSAFE_InvalidParameterException e) {
            // all checks already done in generateInit()
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#getParameterData()
     */
    @Override
    public byte[][] getParameterData() {
        if (domainParams == null) {
            // Returns an empty array rather than null when no parameters have been set or
            // generated.
            return new byte[0][];
        }
        return DomainParamsFactory.encode(algorithm, domainParams);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#getParameterData(java.lang.String)
     */
    @Override
    public byte[][] getParameterData(String format) throws JSAFE_UnimplementedException {
        // The BER format returns a one-element array that holds the encoded algorithm identifier,
        // while FORMAT_DH returns the component arrays.
        if (FORMAT_DH_BER.equals(format)) {
            if (domainParams == null) {
                return new byte[0][];
            }
            return new byte[][]{encodeDefaultAlgorithmID()};
        } else if (FORMAT_DH.equals(format)) {
            return getParameterData();
        } else {
            throw new JSAFE_UnimplementedException("Unimplemented DH parameter format.");
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#getSupportedGetFormats()
     */
    @Override
    public String[] getSupportedGetFormats() {
        // No get formats are offered until domainParams exists, whereas both set formats are
        // always offered.
        if (domainParams == null) {
            return new String[0];
        }
        return new String[]{FORMAT_DH, FORMAT_DH_BER};
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#getSupportedSetFormats()
     */
    @Override
    public String[] getSupportedSetFormats() {
        return new String[]{FORMAT_DH, FORMAT_DH_BER};
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#setParameterData(java.lang.String, byte[][])
     */
    @Override
    public void setParameterData(String format, byte[][] parameterData) throws JSAFE_InputException, JSAFE_UnimplementedException {
        if (FORMAT_DH.equals(format)) {
            setParameterData(parameterData);
        } else if (FORMAT_DH_BER.equals(format)) {
            // BER input is handed to the inherited loadParameterBER rather than decoded here.
            loadParameterBER(parameterData);
        } else {
            throw new JSAFE_UnimplementedException("Unimplemented DH parameter format.");
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.jsafe.JSAFE_Parameters#setParameterData(byte[][])
     */
    @Override
    @SneakyThrows
    public void setParameterData(byte[][] parameterData) {
        // Plain DH needs exactly 3 components, while X9.42 accepts 3 to 6. For example, 4
        // components pass for X9.42 but fail for DH, and 2 components fail for both.
        if (parameterData == null || (!isX942Dh() && parameterData.length != 3) || 
        		(isX942Dh() && (parameterData.length < 3 || parameterData.length > 6))) {
            throw new JSAFE_InputException("Invalid parameterData length, expected " + (isX942Dh() ? " 3 to 6." : "3."));
        }
        try {
            this.domainParams = DomainParamsFactory.decode(getAlgorithm(), parameterData, cryptoModule.getKeyBuilder());
            // The cast assumes the decoder returns DHParams; the maximum exponent length becomes
            // subprimeLen, which clone later restores on a ready copy.
            this.subprimeLen = ((DHParams) domainParams).getMaxExponentLen();
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InputException(e);
        }
    }

}
