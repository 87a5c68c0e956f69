/*
 * Handles one intercepted DNS query. It reads the query name from the packet and checks it against
 * category domain lists and custom site entries. A match gets a locally built answer pointing to
 * 0.0.0.0. Otherwise the raw query goes upstream and the reply is relayed. The constructor takes
 * untyped arguments that run_dns casts by position: first is the service, second the query bytes,
 * target the output buffer, and slot the length. Both paths hand bytes to service.writeDnsResponse
 * with that length and output.
 */
package app.vpn

import android.net.ConnectivityManager
import android.util.Log
import app.actions.BlockedDomains
import app.actions.Endpoints
import app.actions.ObnoVanApi
import app.rules.AppUtils
import app.settings.countBlockedDomain
import com.renroren.obnovan.vpn.AdVpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class DnsTask(
    private val first: Any,
    private val second: Any,
    private val slot: Int,
    private val target: Any,
    private val kind: Int,
) : Runnable {
    /**
     * Only kind 0 does anything; every other value returns without work.
     */
    override fun run() {
        when (kind) {
            0 -> run_dns()
        }
    }

    private fun String.stripTrailingDot(): String = removeSuffix(".")

    private fun run_dns() {
        val service = first as AdVpnService
        val packet = second as ByteArray
        val length = slot
        val output = target as ByteArray

        val log = ObnoVanApi.sharedInstance
        // A DNS header is 12 bytes, so anything shorter is dropped without a reply or log entry.
        if (packet.size < 12) return
        var hasBinary = 0
        // Reads the query name; null when a label or pointer runs past the packet
        val domain: String? = run {
            val labels = mutableListOf<String>()
            var offset = 12
            // It starts unbounded so the first pointer only has to jump backwards; lowering it on
            // each jump keeps the walk finite.
            var jumpBound = Int.MAX_VALUE
            while (offset < packet.size) {
                val len = packet[offset].toInt() and 0xFF
                if (len == 0) return@run labels.joinToString(".").lowercase()
                // Top two bits set mark a compression pointer whose low 14 bits give an offset,
                // e.g. bytes C0 0C point to offset 12.
                if ((len and 0xC0) == 0xC0) {
                    if (offset + 1 >= packet.size) return@run null
                    val target = ((packet[offset].toInt() and 0x3F) shl 8) or (packet[offset + 1].toInt() and 0xFF)
                    // Each pointer must jump strictly backwards, before any earlier jump target
                    if (target >= offset || target >= jumpBound) return@run null
                    jumpBound = target
                    offset = target
                    if (hasBinary == 0) hasBinary = 1
                    continue
                }
                // Skips the length byte so offset points at the label text.
                offset++
                if (offset + len > packet.size) return@run null
                labels.add(String(packet, offset, len, Charsets.UTF_8))
                offset += len
            }
            // Reached when the packet ends before a zero-length terminator.
            null
        }

        if (domain == null) {
            log.appendLog(service, "unparseable dns ${packet.size}B")
            return
        }

        val d = domain.trim().lowercase().stripTrailingDot()
        // An empty name skips filtering and is forwarded.
        if (d.isNotEmpty()) {
            val allowed = mutableSetOf<String>()
            val userBlocked = AppUtils.getUnblockedSites(service)
            // block_ads and cat_dating default to off; the other categories default to on.
            if (AppUtils.getPrefs(service).getBoolean("block_ads", false)) {
                allowed.addAll(BlockedDomains.adDomains)
            }
            if (AppUtils.getPrefs(service).getBoolean("cat_social", true)) {
                allowed.addAll(BlockedDomains.socialDomains)
            }
            if (AppUtils.getPrefs(service).getBoolean("cat_video", true)) {
                allowed.addAll(BlockedDomains.videoDomains)
            }
            if (AppUtils.getPrefs(service).getBoolean("cat_gambling", true)) {
                allowed.addAll(BlockedDomains.gamblingDomains)
            }
            if (AppUtils.getPrefs(service).getBoolean("cat_dating", false)) {
                allowed.addAll(BlockedDomains.datingDomains)
            }

            // Entries from getUnblockedSites are removed only from this category set; custom sites
            // below are still checked.
            allowed.removeAll(userBlocked)

            // Matches only on a label boundary: "example.com" matches "a.example.com" but not
            // "badexample.com".
            var shouldBlock = allowed.any { p ->
                d == p || d.endsWith(".$p")
            }

            if (!shouldBlock) {
                val regionalBlocked = AppUtils.getCustomSites(service)
                shouldBlock = regionalBlocked.any { raw ->
                    val pat = raw.trim().lowercase()
                        .removePrefix("http://")
                        .removePrefix("https://")
                        .substringBefore("/").stripTrailingDot()
                    pat.isNotEmpty() && (d == pat || d.endsWith(".$pat"))
                }
            }

            if (shouldBlock) {
                // End of the question section: name plus QTYPE and QCLASS
                val qEnd = run {
                    var idx = 12
                    var len = 0
                    while (idx < packet.size) {
                        len = packet[idx].toInt() and 0xFF
                        if (len == 0) { idx++; break }
                        if ((len and 0xC0) == 0xC0) { idx += 2; break }
                        idx += len + 1
                    }
                    idx + 4
                }
                val question = packet.copyOfRange(12, qEnd)
                // Answer record: a name pointer to offset 12, type A, class IN, TTL 60 seconds,
                // and a 4-byte address of 0.0.0.0.
                val answer = byteArrayOf(
                    0xC0.toByte(), 0x0C,
                    0x00, 0x01,
                    0x00, 0x01,
                    0x00, 0x00, 0x00, 0x3C,
                    0x00, 0x04,
                    0x00, 0x00, 0x00, 0x00
                )
                val response = ByteArray(12 + question.size + answer.size).apply {
                    // Copies the transaction ID so the client can match the reply to its query.
                    System.arraycopy(packet, 0, this, 0, 2)
                    // Flags 0x8180 mark a response with recursion desired and available, and no
                    // error.
                    this[2] = 0x81.toByte()
                    this[3] = 0x80.toByte()
                    // One question and one answer, with zero authority and additional records;
                    // only the first question is copied.
                    this[4] = 0x00; this[5] = 0x01
                    this[6] = 0x00; this[7] = 0x01
                    this[8] = 0x00; this[9] = 0x00
                    this[10] = 0x00; this[11] = 0x00
                    System.arraycopy(question, 0, this, 12, question.size)
                    System.arraycopy(answer, 0, this, 12 + question.size, answer.size)
                }
                countBlockedDomain(d)
                service.writeDnsResponse(response, length, output)
                Log.i("ObnoVanVpn","blocked: $domain")
                return
            }
        }

        // The upstream reply must carry this same ID to be accepted.
        val txnId = ((packet[0].toInt() and 0xFF) shl 8) or (packet[1].toInt() and 0xFF)
        // Any exception here, such as host resolution or send failure, is swallowed, so the client
        // gets no reply.
        try {
            val sock = DatagramSocket()
            try {
                service.protect(sock)
                // Failure to bind to the underlying network is ignored, and the socket is used
                // unbound.
                runCatching {
                    val cm2 = service.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val n2 = service.pickUnderlyingNetwork(cm2)
                    if (n2 != null) n2.bindSocket(sock)
                }
                sock.soTimeout = 3000
                sock.send(DatagramPacket(packet, packet.size, InetAddress.getByName(Endpoints.dnsHost), Endpoints.dnsPort))
                val buf = ByteArray(4096)
                val deadline = System.currentTimeMillis() + 3000
                var resp: DatagramPacket? = null
                // Replies shorter than 2 bytes or with another ID are skipped; the loop ends at
                // the deadline or at the first receive timeout.
                while (System.currentTimeMillis() < deadline) {
                    val r = DatagramPacket(buf, buf.size)
                    try { sock.receive(r) } catch (_: java.net.SocketTimeoutException) { break }
                    if (r.length < 2) continue
                    val rTxn = ((buf[0].toInt() and 0xFF) shl 8) or (buf[1].toInt() and 0xFF)
                    if (rTxn == txnId) { resp = r; break }
                }
                if (resp == null) {
                    log.appendLog(service, "fwd timeout $domain")
                    return
                }
                // Trims the reused 4096-byte buffer to the received length.
                val out = buf.copyOf(resp.length)
                service.writeDnsResponse(out, length, output)
                log.appendLog(service, "fwd ok ${resp.length}B for $domain")
            } finally {
                sock.close()
            }
        } catch (_: Exception) {}
    }


}
