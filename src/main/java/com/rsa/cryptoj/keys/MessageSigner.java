/*
 * Signs and verifies CMP message protection with one named signature algorithm, using the private
 * key for signing and the public key for checking. The signature engine comes from the factory
 * with the owning message's configuration, and signing also draws randomness from that message;
 * the same algorithm name yields the AlgorithmIdentifier placed in the message.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/*package*/ class MessageSigner implements ProtectionAlgorithm {

    private final CmpMessageBase message;
    String algorithm;

    private final PrivateKey privateKey;

    private final PublicKey publicKey;

    /*package*/ MessageSigner(CmpMessageBase message, String algorithm, PrivateKey privateKey, PublicKey publicKey) {
        this.message = message;
        this.algorithm = algorithm;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /**
     * @see com.rsa.cryptoj.keys.ProtectionAlgorithm#toAlgorithmIdentifier()
     */
    @Override
    public Asn1Value toAlgorithmIdentifier() {
        // The algorithm name is mapped to its signature OID, so the identifier names the same
        // algorithm that protect and verify use.
        AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(AlgorithmMapper.signatureOid(this.algorithm));
        return sigAlgId.toAsn1();
    }

    /**
     * @see com.rsa.cryptoj.keys.ProtectionAlgorithm#protect(byte[])
     */
    @Override
    public byte[] protect(byte[] signedData) {
        JsafeSignature sig = null;
        try {
            // A new engine is created for each call, and its resources are released in the finally
            // block even when signing fails.
            sig = ServiceFactory.createSignature(this.algorithm, this.message.config, CipherProvider.allowed);
            sig.initSign(this.privateKey, this.message.random);
            sig.update(signedData);
            return sig.sign();
        } catch (NoSuchAlgorithmException e) {
            throw new CMPException("Error signing request.", e);
        } catch (SignatureException e) {
            throw new CMPException("Error signing request.", e);
        } catch (InvalidKeyException e) {
            throw new CMPException("Error signing request.", e);
        } finally {
            if(sig != null) {
                sig.releaseResources();
            }
        }
    }


    @Override
    public boolean verify(byte[] data, byte[] signature) {
        // Returns false only when the signature check itself fails; setup or engine errors surface
        // as CMPException instead.
        boolean verified = false;
        try {
            Signature sig = ServiceFactory.createSignature(this.algorithm, this.message.config, CipherProvider.allowed);
            sig.initVerify(this.publicKey);
            sig.update(data);
            verified = sig.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            throw new CMPException("Error signing request.", e);
        } catch (SignatureException e) {
            throw new CMPException("Error signing request.", e);
        } catch (InvalidKeyException e) {
            throw new CMPException("Error signing request.", e);
        }
        return verified;
    }

}
