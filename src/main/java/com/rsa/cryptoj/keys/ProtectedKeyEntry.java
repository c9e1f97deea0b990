/*
 * A private-key store entry holding the encoded key, an optional certificate chain, attribute
 * bytes and a creation time, plus the PBE parameters the key was protected with. The creation time
 * and attributes are tied together: UTF-8 attributes of the form "Time <millis>" yield the date,
 * and a date given directly is encoded into such attributes. The PBE parameters are either PKCS#12
 * or PBES2, never both. loadKeyInfo chooses by the algorithm identifier, and setEncryptionParams
 * chooses by whether an IV is supplied.
 */
package com.rsa.cryptoj.keys;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.util.Date;

class ProtectedKeyEntry implements StoreEntry {
    private static final String TIME_PREFIX = "Time ";
    private Date creationDate;
    private byte[] encodedKey;
    private ObjectIdentifier2 algorithmOid;
    /**
     * At most one of pkcs12Params and pbes2Params is non-null, because each setter clears the
     * other.
     */
    private Pkcs12PbeParams pkcs12Params;
    private Pbes2Params pbes2Params;
    private String alias;
    private ByteArrayWrapper attributes;
    /**
     * Stored as a copy of the caller's array, and getCertificateChain hands out copies too.
     */
    private Certificate[] certificateChain;

    ProtectedKeyEntry(final String alias, final byte[] encodedKey, final byte[] attributes) {
        this(alias, encodedKey, attributes, null);
    }

    /**
     * The chain is set first, then the attribute bytes decide the creation date.
     */
    ProtectedKeyEntry(final String alias, final byte[] encodedKey, final byte[] attributes, final Certificate[] certificates) {
        this(alias, encodedKey, certificates);
        this.parseAttributes(attributes);
    }

    /**
     * The creation date is given directly and the attributes are generated from it, which is why
     * this constructor declares UnsupportedEncodingException.
     */
    ProtectedKeyEntry(final String alias, final byte[] encodedKey, final Date c, final Certificate[] certificateChain) throws UnsupportedEncodingException {
        this(alias, encodedKey, certificateChain);
        this.setCreationDate(c);
    }

    private ProtectedKeyEntry(final String alias, final byte[] encodedKey, final Certificate[] certificates) {
        this.alias = alias;
        this.encodedKey = encodedKey;
        if (certificates != null) {
            this.certificateChain = certificates.clone();
        }
    }

    /**
     * Example: a date whose getTime() is 1000 gives the attributes "Time 1000" as UTF-8 bytes.
     */
    private void setCreationDate(final Date c) throws UnsupportedEncodingException {
        this.creationDate = c;
        final String dateAttrib = new StringBuilder("Time ").append(this.creationDate.getTime()).toString();
        final byte[] dateAttribBytes = dateAttrib.getBytes("UTF8");
        this.attributes = new ByteArrayWrapper(dateAttribBytes);
    }

    private void parseAttributes(final byte[] attributes) {
        // A null array leaves the attributes unset and gets the current time.
        if (attributes == null) {
            this.attributes = null;
            this.creationDate = new Date();
            return;
        }
        // Text not starting with "Time ", or with a non-numeric remainder such as "Time abc",
        // falls back to the current time. The raw bytes are kept either way.
        try {
            final String dateAttribBytes = new String(attributes, "UTF8");
            if (dateAttribBytes.startsWith("Time ")) {
                final String millis = dateAttribBytes.substring("Time ".length());
                this.creationDate = new Date(Long.parseLong(millis));
            }
            else {
                this.creationDate = new Date();
            }
        }
        catch (NumberFormatException e) {
            this.creationDate = new Date();
        }
        catch (UnsupportedEncodingException e2) {
            this.creationDate = new Date();
        }
        // The original bytes are wrapped unchanged, not re-encoded from the parsed date.
        this.attributes = new ByteArrayWrapper(attributes);
    }

    private void parsePkcs12Params(final byte[] encodedParams) {
        final Asn1Value params = Asn1Util.decode("pkcs-12PbeParams", encodedParams, 0);
        this.setPkcs12Params(new Pkcs12PbeParams(params));
    }

    private void parsePbes2Params(final byte[] encodedParams) {
        this.setPbes2Params(new Pbes2Params(encodedParams));
    }

    /**
     * Every constructor path sets creationDate before returning; a copy is handed out.
     */
    @Override
    public Date getCreationDate() {
        return (Date)this.creationDate.clone();
    }

    public void setPbes2Params(final Pbes2Params params) {
        this.pkcs12Params = null;
        this.pbes2Params = params;
    }

    public void setPkcs12Params(final Pkcs12PbeParams params) {
        this.pkcs12Params = params;
        this.pbes2Params = null;
    }

    /**
     * The OID is recorded before the parameter check, so it stays set even when missing parameters
     * throw Asn1Exception. Only the PBES2 OID selects the PBES2 parser; every other OID is read as
     * pkcs-12PbeParams.
     */
    void loadKeyInfo(final AlgorithmIdentifier algId) {

        this.algorithmOid = algId.getOid();
        final byte[] encodedParams = algId.getParameters();
        if (encodedParams == null) {
            throw new Asn1Exception("Input key does not contain PBE parameters.");
        }
        if (this.algorithmOid.equals(ObjectIdentifier.PBES2)) {
            this.parsePbes2Params(encodedParams);
        }
        else {
            this.parsePkcs12Params(encodedParams);
        }
    }

    /**
     * The OID is stored as given and is not checked against the parameter type. A null IV selects
     * Pkcs12PbeParams, and any non-null IV selects Pbes2Params with the default PRF and cipher.
     */
    void setEncryptionParams(final ObjectIdentifier2 oid, final byte[] salt, final int iterationCount, final byte[] iv) {

        this.algorithmOid = oid;
        if (iv == null) {
            this.setPkcs12Params(new Pkcs12PbeParams(salt, iterationCount));
        }
        else {
            this.setPbes2Params(new Pbes2Params(salt, iterationCount, iv));
        }
    }

    /**
     * Appends by copying into an array one element longer. On an empty chain, the first
     * certificate added becomes the one getCertificate returns.
     */
    void addCertificate(final Certificate certificate) {
        if (this.certificateChain == null) {
            this.certificateChain = new Certificate[0];
        }
        final Certificate[] newChain = new Certificate[this.certificateChain.length + 1];
        System.arraycopy(this.certificateChain, 0, newChain, 0, this.certificateChain.length);
        newChain[this.certificateChain.length] = certificate;
        this.certificateChain = newChain;
    }
    
    public void setEncodedKey(final byte[] encodedKey) {
        this.encodedKey = encodedKey;
    }

    @Override
    public ByteArrayWrapper getAttributes() {
        return this.attributes;
    }

    @Override
    public String getAlias() {
        return this.alias;
    }

    /**
     * Returns the first chain element, or null when the chain is absent or empty.
     */
    Certificate getCertificate() {
        if (this.certificateChain != null && this.certificateChain.length != 0) {
            return this.certificateChain[0];
        }
        return null;
    }

    Certificate[] getCertificateChain() {
        return (this.certificateChain == null) ? null : this.certificateChain.clone();
    }

    /**
     * Returns the stored array directly.
     */
    byte[] getEncodedKey() {
        return this.encodedKey;
    }

    /**
     * PBES2 parameters take precedence. The result is null when neither setter has run.
     */
    PbeParams getPbeParams() {
        if (this.pbes2Params != null) {
            return this.pbes2Params;
        }
        return this.pkcs12Params;
    }

    ObjectIdentifier2 getAlgorithmOid() {
        return this.algorithmOid;
    }
}
