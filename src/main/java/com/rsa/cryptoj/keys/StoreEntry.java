/*
 * A common view of key-store entries, implemented here by CertificateEntry and ProtectedKeyEntry.
 */
package com.rsa.cryptoj.keys;

import java.util.Date;

public interface StoreEntry {
	Date getCreationDate();

	ByteArrayWrapper getAttributes();

	String getAlias();
}
