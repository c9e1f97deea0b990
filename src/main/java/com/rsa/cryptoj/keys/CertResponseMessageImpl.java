/*
 * Parses a CMP response of the initialization, certification or key update kind from its decoded
 * ASN.1 root. The constructor maps the numeric type to a CMPMessage.Type and then reads the body
 * at root element 1. The body's element 0 is an optional list of CA certificates, and its element
 * 1 is a sequence of one or two CertResponse entries, each parsed by CertResponseEntry. Both lists
 * are exposed unmodifiable.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.CertResponse;
import com.rsa.jsafe.cert.cmp.CertResponseMessage;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CertResponseMessageImpl extends BaseCmpResponse implements CertResponseMessage {

    private CMPMessage.Type messageType;
    private List certResponses;
    private List caCertificates;

    public CertResponseMessageImpl(SecurityContext hContext, Asn1Value root, int messageType, byte[] dump) {
        super(hContext, root, dump);
        setMessageType(messageType);
        Asn1Value certBody = root.elementAt(1);
        parseHeader(certBody.elementAt(0));
        parseExtraCertificates(certBody.elementAt(1));
    }

    private void setMessageType(int messageType) {
        // Codes 1, 3 and 8 match the message types of InitResponseBody, CertRepBody and
        // KeyUpdateRequestBody; any other value leaves messageType null.
        switch (messageType) {
        case 1:
            this.messageType = CMPMessage.Type.INITIALIZATION_RESPONSE;
            break;
        case 3:
            this.messageType = CMPMessage.Type.CERTIFICATION_RESPONSE;
            break;
        case 8:
            this.messageType = CMPMessage.Type.KEY_UPDATE_RESPONSE;
        }
    }

    private void parseExtraCertificates(Asn1Value responses) {
        int certs = responses.size();
        // Exactly one or two responses are accepted; for example, zero or three throw.
        if (certs != 1 && certs != 2) {
            throw new CMPInvalidResponseException("Response contained invalid number of CertResponses.");
        }
        List tmp = new ArrayList();
        tmp.add(new CertResponseEntry(context, responses.elementAt(0)));
        if (certs == 2) {
            tmp.add(new CertResponseEntry(context, responses.elementAt(1)));
        }
        certResponses = Collections.unmodifiableList(tmp);
    }

    private void parseHeader(Asn1Value caPubs) {
        // When absent, caCertificates stays null, as getCACertificates documents.
        if (caPubs == null) {
            return;
        }
        List tmp = new ArrayList();
        for (int l = 0; l < caPubs.size(); l++) {
            try {
                AnyValue a = (AnyValue) caPubs.elementAt(l);
                tmp.add(CertificateParser.parseCached(context,
                        CipherProvider.allowed, a.toByteBuffer()));
            } catch (CertificateException e) {
                throw new CMPInvalidResponseException("Invalid certificates encountered.", e);
            }
        }
        caCertificates = Collections.unmodifiableList(tmp);
    }

    /**
     * @return The list of CA certificates contained in the response, or null
     * if none were specified.
     */
    @Override
    public List getCACertificates() {
        return caCertificates;
    }

    /**
     * @return the first CertResponse of this response.
     */
    @Override
    public CertResponse getCertResponse() {
        // An element is always present because parseExtraCertificates rejects an empty sequence.
        return (CertResponse) certResponses.get(0);
    }

    @Override
    public List getCertResponseList() {
        return certResponses;
    }

    @Override
    public CMPMessage.Type getMessageType() {
        return messageType;
    }


}
