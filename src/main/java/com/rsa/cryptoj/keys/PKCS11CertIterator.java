/*
 * Walks the device certificates matched by a CertIterator and returns each one as a java.security
 * Certificate parsed by CertificateParser. The device object behind the last returned certificate
 * is kept as currentCert, so getId, getLabel and remove can act on it. Each step clears the device
 * object it drops, and hasNext or stop release the underlying iterator once they are done with it.
 * Every method that touches state is synchronized, and device CryptoException failures become
 * unchecked SecurityException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.ncm.cert.CertIterator;
import com.rsa.crypto.ncm.cert.DeviceCert;
import com.rsa.jsafe.provider.HardwareIterator;

import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.NoSuchElementException;

class PKCS11CertIterator implements HardwareIterator
{

	/**
	 * Device object for the certificate last returned by nextCertificate; null before the first
	 * call, after remove or stop, and after a failed advance.
	 */
	private DeviceCert currentCert;
	/**
	 * Set to null once hasNext finds no more entries or stop runs, so null here means exhausted.
	 */
	private CertIterator certs;
	final PKCS11HardwareStore owner;

	public PKCS11CertIterator(PKCS11HardwareStore owner, CertIterator certs)
	{
		this.owner = owner;
		this.currentCert = null;
		this.certs = certs;
	}

	public synchronized Certificate nextCertificate()
	{
		try
		{
			// The previous entry is cleared before advancing, so if the advance fails, getId and
			// getLabel throw IllegalStateException rather than answer for the old entry.
			if (currentCert != null)
			{
				currentCert.clearSensitiveData();
				currentCert = null;
			}

			if (certs == null)
			{
				throw new NoSuchElementException();
			}

			currentCert = (DeviceCert) certs.next();

			// The certificate is parsed from the device's encoded bytes, with the owning store's
			// provider.
			return CertificateParser.parseCached(owner.provider, CipherProvider.allowed,
			                                     ByteBuffer.wrap(currentCert.getEncoded()));
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to get next certificate.", e);
		}
		catch (CertificateException e)
		{
			throw new SecurityException("Failed to decode the found certificate.", e);
		}
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#getId()
	 */
	public synchronized byte[] getId()
	{
		if (currentCert == null)
		{
			throw new IllegalStateException("No certificate available.");
		}

		try
		{
			return currentCert.getCertID();
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to retrieve the PKCS #11 certificate ID.", e);
		}
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#getLabel()
	 */
	public synchronized String getLabel()
	{
		if (currentCert == null)
		{
			throw new IllegalStateException("No certificate available.");
		}

		try
		{
			return currentCert.getCertLabel();
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to retrieve the PKCS #11 certificate label.", e);
		}
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#hasNext()
	 */
	public synchronized boolean hasNext()
	{
		if (certs == null)
		{
			return false;
		}

		try
		{
			boolean hasMore = certs.hasNext();
			if (!hasMore)
			{
				// The device iterator is released as soon as it is exhausted, so later calls to
				// hasNext return false without touching the device, and next throws
				// NoSuchElementException.
				certs.clearSensitiveData();
				certs = null;
			}

			return hasMore;
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to check for next certificate.", e);
		}
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#next()
	 */
	public Object next()
	{
		return nextCertificate();
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#remove()
	 */
	public synchronized void remove()
	{
		if (currentCert == null)
		{
			throw new IllegalStateException("No certificate to remove.");
		}

		try
		{
			// currentCert becomes null afterwards, so a second remove without another next throws
			// IllegalStateException.
			currentCert.deleteCertFromDevice();
			currentCert.clearSensitiveData();
			currentCert = null;
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to remove certificate from the device.", e);
		}
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#removeNext()
	 */
	public synchronized void removeNext()
	{
		try
		{
			if (currentCert != null)
			{
				currentCert.clearSensitiveData();
				currentCert = null;
			}

			if (certs == null)
			{
				throw new NoSuchElementException();
			}

			// The deleted entry never becomes currentCert, so getId and getLabel throw
			// IllegalStateException until the next nextCertificate call.
			DeviceCert cert = (DeviceCert) certs.next();
			cert.deleteCertFromDevice();
			cert.clearSensitiveData();
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to remove next certificate.", e);
		}
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#stop()
	 */
	public synchronized void stop()
	{
		if (currentCert != null)
		{
			currentCert.clearSensitiveData();
			currentCert = null;
		}
		if (certs != null)
		{
			certs.clearSensitiveData();
			certs = null;
		}
	}

}
