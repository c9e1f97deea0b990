/*
 * Describes an AES key by name and key size, accepting only 128, 192 or 256 bits and mapping -1 to
 * 128; it has no parameters and nothing to reset.
 */
package com.rsa.cryptoj.keys2;

class AesKeySpec extends KeySpecBase {

	protected AesKeySpec(String name, int keySize) {
		this.name = name;
		this.keySize = keySize;
	}

	public boolean isValidKeySize(int keySize) {
		return keySize == 128 || keySize == 192 || keySize == 256;
	}

	/**
	 * Only -1 is replaced; any other size, even one that isValidKeySize rejects such as 100, is
	 * returned unchanged.
	 */
	public int normalizeKeySize(int keySize) {
		return keySize == -1 ? 128 : keySize;
	}

	AesKeySpec() {
		this.keySize = 128;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public KeyParameters getParameters() {
		return null;
	}

	@Override
	public void reset() {
	}

	public boolean isSupported() {
		return true;
	}

	@Override
	public long getVersion() {
		return 1L;
	}

	public int getMaxKeySize() {
		return 256;
	}

	public int getKeySize() {
		return this.keySize;
	}

	private String name;
	int keySize;
	private static final String ALGORITHM = "AES";
	private static final long serialVersionUID = -458224254346882693L;
}
