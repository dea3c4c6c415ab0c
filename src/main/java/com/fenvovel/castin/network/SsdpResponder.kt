package com.fenvovel.castin.network

import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * localAddress picks the interface for the group join and, with httpPort, forms the LOCATION URL;
 * udn is advertised as its own type and prefixes every other USN.
 */
class SsdpResponder(
    private val localAddress: InetAddress,
    private val httpPort: Int,
    private val udn: String,
) {
    /**
     * Guards start and stop against repeated calls and ends listenLoop; send and receive errors
     * are logged only while it is true, so errors caused by stop() closing the socket stay quiet.
     */
    private val running = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor()
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private var socket: MulticastSocket? = null
    private val location: String
        get() = "http://${localAddress.hostAddress}:$httpPort/description.xml"
    /**
     * Seconds since the epoch at construction, fixed for this instance and sent in every alive,
     * byebye and search reply.
     */
    private val bootId: String = (System.currentTimeMillis() / 1000L).toString()

    @Throws(IOException::class)
    fun start() {
        // A second call while running returns without opening another socket.
        if (!running.compareAndSet(false, true)) return
        val group = InetAddress.getByName(MULTICAST_GROUP)
        val iface = NetworkInterface.getByInetAddress(localAddress)
        // Created unbound so that reuseAddress is set before bind, where it takes effect.
        val multicastSocket = MulticastSocket(null as SocketAddress?)
        try {
            multicastSocket.apply {
                reuseAddress = true
                timeToLive = 4
                // Binding the wildcard address on port 1900 lets datagrams sent to the group reach
                // the socket; if no interface owns localAddress, iface is null and the system
                // chooses one for the join.
                bind(InetSocketAddress(MULTICAST_PORT))
                joinGroup(InetSocketAddress(group, MULTICAST_PORT), iface)
            }
        } catch (error: IOException) {
            // A failed bind or join closes the half-built socket and clears running, so a later
            // start() tries again.
            multicastSocket.close()
            running.set(false)
            throw error
        }
        // Published before the listener and the scheduled tasks start, because they read it and
        // treat null as stopped.
        socket = multicastSocket
        executor.execute(::listenLoop)
        // Repeats well inside the 66 s max-age advertised, so listeners keep the entry cached
        // while the responder runs.
        scheduler.scheduleAtFixedRate({ sendAliveBurst() }, 0, 10, TimeUnit.SECONDS)
        scheduler.schedule({ sendAliveBurst() }, 1, TimeUnit.SECONDS)
        scheduler.schedule({ sendAliveBurst() }, 3, TimeUnit.SECONDS)
        Log.i(TAG, "SSDP started location=$location")
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        // The byebye burst goes out while the socket is still open; errors are swallowed so the
        // socket and executors are still shut down.
        runCatching { sendNotifyBurst("ssdp:byebye") }
        runCatching { socket?.close() }
        socket = null
        // Cancels pending bursts and delayed search replies; the listener's blocked receive
        // returns because the socket was closed first.
        scheduler.shutdownNow()
        executor.shutdownNow()
        Log.i(TAG, "SSDP stopped")
    }

    private fun listenLoop() {
        // One buffer is reused; each datagram is decoded with its own offset and length, so
        // leftovers from a longer earlier packet are ignored, and datagrams over 4096 bytes are
        // cut off.
        val buffer = ByteArray(4096)
        while (running.get()) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                // A null socket means stop() has run, so the loop ends; otherwise receive blocks
                // until a datagram arrives or close() makes it throw.
                socket?.receive(packet) ?: break
                val request = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                // Any datagram containing M-SEARCH in any case counts as a search; other traffic,
                // such as other devices' NOTIFY messages, is dropped.
                if (request.contains("M-SEARCH", ignoreCase = true)) {
                    handleSearch(request, packet)
                }
            } catch (error: Exception) {
                // The loop keeps going after an error; once stop() has cleared the flag, the
                // exception from the closed socket ends it without logging.
                if (running.get()) Log.w(TAG, "SSDP receive failed", error)
            }
        }
    }

    private fun handleSearch(request: String, requestPacket: DatagramPacket) {
        val st = headerValue("ST", request)
        // A missing or non-numeric MX counts as 1, and the value is clamped to 0..2 seconds: MX 5
        // waits under 2 s, while MX 0 or a negative value replies at once.
        val mx = headerValue("MX", request)?.toIntOrNull() ?: 1
        val maxDelaySeconds = max(0.0, min(2.0, mx.toDouble()))
        // A uniform random wait in [0, max) seconds; with MX 1 it is under 1000 ms.
        val delayMs = if (maxDelaySeconds > 0.0) (Random.nextDouble(0.0, maxDelaySeconds) * 1000).toLong() else 0L
        val targets = searchTargets(st)
        if (targets.isEmpty()) return
        scheduler.schedule({
            targets.forEach { target ->
                val response = buildSearchResponse(target)
                // The reply goes by unicast to the search's source address and port, sent from the
                // multicast socket.
                send(response, requestPacket.address, requestPacket.port)
                // UDP is unreliable, so each response is sent a second time shortly after.
                scheduler.schedule({ send(response, requestPacket.address, requestPacket.port) }, 50, TimeUnit.MILLISECONDS)
            }
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Matching is a case-insensitive substring test: ssdp:all and upnp:rootdevice get one reply
     * for each of the nine advertised types, a known type gets one reply naming it, and the UDN
     * gets itself; a missing or blank ST gets none.
     */
    private fun searchTargets(st: String?): List<String> {
        val stValue = st?.uppercase().orEmpty()
        if (stValue.isBlank()) return emptyList()
        if (stValue.contains("SSDP:ALL") || stValue.contains("UPNP:ROOTDEVICE")) return notifyTypes()
        // When ST contains several known type strings, the first branch that matches wins.
        return when {
            stValue.contains("URN:SCHEMAS-UPNP-ORG:DEVICE:MEDIARENDERER:1") -> listOf("urn:schemas-upnp-org:device:MediaRenderer:1")
            stValue.contains("URN:SCHEMAS-UPNP-ORG:SERVICE:AVTRANSPORT:1") -> listOf("urn:schemas-upnp-org:service:AVTransport:1")
            stValue.contains("URN:SCHEMAS-UPNP-ORG:SERVICE:RENDERINGCONTROL:1") -> listOf("urn:schemas-upnp-org:service:RenderingControl:1")
            stValue.contains("URN:SCHEMAS-UPNP-ORG:SERVICE:CONNECTIONMANAGER:1") -> listOf("urn:schemas-upnp-org:service:ConnectionManager:1")
            stValue.contains("URN:MICROSOFT.COM:SERVICE:X_MS_MEDIARECEIVERREGISTRAR:1") -> listOf("urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1")
            stValue.contains("URN:SAMSUNG.COM:DEVICE:MAINTVSERVER2:1") -> listOf("urn:samsung.com:device:MainTVServer2:1")
            stValue.contains("URN:DIAL-MULTISCREEN-ORG:DEVICE:DIALRECEIVER:1") -> listOf("urn:dial-multiscreen-org:device:dialreceiver:1")
            stValue.contains(udn.uppercase()) -> listOf(udn)
            else -> emptyList()
        }
    }

    private fun buildSearchResponse(target: String): String {
        // Seconds since the epoch followed by a fixed suffix, so the value changes once per
        // second.
        val serviceId = "${System.currentTimeMillis() / 1000L}DUMOWITAWHVVFVNRFE"
        // A fresh random value for each reply.
        val nls = UUID.randomUUID().toString()
        return buildList {
            add("HTTP/1.1 200 OK")
            add("BITMAP: 0x1347")
            add("BDLEPORT: $BDLE_PORT")
            add("UID: $UID")
            add("SERVICEID: $serviceId")
            add("CACHE-CONTROL: max-age=66")
            add("DATE: ${rfc1123()}")
            add("EXT:")
            add("LOCATION: $location")
            add("OPT: \"http://schemas.upnp.org/upnp/1/0/\"; ns=01")
            add("01-NLS: $nls")
            add("ST: $target")
            add("SERVER: $SSDP_SERVER_HEADER")
            add("X-User-Agent: redsonic")
            add("USN: ${usn(target)}")
            add("BOOTID.UPNP.ORG: $bootId")
            add("CONFIGID.UPNP.ORG: $CONFIG_ID")
            add("CONTENT-LENGTH: 0")
        }.joinToString("\r\n") + "\r\n\r\n"
    }

    private fun sendAliveBurst() {
        sendNotifyBurst("ssdp:alive")
    }

    private fun sendNotifyBurst(nts: String) {
        notifyTypes().forEach { notificationType ->
            sendNotify(notificationType, nts)
        }
    }

    /**
     * The nine types used for alive and byebye bursts and for ssdp:all and rootdevice replies; the
     * UDN entry gets a USN equal to the bare UDN.
     */
    private fun notifyTypes(): List<String> = listOf(
        "upnp:rootdevice",
        "urn:schemas-upnp-org:device:MediaRenderer:1",
        "urn:schemas-upnp-org:service:AVTransport:1",
        "urn:schemas-upnp-org:service:RenderingControl:1",
        "urn:schemas-upnp-org:service:ConnectionManager:1",
        "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1",
        "urn:samsung.com:device:MainTVServer2:1",
        "urn:dial-multiscreen-org:device:dialreceiver:1",
        udn,
    )

    private fun sendNotify(notificationType: String, nts: String) {
        val serviceId = "${System.currentTimeMillis() / 1000L}DUMOWITAWHVVFVNRFE"
        // Byebye messages carry only HOST, NT, NTS, SERVER, USN and the boot and config IDs; the
        // location, cache and other extra lines appear only in alive messages.
        val isAlive = nts.equals("ssdp:alive", ignoreCase = true)
        val message = buildList {
            add("NOTIFY * HTTP/1.1")
            if (isAlive) {
                add("BITMAP: 0x1347")
                add("BDLEPORT: $BDLE_PORT")
                add("UID: $UID")
                add("SERVICEID: $serviceId")
            }
            add("HOST: $MULTICAST_GROUP:$MULTICAST_PORT")
            if (isAlive) {
                add("CACHE-CONTROL: max-age=66")
                add("LOCATION: $location")
                add("OPT: \"http://schemas.upnp.org/upnp/1/0/\"; ns=01")
                add("01-NLS: ${UUID.randomUUID()}")
            }
            add("NT: $notificationType")
            add("NTS: $nts")
            add("SERVER: $SSDP_SERVER_HEADER")
            if (isAlive) add("X-User-Agent: redsonic")
            add("USN: ${usn(notificationType)}")
            add("BOOTID.UPNP.ORG: $bootId")
            add("CONFIGID.UPNP.ORG: $CONFIG_ID")
        }.joinToString("\r\n") + "\r\n\r\n"
        send(message, InetAddress.getByName(MULTICAST_GROUP), MULTICAST_PORT)
    }

    private fun send(message: String, address: InetAddress, port: Int) {
        val bytes = message.toByteArray(Charsets.UTF_8)
        val packet = DatagramPacket(bytes, bytes.size, address, port)
        try {
            // With a null socket nothing is sent; failures are logged only while running, so sends
            // that overlap stop() are not logged.
            socket?.send(packet)
        } catch (error: Exception) {
            if (running.get()) Log.w(TAG, "SSDP send failed", error)
        }
    }

    /**
     * For example, udn "uuid:abc" with target "upnp:rootdevice" gives "uuid:abc::upnp:rootdevice",
     * while the UDN target gives "uuid:abc".
     */
    private fun usn(target: String): String =
        if (target == udn) udn else "$udn::$target"

    /**
     * Returns the trimmed text after the first colon on the first line whose name matches ignoring
     * case, so "mx: 3 " gives "3"; lines with no colon or a leading colon, including the request
     * line, are skipped, and null means no match.
     */
    private fun headerValue(name: String, request: String): String? =
        request.lineSequence().firstNotNullOfOrNull { line ->
            val separator = line.indexOf(':')
            if (separator <= 0) return@firstNotNullOfOrNull null
            if (!line.substring(0, separator).trim().equals(name, ignoreCase = true)) return@firstNotNullOfOrNull null
            line.substring(separator + 1).trim()
        }

    private fun rfc1123(): String {
        val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("GMT")
        return formatter.format(Date())
    }

    companion object {
        private const val TAG = "CastinSSDP"
        private const val MULTICAST_GROUP = "239.255.255.250"
        private const val MULTICAST_PORT = 1900
        private const val BDLE_PORT = 53344
        private const val UID = "10001951457291"
        private const val CONFIG_ID = "1"
        private const val SSDP_SERVER_HEADER =
            "Linux/5.10.198-android12-9-00085-g226a9632f13d-ab11136126 HTTP/1.0 BDLE+DLNA/1.0"
    }
}
