/*
 * Checks a certificate's revocation status through the CRLs named in its CRL distribution points
 * extension. validate walks the distribution points in order. For each one, checkDistributionPoint
 * works out the expected CRL issuer and calls collectCrls. collectCrls builds a URI list from the
 * point's HTTP URI and the optional alternate point in the CRLDP parameters. For each URI it tries
 * the cache first, then a download, which also stores the raw bytes in the cache. The inherited
 * checkCrls then decides the outcome. Checking stops when a revocation reason is found or the
 * accumulated reason mask is full.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.provider.CRLDPParameters;
import com.rsa.jsafe.provider.CacheInterface;

import support.text.format.util.MessageUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class CrlDistributionChecker extends CrlRevocationChecker {

    /**
     * Encoding for cache keys built from URI strings. Every JVM is required to support ISO-8859-1,
     * so the UnsupportedEncodingException branches are treated as impossible and rethrown as
     * Error.
     */
    private static final String CHARSET_NAME = "ISO-8859-1";

    private static final DebugLogger log = new DebugLogger();

    /**
     * Taken from the CRLDP parameters. When it is null, loadFromCache always misses and cacheCrl
     * stores nothing.
     */
    private final CacheInterface cache;

    CrlDistributionChecker(SecurityContext ctx, List certificates, PKIXParameters params,
                           CRLDPParameters dpParams, CertPath certPath, X509CRL crl) {
        super(ctx, certificates, params, dpParams, certPath, crl);

        this.cache = dpParams.getCache();
    }

    /**
     * Scans the distributionPoint component for the first GeneralName tagged as a URI. It returns
     * null when the component is absent, empty, or holds only other name types.
     */
    private UniversalStringValue findUriName(Asn1Value distribPointNameContainer) {
        Asn1Value distributionPoint = distribPointNameContainer.withName("distributionPoint");
        int symbol = GeneralName.Type.UNIFORM_RESOURCE_ID.ordinal();
        int numItems = (distributionPoint == null) ? 0 : distributionPoint.size();
        for (int j = 0; j < numItems; j++) {
            Asn1Value item = distributionPoint.elementAt(j);
            if (Asn1Util.generalNameType(item.getTagValue().getTag()) == symbol) {
                return (UniversalStringValue) item;
            }
        }
        return null;
    }

    /**
     * Returns null when the download yields no bytes, when parsing fails (the exception is logged,
     * not thrown), or when the CRL's nextUpdate is earlier than theTime.
     */
    private X509CRL fetchCrl(URI url, CRLDPParameters params, Date theTime) {
        X509CRL result = null;
        byte[] content = CrlDownloader.downloadCrl(url, params.getProxyURI());
        if(content != null) {
            try {
                X509CRL crl = CrlFactory.create(this.context, this.certStores, ByteBuffer.wrap(content));
                result = crl;
                cacheCrl(crl, url, content);
                Date next = crl.getNextUpdate();
                if(next != null && theTime.after(next)) {
                    result = null;
                }
            } catch (CRLException e) {
                if(DebugLogger.isEnabled()) {
                    log.log(MessageUtils.newBuilder("Exception when creating CRL: ")
                            .append(e.getMessage()).append(" - ignored.").toString());
                }
            } catch (Asn1Exception e) {
                if(DebugLogger.isEnabled()) {
                    log.log(MessageUtils.newBuilder("Exception when creating CRL: ")
                            .append(e.getMessage()).append(" - ignored.").toString());
                }
            }
        }
        return result;
    }

    /**
     * Uses the same ISO-8859-1 URI key that cacheCrl writes. Any parse failure of the cached bytes
     * is swallowed and treated as a miss. If reading nextUpdate throws, the parsed CRL is still
     * returned.
     */
    private X509CRL loadFromCache(URI uri, Date theTime) {
        if(this.cache == null) {
            return null;
        }

        byte[] item;
        try {
            item = this.cache.getItem(uri.toString().getBytes(CHARSET_NAME));
        } catch(UnsupportedEncodingException e) {
            throw new Error(e);
        }

        if(item == null) {
            return null;
        }

        X509CRL result = null;

        try {
            X509CRL crl = CrlFactory.create(this.context, this.certStores, ByteBuffer.wrap(item));
            result = crl;

            try {
                Date next = crl.getNextUpdate();
                if (next != null && theTime.after(next)) {
                    result = null;
                }
            } catch (Exception e) {
                result = crl;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns a set holding at most one CRL, because the loop stops at the first URI whose CRL
     * matches the selector.
     */
    private Set collectCrls(Asn1Value distributionPoint, X509CRLSelector selector, Date checkTime) {
        CRLDPParameters dpParams = (CRLDPParameters) this.revocationParameters;

        UniversalStringValue name = this.findUriName(distributionPoint);

        List urlList = new ArrayList();
        if(name != null) {
            try {
                URI url = new URI(name.toString());

                // The scheme test ignores case, so only http URIs are accepted. Any other scheme,
                // or a URI that fails to parse, leaves the list empty.
                if("HTTP".equalsIgnoreCase(url.getScheme())) {
                    urlList.add(url);
                } else if(DebugLogger.isEnabled()) {
                    log.log("URI contains unsupported scheme: " + url.getScheme() + " - ignored.");
                }

            } catch(URISyntaxException e) {
                if(DebugLogger.isEnabled()) {
                    log.log(MessageUtils.newBuilder("Exception when creating URI: ")
                            .append(name.toString()).append(" - ignored.").toString());
                }
            }
        }

        // Suppose the certificate names URI U and the alternate is A. With override off the list
        // is [U, A], so A is only a fallback. With override on it becomes [A]. Index 0 is removed
        // because the list holds at most that one entry here.
        if(dpParams.getAlternateDP() != null) {
            if(dpParams.doOverride() && !urlList.isEmpty()) {
                urlList.remove(0);
            }
            urlList.add(dpParams.getAlternateDP());
        }

        Set crlCollection = new HashSet();

        Iterator i = urlList.iterator();
        while(i.hasNext()) {
            URI uri = (URI)i.next();

            X509CRL newCrl = this.loadFromCache(uri, checkTime);
            if(newCrl == null) {
                newCrl = this.fetchCrl(uri, dpParams, checkTime);
            } else if(DebugLogger.isEnabled()) {
                log.log(MessageUtils.newBuilder("Loading CRL from cache: ")
                        .append(uri.toString()).toString());
            }

            // A null selector accepts any CRL. A CRL that fails the selector does not stop the
            // loop, so the next URI is tried.
            if(newCrl != null && (selector == null || selector.match(newCrl))) {
                crlCollection.add(newCrl);
                break;
            }
        }

        return crlCollection;
    }

    /**
     * Stores the raw CRL bytes under the URI key, with a lifetime in milliseconds running until
     * the CRL's nextUpdate. For example, a nextUpdate one hour ahead gives 3,600,000. With no
     * nextUpdate the limit is Long.MAX_VALUE minus the current time.
     */
    private void cacheCrl(X509CRL crl, URI uri, byte[] content) {
        if(this.cache == null) {
            return;
        }

        if(DebugLogger.isEnabled()) {
            log.log("Adding CRL response to cache.");
        }

        Date next = crl.getNextUpdate();
        long timeLimit = (next == null) ? Long.MAX_VALUE : next.getTime();
        timeLimit -= System.currentTimeMillis();

        CacheInterface cache = this.cache;
        try {
            cache.updateItem(uri.toString().getBytes(CHARSET_NAME), content, timeLimit);
        } catch(UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    @Override
    int checkDistributionPoint(X509Certificate cert, ReasonMask checkState, Asn1Value distributionPoint,
                               PublicKey rootPublicKey, TrustAnchor anchor, Date checkTime) {
        // A cRLIssuer field marks an indirect CRL whose expected issuer differs from the
        // certificate's issuer; otherwise the certificate's own issuer must have signed the CRL.
        X500Principal expectedIssuer;
        Asn1Value crlIssuerField = distributionPoint.withName("cRLIssuer");
        boolean isIndirect;
        if(crlIssuerField == null) {
            isIndirect = false;
            expectedIssuer = cert.getIssuerX500Principal();
        } else {
            isIndirect = true;
            expectedIssuer = X500NameEncoder.decodeName(crlIssuerField);
            if(expectedIssuer == null) {
                // validate reads -1 as "no revocation found here", so a cRLIssuer that cannot be
                // decoded only skips this point.
                return -1;
            }
        }

        X509CRLSelector selector = new X509CRLSelector();
        try {
            selector.addIssuerName(expectedIssuer.getEncoded());
        } catch(IOException e) {
            throw new Error();
        }

        Set crlCollection = this.collectCrls(distributionPoint, selector, checkTime);

        // Yields a revocation reason index, or -1 when this point shows no revocation; it also
        // updates checkState with the reasons this point covered.
        return this.checkCrls(cert, checkState, distributionPoint, rootPublicKey, anchor,
                isIndirect, expectedIssuer, crlCollection, checkTime);
    }

    @Override
    public ResponseStatus validate(X509Certificate cert, TrustAnchorContext anchorContext, Date checkTime) {
        Asn1Value distrPoint = X500NameEncoder.parseExtension(cert, ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
        if(distrPoint == null || distrPoint.size() == 0) {
            return new ResponseStatus(2,
                    MessageUtils.newBuilder("Certificate revocation status unknown: No CRLDistributionPoints defined. ")
                            .append(getSubjectDescription(cert)).toString(),
                    null);
        }

        // Starts with no reasons covered; each checked point may add reasons to this shared mask.
        ReasonMask checkState = new ReasonMask(this, new BitSet());

        int numItems = distrPoint.size();
        for(int i = 0; i < numItems; i++) {
            Asn1Value item = distrPoint.elementAt(i);

            int res = this.checkDistributionPoint(cert, checkState, item, anchorContext.getPublicKey(),
                    anchorContext.getTrustAnchor(), checkTime);
            // The first revoking point ends the loop, and its result indexes the reason name used
            // in the message.
            if(res != -1) {
                return new ResponseStatus(1,
                        MessageUtils.newBuilder("Certificate has been revoked: reason ")
                                .append(RevocationReasons.REASON_NAMES.get(res)).append(".")
                                .append(getSubjectDescription(cert)).toString(),
                        ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
            }

            if(checkState.isFull()) {
                return new ResponseStatus(0, null,
                        ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
            }
        }

        return new ResponseStatus(2,
                MessageUtils.newBuilder("Certificate revocation status unknown: No valid response from defined CRLDPs.")
                        .append(getSubjectDescription(cert)).toString(),
                ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
    }
}
