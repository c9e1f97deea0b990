package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.RecipientInfo;
import java.security.SecureRandom;
import javax.crypto.SecretKey;

/**
 * A recipient that encrypts the content-encryption key for itself and encodes its RecipientInfo.
 */
public interface CmsRecipientInfoEncoder extends RecipientInfo {

    /** Encrypts the content-encryption key for this recipient and returns the encoded RecipientInfo. */
    Asn1Value encodeRecipientInfo(SecretKey cek, String algorithm, int keySize, SecureRandom random,
            SecurityContext context) throws CMSException;
}
