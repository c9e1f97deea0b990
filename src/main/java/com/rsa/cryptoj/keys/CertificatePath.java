package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*  The class implements the CertPath interface.
    Encoding in the formats PKCS7 and PkiPath is supported. */
public class CertificatePath extends CertPath {

    private static final String PKI_PATH_NAME = "PkiPath";
    private static final String PKCS7_FORMAT = "PKCS7";
    private static final String PKI_PATH_ENCODING = "PkiPath";
    private static final Collection encodings;
    private final List certificates;


    static {
        List supportedEncodings = new ArrayList(2);
        supportedEncodings.add(PKI_PATH_ENCODING);
        supportedEncodings.add(PKCS7_FORMAT);
        // The order here is the order getEncodings reports: PkiPath first, as the default.
        encodings = Collections.unmodifiableCollection(supportedEncodings);
    }

    /* Creates a CertificatePath by decoding a PkiPath structure from the stream. */
    public CertificatePath(SecurityContext context, List providers, InputStream inputStream) throws IOException, CertificateException {
        super("X.509");

        // Decode the PkiPath structure. This is used to determine number of elements.
        ByteBuffer buffer = Asn1Util.readFully(inputStream);
        // The whole structure is decoded once only to count its elements. The buffer is then
        // rewound and walked element by element, so each certificate is parsed on its own through
        // the cache.
        int pathSize = Asn1Util.decode(PKI_PATH_NAME, buffer).size();

        // Decode each certificate; PkiPath holds them from the trust anchor's end, so each one goes
        // in front of those read before it.
        ((Buffer) buffer).rewind();
        // Enters the outer SEQUENCE so that nextElement returns one certificate at a time.
        Asn1Util.enterSequence(buffer);
        certificates = new ArrayList();
        for (int i = 0; i < pathSize; i++) {
            certificates.add(0, CertificateParser.parseCached(context, providers, Asn1Util.nextElement(buffer)));
        }
    }

    /* Creates a CertificatePath populated with a copy of the provided list of certificates.
       Only X509 certificates are supported. */
    public CertificatePath(List certs) throws CertificateException {

        super("X.509");

        Iterator i = certs.iterator();

        // Verify that only supported certificate types are present.
        while (i.hasNext()) {
            // Every element is checked before any copy is made, so a failure leaves nothing half
            // built. The copy is shallow.
            if (!(i.next() instanceof X509Certificate)) {
                throw new CertificateException("List contains an object that is not a X509Certificate");
            }
        }
        certificates = new ArrayList(certs);
    }

    /* Returns an iterator over the supported encoding formats for this CertPath. */
    public static Iterator supportedEncodings() {
        return encodings.iterator();
    }

    /* Returns the DER encoding using the PKIPath format. */
    private byte[] encodePkiPath() throws CertificateEncodingException {
        int pathSize = certificates.size();
        Object certificateValues[] = new Object[pathSize];

        // Add in reverse order for PKIPath.
        for (int i = certificateValues.length - 1, j = 0; j < certificateValues.length; i--, j++) {
            // Each certificate is re-decoded from its own getEncoded bytes, so any X509Certificate
            // implementation can be encoded.
            certificateValues[i] = Asn1Util.decode("Certificate", ((X509Certificate) certificates.get(j)).getEncoded(), 0);
        }

        // Construct the pathValue with correct tagging information.
        Asn1Value pathValue = Asn1Util.build(PKI_PATH_NAME, certificateValues);
        byte[] pathBytes = Asn1Util.encode(pathValue);

        return pathBytes;
    }

    /*  Returns the DER encoding using the PKCS7 format. */
    private byte[] encodePkcs7() throws CertificateEncodingException {
        // Get the encoded certificate for each value and add them to the signedData set.
        int pathSize = certificates.size();
        Object certificateValues[] = new Object[pathSize];

        for (int i = 0; i < certificateValues.length; i++) {
            certificateValues[i] = Asn1Util.decode("Certificate", ((X509Certificate) certificates.get(i)).getEncoded(), 0);
        }

        // Encode the signed-data carrying the certificates.
        Asn1Value signedData = Asn1Util.build("Pkcs7CertsCRLs", new Object[]
                {ObjectIdentifier.SIGNED_DATA.getValue(),
                        new Object[]{Integer.valueOf(1), new Object[]{}, new Object[]{ObjectIdentifier.DATA.getValue(), null}, certificateValues, null, new Object[]{}}});

        return Asn1Util.encode(signedData);
    }

    /* Returns an immutable list of Certificates. */
    @Override
    public List getCertificates() {
        return Collections.unmodifiableList(certificates);
    }

    /* Returns the DER encoding using the PKI_PATH_ENCODING format. */
    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return getEncoded(PKI_PATH_ENCODING);
    }

    /*  Returns the DER encoded form using the specified formats. */
    @Override
    public byte[] getEncoded(String encoding) throws CertificateEncodingException {
        // Format names match case-insensitively. getEncoded() with no argument uses PkiPath.
        if (encoding.equalsIgnoreCase(PKI_PATH_ENCODING)) {
            return encodePkiPath();
        } else if (encoding.equalsIgnoreCase(PKCS7_FORMAT)) {

            return encodePkcs7();
        } else {
            throw new CertificateEncodingException("Invalid encoding format.");
        }
    }

    /*  Returns an iterator over the supported encoding formats. */
    @Override
    public Iterator getEncodings() {
        return encodings.iterator();
    }
}
