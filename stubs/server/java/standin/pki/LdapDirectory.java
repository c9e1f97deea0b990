/*
 * Stand-in for an LDAP directory server: the library's LDAP certificate store (LdapCertStore,
 * through the jldap client) needs one, and this machine has none. It answers LDAPv3 simple
 * bind, search (base/one/subtree scope; and, or, not, equality and presence filters) and
 * unbind on this machine, from the entries added with addEntry(). The host and port of start()
 * are the settings that point a client at it.
 */
package standin.pki;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LdapDirectory {
    /** DN (normalised) -> attribute name -> values. */
    private final Map<String, Map<String, List<byte[]>>> entries = new LinkedHashMap<String, Map<String, List<byte[]>>>();
    private final Map<String, String> names = new LinkedHashMap<String, String>();
    private ServerSocket server;

    /** Adds values to an attribute of an entry, creating both as needed. */
    public synchronized void addEntry(String dn, String attribute, byte[]... values) {
        String key = normalise(dn);
        names.put(key, dn);
        Map<String, List<byte[]>> attrs = entries.get(key);
        if (attrs == null) {
            attrs = new LinkedHashMap<String, List<byte[]>>();
            entries.put(key, attrs);
        }
        List<byte[]> list = attrs.get(attribute);
        if (list == null) {
            list = new ArrayList<byte[]>();
            attrs.put(attribute, list);
        }
        for (byte[] v : values) {
            list.add(v);
        }
    }

    public synchronized void addEntry(String dn, String attribute, String value) {
        addEntry(dn, attribute, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts listening on this machine; returns the port. */
    public synchronized int start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "ldap-standin");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    private void accept() {
        try {
            while (true) {
                final Socket socket = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                });
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // stop() closed the socket
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (Ber message = Ber.read(in); message != null; message = Ber.read(in)) {
                List<Ber> parts = message.children();
                byte[] id = parts.get(0).encoded;
                Ber op = parts.get(1);
                if (op.tag == 0x60) { // BindRequest: simple bind accepted
                    // Any name and password get result code 0, unlike a directory that checks
                    // credentials.
                    out.write(Ber.seq(id, Ber.tlv(0x61, result())));
                } else if (op.tag == 0x63) { // SearchRequest
                    search(op.children(), id, out);
                } else if (op.tag == 0x42) { // UnbindRequest
                    break;
                }
                // Any other operation, such as add or modify, is read and dropped without a reply,
                // whereas an LDAP server answers it.
                out.flush();
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private static byte[] result() {
        return concat(Ber.enumerated(0), Ber.octets(""), Ber.octets(""));
    }

    private void search(List<Ber> request, byte[] id, OutputStream out) throws IOException {
        String base = normalise(request.get(0).string());
        int scope = request.get(1).integer().intValue();
        // The size and time limits, typesOnly and alias dereferencing (elements 2 to 5) are not
        // read.
        Ber filter = request.get(6);
        List<String> wanted = new ArrayList<String>();
        for (Ber a : request.get(7).children()) {
            wanted.add(a.string());
        }
        List<byte[]> found = new ArrayList<byte[]>();
        synchronized (this) {
            for (Map.Entry<String, Map<String, List<byte[]>>> e : entries.entrySet()) {
                if (inScope(e.getKey(), base, scope) && matches(filter, e.getValue())) {
                    found.add(entry(names.get(e.getKey()), e.getValue(), wanted));
                }
            }
        }
        for (byte[] f : found) {
            out.write(Ber.seq(id, f));
        }
        // The search always ends with success, even when no entry exists at the base, where a
        // server reports noSuchObject.
        out.write(Ber.seq(id, Ber.tlv(0x65, result())));
    }

    private static byte[] entry(String dn, Map<String, List<byte[]>> attrs, List<String> wanted) {
        List<byte[]> list = new ArrayList<byte[]>();
        for (Map.Entry<String, List<byte[]>> a : attrs.entrySet()) {
            if (!wanted.isEmpty() && !contains(wanted, a.getKey())) {
                continue;
            }
            List<byte[]> values = new ArrayList<byte[]>();
            for (byte[] v : a.getValue()) {
                values.add(Ber.octets(v));
            }
            list.add(Ber.seq(Ber.octets(a.getKey()), Ber.tlv(0x31, values.toArray(new byte[0][]))));
        }
        return Ber.tlv(0x64, Ber.octets(dn), Ber.seq(list.toArray(new byte[0][])));
    }

    private static boolean inScope(String dn, String base, int scope) {
        if (scope == 0) {
            return dn.equals(base);
        }
        boolean under = base.isEmpty() || dn.endsWith("," + base);
        if (scope == 1) {
            return under && dn.substring(0, dn.length() - base.length()).replaceAll(",$", "").indexOf(',') < 0;
        }
        return dn.equals(base) || under;
    }

    private static boolean matches(Ber filter, Map<String, List<byte[]>> attrs) throws IOException {
        switch (filter.tag) {
        case 0xa0: // and
            for (Ber f : filter.children()) {
                if (!matches(f, attrs)) {
                    return false;
                }
            }
            return true;
        case 0xa1: // or
            for (Ber f : filter.children()) {
                if (matches(f, attrs)) {
                    return true;
                }
            }
            return false;
        case 0xa2: // not
            return !matches(filter.children().get(0), attrs);
        case 0xa3: { // equalityMatch
            List<Ber> ava = filter.children();
            List<byte[]> values = get(attrs, ava.get(0).string());
            String wanted = ava.get(1).string();
            if (values != null) {
                for (byte[] v : values) {
                    // Every attribute is compared as case-insensitive UTF-8 text, whereas a server
                    // applies each attribute's own matching rule.
                    if (new String(v, StandardCharsets.UTF_8).equalsIgnoreCase(wanted)) {
                        return true;
                    }
                }
            }
            return false;
        }
        case 0x87: // present
            // objectClass counts as present on every entry, even one added without it.
            return filter.string().equalsIgnoreCase("objectClass") || get(attrs, filter.string()) != null;
        default:
            // Substring, ordering, approximate and extensible filters never match here, unlike a
            // server, which evaluates them.
            return false;
        }
    }

    private static List<byte[]> get(Map<String, List<byte[]>> attrs, String name) {
        for (Map.Entry<String, List<byte[]>> a : attrs.entrySet()) {
            if (a.getKey().equalsIgnoreCase(name)) {
                return a.getValue();
            }
        }
        return null;
    }

    private static boolean contains(List<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name) || n.equals("*")) {
                return true;
            }
        }
        return false;
    }

    private static String normalise(String dn) {
        return dn.replaceAll("\\s*,\\s*", ",").replaceAll("\\s*=\\s*", "=").trim().toLowerCase(Locale.ROOT);
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
