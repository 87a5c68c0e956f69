/*
 * STAND-IN (host only, not app code): the VPN's TUN device under Robolectric.
 *
 * On a phone, AdVpnService's tunnel loop (DispatchRunnable case 1) gets the TUN file descriptor
 * from VpnService.Builder.establish() and reads IPv4 packets from it and writes answers into it.
 * Robolectric has no TUN, so ShadowTunBuilder.establish() hands out the app side of a connected
 * Unix-domain socket pair held here, and a run plays the network side: writePacket() puts an IPv4
 * packet where the loop reads, readPacket() takes what the app wrote back. query() does both for
 * one DNS question and returns the DNS answer.
 *
 * Robolectric's VpnService.prepare() answers "consent needed" until the run calls
 * ShadowVpnService.setPrepareResult(null) (the user allowed the VPN).
 *
 * The socket pair is a byte stream, not a packet device: write one packet at a time (writePacket
 * waits a moment after each so the loop reads them apart); answers are split by their IPv4 length.
 * The app side's FileDescriptor is taken from the JDK's socket channel through sun.misc.Unsafe
 * (the JDK offers no public way), which is fine for a host stand-in.
 */
package standins;

import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class TunDevice implements Closeable {
    private static volatile TunDevice current;

    /** What the app configured on the builder, for a run to look at. */
    public final List<String> addresses = Collections.synchronizedList(new ArrayList<>());
    public final List<String> routes = Collections.synchronizedList(new ArrayList<>());
    public final List<String> dnsServers = Collections.synchronizedList(new ArrayList<>());
    public volatile String session;
    public volatile int mtu;
    public volatile int establishCount;

    private final Path dir;
    private final SocketChannel appChannel;
    private final SocketChannel hostChannel;
    private final FileDescriptor appFd;
    private final LinkedBlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<>();
    private final Thread reader;
    private volatile boolean closed;

    /** Makes a new TUN stand-in the next establish() hands out. */
    public static synchronized TunDevice install() throws IOException {
        if (current != null) current.close();
        current = new TunDevice();
        return current;
    }

    /** The installed stand-in, or null (then establish() returns null, as with no VPN consent). */
    public static TunDevice current() {
        return current;
    }

    /** Closes both sides and forgets the stand-in. */
    public static synchronized void uninstall() {
        if (current != null) {
            current.close();
            current.closeAppSide();
        }
        current = null;
    }

    private void closeAppSide() {
        try {
            appChannel.close();
        } catch (IOException ignored) {
        }
    }

    private TunDevice() throws IOException {
        dir = Files.createTempDirectory("obnovan-tun");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("tun"));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            appChannel = SocketChannel.open(address);
            hostChannel = server.accept();
        }
        appFd = fileDescriptorOf(appChannel);
        reader = new Thread(this::readLoop, "tun-standin-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private static FileDescriptor fileDescriptorOf(SocketChannel channel) throws IOException {
        try {
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field fdField = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredField("fd");
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fdField));
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot reach the socket's file descriptor", e);
        }
    }

    /** Called by ShadowTunBuilder.establish(): the app side, as a ParcelFileDescriptor. */
    ParcelFileDescriptor establish() throws IOException {
        establishCount++;
        File backing = new File(dir.toFile(), "pfd-" + establishCount);
        ParcelFileDescriptor wrapped = ParcelFileDescriptor.open(backing,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        return new TunFd(wrapped, appFd, this);
    }

    /** Writes one IPv4 packet where the tunnel loop reads. */
    public void writePacket(byte[] packet) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(packet);
        while (buf.hasRemaining()) hostChannel.write(buf);
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The next IPv4 packet the app wrote into the tunnel, or null after timeoutMs. */
    public byte[] readPacket(long timeoutMs) throws InterruptedException {
        return fromApp.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends one DNS question (qtype 1 = A, 28 = AAAA) from 10.66.66.1 to the tunnel's DNS address
     * 10.66.66.2 and returns the DNS message of the matching answer, or null after timeoutMs.
     */
    public byte[] query(String name, int qtype, long timeoutMs) throws IOException, InterruptedException {
        int txnId = (int) (System.nanoTime() & 0xffff);
        int srcPort = 40000 + (txnId % 20000);
        writePacket(dnsQueryPacket(txnId, name, qtype, srcPort));
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return null;
            byte[] packet = readPacket(left);
            if (packet == null) return null;
            byte[] dns = udpPayload(packet);
            if (dns != null && dns.length >= 2 && (((dns[0] & 0xff) << 8) | (dns[1] & 0xff)) == txnId) return dns;
        }
    }

    private void readLoop() {
        ByteBuffer buf = ByteBuffer.allocate(65536);
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        try {
            while (!closed) {
                buf.clear();
                int n = hostChannel.read(buf);
                if (n < 0) return;
                pending.write(buf.array(), 0, n);
                byte[] data = pending.toByteArray();
                int off = 0;
                while (data.length - off >= 20) {
                    int total = ((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff);
                    if (total < 20 || data.length - off < total) break;
                    byte[] packet = new byte[total];
                    System.arraycopy(data, off, packet, 0, total);
                    fromApp.add(packet);
                    off += total;
                }
                pending.reset();
                pending.write(data, off, data.length - off);
            }
        } catch (IOException ignored) {
        }
    }

    /** Ends the device from the network side: the loop's next read sees the tunnel closed. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        try {
            hostChannel.close();
        } catch (IOException ignored) {
        }
        File[] files = dir.toFile().listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.toFile().delete();
    }

    // ---- packet helpers ----

    /** An IPv4/UDP packet from 10.66.66.1:srcPort to 10.66.66.2:53 holding one DNS question. */
    public static byte[] dnsQueryPacket(int txnId, String name, int qtype, int srcPort) {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        q.write(txnId >> 8);
        q.write(txnId & 0xff);
        q.write(0x01);            // recursion desired
        q.write(0x00);
        q.write(0); q.write(1);   // one question
        for (int i = 0; i < 6; i++) q.write(0);
        for (String label : name.split("\\.")) {
            byte[] b = label.getBytes(StandardCharsets.US_ASCII);
            q.write(b.length);
            q.write(b, 0, b.length);
        }
        q.write(0);
        q.write(qtype >> 8); q.write(qtype & 0xff);
        q.write(0); q.write(1);   // class IN
        return udpPacket(new byte[]{10, 66, 66, 1}, srcPort, new byte[]{10, 66, 66, 2}, 53, q.toByteArray());
    }

    /** An IPv4/UDP packet with a correct header checksum (UDP checksum left 0). */
    public static byte[] udpPacket(byte[] src, int srcPort, byte[] dst, int dstPort, byte[] payload) {
        int total = 28 + payload.length;
        byte[] p = new byte[total];
        p[0] = 0x45;
        p[2] = (byte) (total >> 8);
        p[3] = (byte) total;
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(dst, 0, p, 16, 4);
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
        while ((sum >>> 16) != 0) sum = (sum & 0xffff) + (sum >>> 16);
        sum = ~sum;
        p[10] = (byte) (sum >> 8);
        p[11] = (byte) sum;
        p[20] = (byte) (srcPort >> 8);
        p[21] = (byte) srcPort;
        p[22] = (byte) (dstPort >> 8);
        p[23] = (byte) dstPort;
        p[24] = (byte) ((payload.length + 8) >> 8);
        p[25] = (byte) (payload.length + 8);
        System.arraycopy(payload, 0, p, 28, payload.length);
        return p;
    }

    /** The UDP payload of an IPv4 packet, or null when it is not IPv4/UDP. */
    public static byte[] udpPayload(byte[] packet) {
        if (packet.length < 28 || (packet[0] >> 4 & 0xf) != 4 || (packet[9] & 0xff) != 17) return null;
        int ihl = (packet[0] & 0xf) * 4;
        if (packet.length < ihl + 8) return null;
        byte[] out = new byte[packet.length - ihl - 8];
        System.arraycopy(packet, ihl + 8, out, 0, out.length);
        return out;
    }

    /** The response code of a DNS message (0 = no error, 3 = no such name). */
    public static int rcode(byte[] dns) {
        return dns[3] & 0x0f;
    }

    /** The IPv4 addresses in the answer section of a DNS message, in order. */
    public static List<String> answerAddresses(byte[] dns) {
        List<String> out = new ArrayList<>();
        int qd = ((dns[4] & 0xff) << 8) | (dns[5] & 0xff);
        int an = ((dns[6] & 0xff) << 8) | (dns[7] & 0xff);
        int off = 12;
        for (int i = 0; i < qd; i++) off = skipName(dns, off) + 4;
        for (int i = 0; i < an && off < dns.length; i++) {
            off = skipName(dns, off);
            int type = ((dns[off] & 0xff) << 8) | (dns[off + 1] & 0xff);
            int len = ((dns[off + 8] & 0xff) << 8) | (dns[off + 9] & 0xff);
            off += 10;
            if (type == 1 && len == 4) {
                out.add((dns[off] & 0xff) + "." + (dns[off + 1] & 0xff) + "." + (dns[off + 2] & 0xff) + "." + (dns[off + 3] & 0xff));
            }
            off += len;
        }
        return out;
    }

    static int skipName(byte[] dns, int off) {
        while (off < dns.length) {
            int len = dns[off] & 0xff;
            if (len == 0) return off + 1;
            if ((len & 0xc0) == 0xc0) return off + 2;
            off += len + 1;
        }
        return off;
    }

    /** The ParcelFileDescriptor establish() returns: the app side of the pair. */
    static final class TunFd extends ParcelFileDescriptor {
        private final FileDescriptor fd;
        private final TunDevice device;
        private final ParcelFileDescriptor wrapped;

        TunFd(ParcelFileDescriptor wrapped, FileDescriptor fd, TunDevice device) {
            super(wrapped);
            this.wrapped = wrapped;
            this.fd = fd;
            this.device = device;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        @Override
        public void close() {
            // Only the socket: closing the wrapped placeholder goes through Robolectric's
            // FileDescriptor interceptor, which the JDK's module rules refuse without --add-opens.
            device.closeAppSide();
        }
    }
}
