/*
 * Runs the provisioning exchange against a server URL and turns its outcome into a validated
 * TokenRecord. importToken readies the crypto if it is not ready, then loops. post sends each
 * ProvisioningClient request and returns the reply text, which parseResponse turns into the next
 * request, until it yields null. After provision has read the shared document, readInt and
 * readDate pull the token fields from that same document. The seed is wiped and the client's key
 * reference cleared whether the import succeeds or throws.
 */
package com.rsa.ctkip.provision;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.securidlib.android.TokenFormatValidator;
import com.rsa.securidlib.android.crypto.FipsCryptoProvider;
import com.rsa.securidlib.android.device.DeviceIdentifier;
import com.rsa.securidlib.android.net.HttpConnection;
import com.rsa.securidlib.android.xml.XmlDocument;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Imports a token from a provisioning server: posts ClientRequest messages to the URL until the
 * server ends the exchange (see {@link ProvisionXml}), then builds the token from the
 * ProvisioningData (SerialNumber, Birth and Expiration as yyyy/MM/dd in UTC, Digits, Interval,
 * Algorithm, MaxTxCount, Nickname, DeviceSerialNumber, DeviceCompliance, PinType, AddPIN) and
 * the seed derived during the exchange.
 */
public final class CtkipImporter {

    private ProvisionCrypto crypto;
    private XmlDocument document;
    private HttpConnection connection;
    private FipsCryptoProvider backend;
    private DeviceIdentifier device;
    private TokenFormatValidator validator;

    /**
     * The six collaborators are stored as given; none is checked for null here.
     */
    public CtkipImporter(ProvisionCrypto crypto, XmlDocument document, HttpConnection connection,
            FipsCryptoProvider backend, DeviceIdentifier device, TokenFormatValidator validator) {
        this.crypto = crypto;
        this.document = document;
        this.connection = connection;
        this.backend = backend;
        this.device = device;
        this.validator = validator;
    }

    private String post(String url, String request) throws CTKIPException {
        try {
            connection.send(url);
            connection.close();
            connection.sendWithHeader("Content-Type", "text/xml; charset=UTF-8");
            OutputStream out = connection.openOutput();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any value other than 200 fails the round before any response body is read.
            if (connection.available() != 200) {
                throw new CTKIPException();
            }
            InputStream in = connection.openInput();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns 0 or -1, collecting the whole body; for example, 5000 bytes
            // arrive as 4096 and then 904.
            for (int n; (n = in.read(buffer)) > 0;) {
                response.write(buffer, 0, n);
            }
            in.close();
            connection.flush();
            return new String(response.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Every I/O failure becomes a bare CTKIPException, without the original cause.
            throw new CTKIPException();
        }
    }

    /**
     * A missing or empty value gives the default, so an absent Digits yields 8. Non-numeric text
     * throws NumberFormatException, which importToken reports as CTKIPException.
     */
    private int readInt(String name, int defaultValue) {
        String value = document.encode(name);
        return (value == null || value.length() == 0) ? defaultValue : Integer.parseInt(value);
    }

    /**
     * "2030/01/31" parses as midnight UTC of that day in epoch milliseconds, independent of the
     * device's zone. A missing or empty value gives 0, and unparseable text gives CTKIPException.
     */
    private long readDate(String name) throws CTKIPException {
        String value = document.encode(name);
        if (value == null || value.length() == 0) {
            return 0L;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            throw new CTKIPException();
        }
    }

    public final TokenRecord importToken(String url, String activationCode) throws SecurIDLibException {
        // The crypto is initialized at most once; a crypto that is already ready is reused.
        if (!crypto.isReady()) {
            byte[] seed = new byte[32];
            backend.setSeed(seed);
            crypto.initialize(seed);
            SealedSecret.wipeAll(seed);
        }
        ProvisioningClient client = new ProvisioningClient(crypto);
        client.helper.activationCode = activationCode;
        client.requestId = "<ClientHello><DeviceId>" + device.getDeviceId() + "</DeviceId></ClientHello>";
        String request = client.buildRequest();
        // ClientHello, then ClientKey; the server's ServerFinished ends the exchange
        for (int round = 0; request != null; round++) {
            // The check runs before each post, so the fifth attempt throws and a server can never
            // drive more than four rounds.
            if (round == 4) {
                throw new CTKIPException();
            }
            request = client.parseResponse(post(url, request));
        }
        // This must come before the readInt and readDate calls, which read the document that
        // provision has filled.
        int pinMode = client.provision(document);
        byte[] seed = client.helper.tokenKey;
        String serial = document.encode("SerialNumber");
        // Both the derived seed and a serial number are required before any record is built.
        if (seed == null || serial == null) {
            throw new CTKIPException();
        }
        try {
            String nickname = client.helper.nickname != null ? client.helper.nickname : "";
            // "2" gives 1, while "0" or a negative value gives 0; non-numeric text throws and
            // becomes CTKIPException.
            int compliance = Integer.parseInt(client.helper.deviceCompliance) > 0 ? 1 : 0;
            // The defaults are 8 digits, a 60 interval, algorithm 1 and a MaxTxCount of 0 whenever
            // the document omits them.
            TokenRecord rec = new TokenRecord(new SealedSecret(seed), nickname, serial,
                    readDate("Birth"), readDate("Expiration"), readInt("Digits", 8), readInt("Interval", 60), 0,
                    pinMode, client.helper.deviceSerialNumber, readInt("Algorithm", 1), readInt("MaxTxCount", 0), 0L,
                    compliance);
            // If the validator throws, the finally block still wipes the seed.
            validator.accept(rec);
            return rec;
        } catch (NumberFormatException e) {
            throw new CTKIPException();
        } finally {
            // This runs on success and on every exception, so the seed bytes never outlive the
            // call.
            SealedSecret.wipeAll(seed);
            client.helper.tokenKey = null;
        }
    }
}
