/*
 * Sends a CMP message over TCP and returns the server's PKI response body. Each frame is a
 * seven-byte header (length, version, message count, type) followed by the body; process triggers
 * sendAndReceive, which opens the socket on demand, writes one frame and reads one back, and
 * handleResponseFrame then returns the body, answers a poll reply by sleeping and sending a poll
 * request on the same socket, or throws. The socket is closed after every process call, so the
 * next call connects again.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.TcpCMPServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class TcpTransport implements ByteTransform{

    private final static int TYPE_PKI_MESSAGE = 0;

    private final static int TYPE_POLL_REPLY = 1;

    private final static int TYPE_POLL_REQUEST = 2;

    private final static int TYPE_PKI_RESPONSE = 5;

    private final static int TYPE_ERROR = 6;

    private final static int TYPE_CLOSE = 7;

    private Socket socket;

    private final TcpCMPServerConfig config;

    private final static byte PROTOCOL_VERSION = 10;

    public TcpTransport(TcpCMPServerConfig config) {
        this.config = config;
    }

    private void closeSocket() {
        // Close failures are ignored so they do not replace the outcome of process, which calls
        // this from its finally block.
        if (this.socket != null)
            try {
                this.socket.close();
            } catch (IOException e) {
                // Unable to close socket, quietly ignore.
            }
    }

    private byte[] buildHeader(int length, int type) {
        byte[] header = new byte[7];
        // The length counts the body plus the three header bytes after the length field; a
        // 100-byte body gives 103.
        ByteUtil.writeInt(length + 3, header, 0);
        header[4] = PROTOCOL_VERSION; // version of message handling
        header[5] = 1; // always assume one message only
        header[6] = (byte) type;
        return header;
    }

    private byte[] sendAndReceive(byte[] body, int messageType) throws IOException {
        // A socket left open by an earlier exchange in the same process call, such as a poll, is
        // reused.
        if (this.socket == null || this.socket.isClosed())
            this.socket = new Socket(this.config.getHost(), this.config.getPort());

        // HEADER, 4 byte length
        // 1 byte version
        // 1 byte number of messages
        // 1 byte message type
        // BODY
        byte[] header = this.buildHeader(body.length, messageType);
        byte[] message = new byte[header.length + body.length];
        System.arraycopy(header, 0, message, 0, header.length);
        System.arraycopy(body, 0, message, header.length, body.length);
        // WRITE
        OutputStream os = this.socket.getOutputStream();
        os.write(message);
        os.flush();

        // READ
        // Assume length is available...
        InputStream is = this.socket.getInputStream();
        byte[] headerResponse = new byte[7];
        int read = 0;
        int temp;
        // A read may return fewer bytes than asked, so the loop keeps filling the header until
        // seven bytes arrive or the stream stops returning data.
        do {
            temp = is.read(headerResponse, read, headerResponse.length - read);
            read += temp;
        } while (temp > 0 && read < headerResponse.length);
        if (read != headerResponse.length)
            throw new CMPException("Unable to read CMP TCP header from server.");
        int frameLength = ByteUtil.readInt(headerResponse, 0, 4);
        if (frameLength < 3)
            throw new CMPException("Invalid CMP TCP header received from server.");
        // For example, a frame length of 103 leaves 100 body bytes to read, taken in pieces of at
        // most 4096 bytes.
        int remaining = frameLength - 3; // the length field also counts version, count and type
        ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (remaining > 0) {
            temp = is.read(chunk, 0, Math.min(chunk.length, remaining));
            if (temp <= 0)
                break;
            bodyStream.write(chunk, 0, temp);
            remaining -= temp;
        }
        // An early end of stream leaves remaining above zero and is reported as an unreadable
        // body.
        if (remaining != 0)
            throw new CMPException("Unable to read CMP TCP body from server. Possibly the server is down.");
        body = bodyStream.toByteArray();
        return this.handleResponseFrame(headerResponse, body);
    }

    private byte[] handleResponseFrame(byte[] header, byte[] body) throws IOException {
        // Frames whose version byte is below 10 are rejected before the type is examined.
        if (header[4] < 10) {
            throw new CMPException("Unsupported version, the server uses RFC2510 style message.");
        }
        switch (header[6]) {
            case TYPE_ERROR:
                this.throwProtocolError(body);
                // UNREACHABLE
            case TYPE_POLL_REPLY:
                if (body.length != 8)
                    throw new CMPException("Invalid pollRep message received from the server: 0x" + ByteUtil.toHexString(body));
                byte[] referenceNumber = ByteUtil.copyOfRange(body, 0, 4);
                // The second four bytes give the wait in seconds; a value of 5 gives a 5000 ms
                // sleep before polling.
                long delay = ByteUtil.readInt(body, 4, 4) * 1000;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // Lets try and send poll request anyway.
                }
                // The poll request reuses the four byte reference number from the reply, and the
                // result of that exchange is returned.
                return this.sendAndReceive(referenceNumber, TYPE_POLL_REQUEST);
            case TYPE_PKI_RESPONSE:
                return body;
            default:
                throw new CMPException("Unable to handle TCP-message, type: " + (int) header[6]);
        }
    }

    private void throwProtocolError(byte[] errorBody) {
        // The error body starts with a two-byte error number, shown in hex, then a two-byte length
        // of the detail bytes that follow; for a 20-byte body with length 6, bytes 4 to 9 are
        // detail and bytes 10 to 19 form the message text.
        String errNo = ByteUtil.rangeToHexString(errorBody, 0, 2);
        int msgLen = ByteUtil.readInt(errorBody, 2, 2);
        byte[] detail = new byte[msgLen];
        if (msgLen > 0)
            System.arraycopy(errorBody, 4, detail, 0, detail.length);
        byte[] message = new byte[(errorBody.length - (detail.length + 4))];
        System.arraycopy(errorBody, (detail.length + 4), message, 0, message.length);
        String errorMessage;
        try {
            // The message text is decoded as UTF-8 and its first two characters are dropped before
            // it is reported.
            errorMessage = new String(message, "UTF8").substring(2);
        } catch (UnsupportedEncodingException e) {
            // cannot happen
            errorMessage = new String(message);
        }
        throw new CMPException("TCP-message level protocol error, errno: 0x" + errNo + ", message: " + errorMessage);
    }

    /**
     * @see com.rsa.cryptoj.keys.ByteTransform#process(byte[])
     */
    @Override
    public byte[] process(byte[] message) {
        try {
            return this.sendAndReceive(message, TYPE_PKI_MESSAGE);
        } catch (CMPException cmpE) {
            throw cmpE;
        } catch (Exception e) {
            throw new CMPException(e);
        } finally {
            this.closeSocket();
        }
    }

}
