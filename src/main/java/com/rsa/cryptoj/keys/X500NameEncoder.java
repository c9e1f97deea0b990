/*
 * Works on X.500 names and X.509 extensions at the DER level, and recovers CRMF encrypted values.
 * Names are parsed into Name values through the type registry, or extended by splicing new RDN
 * bytes after the content of the principal's encoding. Extensions are unwrapped from the OCTET
 * STRING that getExtensionValue returns and then decoded by type name. An encrypted value is
 * opened in two steps: the private key decrypts the symmetric key, and that key then decrypts the
 * value and is wiped.
 */
package com.rsa.cryptoj.keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Helpers for X.500 names, certificate and CRL extensions and CRMF encrypted values. Extensions
 * are read through X509Extension.getExtensionValue and parsed with the ASN.1 type that
 * AlgorithmMapper.extensionNames gives for their OID.
 */
final class X500NameEncoder {

    /** Dates from 2050 on are encoded as GeneralizedTime, earlier ones as UTCTime. */
    private static final Date UTC_TIME_LIMIT = new Date(2524608000000L);

    private X500NameEncoder() {
    }

    // ---- names ----

    /**
     * The principal as a decoded Name value.
     */
    static Asn1Value encode(X500Principal principal) {
        // Despite its name, this decodes: the principal's DER is parsed with the registered "Name"
        // type.
        return Asn1Util.decode("Name", principal.getEncoded());
    }

