/*
 * Decodes a CMP revocation response body when constructed and keeps the results as lists. The body
 * is read by position: element 0 holds the status infos, element 1 the optional revoked
 * certificate ids, element 2 the optional CRLs.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.RevocationResponseMessage;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RevocationResponseImpl extends BaseCmpResponse implements RevocationResponseMessage {

    private final List statusInfos;
    private List revokedCerts;
    private List crls;

    public RevocationResponseImpl(SecurityContext config, Asn1Value message, byte[] encoded) {
        super(config, message, encoded);
        // The body is the second element of the message; the base class receives the whole message
        // and its encoded bytes first.
        Asn1Value body = message.elementAt(1);
        Asn1Value statusInfo = body.elementAt(0);
        List list = new ArrayList();
        for (int i = 0; i < statusInfo.size(); i++) {
            list.add(CmpConverter.toStatusInfo(statusInfo.elementAt(i)));
        }
        // The status list is wrapped unmodifiable, while the revoked certificate and CRL lists are
        // kept as built.
        this.statusInfos = Collections.unmodifiableList(list);

        Asn1Value revocation = body.elementAt(1);
        // When this optional part is absent, revokedCerts stays null and getRevokedCerts returns
        // null rather than an empty list; the CRL list behaves the same way.
        if(revocation != null) {
            revokedCerts = new ArrayList();
            for(int i = 0; i < revocation.size(); i++) {
                Asn1Value certId = revocation.elementAt(i);
                // Each certificate id is read as the issuer name at index 0 and the serial number
                // at index 1.
                GeneralName issuerName = new GeneralName(Asn1Util.encodeName(certId.elementAt(0)));
                BigInteger serial = ((Asn1Integer) certId.elementAt(1)).getBigIntegerValue();
                revokedCerts.add(new CertIdentifier(issuerName, serial));
            }

        }
        Asn1Value crlValue = body.elementAt(2);
        if(crlValue != null) {
            this.crls = new ArrayList();
            for(int i = 0; i < crlValue.size(); i++) {
                AnyValue crl = (AnyValue) crlValue.elementAt(i);
                try {
                    // Each CRL is parsed with this response's context from a copy of its encoded
                    // bytes; the first bad CRL aborts the whole decode with
                    // CMPInvalidResponseException.
                    this.crls.add(CrlFactory.create(this.context, CipherProvider.allowed, ByteBuffer.wrap(crl.getEncodedCopy())));
                } catch (CRLException e) {
                    throw new CMPInvalidResponseException("Invalid CRL received in response.");
                }
            }
        }

    }

    /**
     * @see com.rsa.jsafe.cert.cmp.RevocationResponseMessage#getCRLs()
     */
    @Override
    public List getCRLs() {
        return this.crls;
    }

    /**
     * @see com.rsa.jsafe.cert.cmp.CMPMessage#getMessageType()
     */
    @Override
    public CMPMessage.Type getMessageType() {
        return CMPMessage.Type.REVOCATION_RESPONSE;
    }

    /**
     * @see com.rsa.jsafe.cert.cmp.RevocationResponseMessage#getRevokedCerts()
     */
    @Override
    public List getRevokedCerts() {
        return this.revokedCerts;
    }

    /**
     * @see com.rsa.jsafe.cert.cmp.RevocationResponseMessage#getStatusInfos()
     */
    @Override
    public List getStatusInfos() {
        return this.statusInfos;
    }
}
