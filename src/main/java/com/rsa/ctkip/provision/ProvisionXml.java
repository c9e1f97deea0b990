package com.rsa.ctkip.provision;

import com.rsa.crypto.MacGenerator;
import com.rsa.crypto.math.BigNumber;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.android.util.Base64Codec;
import com.rsa.securidlib.crypto.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads and writes the XML of the provisioning exchange and keeps its state.
 * <p>
 * The server's ServerHello carries its RSA public key (Modulus, Exponent) and a nonce R_S
 * (all Base64). The client answers with a ClientKey: a random 32-byte nonce R_C encrypted to
 * that key (PKCS#1 v1.5) and MAC = HMAC-SHA256(activation code, R_C | R_S), which proves it
 * holds the activation code. Both sides then derive the token seed as the first 16 bytes of
 * HMAC-SHA256(activation code, "TokenKey" | R_C | R_S). The server's ServerFinished carries
 * MAC = HMAC-SHA256(seed, "ServerFinished"), proving it derived the same seed.
 */
final class ProvisionXml {

    private com.rsa.ctkip.provision.CryptoProvider crypto;

    /** 0 while the exchange is sound; set when a server message fails its check. */
    int status = 0;
    /** The PIN mode found by ProvisioningClient.provision. */
    int result = -2;

    String activationCode = null;
    byte[] tokenKey = null;
    private byte[] clientNonce = null;
    private byte[] serverNonce = null;

    boolean pinType = false;
    boolean addPin = false;
    String nickname = "";
    String deviceSerialNumber = "";
    String deviceCompliance = "0";

    ProvisionXml(com.rsa.ctkip.provision.CryptoProvider crypto) throws InvalidCryptoException {
        if (crypto == null) {
            throw new InvalidCryptoException();
        }
        this.crypto = crypto;
    }

    /**
     * The element with a text value, or with the Base64 encoding of a byte value.
     */
    static String element(String name, String attributes, String value) {
        // An empty attribute string adds no space: element("MAC", "", "x") gives <MAC>x</MAC>.
        return "<" + name + (attributes.length() > 0 ? " " + attributes : "") + ">" + value + "</" + name + ">";
    }

    static String element(String name, String attributes, byte[] value) {
        return element(name, attributes, Base64Codec.encode(value));
    }

    /**
     * The request text as it is sent; no request gives an empty one.
     */
    String encode(String request) {
        return request != null ? request : "";
    }

    /**
     * The text of the first element with the given name, or null.
     */
    String getElement(String tag, String xml) {
        return find(xml, tag, 1);
    }

    /**
     * The text of the given occurrence (from 1) of the element, or "" when there is none.
     */
    String readOptional(String xml, String tag, int occurrence) {
        String value = find(xml, tag, occurrence);
        return value != null ? value : "";
    }

    /**
     * The Base64-decoded text of the element, or null.
     */
    byte[] readBytes(String tag, String xml) {
        String value = find(xml, tag, 1);
        // Whitespace around the text is trimmed before Base64 decoding.
        return value != null ? Base64Codec.decode(value.trim()) : null;
    }

    private static String find(String xml, String tag, int occurrence) {
        if (xml == null || tag == null) {
            return null;
        }
        int from = 0;
        for (int n = 0; n < occurrence; n++) {
            int open = xml.indexOf("<" + tag, from);
            while (open >= 0) {
                // The character after the name must end the tag (>, space or /), so a search for
                // Nonce skips <NonceX>. At the end of the text the tag counts as matched.
                char next = open + tag.length() + 1 < xml.length() ? xml.charAt(open + tag.length() + 1) : '>';
                if (next == '>' || next == ' ' || next == '/') {
                    break;
                }
                open = xml.indexOf("<" + tag, open + 1);
            }
            if (open < 0) {
                return null;
            }
            int start = xml.indexOf('>', open);
            if (start < 0) {
                return null;
            }
            // A self-closing <tag/> counts as an occurrence with empty text.
            if (xml.charAt(start - 1) == '/') {
                if (n == occurrence - 1) {
                    return "";
                }
                from = start + 1;
                continue;
            }
            int end = xml.indexOf("</" + tag + ">", start);
            if (end < 0) {
                return null;
            }
            if (n == occurrence - 1) {
                return xml.substring(start + 1, end);
            }
            // The next occurrence is searched from this closing tag.
            from = end;
        }
        return null;
    }

    /**
     * Parts are joined in order before a single MAC, so R_C | R_S and R_S | R_C give different
     * values.
     */
    private static byte[] hmac(byte[] key, byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] data = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, data, offset, part.length);
            offset += part.length;
        }
        return new MacGenerator().generate(data, key);
    }

    /**
     * Answers a server message: a ServerHello gives the ClientKey message, a ServerFinished is
     * checked and ends the exchange (null).
     */
    String decodeResponse(String message) throws CTKIPException, EncryptFailException, InvalidParameterException {
        if (message == null || activationCode == null) {
            throw new InvalidParameterException();
        }
        // The UTF-8 bytes of the activation code key both ClientKey MACs and the seed derivation.
        byte[] code = activationCode.getBytes(StandardCharsets.UTF_8);
        if (getElement("ServerHello", message) != null) {
            byte[] modulus = readBytes("Modulus", message);
            byte[] exponent = readBytes("Exponent", message);
            serverNonce = readBytes("Nonce", message);
            if (modulus == null || exponent == null || serverNonce == null) {
                // status is set before the throw, so it still reads 1 after the exception.
                status = 1;
                throw new CTKIPException();
            }
            clientNonce = new byte[32];
            CryptoProvider.getInstance().setSeed(clientNonce);
            byte[] encrypted = crypto.process(clientNonce, new BigNumber(1, exponent), new BigNumber(1, modulus));
            byte[] mac = hmac(code, clientNonce, serverNonce);
            // Only the first 16 of the 32 HMAC-SHA256 bytes form the seed.
            tokenKey = Arrays.copyOf(hmac(code, "TokenKey".getBytes(StandardCharsets.US_ASCII), clientNonce, serverNonce), 16);
            return "<ClientKey>" + element("EncryptedNonce", "", encrypted) + element("MAC", "", mac) + "</ClientKey>";
        }
        if (getElement("ServerFinished", message) != null) {
            byte[] mac = readBytes("MAC", message);
            // A ServerFinished that arrives before any ServerHello has no tokenKey and fails the
            // check.
            if (tokenKey == null || mac == null
                    || !Arrays.equals(mac, hmac(tokenKey, "ServerFinished".getBytes(StandardCharsets.US_ASCII)))) {
                status = 1;
            }
            // Null is returned whether or not the MAC matched; only status records a mismatch.
            return null;
        }
        // Any other message ends the exchange with status 1.
        status = 1;
        return null;
    }

    void setPinType(boolean pinType) {
        this.pinType = pinType;
    }

    void setAddPin(boolean addPin) {
        this.addPin = addPin;
    }

    void setNickname(String nickname) {
        this.nickname = nickname;
    }

    void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    void setDeviceCompliance(String deviceCompliance) {
        this.deviceCompliance = deviceCompliance;
    }
}
