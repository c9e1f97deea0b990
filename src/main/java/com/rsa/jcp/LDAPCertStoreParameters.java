/*
 * Holds LDAP certificate store settings. The host is resolved when the object is built, later
 * setters change the authentication and search root, and the other values keep their defaults.
 */
package com.rsa.jcp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertStoreParameters;

/**
 * Parameters of an LDAP certificate store: the server, the authentication (0: none, 1: simple
 * with user DN and password), the search root, the comma-separated attributes holding
 * certificates and CRLs, and the time (ms) and size limits of searches (0: none).
 */
public class LDAPCertStoreParameters implements CertStoreParameters {

    private final InetAddress networkAddress;
    private final int portNumber;
    private int authType;
    private String userDN;
    private String userPassword;
    /**
     * An empty root by default.
     */
    private String searchRoot = "";
    /**
     * These attribute lists are comma-separated, with the ";binary" option asking for the DER form
     * of each attribute.
     */
    private String certificateAttrs = "userCertificate;binary,cACertificate;binary,crossCertificatePair;binary";
    private String certificateRevocationAttrs = "certificateRevocationList;binary,authorityRevocationList;binary";
    /**
     * Both limits default to 0, which means no limit.
     */
    private int timeLimit;
    private int sizeLimit;

    public LDAPCertStoreParameters(String serverName, int portNumber) throws UnknownHostException {
        // The name is resolved at this point, so an unknown host throws UnknownHostException from
        // the constructor rather than at search time.
        this.networkAddress = InetAddress.getByName(serverName);
        this.portNumber = portNumber;
    }

    /**
     * The type, DN and password are replaced together; authType 0 means none, and a value of 1
     * expects a DN and password.
     */
    public void setAuthentication(int authType, String userDN, String userPassword) {
        this.authType = authType;
        this.userDN = userDN;
        this.userPassword = userPassword;
    }

    public void setSearchRoot(String searchRoot) {
        this.searchRoot = searchRoot;
    }

    public InetAddress getNetworkAddress() {
        return networkAddress;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public int getAuthType() {
        return authType;
    }

    public String getUserDN() {
        return userDN;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getSearchRoot() {
        return searchRoot;
    }

    public String getCertificateAttrs() {
        return certificateAttrs;
    }

    public String getCertificateRevocationAttrs() {
        return certificateRevocationAttrs;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public Object clone() {
        try {
            // CertStoreParameters extends Cloneable, so this shallow copy succeeds. The
            // InternalError branch would only run if that contract broke.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
