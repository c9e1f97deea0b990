/*
 * Builds the body of a CMP revocation request from a revocation request message. readRequestBody
 * must run first: it turns each revocation details entry into a RevDetails value, and buildBody
 * later wraps the collected list as RevReqContent under context tag 11.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.RevocationDetails;
import com.rsa.jsafe.cert.cmp.RevocationRequestMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RevocationRequestBody extends CmpMessageBase {

    private List revDetails;

    @Override
    /*package*/ void readRequestBody(CMPRequestMessage message) {
        RevocationRequestMessage revocationMsg = (RevocationRequestMessage) message;
        this.revDetails = new ArrayList();
        for (Iterator iter = revocationMsg.getRevocationDetails().iterator(); iter.hasNext(); ) {
            RevocationDetails details = (RevocationDetails) iter.next();
            // Each entry pairs a certificate template made from the certificate with the encoded
            // CRL entry extensions, in that order.
            Asn1Value certTemplate = CmpConverter.toCertTemplate(details.getCertificate());
            Asn1Value extensions = CertExtensionCodec.encodeCRLEntryExtensions(details.getCRLEntryDetails());
            this.revDetails.add(Asn1Util.createValue("RevDetails", new Object[]{certTemplate, extensions}));
        }
    }

    @Override
    /*package*/ void verifyResponseBody(CMPResponseMessage response) {
    }

    @Override
    /*package*/ Asn1Value buildBody() {
        return Asn1Util.createFromList("RevReqContent", this.revDetails).withTag(Asn1Util.contextTag(11));
    }

    @Override
    boolean allowsMac() {
        return true;
    }

    @Override
    boolean allowsSignature() {
        return true;
    }

    @Override
    int getMessageType() {
        return 12;
    }

}
