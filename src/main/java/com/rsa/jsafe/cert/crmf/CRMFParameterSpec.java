/*
 * Bundles the five parts of one CRMF request into an AlgorithmParameterSpec, so it can be passed
 * where JCA parameters are expected. Each part is stored as given by the constructor and returned
 * unchanged by its getter.
 */
package com.rsa.jsafe.cert.crmf;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The parts of a CRMF certificate request: its ID, template, proof of possession, registration
 * information and controls.
 */
public class CRMFParameterSpec implements AlgorithmParameterSpec {

    /**
     * Ties answers back to this request; CertStatus carries the same kind of BigInteger request
     * ID.
     */
    private final BigInteger certReqId;
    private final CertTemplateSpec certTemplate;
    private final ProofOfPossessionSpec pop;
    private final RegInfoSpec regInfo;
    private final ControlsSpec controls;

    public CRMFParameterSpec(BigInteger certReqId, CertTemplateSpec certTemplate, ProofOfPossessionSpec pop,
            RegInfoSpec regInfo, ControlsSpec controls) {
        this.certReqId = certReqId;
        this.certTemplate = certTemplate;
        this.pop = pop;
        this.regInfo = regInfo;
        this.controls = controls;
    }

    public BigInteger getCertReqId() {
        return certReqId;
    }

    public CertTemplateSpec getCertTemplate() {
        return certTemplate;
    }

    public ProofOfPossessionSpec getPOP() {
        return pop;
    }

    public RegInfoSpec getRegInfo() {
        return regInfo;
    }

    public ControlsSpec getControls() {
        return controls;
    }
}
