/*
 * Returns an HTTPS connection for a URL. When resolving the host or creating the normal connection
 * throws, the host is resolved by a hand-built DNS query sent over UDP, and the connection is
 * opened to the resulting IPv4 address instead. The first address found is stored in dnsCache, so
 * later fallbacks for the same host skip the query. The fallback connection carries the original
 * host name in the Host header and passes it to SniSocketFactory for its TLS sockets.
 */
package app.actions

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.HttpsURLConnection

/**
 * Secure connection with a DNS fallback: the normal connection first; if
 * opening it fails, an A-record lookup via Google DNS (8.8.8.8), then
 * connecting to the IP with the original host name as Host header and for
 * the TLS socket factory.
 */
object SecureConnector {

    /** Host name → first resolved IPv4 address. */
    @Volatile
    var dnsCache: Map<String, ByteArray> = emptyMap()

    /**
     * A defaultsMask with the 4 bit set, such as 6, forces a 15 000 ms read timeout, while a mask
     * of 2 keeps readTimeout. The exception from the first attempt is discarded, and only failures
     * of the fallback path reach the caller.
     */
    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun openSecureConnection(
        readTimeout: Int,
        defaultsMask: Int,
        urlString: String,
    ): HttpsURLConnection {
        // Bit 4 of the mask selects the default read timeout
        val timeout = if ((defaultsMask and 4) != 0) 15000 else readTimeout
        // A malformed URL throws here, before the try, so it never reaches the fallback.
        val url = URL(urlString)
        val host = url.host

        // openConnection does not contact the server, so the host is resolved first: a name the
        // system resolver cannot find throws here and takes the fallback. An http URL yields a
        // connection that fails the HttpsURLConnection cast and is retried over https.
        return try {
            InetAddress.getByName(host)
            (URL(urlString).openConnection() as HttpsURLConnection).apply {
                this.connectTimeout = 10000
                this.readTimeout = timeout
                this.instanceFollowRedirects = true
            }
        } catch (e: Exception) {
            // Opening the connection failed → resolve via 8.8.8.8 and connect to the IP.
            val addr = dnsCache[host]?.let { InetAddress.getByAddress(host, it) } ?: run {
                // The low 16 bits of nanoTime become the query id, written big-endian into header
                // bytes 0 and 1.
                val id = (System.nanoTime() and 0xFFFF).toInt()
                val query = ByteArrayBuilder()
                // The name is encoded as length-prefixed labels ended by a zero byte: "a.example"
                // becomes 1 'a' 7 'example' 0.
                for (label in host.split('.')) {
                    query.append(label.length)
                    for (b in label.toByteArray()) query.append(b.toInt())
                }
                query.append(0)
                // The packet is the 12-byte header, the encoded name, then 2 bytes each for QTYPE
                // and QCLASS; the new array is all zero, so only the nonzero bytes need setting.
                val packet = ByteArray(12 + query.size + 4)
                packet[0] = (id ushr 8).toByte(); packet[1] = id.toByte()
                packet[2] = 0x01; packet[5] = 0x01 // RD flag, 1 question
                query.buffer.copyInto(packet, 12, 0, query.size)
                packet[12 + query.size + 1] = 0x01 // type A
                packet[12 + query.size + 3] = 0x01 // class IN
                val socket = DatagramSocket()
                val addresses: List<ByteArray>
                try {
                    // receive waits at most 5 s; a timeout exception propagates after the finally
                    // block closes the socket.
                    socket.soTimeout = 5000
                    socket.send(DatagramPacket(packet, packet.size, InetAddress.getByName(Endpoints.dnsHost), Endpoints.dnsPort))
                    // 512 bytes is the classic size limit for DNS over UDP; a longer reply is cut
                    // to the buffer.
                    val buf = ByteArray(512)
                    val resp = DatagramPacket(buf, buf.size)
                    socket.receive(resp)
                    val data = resp.data
                    val len = resp.length
                    // Skip the question section
                    var pos = 12
                    // Walks the echoed question name label by label up to its zero byte, so pos
                    // lands on QTYPE.
                    while (pos < len) {
                        val l = data[pos].toInt() and 0xFF
                        if (l == 0) { pos++; break }
                        pos += 1 + l
                    }
                    pos += 4 // QTYPE + QCLASS
                    addresses = buildList {
                        // ANCOUNT comes from header bytes 6 and 7; at most 4 addresses are
                        // collected, and parsing stops at the end of the received data.
                        val answerCount = ((data[6].toInt() and 0xFF) shl 8) or (data[7].toInt() and 0xFF)
                        var parsed = 0
                        while (pos + 12 <= len && parsed < answerCount && size < 4) {
                            // Each answer's name is skipped either as a 2-byte compression
                            // pointer, marked by its top two bits, or as a label sequence.
                            parsed++
                            if ((data[pos].toInt() and 0xC0) == 0xC0) pos += 2
                            else while (pos < len) { val l = data[pos].toInt() and 0xFF; if (l == 0) { pos++; break }; pos += 1 + l }
                            // Type, class, TTL and rdlength take 2 + 2 + 4 + 2 = 10 bytes before
                            // the record data.
                            if (pos + 10 > len) break
                            val type = ((data[pos].toInt() and 0xFF) shl 8) or (data[pos + 1].toInt() and 0xFF)
                            val rdLen = ((data[pos + 8].toInt() and 0xFF) shl 8) or (data[pos + 9].toInt() and 0xFF)
                            pos += 10
                            // Only type A records with 4 data bytes are kept; other records are
                            // skipped by their rdLen, so a CNAME followed by an A record yields
                            // one address.
                            if (type == 1 && rdLen == 4 && pos + 4 <= len) add(data.copyOfRange(pos, pos + 4))
                            pos += rdLen
                        }
                    }
                } finally {
                    socket.close()
                }
                // Only the first address is cached and used.
                if (addresses.isEmpty()) throw UnknownHostException(host)
                dnsCache = dnsCache + (host to addresses.first())
                InetAddress.getByAddress(host, addresses.first())
            }
            // A port of -1 means the URL has none, so the https default of 443 is used.
            val port = if (url.port != -1) url.port else 443
            val ipUrl = "https://${addr.hostAddress}:$port" +
                (if (url.path.isNotEmpty()) url.path else "/") +
                (if (url.query != null) "?${url.query}" else "")
            (URL(ipUrl).openConnection() as HttpsURLConnection).apply {
                this.connectTimeout = 10000
                this.readTimeout = timeout
                this.instanceFollowRedirects = true
                // The Host header keeps the name, so the server handles the request as it would
                // for the original URL.
                setRequestProperty("Host", host)
                // TLS sockets are created for the original host name
                val ctx = javax.net.ssl.SSLContext.getInstance("TLS")
                // Null arguments select the platform's default key managers, trust managers and
                // random source.
                ctx.init(null, null, null)
                sslSocketFactory = SniSocketFactory(ctx.socketFactory, host)
                hostnameVerifier = javax.net.ssl.HostnameVerifier { _, session -> HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session) }
            }
        }
    }
}
