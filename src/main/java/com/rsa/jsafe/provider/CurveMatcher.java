package com.rsa.jsafe.provider;

import com.rsa.crypto.ECParams;
import com.rsa.cryptoj.keys.ParamsConverter;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;

/**
 * Finds the named curve that explicit EC domain parameters describe.
 */
public final class CurveMatcher {

    private CurveMatcher() {
    }

    /**
     * The object identifier of the named curve with these parameters, or null when they match none
     * the platform knows.
     */
    public static String findCurveName(ECParams params) {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(ParamsConverter.toECSpec(params));
            // The name is whatever the platform's EC provider reports for these parameters.
            return ap.getParameterSpec(ECGenParameterSpec.class).getName();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
