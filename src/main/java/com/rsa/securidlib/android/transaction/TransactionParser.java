/*
 * Parses a transaction data payload of at most 4096 bytes as XML and, on request, checks its MAC.
 * validate() first reads the version attribute from the raw text. It then SAX-parses the UTF-8
 * string with this object as content handler: startElement marks which known element is open,
 * characters collects its text, and endElement stores the value and adds the first occurrence to
 * packageBuffer. If reset() has set verifyPending, verifyMac pads packageBuffer into 16-byte
 * blocks and signs them with a key derived from KeyTime by the DateKeySource given to setRequest.
 * It compares the result with the decoded MAC, and the getters return null until validate has run.
 */
package com.rsa.securidlib.android.transaction;

import android.util.Xml;

import support.text.format.util.MessageUtils;

import com.rsa.securidlib.crypto.BlockBuilder;
import com.rsa.securidlib.crypto.DateTime;
import com.rsa.securidlib.crypto.TokenSigner;
import com.rsa.securidlib.errors.ImportException;
import com.rsa.securidlib.time.DateKeySource;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidTdpLengthException;
import com.rsa.securidlib.txsigning.TransactionSigner;

import codec.base64.Base64Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class TransactionParser implements TransactionSigner, ContentHandler, ErrorHandler {
    private static char[] charBuffer = new char[1024];
    private String encryptedData;
    private String initVector;
    private String keyTime;
    private String mac;
    /**
     * Text the MAC covers: the literal p:TransactionPackage, the first occurrence of each signed
     * element built from name, value and name, and the literal again when the package closes; the
     * MAC element itself is never added.
     */
    private StringBuffer packageBuffer;
    private String payloadName;
    private String payloadVersion;
    private byte[] rawData;
    public String serialNumber;
    private StringBuilder textBuffer;
    private DateKeySource verifier;
    /**
     * Public and false by default; validate checks the MAC only when this is true, and reset()
     * sets it.
     */
    public boolean verifyPending;
    private String xmlText;
    /**
     * Set by startElement for the element just opened and all cleared by endElement; a child's
     * start replaces the flag, so only leaf elements have their text recorded under their own
     * name.
     */
    private boolean inEncryptedData;
    private boolean inInitVector;
    private boolean inKeyTime;
    private boolean inMac;
    private boolean inPayloadName;
    private boolean inSerialNumber;
    private boolean inTransactionPackage;
    /**
     * appendText and appendPair write here only when it is non-null.
     */
    private StringBuilder outputBuffer;

    /**
     * Rejects null input and payloads over 4096 bytes, then keeps the given array itself; nothing
     * is parsed until validate().
     */
    public TransactionParser(byte[] tdpByte) throws InvalidParameterException {
        this.packageBuffer = new StringBuffer();
        this.packageOpened = false;
        if (tdpByte == null) {
            throw new InvalidParameterException();
        }
        if (tdpByte.length > 4096) {
            throw new InvalidTdpLengthException();
        }
        this.rawData = tdpByte;
    }

    /**
     * Passes the element name, its text and the name again to MessageUtils.concat; endElement uses
     * it for each packageBuffer entry.
     */
    private static String buildElement(String str, String str2) {
        return MessageUtils.concat(str, str2, str);
    }

    /**
     * Returns false instead of throwing on any exception, including a null source, one that is not
     * a TokenSigner, or an empty packageBuffer.
     */
    private boolean verifyMac(DateKeySource dateKeySource) {
        try {
            TokenSigner tokenSigner = (TokenSigner) dateKeySource;
            byte[] signedBytes = getSignedBytes();
            if (signedBytes == null || signedBytes.length <= 0) {
                throw new ImportException("padNChunk invalid dataInput");
            }
            Vector vector = new Vector();
            int length = signedBytes.length;
            int i = 0;
            // Splits the bytes into 16-byte blocks, filling a short final block with the pad
            // count: 37 bytes give two full blocks and a third of 5 data bytes plus 11 bytes of
            // value 11. When the length is an exact multiple of 16, an all-zero block follows the
            // last full one, so 32 bytes give three blocks.
            while (true) {
                if (length <= 0) {
                    break;
                }
                byte[] bArr = new byte[16];
                Arrays.fill(bArr, (byte) 0);
                int i2 = length > 16 ? 16 : length;
                if (length >= 16) {
                    System.arraycopy(signedBytes, i, bArr, 0, i2);
                } else {
                    Arrays.fill(bArr, (byte) (16 - length));
                    System.arraycopy(signedBytes, i, bArr, 0, length);
                }
                vector.add(bArr);
                if (length == 16) {
                    byte[] bArr2 = new byte[16];
                    Arrays.fill(bArr2, (byte) 0);
                    vector.add(bArr2);
                }
                i += 16;
                length -= 16;
            }
            // The signer's padded serial and the key derived for the KeyTime date sign the blocks,
            // and the result is compared byte for byte with the Base64-decoded p:MAC text.
            boolean equals = Arrays.equals(
                    new BlockBuilder(tokenSigner.getPaddedSerial2(), (String) null)
                            .signBlocks(vector, dateKeySource.deriveKeyForDate(getTimestamp())),
                    Base64Util.decode(this.mac));
            // This call is reached only when signing and comparing finished without an exception.
            TokenSigner.clearBufferList(vector);
            return equals;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes as UTF-8, also storing the text in xmlText for validate, then cuts it at every < and
     * >. In the first piece starting with p:TransactionDataPayload it takes the first
     * whitespace-separated token starting with version= and strips that prefix and all double
     * quotes, so version="10" gives 10. Returns an empty string when the tag or attribute is
     * absent; single quotes are kept, and a space before = stops the match.
     */
    private String extractVersion(byte[] bArr) throws ImportException {
        try {
            this.xmlText = new String(bArr, "UTF-8");
            String[] split = this.xmlText.split("[<>]");
            for (int i2 = 0; i2 < split.length; i2++) {
                if (split[i2].startsWith("p:TransactionDataPayload")) {
                    String[] split2 = split[i2].split("\\s");
                    for (int i = 0; i < split2.length; i++) {
                        if (split2[i].startsWith("version=")) {
                            return split2[i].replace("version=", "").replace("\"", "");
                        }
                    }
                    return "";
                }
            }
            return "";
        } catch (UnsupportedEncodingException e) {
            throw new ImportException("cannot convert TDP to UTF-8");
        }
    }

    /**
     * Null or empty text, or a null outputBuffer, leaves the output unchanged.
     */
    private void appendText(String str) {
        if (str != null) {
            if (this.outputBuffer == null) {
                return;
            }
            if (str.length() > 0) {
                this.outputBuffer.append(str);
            }
        }
    }

    /**
     * Writes the same three parts, name, value and name, that buildElement passes on for
     * packageBuffer.
     */
    private void appendPair(String str, String str2) {
        appendText(str);
        appendText(str2);
        appendText(str);
    }

    /**
     * The TransactionSigner getters return fields filled by validate: challenge is the encrypted
     * data, response the key time, session ID the payload version, transaction ID the serial
     * number, status the payload name and message the initialization vector.
     */
    @Override // com.rsa.securidlib.txsigning.TransactionSigner
    public final String getChallenge() {
        return this.encryptedData;
    }

    @Override // com.rsa.securidlib.txsigning.TransactionSigner
    public final String getResponse() {
        return this.keyTime;
    }

    @Override // org.xml.sax.ContentHandler
    public final void characters(char[] cArr, int i, int i2) {
        // Accumulates because SAX may deliver one element's text over several calls; textBuffer is
        // created in startDocument, which the parser calls first.
        this.textBuffer.append(cArr, i, i2);
    }

    @Override // org.xml.sax.ContentHandler
    public final void endDocument() {
    }

    @Override // org.xml.sax.ContentHandler
    public final void endElement(String str, String str2, String str3) {
        // A repeated element overwrites its field but adds nothing to packageBuffer, so the
        // getters show the last value while the MAC covers the first.
        String sb = this.textBuffer.toString();
        // The literal package name opens packageBuffer on the first element end, whichever element
        // that is.
        if (this.packageBuffer.length() == 0) {
            this.packageBuffer.append("p:TransactionPackage");
        }
        if (true == this.inKeyTime) {
            if (this.keyTime == null) {
                this.packageBuffer.append(buildElement("p:KeyTime", sb));
            }
            this.keyTime = sb;
            appendPair(str3, this.keyTime);
        } else if (true == this.inInitVector) {
            if (this.initVector == null) {
                this.packageBuffer.append(buildElement("p:InitializationVector", sb));
            }
            this.initVector = sb;
            appendPair(str3, this.initVector);
        } else if (true == this.inMac) {
            // The MAC is stored only for comparison and never becomes part of the signed text.
            this.mac = sb;
        } else if (true == this.inPayloadName) {
            // An empty payload name is neither signed nor written out, yet it sets the field to an
            // empty string, so a later non-empty occurrence is not signed either.
            if (this.payloadName == null && sb != null && sb.length() > 0) {
                this.packageBuffer.append(buildElement("p:PayloadName", sb));
            }
            this.payloadName = sb;
            String str4 = this.payloadName;
            if (str4 != null && str4.length() > 0) {
                appendPair(str3, this.payloadName);
            }
        } else if (true == this.inSerialNumber) {
            if (this.serialNumber == null) {
                this.packageBuffer.append(buildElement("p:SerialNumber", sb));
            }
            this.serialNumber = sb;
            appendPair(str3, this.serialNumber);
        } else if (true == this.inEncryptedData) {
            if (this.encryptedData == null) {
                this.packageBuffer.append(buildElement("p:EncryptedTransactionData", sb));
            }
            this.encryptedData = sb;
            appendPair(str3, this.encryptedData);
        } else if (true == str3.equals("p:TransactionPackage") && !this.packageOpened) {
            this.packageBuffer.append("p:TransactionPackage");
            this.packageOpened = true;
        }
        // Clearing every flag and the text means the next element starts from empty text with no
        // element marked.
        this.inKeyTime = false;
        this.inEncryptedData = false;
        this.inInitVector = false;
        this.inSerialNumber = false;
        this.inPayloadName = false;
        this.inMac = false;
        this.inTransactionPackage = false;
        this.textBuffer.setLength(0);
    }

    @Override // org.xml.sax.ContentHandler
    public final void endPrefixMapping(String str) {
    }

    /**
     * Parse problems reported to these callbacks are ignored.
     */
    @Override // org.xml.sax.ErrorHandler
    public final void error(SAXParseException sAXParseException) {
    }

    @Override // org.xml.sax.ErrorHandler
    public final void fatalError(SAXParseException sAXParseException) {
    }

    @Override // com.rsa.securidlib.txsigning.TransactionSigner
    public final String getSessionId() {
        return this.payloadVersion;
    }

    @Override // org.xml.sax.ContentHandler
    public final void ignorableWhitespace(char[] cArr, int i, int i2) {
    }

    @Override // com.rsa.securidlib.txsigning.TransactionSigner
    public final void reset() {
        this.verifyPending = true;
    }

    @Override // com.rsa.securidlib.txsigning.TransactionSigner
    public final String getTransactionId() {
        return this.serialNumber;
    }

    @Override // com.rsa.securidlib.txsigning.TransactionSigner
    public final String getStatus() {
        return this.payloadName;
    }

    @Override // com.rsa.securidlib.txsigning.TransactionSigner
    public final void validate() throws InvalidParameterException {
        try {
            this.payloadVersion = extractVersion(this.rawData);
            if (this.xmlText == null) {
                this.xmlText = new String(this.rawData, "UTF-8");
            }
            Xml.parse(this.xmlText, this);
            // With verifyPending false this returns without checking; otherwise a false verifyMac
            // result throws.
            if (!this.verifyPending || verifyMac(this.verifier)) {
                return;
            }
            throw new InvalidParameterException();
        } catch (ImportException unused) {
            throw new InvalidParameterException();
        } catch (IOException unused2) {
            throw new InvalidParameterException();
        } catch (SAXException unused3) {
            throw new InvalidParameterException();
        }
    }

    @Override // com.rsa.securidlib.txsigning.TransactionSigner
    public final void setRequest(DateKeySource dateKeySource) {
        this.verifier = dateKeySource;
    }

    @Override // org.xml.sax.ContentHandler
    public final void processingInstruction(String str, String str2) {
    }

    @Override // com.rsa.securidlib.txsigning.TransactionSigner
    public final byte[] getSignedBytes() throws UnsupportedEncodingException {
        return this.packageBuffer.toString().getBytes("UTF-8");
    }

    @Override // org.xml.sax.ContentHandler
    public final void setDocumentLocator(Locator locator) {
    }

    @Override // org.xml.sax.ContentHandler
    public final void skippedEntity(String str) {
    }

    @Override // org.xml.sax.ContentHandler
    public final void startDocument() {
        if (this.textBuffer == null) {
            this.textBuffer = new StringBuilder();
        }
    }

    @Override // org.xml.sax.ContentHandler
    public final void startElement(String str, String str2, String str3, Attributes attributes) {
        this.inKeyTime = str3.equals("p:KeyTime");
        this.inEncryptedData = str3.equals("p:EncryptedTransactionData");
        this.inInitVector = str3.equals("p:InitializationVector");
        this.inSerialNumber = str3.equals("p:SerialNumber");
        this.inPayloadName = str3.equals("p:PayloadName");
        this.inMac = str3.equals("p:MAC");
        this.inTransactionPackage = str3.equals("p:TransactionPackage");
        this.textBuffer.setLength(0);
        if (true == this.inTransactionPackage) {
            appendText(str3);
        }
    }

    @Override // org.xml.sax.ContentHandler
    public final void startPrefixMapping(String str, String str2) {
    }

    @Override // com.rsa.securidlib.txsigning.TransactionSigner
    public final Date getTimestamp() throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(DateTime.UTC);
        String str = this.keyTime;
        if (str != null) {
            return simpleDateFormat.parse(str);
        }
        return null;
    }

    @Override // org.xml.sax.ErrorHandler
    public final void warning(SAXParseException sAXParseException) {
    }

    @Override // com.rsa.securidlib.txsigning.TransactionSigner
    public final String getMessage() {
        return this.initVector;
    }

    /**
     * Set once the closing package tag has added its literal to packageBuffer; the constructor
     * also sets it to false.
     */
    boolean packageOpened = false;
}
