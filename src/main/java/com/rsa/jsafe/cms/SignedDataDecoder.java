package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.SecurityContext;
import java.security.cert.CertStore;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes SignedData.
 */
public abstract class SignedDataDecoder extends Decoder {

    protected SignedDataDecoder(InputStream derInput, InputStream contentInput, SecurityContext context) throws IOException {
        super(derInput, contentInput, context);
    }

    /** The certificates, CRLs and signers read from the encoding. */
    protected final List certificates = new ArrayList();
    /**
     * Subclasses fill these lists; they start empty and are never replaced.
     */
    protected final List crls = new ArrayList();
    protected final List signerInfos = new ArrayList();

    /** Returns the signers, read once the content stream was closed. */
    public SignerInfo[] getSignerInfos() {
        // A typed array is passed so the cast holds; toArray() with no argument returns Object[]
        // and the cast would throw. The list is empty until signers are read.
        return (SignerInfo[]) signerInfos.toArray(new SignerInfo[signerInfos.size()]);
    }

    /** Returns why the last verification failed, or null. */
    public abstract String getReason();

    /** Verifies the signature of one signer, its certificate taken from the given store. */
    public abstract boolean verify(SignerInfo signerInfo, CertStore verifyStore) throws CMSException;

    /** Verifies the signature of one signer and the path of its certificate to the trusted store. */
    public abstract boolean verify(SignerInfo signerInfo, CertStore trustStore, CertStore verifyStore, boolean useCRLs) throws CMSException;
}
