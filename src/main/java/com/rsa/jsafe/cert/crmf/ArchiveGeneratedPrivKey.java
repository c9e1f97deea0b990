package com.rsa.jsafe.cert.crmf;

/**
 * Asks the authority to archive the private key it generates, or not.
 */
public class ArchiveGeneratedPrivKey extends ArchiveOptions {

    private final boolean archiveEnabled;

    /**
     * False is a distinct request not to archive, unlike leaving archive options unset.
     */
    public ArchiveGeneratedPrivKey(boolean archiveEnabled) {
        this.archiveEnabled = archiveEnabled;
    }

    public boolean isArchiveEnabled() {
        return archiveEnabled;
    }
}
