/*
 * Gathers the registration information of a CRMF request in three independent groups: a Map of
 * name/value pairs, one nested request set as ID, template and controls together, and a list of
 * extra DER items that grows by one entry per call. Nothing is set until its setter or adder runs,
 * so each getter may return null.
 */
package com.rsa.jsafe.cert.crmf;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The registration information of a CRMF request: name/value pairs, a nested certificate
 * request, and other items given as DER AttributeTypeAndValue encodings.
 */
public class RegInfoSpec {

    private Map nameValuePairs;
    private BigInteger certRequestID;
    private CertTemplateSpec certRequestTemplate;
    private ControlsSpec certRequestControls;
    private List otherRegInfos;

    public RegInfoSpec() {
    }

    public void setNameValuePairs(Map nameValuePairs) {
        this.nameValuePairs = nameValuePairs;
    }

    public Map getNameValuePairs() {
        return nameValuePairs;
    }

    public void setCertRequest(BigInteger certRequestID, CertTemplateSpec template, ControlsSpec controls) {
        this.certRequestID = certRequestID;
        this.certRequestTemplate = template;
        this.certRequestControls = controls;
    }

    public BigInteger getCertRequestID() {
        return certRequestID;
    }

    public CertTemplateSpec getCertRequestTemplate() {
        return certRequestTemplate;
    }

    public ControlsSpec getCertRequestControls() {
        return certRequestControls;
    }

    public void addOtherRegInfo(byte[] regInfo) {
        // The list is created on the first add, so getOtherRegInfos returns null rather than an
        // empty list until then.
        if (otherRegInfos == null) {
            otherRegInfos = new ArrayList();
        }
        otherRegInfos.add(regInfo);
    }

    public List getOtherRegInfos() {
        return otherRegInfos;
    }
}
