/*
 * Relaxes the FIPS140 policy for SSL mode. It reports an SSL-mode context, always permits MD5 and
 * skips the SHA-1 rejection.
 */
package com.rsa.cryptoj.keys;

class SslFipsAlgorithmPolicy extends FipsAlgorithmPolicy {
    private static final long serialVersionUID = 7715351029060942126L;

    public SslFipsAlgorithmPolicy(Device device) {
        super(device);
    }

    public SecurityContext getContext() {
        return SecurityContext.create(SecurityContext.MODE_FIPS140_SSL, SecurityContext.ROLE_USER);
    }

    /**
     * MD5 passes without the caller-trust check. onMac and onSignature call this override too, so
     * MD5 inside MAC and signature names is allowed. MD2 and RIPEMD160 are still refused by the
     * parent.
     */
    public void onMessageDigest(String algId) {
        if ("MD5".equalsIgnoreCase(algId)) {
        	return; //MD5 is allowed in SSL mode
        }
        super.onMessageDigest(algId);
    }

	/**
	 * Accepts every id, SHA1-prefixed ones included.
	 */
	public void checkSha1(String algId) {
		return; //SHA1 is allowed for SSL
	}
}
