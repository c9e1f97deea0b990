package com.rsa.jsafe.cert.crmf;

import com.rsa.jsafe.cert.GeneralName;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

/**
 * The controls of a CRMF certificate request (RFC 4211 section 6). A control not set is null.
 */
public class ControlsSpec {

    /** The publication methods, in the order of their numbers. */
    public enum PubMethod {
        /**
         * The ordinals are the encoded numbers: DONT_CARE 0, X500 1, WEB 2, LDAP 3. Reordering
         * changes the encoding.
         */
        DONT_CARE, X500, WEB, LDAP;

        /** Returns the number the method is encoded as. */
        public int id() {
            return ordinal();
        }
    }

    /** Where and how the issued certificate is to be published. */
    public static class SinglePubInfo {

        private final PubMethod pubMethod;
        private final GeneralName pubLocation;

        public SinglePubInfo(PubMethod pubMethod) {
            this(pubMethod, null);
        }

        /**
         * The location may be null, and the two values are stored unchecked.
         */
        public SinglePubInfo(PubMethod pubMethod, GeneralName pubLocation) {
            this.pubMethod = pubMethod;
            this.pubLocation = pubLocation;
        }

        public PubMethod getPubMethod() {
            return pubMethod;
        }

        public GeneralName getPubLocation() {
            return pubLocation;
        }
    }

    /**
     * Every control starts unset, null or false, until its setter is called.
     */
    private String registrationToken;
    private String authenticator;
    /**
     * A separate flag is needed because a false action alone cannot tell "do not publish" from
     * "not set".
     */
    private boolean publicationInformationSpecified;
    private boolean publicationInformationAction;
    private List publicationInfos;
    /**
     * One archive option at most; a later call replaces the earlier one.
     */
    private ArchiveOptions archiveOptions;
    private GeneralName oldCertIDIssuer;
    private BigInteger oldCertIDSerialNumber;
    private PublicKey protocolEncryptionKey;
    private List otherControls;

    public ControlsSpec() {
    }

    public void setRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public void setAuthenticator(String authenticator) {
        this.authenticator = authenticator;
    }

    public String getAuthenticator() {
        return authenticator;
    }

    /** Sets whether the certificate is to be published, and where (a list of SinglePubInfos, or null). */
    public void setPublicationInformation(boolean publish, List publicationInfos) {
        // Marks the control as set even when publish is false or the list is null.
        this.publicationInformationSpecified = true;
        this.publicationInformationAction = publish;
        this.publicationInfos = publicationInfos;
    }

    public boolean isPublicationInformationSpecified() {
        return publicationInformationSpecified;
    }

    public boolean getPublicationInformationAction() {
        return publicationInformationAction;
    }

    public List getPublicationInfos() {
        return publicationInfos;
    }

    public void setArchiveOptions(ArchiveOptions archiveOptions) {
        this.archiveOptions = archiveOptions;
    }

    public ArchiveOptions getArchiveOptions() {
        return archiveOptions;
    }

    /** Names the certificate this request replaces. */
    public void setOldCertID(GeneralName issuer, BigInteger serialNumber) {
        // Issuer and serial number are set together; both getters return null until this is
        // called.
        this.oldCertIDIssuer = issuer;
        this.oldCertIDSerialNumber = serialNumber;
    }

    public GeneralName getOldCertIDIssuer() {
        return oldCertIDIssuer;
    }

    public BigInteger getOldCertIDSerialNumber() {
        return oldCertIDSerialNumber;
    }

    public void setProtocolEncryptionKey(PublicKey protocolEncryptionKey) {
        this.protocolEncryptionKey = protocolEncryptionKey;
    }

    public PublicKey getProtocolEncryptionKey() {
        return protocolEncryptionKey;
    }

    /** Adds a control given as its DER AttributeTypeAndValue encoding. */
    public void addControl(byte[] control) {
        // The list is created on the first add, so getOtherControls returns null, not an empty
        // list, until then.
        if (otherControls == null) {
            otherControls = new ArrayList();
        }
        // Duplicates are kept, and each array is stored as given, not copied.
        otherControls.add(control);
    }

    public List getOtherControls() {
        return otherControls;
    }
}
