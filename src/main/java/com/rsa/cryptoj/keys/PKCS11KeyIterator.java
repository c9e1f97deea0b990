/*
 * Walks the device keys matched by a KeyIterator and returns each one as a java.security Key built
 * by KeyWrapperFactory from the iterator's algorithm and the owning store's module. The device
 * object last returned is kept as currentKey for getId, getLabel and remove. hasNext and stop
 * release the device iterator, and a null iterator marks the end, after which next and removeNext
 * throw NoSuchElementException. Device CryptoException failures become SecurityException, and
 * every method except next is synchronized.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.crypto.ncm.key.KeyIterator;
import com.rsa.jsafe.provider.HardwareIterator;

import java.security.Key;
import java.util.NoSuchElementException;

class PKCS11KeyIterator implements HardwareIterator
{

	/**
	 * Device key last returned by nextKey; null before the first call, after remove or stop, and
	 * after a failed advance.
	 */
	private DeviceKey currentKey;
	private KeyIterator keys;
	final PKCS11HardwareStore owner;
	private final String algorithm;

	public PKCS11KeyIterator(PKCS11HardwareStore owner, KeyIterator keys, String algorithm)
	{
		this.owner = owner;
		this.currentKey = null;
		this.keys = keys;
		this.algorithm = algorithm;
	}

	public synchronized Key nextKey()
	{
		try
		{
			// Reset first, so a failed advance leaves getId, getLabel and remove throwing
			// IllegalStateException.
			currentKey = null;

			if (keys == null)
			{
				throw new NoSuchElementException();
			}

            currentKey = (DeviceKey)keys.next();
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to get next key.", e);
		}

		// Wrapping happens outside the try, so an error here is not turned into SecurityException,
		// and currentKey already points at the new key.
		return KeyWrapperFactory.createPrivateKey(algorithm, (PrivateKey)currentKey, owner.module);
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#getId()
	 */
	public synchronized byte[] getId()
	{
		if (currentKey == null)
		{
			throw new IllegalStateException("No key available.");
		}

		try
		{
			return currentKey.getKeyID();
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to retrieve the PKCS #11 key ID.", e);
		}
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#getLabel()
	 */
	public synchronized String getLabel()
	{
		if (currentKey == null)
		{
			throw new IllegalStateException("No key available.");
		}

		try
		{
			return this.currentKey.getKeyLabel();
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to retrieve the PKCS #11 key label.", e);
		}
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#hasNext()
	 */
	public synchronized boolean hasNext()
	{
		if (keys == null)
		{
			return false;
		}

		try
		{
			boolean hasMore = this.keys.hasNext();
			if (!hasMore)
			{
				// The device iterator is released as soon as it is exhausted, so later calls to
				// hasNext return false without touching the device.
				this.keys.clearSensitiveData();
				this.keys = null;
			}

			return hasMore;
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to check for next key.", e);
		}
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#next()
	 */
	public Object next()
	{
		return nextKey();
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#remove()
	 */
	public synchronized void remove()
	{
		if (currentKey == null)
		{
			throw new IllegalStateException("No key to remove.");
		}

		try
		{
			currentKey.deleteKeyFromDevice();
			currentKey = null;
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to remove key from the device.", e);
		}
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#removeNext()
	 */
	public synchronized void removeNext()
	{
		try
		{
			currentKey = null;

			if (keys == null)
			{
				throw new NoSuchElementException();
			}

            // The deleted key never becomes currentKey, so getId and getLabel keep throwing until
            // the next nextKey call.
            DeviceKey toRemove = (DeviceKey)keys.next();
            toRemove.deleteKeyFromDevice();

			((PrivateKey)toRemove).clearSensitiveData();
		}
		catch (CryptoException e)
		{
			throw new SecurityException("Failed to remove next key.", e);
		}
	}

	/**
	 * @see com.rsa.jsafe.provider.HardwareIterator#stop()
	 */
	public synchronized void stop()
	{
		currentKey = null;

		if (keys != null)
		{
			keys.clearSensitiveData();
			keys = null;
		}

	}

}
