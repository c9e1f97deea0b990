package com.rsa.cryptoj.keys;

/*  This class exposes certificate information for use internal to the provider. */
public final class CertificateAccess {

    /* Returns the encoded bytes supplied by the certificate info. */
    public static byte[] getCertInfoBytes(X509CertImpl certificate) {
        // Returns the public key encoding held by the certificate info.
        return certificate.getCertInfoBytes();
    }

    /*  Returns the public key algorithm. */
    public static String getNameValue(X509CertImpl certificate) {
        // Reads the algorithm from the subject public key info; this can be null when the
        // identifier is not recognized.
        return certificate.certInfo.getPublicKeyInfo().getAlgorithm();
    }

    /*  Returns the public key algorithm parameters. */
    public static byte[] getNameBytes(X509CertImpl certificate) {
        return certificate.certInfo.getPublicKeyInfo().getAlgorithmParams();
    }

}
