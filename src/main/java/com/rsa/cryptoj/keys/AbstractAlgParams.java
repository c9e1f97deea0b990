package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Base for parameter engines that support exactly one named encoding format.
 */
public abstract class AbstractAlgParams extends AlgorithmParametersSpi {
	static final String invalidSpecMessage = "Invalid AlgorithmParameterSpec.";
	static final String unknownFormatMessage = "Unknown encoding format";
	static final String invalidBerMessage = "Invalid BER encoding.";

	/**
	 * Provide name of the format supported by this class.
	 * 
	 * @return name of the format
	 */
	protected abstract String getFormatName();

	/**
	 * A null format means the default and is accepted. Any other name must match getFormatName,
	 * ignoring case, or IOException is thrown.
	 */
	protected final void checkFormat(String format) throws IOException {
		if (format != null && !format.equalsIgnoreCase(getFormatName()))
			throw new IOException(unknownFormatMessage);
	}

	/**
	 * Decode data from BER encoding.
	 * 
	 * @param content
	 *            BER-encoded data
	 * @throws IOException
	 *             if anything goes wrong
	 */
	abstract void decodeBytes(byte[] content) throws IOException;

	/**
	 * Encode data into BER encoding.
	 * 
	 * @return BER-encoded data
	 * @throws IOException
	 *             if anything goes wrong
	 */
	abstract byte[] encodeBytes() throws IOException;

	abstract void clearState();

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		// Same as asking for the default format.
		return engineGetEncoded(null);
	}

	@Override
	public byte[] engineGetEncoded(String format) throws IOException {
		checkFormat(format);
		try {
			return encodeBytes();
		} catch (Asn1Exception e) {
			// ASN.1 failures surface as IOException, keeping only the message.
			throw new IOException(e.getMessage());
		}
	}

	@Override
	protected abstract AlgorithmParameterSpec engineGetParameterSpec(
			Class paramSpec) throws InvalidParameterSpecException;

	@Override
	protected abstract void engineInit(AlgorithmParameterSpec paramSpec)
			throws InvalidParameterSpecException;

	@Override
	public void engineInit(byte[] params) throws IOException {
		decodeBytes(params);
	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		checkFormat(format);
		decodeBytes(params);
	}

	@Override
	protected String engineToString() {
		// Only the format name is reported, not the parameter values.
		return getFormatName();
	}
}
