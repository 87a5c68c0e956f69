/*
 * STAND-IN (host only, not app code): a tiny DNS server on a loopback UDP port, the upstream the
 * web filter forwards allowed names to in runs (point the app at it with
 * System.setProperty(Endpoints.DNS_PROPERTY, responder.hostPort())). It answers A questions from
 * the table the run gives it (name -> IPv4 address, TTL 60), answers other types of a known name
 * with no records, and unknown names with NXDOMAIN. It keeps the names it was asked, in order.
 */
package standins;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DnsResponder implements Closeable {
    private final Map<String, String> table = new ConcurrentHashMap<>();
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private final DatagramSocket socket;
    private final Thread thread;

    public DnsResponder(Map<String, String> answers) throws SocketException {
        for (Map.Entry<String, String> e : answers.entrySet()) put(e.getKey(), e.getValue());
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        thread = new Thread(this::serve, "dns-standin");
        thread.setDaemon(true);
        thread.start();
    }

    /** Adds or replaces one answer. */
    public void put(String name, String ipv4) {
        table.put(name.toLowerCase(Locale.US), ipv4);
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** "host:port" of this responder, the form the DNS upstream setting takes. */
    public String hostPort() {
        return InetAddress.getLoopbackAddress().getHostAddress() + ":" + port();
    }

    /** The names asked so far, lowercased, in order. */
    public List<String> queries() {
        synchronized (asked) {
            return new ArrayList<>(asked);
        }
    }

    private void serve() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] reply = answer(buf, in.getLength());
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private byte[] answer(byte[] q, int len) {
        if (len < 12) return null;
        StringBuilder name = new StringBuilder();
        int off = 12;
        while (off < len) {
            int l = q[off] & 0xff;
            if (l == 0 || (l & 0xc0) != 0) break;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, off + 1, l, StandardCharsets.US_ASCII));
            off += l + 1;
        }
        off++; // the name's final zero
        if (off + 4 > len) return null;
        int qtype = ((q[off] & 0xff) << 8) | (q[off + 1] & 0xff);
        int questionEnd = off + 4;
        String n = name.toString().toLowerCase(Locale.US);
        asked.add(n);
        String ip = table.get(n);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(q[0]);
        r.write(q[1]);
        r.write(0x81);                                   // response, recursion desired
        r.write(ip == null ? 0x83 : 0x80);               // recursion available, NXDOMAIN when unknown
        r.write(0); r.write(1);                          // one question
        boolean withAnswer = ip != null && qtype == 1;
        r.write(0); r.write(withAnswer ? 1 : 0);
        r.write(0); r.write(0); r.write(0); r.write(0);
        r.write(q, 12, questionEnd - 12);
        if (withAnswer) {
            r.write(0xc0); r.write(0x0c);                // name: pointer to the question
            r.write(0); r.write(1);                      // type A
            r.write(0); r.write(1);                      // class IN
            r.write(0); r.write(0); r.write(0); r.write(60);
            r.write(0); r.write(4);
            for (String part : ip.split("\\.")) r.write(Integer.parseInt(part));
        }
        return r.toByteArray();
    }

    @Override
    public void close() {
        socket.close();
    }
}
