/*
 * Rebuilds an RSA private key from the stored RSAPrivateKeyObject and hands it to the RSA key
 * factory. It chooses a CRT or plain key spec depending on which fields are present.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.List;

class RsaKeyDecoder extends PrivateKeyDecoder {
    RsaKeyDecoder() { }

    @Override
    AsnType getAttributeSpec() {
        // Stored RSA keys use the PrivateRSAKeyAttributes layout; decodeKeyBytes does not read
        // keyParamsAndOps.
        return TypeRegistry.INSTANCE.lookup("PrivateRSAKeyAttributes");
    }

    @Override
    PrivateKey decodeKeyBytes(
            byte[] keyData,
            String algorithm,
            Asn1Value keyParamsAndOps,
            Certificate certificate,
            SecurityContext protector,
            List certificates) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Null when the attributes held no encrypted envelope.
        if(keyData == null)
            return null;

        try {
            // The fields are in order: modulus, public exponent, private exponent, p, q, d mod
            // (p-1), d mod (q-1), and q^-1 mod p. A key written with only n and d has the other
            // fields null.
            Asn1Value keyInfo = Asn1Util.parse("RSAPrivateKeyObject", keyData, 0);
            Asn1Integer modulus = (Asn1Integer)keyInfo.elementAt(0);
            Asn1Integer publicExponent = (Asn1Integer)keyInfo.elementAt(1);
            Asn1Integer privateExponent = (Asn1Integer)keyInfo.elementAt(2);
            Asn1Integer primeP = (Asn1Integer)keyInfo.elementAt(3);
            Asn1Integer primeQ = (Asn1Integer)keyInfo.elementAt(4);
            Asn1Integer primeExponentP = (Asn1Integer)keyInfo.elementAt(5);
            Asn1Integer primeExponentQ = (Asn1Integer)keyInfo.elementAt(6);
            Asn1Integer crtCoefficient = (Asn1Integer)keyInfo.elementAt(7);
            // The modulus and private exponent are the minimum for any RSA key. For a key stored
            // with only n and d, the CRT test below fails at the null public exponent, so the
            // plain spec is built.
            if(modulus == null || privateExponent == null)
                throw new InvalidKeySpecException("Could not construct RSA key from data.");

            // Use the CRT form only when every CRT component is present
            RSAPrivateKeySpec keySpec = publicExponent != null && primeP != null && primeQ != null
                    && primeExponentP != null && primeExponentQ != null && crtCoefficient != null
                    ? new RSAPrivateCrtKeySpec(modulus.getValue(), publicExponent.getValue(), privateExponent.getValue(),
                            primeP.getValue(), primeQ.getValue(), primeExponentP.getValue(), primeExponentQ.getValue(),
                            crtCoefficient.getValue())
                    : new RSAPrivateKeySpec(modulus.getValue(), privateExponent.getValue());
            return ServiceFactory.createKeyFactory(algorithm, protector, certificates, null).engineGeneratePrivate(keySpec);
        } catch(Asn1Exception exc) {
            // ASN.1 parsing errors become InvalidKeyException and the cause is dropped. A missing
            // modulus or private exponent gives InvalidKeySpecException instead.
            throw new InvalidKeyException("Invalid key data.");
        }
    }
}
