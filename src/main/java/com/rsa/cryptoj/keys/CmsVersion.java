/*
 * Fixes the CMS syntax version numbers 0 through 5. Each constant keeps its int value, its display
 * name and a prebuilt `Asn1Integer`, which `encodeTo` writes as DER and `getAsn1` returns.
 */
package com.rsa.cryptoj.keys;

public enum CmsVersion {
    V0(0, "V0", new Asn1Integer(0L)),
    V1(1, "V1", new Asn1Integer(1L)),
    V2(2, "V2", new Asn1Integer(2L)),
    V3(3, "V3", new Asn1Integer(3L)),
    V4(4, "V4", new Asn1Integer(4L)),
    V5(5, "V5", new Asn1Integer(5L));
    
    private int v;
    private String s;
    private Asn1Integer v_asn;
    
    private CmsVersion(int i, String s, Asn1Integer v_asn) {
        this.v = i;
        this.s = s;
        this.v_asn = v_asn;
    }
    
    public int getValue() {
        return v;
    }
    
    public void encodeTo(BerEncoder enc) {
        v_asn.writeDer(enc);
    }
    
    public Asn1Integer getAsn1() {
        return v_asn;
    }
    
    @Override
    public String toString() {
        return s;
    }
}
