package com.rsa.cryptoj.keys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Reads one PEM block ("-----BEGIN ...-----", Base64 lines, "-----END ...-----") from a stream and
 * hands back the DER bytes it carries. Text before the BEGIN line is skipped.
 */
final class PemReader {

    private static final String BEGIN = "-----BEGIN";
    private static final String END = "-----END";

    private PemReader() {
    }

    /**
     * Raised when the stream holds no complete PEM block or its body is not valid Base64.
     */
    static final class DecodeFailure extends Exception {
        private static final long serialVersionUID = 1L;

        DecodeFailure(String message) {
            super(message);
        }
    }

    /**
     * Reads up to and including the END line of the next PEM block and returns the decoded body.
     */
    static byte[] readDer(InputStream in) throws IOException, DecodeFailure {
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                throw new DecodeFailure("No PEM header found.");
            }
        } while (!line.trim().startsWith(BEGIN));

        StringBuilder body = new StringBuilder();
        while (true) {
            line = readLine(in);
            if (line == null) {
                throw new DecodeFailure("No PEM footer found.");
            }
            line = line.trim();
            // Any END line ends the block; its label is not compared with the BEGIN label.
            if (line.startsWith(END)) {
                break;
            }
            // Header fields such as "Proc-Type: ..." carry no Base64 data.
            if (line.indexOf(':') < 0) {
                body.append(line);
            }
        }
        try {
            // The MIME decoder ignores characters outside the Base64 alphabet, so stray spaces do
            // not fail. Bad padding does.
            return Base64.getMimeDecoder().decode(body.toString());
        } catch (IllegalArgumentException e) {
            throw new DecodeFailure("Invalid Base64 data in PEM block.");
        }
    }

    /**
     * Skips the white space after a block, leaving the stream at the next non-blank byte or at its
     * end. The stream must support mark and reset.
     */
    static void skipToNext(InputStream in) throws IOException {
        while (true) {
            // A mark of one byte is enough to reset over the single byte read.
            in.mark(1);
            int c = in.read();
            if (c == -1) {
                return;
            }
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                in.reset();
                return;
            }
        }
    }

    /**
     * One line without its terminator, read a byte at a time so nothing past it is consumed;
     * null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Only an end of stream before any byte gives null. An empty line gives "", and a last
        // line without a terminator is returned as read.
        int c = in.read();
        if (c == -1) {
            return null;
        }
        // Lines end at LF and CR is dropped, so CRLF and LF both work. A lone CR does not end a
        // line.
        while (c != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
            c = in.read();
        }
        // ISO-8859-1 maps each byte to one char, so no input fails to decode.
        return line.toString("ISO-8859-1");
    }
}