    /**
     * The first directoryName of a GeneralNames value, or null when it holds none or cannot be
     * decoded.
     */
    static X500Principal decodeName(Asn1Value generalNames) {
        try {
            // The GeneralNames entries are wrapped and checked in order, and the first
            // directoryName wins.
            Object[] names = Asn1Util.valuesOf(generalNames);
            for (int i = 0; i < names.length; i++) {
                GeneralName2 name = new GeneralName2((Asn1Value) names[i]);
                if (name.getType() == GeneralName2.TYPE_DIRECTORY_NAME) {
                    return name.getDirectoryName();
                }
            }
        } catch (Asn1Exception e) {
            // A decoding failure gives null, the same result as a GeneralNames value that holds no
            // directoryName.
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    /**
     * The CRL issuer named by a distribution point's cRLIssuer field, or null.
     */
    static X500Principal getCrlIssuer(Asn1Value crlIssuer) {
        return decodeName(crlIssuer);
    }

    /**
     * The issuer name with a nameRelativeToCRLIssuer RDN appended.
     */
    static X500Principal toPrincipal(X500Principal issuer, Asn1Value relativeName) {
        byte[] rdn = Asn1Util.encode(relativeName);
        // The RDN comes implicitly tagged; inside a Name it is a plain SET.
        rdn[0] = 0x31;
        return appendRdn(issuer, rdn);
    }

    /**
     * Whether any RDN of the name holds an attribute of the given type.
     */
    static boolean hasAttribute(X500Principal principal, ObjectIdentifier2 type) {
        return getAttribute(principal, type) != null;
    }

    /**
     * The value of the first attribute of the given type in the name, or null when there is none.
     */
    static AnyValue getAttribute(X500Principal principal, ObjectIdentifier2 type) {
        // Walks the RDN SETs in order, then each AttributeTypeAndValue inside a SET, and stops at
        // the first one whose type equals the given OID.
        Object[] rdns = Asn1Util.valuesOf(encode(principal));
        for (int i = 0; i < rdns.length; i++) {
            Object[] attributes = Asn1Util.valuesOf((Asn1Value) rdns[i]);
            for (int j = 0; j < attributes.length; j++) {
                if (type.equals(((Asn1Value) attributes[j]).withName("type"))) {
                    return (AnyValue) ((Asn1Value) attributes[j]).withName("value");
                }
            }
        }
        return null;
    }

    /**
     * The name with a serialNumber attribute holding a new random value appended as its last RDN.
     */
    static X500Principal appendSerialNumber(X500Principal principal) {
        // Eight bytes from a fresh SecureRandom become hex text, so each call produces a new
        // serialNumber value.
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        byte[] value = ByteUtil.toHex(random).getBytes();
        byte[] oid = Asn1Util.encode(ObjectIdentifier.SERIAL_NUMBER);
        // PrintableString (tag 0x13) inside AttributeTypeAndValue inside a SET.
        byte[] atv = tlv(0x30, ByteUtil.concat(oid, tlv(0x13, value)));
        return appendRdn(principal, tlv(0x31, atv));
    }

    private static X500Principal appendRdn(X500Principal principal, byte[] rdn) {
        // The principal's outer SEQUENCE header is stripped and the RDN is placed after the
        // existing RDNs. A new SEQUENCE header with the combined length is then written.
        return new X500Principal(tlv(0x30, ByteUtil.concat(contents(principal.getEncoded()), rdn)));
    }

    /**
     * The content octets of a DER encoding, without its tag and length.
     */
    private static byte[] contents(byte[] der) {
        // Expects der to hold exactly one element: everything after its header is returned, so any
        // trailing bytes would be included.
        ByteBuffer buffer = ByteBuffer.wrap(der);
        Asn1Util.skipHeader(buffer);
        byte[] content = new byte[buffer.remaining()];
        buffer.get(content);
        return content;
    }

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        // Lengths below 128 use the short form. Longer ones get a count octet and then a
        // big-endian length; for example, 300 gives count 2 and the header bytes 0x82 0x01 0x2C.
        if (length < 0x80) {
            out.write(length);
        } else {
            int count = 0;
            for (int l = length; l > 0; l >>>= 8) {
                count++;
            }
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                // write keeps only the low eight bits, so each shift yields one length octet,
                // highest first.
                out.write(length >>> (8 * i));
            }
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    /**
     * A Time value: UTCTime before 2050, GeneralizedTime from then on.
     */
    static Asn1Value encodeTime(Date time) {
        // A date equal to the limit is not before it, so it takes the second type.
        if (time.before(UTC_TIME_LIMIT)) {
            return Asn1Util.newTime(TagClass.INSTANCE, time);
        }
        return Asn1Util.newTime(Asn1TagClass.INSTANCE, time);
    }

    // ---- extensions ----

    /**
     * The extnValue octets of the extension (the DER encoding of its value), or null when absent.
     */
    static byte[] getExtensionBytes(X509Extension holder, ObjectIdentifier2 oid) {
        // getExtensionValue returns the extnValue still wrapped in a DER OCTET STRING, or null
        // when the extension is absent.
        byte[] raw = holder.getExtensionValue(oid.toString());
        if (raw == null) {
            return null;
        }
        // Unwrapping the OCTET STRING leaves the DER of the extension value itself.
        return ((Asn1OctetString) Asn1Util.decode(OctetStringType.OCTET_STRING, raw, 0)).getValue();
    }

    /**
     * The extension value as getExtensionValue returns it, still wrapped in its OCTET STRING.
     */
    static byte[] getRawExtension(X509Extension holder, ObjectIdentifier2 oid) {
        return holder.getExtensionValue(oid.toString());
    }

    /**
     * The parsed extension value, or null when the extension is absent. Extensions of a type the
     * library does not name are returned undecoded as ANY.
     */
    static Asn1Value getExtension(X509Extension holder, ObjectIdentifier2 oid) {
        byte[] value = getExtensionBytes(holder, oid);
        if (value == null) {
            return null;
        }
        // The map gives a registered type name for an extension OID; an OID with no entry is
        // decoded as ANY.
        String typeName = (String) AlgorithmMapper.extensionNames.get(oid);
        if (typeName == null) {
            return Asn1Util.decode(AnyTag.INSTANCE, value);
        }
        return Asn1Util.decode(typeName, value);
    }

    static Asn1Value parseExtension(X509Extension holder, ObjectIdentifier2 oid) {
        return getExtension(holder, oid);
    }

    static Asn1Value findExtension(X509Extension holder, ObjectIdentifier2 oid) {
        return getExtension(holder, oid);
    }

    static boolean hasExtension(X509Extension holder, ObjectIdentifier2 oid) {
        return holder.getExtensionValue(oid.toString()) != null;
    }

    static boolean isCritical(X509Extension holder, ObjectIdentifier2 oid) {
        Set oids = holder.getCriticalExtensionOIDs();
        // A holder without extensions may return a null set, which reads as false here.
        return oids != null && oids.contains(oid.toString());
    }

    static boolean isNonCritical(X509Extension holder, ObjectIdentifier2 oid) {
        Set oids = holder.getNonCriticalExtensionOIDs();
        return oids != null && oids.contains(oid.toString());
    }

    /**
     * The DER SubjectKeyIdentifier (an OCTET STRING) of the holder, in the form
     * X509CertSelector.setSubjectKeyIdentifier takes, or null.
     */
    static byte[] getSubjectKeyIdentifier(X509Extension holder) {
        return getExtensionBytes(holder, ObjectIdentifier.SUBJECT_KEY_IDENTIFIER);
    }

    /**
     * The keyIdentifier of the holder's authority key identifier as a DER OCTET STRING, or null.
     */
    static byte[] getAuthorityKeyId(X509Extension holder) {
        Asn1Value aki = getExtension(holder, ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER);
        if (aki == null) {
            return null;
        }
        // Both a missing extension and a missing keyIdentifier give null.
        Asn1Value keyId = aki.withName("keyIdentifier");
        if (keyId == null) {
            return null;
        }
        // The keyIdentifier octets are rewrapped with the universal OCTET STRING tag 0x04, which
        // gives the same form that getSubjectKeyIdentifier returns.
        return tlv(0x04, ((Asn1OctetString) keyId).getValue());
    }

    /**
     * The GeneralName2 entries of the subject alternative name extension; with withEmail set, the
     * emailAddress attributes of the subject name are added as rfc822Name entries, as name
     * constraints must treat them.
     */
    static Collection getSubjectAltNames(X509Certificate cert, boolean withEmail) {
        return getSubjectNames(cert, withEmail);
    }

    static Set getSubjectNames(X509Certificate cert, boolean withEmail) {
        Set names = new HashSet();
        Asn1Value altNames = getExtension(cert, ObjectIdentifier.SUBJECT_ALT_NAME);
        if (altNames != null) {
            Object[] values = Asn1Util.valuesOf(altNames);
            for (int i = 0; i < values.length; i++) {
                names.add(new GeneralName2((Asn1Value) values[i]));
            }
        }
        if (withEmail) {
            Object[] rdns = Asn1Util.valuesOf(encode(cert.getSubjectX500Principal()));
            for (int i = 0; i < rdns.length; i++) {
                Object[] attributes = Asn1Util.valuesOf((Asn1Value) rdns[i]);
                for (int j = 0; j < attributes.length; j++) {
                    Asn1Value attribute = (Asn1Value) attributes[j];
                    // Only emailAddress attributes are taken; all other subject attributes are
                    // skipped.
                    if (ObjectIdentifier.EMAIL_ADDRESS.equals(attribute.withName("type"))) {
                        // Only the content octets of the encoded attribute value are kept, so the
                        // string can be given the rfc822Name tag below.
                        byte[] value = contents(Asn1Util.encode(attribute.withName("value")));
                        // rfc822Name is [1] IMPLICIT IA5String.
                        names.add(new GeneralName2(Asn1Util.decode("GeneralName", tlv(0x81, value))));
                    }
                }
            }
        }
        return names;
    }

    // ---- certificates ----

    static boolean isCertificateAuthority(X509Certificate cert) {
        // getBasicConstraints returns -1 for a certificate that is not a CA, and a path length
        // constraint otherwise.
        return cert.getBasicConstraints() != -1;
    }

    /**
     * Only version 3 certificates carry the extensions a profile check needs.
     */
    static boolean isEligible(X509Certificate cert) {
        return cert.getVersion() == 3;
    }

    /**
     * The anchors that could have issued the certificate: those whose name (or certificate
     * subject) is the certificate's issuer.
     */
    static Set findTrustAnchors(X509Certificate cert, Set anchors) {
        Set result = new HashSet();
        X500Principal issuer = cert.getIssuerX500Principal();
        for (Iterator it = anchors.iterator(); it.hasNext();) {
            TrustAnchor anchor = (TrustAnchor) it.next();
            // The subject of the trusted certificate is used when there is one, else the anchor's
            // CA principal. An anchor known only by a name string has a null getCA and so never
            // matches.
            X500Principal name = anchor.getTrustedCert() != null
                    ? anchor.getTrustedCert().getSubjectX500Principal() : anchor.getCA();
            if (issuer.equals(name)) {
                result.add(anchor);
            }
        }
        return result;
    }

    // ---- CRMF encrypted values ----

    /**
     * Decrypts an EncryptedValue holding a certificate: the symmetric key is recovered with the
     * private key, then the value is decrypted with it.
     */
    static X509Certificate decryptCertificate(SecurityContext context, PrivateKey key, Asn1Value encryptedValue)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            CertificateException, BadPaddingException, IllegalBlockSizeException {
        byte[] encoded = decryptValue(context, key, encryptedValue);
        MultiFormatCertificateFactory factory = new MultiFormatCertificateFactory(context, CipherProvider.allowed);
        return (X509Certificate) factory.engineGenerateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * Decrypts an EncryptedValue holding a PKCS #8 private key of the given algorithm.
     */
    static PrivateKey decryptPrivateKey(SecurityContext context, PrivateKey key, Asn1Value encryptedValue,
            String keyAlgorithm) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] encoded = decryptValue(context, key, encryptedValue);
        try {
            BaseKeyFactory factory = ServiceFactory.createKeyFactory(keyAlgorithm, context, CipherProvider.allowed, null);
            return factory.engineGeneratePrivate(new PKCS8EncodedKeySpec(encoded));
        } finally {
            // The decrypted PKCS #8 bytes are wiped whether key generation succeeds or throws.
            SensitiveDataWiper.clear(encoded);
        }
    }

    private static byte[] decryptValue(SecurityContext context, PrivateKey key, Asn1Value encryptedValue)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException {
        Asn1Value symmAlg = encryptedValue.withName("symmAlg");
        Asn1Value encSymmKey = encryptedValue.withName("encSymmKey");
        // symmAlg and encSymmKey must both be present before anything is decrypted; encValue is
        // read only at the end.
        if (symmAlg == null || encSymmKey == null) {
            throw new InvalidKeyException("Encrypted value carries no encrypted symmetric key.");
        }
        AlgorithmIdentifier symm = new AlgorithmIdentifier(symmAlg);
        String symmName = symm.getName();
        if (symmName == null) {
            throw new NoSuchAlgorithmException("Unsupported symmetric algorithm " + symm.getOid());
        }
        Asn1Value keyAlg = encryptedValue.withName("keyAlg");
        // Without keyAlg, the symmetric key is taken to be RSA-encrypted.
        String keyAlgName = keyAlg == null ? "RSA" : new AlgorithmIdentifier(keyAlg).getName();

        Cipher keyCipher = cipher(keyAlgName, context);
        keyCipher.init(Cipher.DECRYPT_MODE, key);
        // encSymmKey is a BIT STRING, and its bytes are the encrypted symmetric key.
        byte[] symmKey = keyCipher.doFinal(((Asn1BitString) encSymmKey).getBytes());
        try {
            // The library names carry the key size last ("AES/CBC/PKCS5PADDING/128").
            String[] parts = symmName.split("/");
            // For example, "AES/CBC/PKCS5PADDING/128" splits into four parts, giving the
            // transformation "AES/CBC/PKCS5PADDING" and the key algorithm "AES". Names with three
            // parts or fewer are used whole.
            String transformation = parts.length > 3 ? parts[0] + "/" + parts[1] + "/" + parts[2] : symmName;
            Cipher valueCipher = cipher(transformation, context);
            Key secret = new SecretKeySpec(symmKey, parts[0]);
            // When present, the parameters are a DER OCTET STRING holding the IV; without them the
            // cipher is initialised with the key alone.
            byte[] params = symm.getParameters();
            if (params != null) {
                byte[] iv = ((Asn1OctetString) Asn1Util.decode(OctetStringType.OCTET_STRING, params, 0)).getValue();
                valueCipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
            } else {
                valueCipher.init(Cipher.DECRYPT_MODE, secret);
            }
            return valueCipher.doFinal(((Asn1BitString) encryptedValue.withName("encValue")).getBytes());
        } finally {
            // The recovered symmetric key is wiped after use, also when decryption throws.
            SensitiveDataWiper.clear(symmKey);
        }
    }

    /**
     * A Cipher over the library's own engine for the transformation, created on the context's
     * devices.
     */
    private static Cipher cipher(String transformation, SecurityContext context) throws NoSuchAlgorithmException {
        CipherSpi spi = ServiceFactory.createCipher(transformation, context, CipherProvider.allowed);
        // The Cipher constructor that takes a CipherSpi is protected, hence the empty anonymous
        // subclass. No Provider is passed.
        return new Cipher(spi, null, transformation) {
        };
    }
}
