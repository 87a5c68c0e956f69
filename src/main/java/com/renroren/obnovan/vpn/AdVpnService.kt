/*
 * Runs the VPN as a foreground service. onStartCommand checks for consent, posts the ongoing
 * notification and starts a thread running DispatchRunnable. handlePacket keeps only IPv4 UDP
 * packets sent to port 53 and hands each DNS payload to a task on an eight-thread pool. Answers
 * come back through writeDnsResponse, which wraps them in a new IPv4/UDP header and writes them to
 * the tunnel while holding the service lock. Underlying-network selection scores the tracked
 * physical networks and falls back to the active network. stopVpn resets the running flags,
 * unregisters tracking and closes the socket and tunnel streams; onDestroy also shuts down the
 * pool.
 */
package com.renroren.obnovan.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.actions.DispatchRunnable
import app.actions.Heartbeat
import app.actions.ObnoVanApi
import app.vpn.DnsTask
import app.vpn.VpnNetworkCallback
import com.renroren.obnovan.MainActivity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The ObnoVan ad-blocking VPN. Packets read from the TUN interface are
 * inspected; UDP DNS queries (port 53) are handed to DnsTask and the answers
 * are written back into the tunnel as IPv4/UDP packets.
 */
class AdVpnService : VpnService() {
    /**
     * stopVpn closes the tunnel descriptor and its streams; writeDnsResponse drops answers while
     * tunOutput is null.
     */
    var tunInterface: ParcelFileDescriptor? = null
    var tunInput: FileInputStream? = null
    var tunOutput: FileOutputStream? = null
    var upstreamSocket: DatagramSocket? = null

    /**
     * Guards onStartCommand so repeated start commands do not start a second foreground session or
     * dispatch thread; stopVpn clears it.
     */
    @Volatile var started = false

    @Volatile var networkCallback: VpnNetworkCallback? = null

    /**
     * packetCount counts every packet passed to handlePacket, including dropped ones, while
     * udpCount counts only IPv4 UDP packets; both appear in the periodic log line.
     */
    var packetCount = 0L
    var udpCount = 0L

