/*
 * A PKCS#12 key store that splits loading into two calls. load(stream, password) resets state and
 * runs the base load; during it, the loadAuthenticatedSafe override only queues each encoded value
 * and the collectEntries override only keeps the collector. A following load(null, password)
 * decrypts each queued chunk into that collector and only then hands it to the base class. Each
 * overridden operation first calls partitionEntries, which throws IllegalStateException until that
 * step, or a null-stream load on a never-loaded store, has run.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class Pkcs12KeyStore extends Pkcs12KeyStore2 {
    /**
     * Encoded values queued during a stream load, in the order received. They are cleared only by
     * reset, so they remain after decryption.
     */
    private final List encryptedChunks = new ArrayList();
    /**
     * Set once a load has run since the last reset.
     */
    private boolean loaded;
    /**
     * Set once entries are usable; partitionEntries checks only this flag.
     */
    private boolean decrypted;
    /**
     * The collector held between the two load calls; null after decryption.
     */
    private CertChainCollector pendingData;

    /**
     * Because only the decrypted flag is checked, a store that is loaded but not yet decrypted
     * rejects every read and write, including size and aliases.
     */
    private void partitionEntries() {
        if (!this.decrypted) {
            throw new IllegalStateException("PKCS12 key store contents have not been decrypted. A load(null, password) call is required.");
        }
    }

    /**
     * Chunks are decrypted in queue order into the same pending collector. If any decryption
     * throws, decrypted stays false and the base class never receives the collector.
     */
    private void decryptEntries(final char[] password) throws IOException, NoSuchAlgorithmException {
        final Iterator i = this.encryptedChunks.iterator();
        while (i.hasNext()) {
            final byte[] encryptedChunk = (byte[])i.next();
            final byte[] decrypted = this.decryptEncryptedData(encryptedChunk, password);
            this.loadSafeContents(decrypted, this.pendingData, password, true);
        }
        this.decrypted = true;
        // Calls the base implementation directly, because this class's own override would only
        // store the collector again.
        super.collectEntries(this.pendingData);
        // Dropped so the collector is not held once its entries have reached the base store.
        this.pendingData = null;
    }

    /**
     * Returns to the never-loaded state, so a new stream load starts with an empty queue.
     */
    private void reset() {
        this.loaded = false;
        this.decrypted = false;
        this.pendingData = null;
        this.encryptedChunks.clear();
    }

    public Pkcs12KeyStore(final SecurityContext config, final List providers) {
        super(config, providers);
    }

    /**
     * Defers the base class's entry collection; the collector is only kept until decryptEntries
     * has filled it.
     */
    @Override
    protected void collectEntries(final CertChainCollector collector) {
        this.pendingData = collector;
    }

    /**
     * Records the encoded value instead of processing it. The password and collector are ignored
     * here and supplied again when decryptEntries runs.
     */
    @Override
    protected void loadAuthenticatedSafe(final byte[] encodedValue, final char[] password, final CertChainCollector data) {
        this.encryptedChunks.add(encodedValue);
    }

    @Override
    public synchronized Enumeration engineAliases() {
        this.partitionEntries();
        return super.engineAliases();
    }

    @Override
    public synchronized boolean engineContainsAlias(final String alias) {
        this.partitionEntries();
        return super.engineContainsAlias(alias);
    }

    @Override
    public synchronized void engineDeleteEntry(final String alias) {
        this.partitionEntries();
        super.engineDeleteEntry(alias);
    }

    @Override
    public synchronized Certificate engineGetCertificate(final String alias) {
        this.partitionEntries();
        return super.engineGetCertificate(alias);
    }

    @Override
    public synchronized String engineGetCertificateAlias(final Certificate certificate) {
        this.partitionEntries();
        return super.engineGetCertificateAlias(certificate);
    }

    @Override
    public synchronized Certificate[] engineGetCertificateChain(final String alias) {
        this.partitionEntries();
        return super.engineGetCertificateChain(alias);
    }

    @Override
    public synchronized Date engineGetCreationDate(final String alias) {
        this.partitionEntries();
        return super.engineGetCreationDate(alias);
    }

    @Override
    public synchronized Key engineGetKey(final String alias, final char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        this.partitionEntries();
        return super.engineGetKey(alias, password);
    }

    @Override
    public synchronized boolean engineIsCertificateEntry(final String alias) {
        this.partitionEntries();
        return super.engineIsCertificateEntry(alias);
    }

    @Override
    public synchronized boolean engineIsKeyEntry(final String alias) {
        this.partitionEntries();
        return super.engineIsKeyEntry(alias);
    }

    /**
     * State walk: with a stream, reset, run the base load, set loaded=true and leave decrypted
     * false. With a null stream there are three cases. If loaded but not decrypted, decrypt the
     * queue. If loaded and decrypted, pass the null stream to the base load and return. If neither
     * flag is set, run the base load with null, and both flags become true.
     */
    @Override
    public synchronized void engineLoad(final InputStream stream, final char[] password) throws IOException, NoSuchAlgorithmException {
        if (stream != null) {
            this.reset();
            super.engineLoad(stream, password);
            this.loaded = true;
        }
        else {
            if (this.loaded && !this.decrypted) {
                this.decryptEntries(password);
            }
            else {
                if (this.loaded && this.decrypted) {
                    super.engineLoad(stream, password);
                    return;
                }
                // Since both loaded cases were handled above, this returns only when decrypted is
                // set while loaded is not.
                if (this.loaded || this.decrypted) {
                    return;
                }
                super.engineLoad(stream, password);
                this.loaded = true;
            }
            // Marks entries usable after either decrypting the queue or a first null-stream load.
            this.decrypted = true;
        }
    }

    @Override
    public synchronized void engineSetCertificateEntry(final String alias, final Certificate cert) throws KeyStoreException {
        this.partitionEntries();
        super.engineSetCertificateEntry(alias, cert);
    }

    @Override
    public synchronized void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) throws KeyStoreException {
        this.partitionEntries();
        super.engineSetKeyEntry(alias, key, password, chain);
    }

    @Override
    public synchronized void engineSetKeyEntry(final String alias, final byte[] encodedKey, final Certificate[] chain) throws KeyStoreException {
        this.partitionEntries();
        super.engineSetKeyEntry(alias, encodedKey, chain);
    }

    @Override
    public synchronized int engineSize() {
        this.partitionEntries();
        return super.engineSize();
    }

    /**
     * Storing also requires decryption, so a store read from a stream cannot be written out until
     * load(null, password) has run.
     */
    @Override
    public synchronized void engineStore(final OutputStream stream, final char[] password) throws IOException, NoSuchAlgorithmException, CertificateEncodingException {
        this.partitionEntries();
        super.engineStore(stream, password);
    }
}
