/*
 * Produces TLS PRF output as a SecretKeySpec named "TlsPrf". The inputs come from the initialized
 * spec's secret, label, seed, output length and hash name, together with a fixed protocol version.
 */
package com.rsa.cryptoj.keys;

import java.io.UnsupportedEncodingException;
import java.security.ProviderException;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class TlsPrfKeyGenerator extends AbstractKeyGenerator
{
	public TlsPrfKeyGenerator(SecurityContext context, List attributes)
	{
		super(context, attributes);
	}

	@Override
	protected SecretKey engineGenerateKey()
	{
		if (!initialized)
			throw new IllegalStateException("TlsPrfGenerator must be initialized using a TlsPrfParameterSpec.");
		try
		{
			SecretKey secretKey = spec.getSecret();
			// A spec with no secret sends a null seed to the PRF rather than failing here.
			byte seed[] = secretKey != null ? secretKey.getEncoded() : null;
            byte[] labelBytes = spec.getLabel().getBytes("UTF8");
			// The spec gives the output length in bytes and computePrf takes bits, so 48 bytes
			// becomes 384.
			byte prf[] = TlsPrf.computePrf(spec.getOutputLength() * 8, seed, labelBytes, spec.getSeed(), protocolVersion(), prfHashAlg(), provider, attributes);
			return new SecretKeySpec(prf, "TlsPrf");
		} catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so this branch only wraps the
			// checked exception.
			throw new ProviderException("Could not generate PRF.");
		}
	}

	/** 771 is the protocol version 0x0303 (TLS 1.2). */
	int protocolVersion()
	{
		return 771;
	}

	String prfHashAlg()
	{
		// Read from the spec on each call, so it follows the most recent initialization.
		return spec.getPrfHashAlg();
	}
}