    /**
     * DNS tasks run on this pool; shutdownNow in onDestroy interrupts running tasks and discards
     * queued ones.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(8)

    // Physical (non-VPN) networks reported by the network callback.
    val physicalNetworks = ConcurrentHashMap<Network, NetworkCapabilities>()

    /**
     * These static flags can be read without a service instance. Each real start sets isRunning
     * and resets stopRequested, fallbackActive and statusText.
     */
    companion object {
        @JvmField
        @Volatile
        var isRunning: Boolean = false

        @JvmField
        @Volatile
        var statusText: String? = null

        /** Set by FilterStopper.stop and read by the tunnel loop; cleared on start. */
        @JvmField
        @Volatile
        var stopRequested: Boolean = false

        @Volatile
        var fallbackActive: Boolean = false

        private const val NOTIFY_ID = 3001
        private const val CHANNEL_ID = "vpn"

        // Passing null to setUnderlyingNetworks makes the VPN follow the system default network,
        // which the log line reports; failures from setting the networks are ignored.
        @JvmStatic
        fun updateUnderlyingNetworks(service: AdVpnService) {
            val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = service.pickUnderlyingNetwork(cm)
            try {
                service.setUnderlyingNetworks(if (network == null) null else arrayOf(network))
                ObnoVanApi.appendLog(service, "underlying -> ${network ?: "system default"}")
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Returns false when the active network or its capabilities cannot be read, and also when the
     * network lacks the VPN transport.
     */
    fun isActiveNetworkVpn(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
            ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    fun createVpnChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val chan = NotificationChannel(CHANNEL_ID, "ObnoVan filter", NotificationManager.IMPORTANCE_LOW)
        chan.setShowBadge(false)
        nm.createNotificationChannel(chan)
    }

    /**
     * Example: a first byte of 0x45 gives version 4 and IHL 5, so headerLen is 20 and the UDP
     * payload starts at byte 28.
     */
    fun handlePacket(packet: ByteArray) {
        val count = packetCount + 1L
        packetCount = count
        // Below 28 bytes there is no room for a minimum IPv4 header plus an 8-byte UDP header; the
        // counter is already incremented, so dropped packets still count.
        if (packet.size < 28) return
        val versionIhl = packet[0].toInt()
        val headerLen = (versionIhl and 0xf) * 4
        // IPv4 only, with a valid header length
        if ((versionIhl and 0xff) shr 4 != 4 || headerLen < 20) return
        val payloadStart = headerLen + 8
        if (packet.size < payloadStart) return
        val protocol = packet[9].toInt() and 0xff
        // Logs the first packet and then every 200th, keeping the log small.
        if (count % 200L == 0L || count == 1L) {
            ObnoVanApi.appendLog(this, "PKT#$count proto=$protocol sz=${packet.size} (udp=$udpCount)")
        }
        // Protocol 17 is UDP; everything else, including TCP, is ignored here.
        if (protocol != 17) return
        udpCount += 1L
        // Bytes 12–15 hold the IPv4 source address; it and the source port become the destination
        // of the reply built in writeDnsResponse.
        val srcAddr = packet.copyOfRange(12, 16)
        // Ports are big-endian 16-bit values at the start of the UDP header, which begins right
        // after the IP header and its options.
        val srcPort = (packet[headerLen].toInt() and 0xff) shl 8 or (packet[headerLen + 1].toInt() and 0xff)
        val dstPort = (packet[headerLen + 2].toInt() and 0xff) shl 8 or (packet[headerLen + 3].toInt() and 0xff)
        // Only packets to port 53 with a non-empty payload go to DnsTask, and the query bytes are
        // copied out of the packet first.
        if (dstPort == 53 && payloadStart < packet.size) {
            val query = packet.copyOfRange(payloadStart, packet.size)
            executor.execute(DnsTask(this, query, srcPort, srcAddr, 0))
        }
    }

    /**
     * Uses the tracked physical networks when any are known, otherwise only the active network.
     * Returns null when no candidate scores zero or more.
     */
    fun pickUnderlyingNetwork(cm: ConnectivityManager): Network? {
        var candidates: List<Pair<Network, NetworkCapabilities>> =
            physicalNetworks.entries.mapNotNull { (network, caps) -> caps?.let { network to it } }
        if (candidates.isEmpty()) {
            val active = runCatching { cm.activeNetwork }.getOrNull()
            candidates = if (active != null) {
                runCatching { cm.getNetworkCapabilities(active) }.getOrNull()
                    ?.let { listOf(active to it) } ?: emptyList()
            } else {
                emptyList()
            }
        }
        // Usable non-VPN networks score +10 when validated, plus Wi-Fi 3,
        // Ethernet 2, cellular 1; anything else scores -1 and is skipped.
        val scored = candidates.map { (network, caps) ->
            var score = -1
            // Example: a validated Wi-Fi network scores 13, a validated cellular one 11 and an
            // unvalidated Wi-Fi one 3, so validation outweighs transport type. VPN networks and
            // networks without internet stay at -1 and are dropped.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) {
                val validated = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 10 else 0
                val transport = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 3
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    else -> 0
                }
                score = validated + transport
            }
            network to score
        }
        // maxByOrNull keeps the first of several equal scores, in the map's iteration order.
        return scored.filter { it.second >= 0 }.maxByOrNull { it.second }?.first
    }

    fun registerNetworkTracking(cm: ConnectivityManager) {
        // Registration happens at most once per session; stopVpn clears networkCallback so that a
        // later call registers again.
        if (networkCallback != null) return
        val callback = VpnNetworkCallback(this, cm)
        // NOT_VPN keeps this service's own tunnel out of the tracked set.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        runCatching {
            cm.registerNetworkCallback(request, callback)
            // networkCallback is set only after registration succeeds, so a failed attempt is
            // tried again on the next call.
            networkCallback = callback
            ObnoVanApi.appendLog(this, "tracking physical networks (handover-safe)")
        }.exceptionOrNull()?.let {
            ObnoVanApi.appendLog(this, "network tracking unavailable: ${it.message}")
        }
    }

