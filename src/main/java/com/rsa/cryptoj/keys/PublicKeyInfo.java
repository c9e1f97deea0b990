package com.rsa.cryptoj.keys;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/* 
 The PublicKeyInfo is used to decode and construct a public key directly from its subject public key information. 
*/
public class PublicKeyInfo {
    private final SecurityContext context;
    private final List providers;
    private final AlgorithmIdentifier algorithmId;
    private final byte[] keyBytes;
    private Asn1Value keyInfo;
    private PublicKey publicKey;

    /*  Creates a PublicKeyInfo instance from the given Asn1Value. */
    public PublicKeyInfo(Asn1Value value, SecurityContext context, List providers) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        this.context = context;
        this.providers = providers;

        // Get the key algorithm from the algorithm identifier.
        this.algorithmId = new AlgorithmIdentifier(value.withName("algorithm"));

        // Save the key value.
        Asn1BitString bitString = (Asn1BitString) value.withName("subjectPublicKey");
        this.keyBytes = bitString.getBytes();
        // An empty BIT STRING is rejected here, before any key factory sees it.
        if (this.keyBytes.length == 0) {
            throw new Asn1Exception("Invalid subject public key value.");
        }

        // Normalize the key info.
        normalizeKeyInfo(value);

        // Generate the public key.
        buildPublicKey();
    }

    /*  Creates a PublicKeyInfo instance from the given public key. */
    public PublicKeyInfo(PublicKey publicKey, SecurityContext context, List providers)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Decode the key encoding and initialize from the decoded information.
        this(Asn1Util.decode("SubjectPublicKeyInfo", publicKey.getEncoded(), 0), context, providers);
    }

    /*  Stores the key information, rebuilding it as a SubjectPublicKeyInfo when it is not tagged as a SEQUENCE. */
    private void normalizeKeyInfo(Asn1Value value) {
        // 16 is the universal SEQUENCE tag. An implicitly tagged value is rebuilt with the same
        // components, so the encoding fed to X509EncodedKeySpec is a plain SubjectPublicKeyInfo.
        if (value.getTagValue().getImplicitTag() != 16) {
            SequenceValue sequenceValue = (SequenceValue) value;
            value = Asn1Util.build("SubjectPublicKeyInfo",
                    sequenceValue.getComponents());
        }
        this.keyInfo = value;
    }

    /* Builds the public key from the key information. */
    private void buildPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Get the algorithm name from the algorithm identifier.
        String algorithmName = this.algorithmId.getName();
        if (algorithmName == null)
            throw new NoSuchAlgorithmException("Unrecognized public key.");

        // Construct the public key if possible.
        if (algorithmName.equals("EC") && this.algorithmId.getParameters() == null) {

            // No key is built for EC without parameters.
        } else {
            // Any RSA variant is built as an RSA key.
            if (algorithmName.contains("RSA")) {
                // Every algorithm name containing "RSA" uses the RSA key factory, whatever the
                // variant.
                algorithmName = "RSA";
            }

            // Get the encoding of the complete key information.
            byte[] encodedKey = encodeKeyInfo();

            // Generate a key specification.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKey);

            // Construct a key factory and generate the key.
            try {
                this.publicKey = ServiceFactory.createKeyFactory(algorithmName, this.context, this.providers, null)
                        .engineGeneratePublic(keySpec);
            } catch (Exception ex) {
                throw new InvalidKeySpecException(new StringBuilder().append("Invalid ")
                        .append(this.algorithmId).append(" public key encoding.").toString());
            }
        }
    }

    /* Encodes the key information. */
    private byte[] encodeKeyInfo() {
        // keyInfo is re-encoded, so these bytes can differ from the input wherever
        // normalizeKeyInfo rebuilt the value.
        return Asn1Util.encode(this.keyInfo);
    }

    /*  Returns the underlying PublicKey instance. */
    public PublicKey getPublicKey() {
        // Verify the key was constructed as expected.
        PublicKey publicKey = this.publicKey;
        if (publicKey == null) {
            throw new SecurityException("Could not construct a public key.");
        }

        return publicKey;
    }

    /*  Returns the algorithm of the key. */
    public String getAlgorithm() {
        return this.algorithmId.getName();
    }

    /*  Returns the encoded key value. */
    public byte[] getKeyBytes() {
        // Returns the internal array itself; callers must not modify it.
        return this.keyBytes;
    }

    /*  Returns the algorithm parameters. */
    public byte[] getAlgorithmParams() {
        return this.algorithmId.getParameters();
    }

    /*  Returns a string representation of this public key information. */
    @Override
    public String toString() {
        // Construct algorithm identifier information.
        String algorithmIdString = this.algorithmId.toString();

        // Generate the string representation of the key value.
        String keyValueString = new StringBuffer()
                .append(algorithmIdString)
                .append(ByteUtil.NEWLINE)
                .append("    Key value: ")
                .append(ByteUtil.toHexString(getKeyBytes()))
                .toString();

        // Return the computed string value.
        return keyValueString;
    }
}