    /**
     * Synchronized because DNS tasks finish on up to eight pool threads, and each reply must reach
     * the tunnel as one whole write.
     */
    @Synchronized
    fun writeDnsResponse(payload: ByteArray, destPort: Int, destAddr: ByteArray) {
        val out = tunOutput ?: return
        // 28 is a 20-byte IPv4 header plus an 8-byte UDP header; a 40-byte DNS answer gives a
        // 68-byte packet with a UDP length of 48.
        val totalLen = payload.size + 28
        val buf = ByteBuffer.allocate(totalLen).order(ByteOrder.BIG_ENDIAN)
        buf.put(0x45.toByte())              // IPv4, 20-byte header
        buf.put(0.toByte())
        buf.putShort(totalLen.toShort())
        buf.putShort(0.toShort())           // identification
        buf.putShort(0x4000.toShort())      // don't fragment
        buf.put(64.toByte())                // TTL
        buf.put(17.toByte())                // UDP
        buf.putShort(0.toShort())           // header checksum, filled in below
        buf.put(InetAddress.getByName("10.66.66.2").address)
        buf.put(destAddr)
        buf.putShort(53.toShort())
        buf.putShort(destPort.toShort())
        buf.putShort((payload.size + 8).toShort())
        // A zero UDP checksum means "no checksum" for UDP over IPv4, so only the IP header
        // checksum is computed.
        buf.putShort(0.toShort())           // UDP checksum left empty
        buf.put(payload)
        val packet = buf.array()

        // IPv4 header checksum over the first 20 bytes
        var sum = 0
        // Sums the header as ten big-endian 16-bit words, for i from 0 to 18, while the checksum
        // field is still zero.
        var i = 0
        while (i < 19) {
            sum += ((packet[i].toInt() and 0xff) shl 8) or (packet[i + 1].toInt() and 0xff)
            i += 2
        }
        if (i < 20) {
            sum += (packet[i].toInt() and 0xff) shl 8
        }
        // Folds carries back into the low 16 bits; the complement is then stored big-endian in
        // bytes 10–11.
        while (sum ushr 16 != 0) {
            sum = (sum and 0xffff) + (sum ushr 16)
        }
        val checksum = sum.inv()
        packet[10] = ((checksum and 0xffff) ushr 8).toByte()
        packet[11] = (checksum and 0xff).toByte()
        // Write errors are ignored, so a closed tunnel silently drops the answer.
        try {
            out.write(packet)
            out.flush()
        } catch (_: Throwable) {
        }
    }

    /**
     * started and isRunning are cleared first, so the next onStartCommand starts a fresh session.
     */
    fun stopVpn() {
        started = false
        isRunning = false
        val callback = networkCallback
        if (callback != null) {
            networkCallback = null
            // Tracked networks are discarded together with the callback, so stale entries cannot
            // be chosen after a restart.
            physicalNetworks.clear()
            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(callback)
            } catch (_: Throwable) {
            }
        }
        Heartbeat.markStopped(this, "vpn")
        try {
            upstreamSocket?.close()
        } catch (_: Throwable) {
        }
        tunInput?.close()
        tunOutput?.close()
        tunInterface?.close()
    }

    /**
     * The pool shuts down only after stopVpn; shutdownNow interrupts any DNS task still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopVpn()
        try {
            executor.shutdownNow()
        } catch (_: Throwable) {
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // prepare returns a non-null intent when this app lacks the user's VPN consent, and the
        // tunnel cannot be set up without that consent.
        if (VpnService.prepare(this) != null) {
            ObnoVanApi.appendLog(this, "onStartCommand: VPN consent missing — asking user via notification")
            createVpnChannel()
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val pi = PendingIntent.getActivity(
                this, 1, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notif = Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("ObnoVan needs VPN permission")
                .setContentText("Tap to turn the web filter back on")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            // The prompt uses its own id, 3002, distinct from NOTIFY_ID, so it stays posted when
            // the foreground notification is removed below.
            nm.notify(3002, notif)
            // Satisfy the foreground-start requirement, then leave at once.
            startForeground(NOTIFY_ID, notif)
            stopForeground(STOP_FOREGROUND_REMOVE)
            // START_NOT_STICKY keeps the system from recreating the service until something starts
            // it again.
            stopSelf()
            return START_NOT_STICKY
        }
        // Later start commands skip this block and only return.
        if (!started) {
            started = true
            isRunning = true
            stopRequested = false
            fallbackActive = false
            statusText = null
            Heartbeat.markRunning(this, "vpn")
            ObnoVanApi.appendLog(this, "onStartCommand: starting foreground")
            createVpnChannel()
            val pi = PendingIntent.getActivity(
                this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notif = Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("ObnoVan is blocking ads")
                .setContentText("Filtering ads, trackers, and blocked sites")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .setContentIntent(pi)
                .build()
            startForeground(NOTIFY_ID, notif)
            ObnoVanApi.appendLog(this, "startForeground() done")
            // The dispatch thread starts once per session, only after the service has entered the
            // foreground.
            Thread(DispatchRunnable(1, this)).start()
        }
        return START_NOT_STICKY
    }
}
