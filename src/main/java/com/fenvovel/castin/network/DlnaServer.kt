package com.fenvovel.castin.network

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.util.Log
import com.fenvovel.castin.model.CastMediaItem
import com.fenvovel.castin.model.ServiceState
import com.fenvovel.castin.service.CastRepository
import com.fenvovel.castin.util.NetworkUtils
import com.fenvovel.castin.util.SettingsStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs a DLNA renderer endpoint: start takes Wi-Fi multicast and wake locks, binds an HTTP port,
 * starts SSDP and hands the socket to a pooled accept loop, while stop undoes each step. Any start
 * failure clears running and releases the locks so a later call can retry.
 */
class DlnaServer(
    private val context: Context,
    private val deviceName: String,
    private val udn: String,
    private val onPortChanged: (Int?) -> Unit,
) {
    /**
     * Guards both start and stop through compareAndSet, so a repeated start or stop returns at
     * once; the accept loop also polls it to know when to exit.
     */
    private val running = AtomicBoolean(false)
    private val executor = Executors.newCachedThreadPool()
    private var serverSocket: ServerSocket? = null
    private var ssdpResponder: SsdpResponder? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Last URI accepted by SetAVTransportURI; start resets it, and GetMediaInfo and
     * GetPositionInfo read it back from whichever pool thread serves the request.
     */
    private var currentUri: String = ""

    fun start() {
        // Flips running before any resource is taken, so a second concurrent start returns here
        // instead of binding a second socket.
        if (!running.compareAndSet(false, true)) return

        acquireLocks()

        val address = NetworkUtils.localIPv4(context)
        if (address == null) {
            CastRepository.setServiceState(ServiceState(false, "", null, "No LAN address"))
            running.set(false)
            releaseLocks()
            return
        }

        val socket = openServerSocket()
        serverSocket = socket
        currentUri = ""
        // Reports the bound port, which may differ from the preferred one when that port was
        // taken.
        onPortChanged(socket.localPort)
        CastRepository.setServiceState(ServiceState(
            running = true,
            deviceIp = address.hostAddress ?: "",
            httpPort = socket.localPort,
            message = "Service Running",
        ))

        ssdpResponder = try {
            SsdpResponder(address, socket.localPort, udn).also(SsdpResponder::start)
        } catch (e: IOException) {
            // Like the address check, a failed SSDP start closes what start opened, releases the
            // locks and clears running, so the state tells why and a later start can retry.
            runCatching { socket.close() }
            serverSocket = null
            CastRepository.setServiceState(ServiceState(false, "", null, "SSDP failed: ${e.message}"))
            running.set(false)
            releaseLocks()
            return
        }

        executor.execute { acceptLoop(socket) }

        Log.i(TAG, "DLNA server started ${address.hostAddress}:${socket.localPort}")
    }

    fun stop() {
        // Only the call that moves running from true to false tears down; a stop before start, or
        // a second stop, is a no-op.
        if (!running.compareAndSet(true, false)) return
        runCatching { ssdpResponder?.stop() }
        ssdpResponder = null
        // Closing the socket unblocks accept in the loop thread; since running is already false,
        // the loop exits without logging the exception.
        runCatching { serverSocket?.close() }
        serverSocket = null
        executor.shutdownNow()
        releaseLocks()
        CastRepository.setServiceState(ServiceState(false, "", null, "Service Stopped"))
        Log.i(TAG, "DLNA server stopped")
    }

    private fun openServerSocket(): ServerSocket {
        var lastExc: Exception? = null
        // Tries the preferred port first and then each port up to the last fallback; distinct
        // drops the repeated preferred entry, so this is 8199, 8200, … 8219, 21 ports in all.
        for (port in (listOf(PREFERRED_PORT) + (PREFERRED_PORT..FALLBACK_LAST_PORT)).distinct()) {
            try {
                return ServerSocket().apply {
                    // Set before bind so a port left in a wait state by an earlier run can be
                    // bound again.
                    reuseAddress = true
                    bind(InetSocketAddress(port))
                }
            } catch (e: Exception) {
                lastExc = e
            }
        }
        // Reached only when every candidate failed; the last bind error is kept as the cause.
        throw IllegalStateException("No HTTP port available", lastExc)
    }

    private fun acceptLoop(socket: ServerSocket) {
        while (running.get()) {
            try {
                val client = socket.accept()
                // Each client gets its own pool task, so a slow client does not hold up accept.
                executor.execute { handleClient(client) }
            } catch (exc: Exception) {
                if (running.get()) Log.w(TAG, "HTTP accept failed", exc)
            }
        }
    }

    private fun handleClient(socket: Socket) {
        socket.use { s ->
            s.soTimeout = 5000
            val request = readHttpRequest(s)
            // An empty or all-whitespace read, such as a client that connects and sends nothing,
            // closes the socket without any reply.
            if (request.isBlank()) return@use
            val response = processRequest(request)
            s.getOutputStream().apply { write(response.toByteArray()); flush() }
        }
    }

    private fun readHttpRequest(socket: Socket): String {
        val input = socket.getInputStream()
        val buffer = ByteArrayOutputStream()
        val temp = ByteArray(1024)
        var headerEnd = -1
        var contentLength = 0

        // First phase reads until the blank line ending the headers appears, or until the size cap
        // is reached.
        while (headerEnd < 0 && buffer.size() < MAX_REQUEST_BYTES) {
            val read = try { input.read(temp) } catch (_: SocketTimeoutException) { break }
            if (read <= 0) break
            buffer.write(temp, 0, read)
            val bytes = buffer.toByteArray()
            headerEnd = indexOfHeaderEnd(bytes)
            if (headerEnd >= 0) {
                // Content-Length is looked up only in the header bytes; a missing, non-numeric or
                // negative value becomes 0, and a value over the cap is clamped to the cap.
                contentLength = (headerValue("Content-Length",
                    String(bytes, 0, headerEnd, Charsets.UTF_8))?.toIntOrNull() ?: 0)
                    .coerceIn(0, MAX_REQUEST_BYTES)
            }
        }

        if (headerEnd >= 0) {
            // Second phase waits for the body: with headers ending at 100 and Content-Length 50,
            // end is 100 + 4 + 50 = 154. If earlier reads already passed 154 the loop does not
            // run, and the cap still bounds the total.
            val end = minOf(headerEnd + 4 + contentLength, MAX_REQUEST_BYTES)
            while (buffer.size() < end) {
                // Asks for at most what remains up to end, so the body read does not go past the
                // declared length.
                val read = try { input.read(temp, 0, minOf(1024, end - buffer.size())) }
                           catch (_: SocketTimeoutException) { break }
                if (read <= 0) break
                buffer.write(temp, 0, read)
            }
        }

        // If the blank line was never found, the partial bytes are still returned and
        // processRequest routes them by their first line.
        return buffer.toString(Charsets.UTF_8.name())
    }

    private fun indexOfHeaderEnd(bytes: ByteArray): Int {
        // Returns the index of the first CR of the CRLF CRLF pair; for fewer than four bytes the
        // range is empty and the result is -1.
        for (i in 0 until bytes.size - 3) {
            if (bytes[i] == '\r'.toByte() && bytes[i+1] == '\n'.toByte() &&
                bytes[i+2] == '\r'.toByte() && bytes[i+3] == '\n'.toByte()) return i
        }
        return -1
    }

    private fun processRequest(request: String): HttpServerResponse {
        // Only the request line is parsed: "GET /desc.xml?x=1 HTTP/1.1" gives method GET and path
        // /desc.xml once the query is cut off.
        val lines = request.lineSequence().firstOrNull().orEmpty().split(" ")
        // A missing token becomes an empty string, which matches no branch and ends in the 404
        // reply.
        val method = lines.getOrElse(0) { "" }.uppercase(Locale.ROOT)
        val path = lines.getOrElse(1) { "" }.substringBefore('?')
        Log.i(TAG, "HTTP $method $path")

        return when {
            method == "GET" && (path == "/description.xml" || path == "/desc.xml") ->
                HttpServerResponse(body = UpnpResponses.deviceDescription(deviceName, udn))

            method == "GET" && path == "/AVTransport.xml" ->
                HttpServerResponse(body = UpnpResponses.avTransportScpd())

            method == "GET" && path == "/RenderingControl.xml" ->
                HttpServerResponse(body = UpnpResponses.renderingControlScpd())

            method == "GET" && path == "/ConnectionManager.xml" ->
                HttpServerResponse(body = UpnpResponses.connectionManagerScpd())

            method == "SUBSCRIBE" && path in EVENT_PATHS -> {
                // A fresh SID is made on each SUBSCRIBE and not stored, so UNSUBSCRIBE only
                // acknowledges with an empty body.
                val sid = UUID.randomUUID().toString().lowercase(Locale.ROOT)
                HttpServerResponse(body = "", extraHeaders = listOf("SID: uuid:$sid", "TIMEOUT: Second-1800"))
            }

            method == "UNSUBSCRIBE" && path in EVENT_PATHS ->
                HttpServerResponse(body = "")

            method == "POST" && path == "/AVTransport/control" ->
                handleAvTransport(request)

            method == "POST" && path == "/RenderingControl/control" ->
                handleRenderingControl(request)

            method == "POST" && path == "/ConnectionManager/control" ->
                handleConnectionManager(request)

            else -> HttpServerResponse(404, "Not Found", "text/plain", "Not Found")
        }
    }

    private fun handleAvTransport(request: String): HttpServerResponse {
        val action = XmlUtils.soapAction(request) ?: "Unknown"
        val body = when (action) {
            "SetAVTransportURI" -> {
                // When no URI can be read, the reply is still a normal SOAP response and
                // currentUri keeps its old value.
                val uri = XmlUtils.currentUri(request)
                if (uri != null) {
                    currentUri = uri
                    // The item is added to the repository on every SetAVTransportURI; playback is
                    // requested only when the auto-play setting is on.
                    val item = CastMediaItem.create(uri, XmlUtils.mediaTitle(request))
                    CastRepository.addItem(item)
                    if (SettingsStore.isAutoPlayEnabled(context)) CastRepository.requestPlayback(item)
                }
                UpnpResponses.soapResponse(action)
            }
            "GetMediaInfo" -> UpnpResponses.getMediaInfo(currentUri)
            "GetTransportInfo" -> UpnpResponses.getTransportInfo()
            "GetPositionInfo" -> UpnpResponses.getPositionInfo(currentUri)
            "Play", "Pause", "Stop", "Seek" -> UpnpResponses.soapResponse(action)
            else -> UpnpResponses.soapResponse("Unknown")
        }
        return soapHttpResponse(body)
    }

    private fun handleRenderingControl(request: String) =
        soapHttpResponse(UpnpResponses.soapResponse(XmlUtils.soapAction(request) ?: "Unknown", "RenderingControl"))

    private fun handleConnectionManager(request: String): HttpServerResponse {
        val action = XmlUtils.soapAction(request)
        val body = when (action) {
            "GetProtocolInfo" -> UpnpResponses.protocolInfo()
            "GetCurrentConnectionInfo" -> UpnpResponses.currentConnectionInfo()
            "GetCurrentConnectionIDs" -> UpnpResponses.currentConnectionIds()
            else -> UpnpResponses.soapResponse(action ?: "Unknown", "ConnectionManager")
        }
        return soapHttpResponse(body)
    }

    /**
     * Every SOAP reply gets the XML content type, the empty EXT header and no-cache headers.
     */
    private fun soapHttpResponse(body: String) = HttpServerResponse(
        contentType = "text/xml; charset=\"utf-8\"",
        body = body,
        extraHeaders = listOf("EXT:", "Cache-Control: no-cache", "Pragma: no-cache"),
    )

    /**
     * Returns the trimmed value of the first line whose name matches case-insensitively; a line
     * with no colon, or with a colon first, is skipped.
     */
    private fun headerValue(name: String, headers: String): String? =
        headers.lineSequence().firstNotNullOfOrNull { line ->
            val i = line.indexOf(':')
            if (i > 0 && line.substring(0, i).trim().equals(name, ignoreCase = true))
                line.substring(i + 1).trim() else null
        }

    private fun acquireLocks() {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Non-reference-counted, so the single release in releaseLocks frees it however many times
        // acquire ran; the multicast lock keeps Wi-Fi passing the multicast traffic that SSDP
        // discovery uses.
        multicastLock = wifi.createMulticastLock("CastinSSDP").apply { setReferenceCounted(false); acquire() }
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running to serve requests while the screen is off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Castin:Receiver").apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseLocks() {
        // Checks isHeld before release and clears each field, so calling this twice, or before any
        // lock was made, does nothing.
        runCatching { multicastLock?.takeIf { it.isHeld }?.release() }; multicastLock = null
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }; wakeLock = null
    }

    companion object {
        private const val TAG = "CastinDLNA"
        private const val PREFERRED_PORT = 8199
        private const val FALLBACK_LAST_PORT = 8219
        /**
         * Caps the header scan, the clamped Content-Length and the total bytes read, so one
         * request buffers at most 256 KiB plus one read chunk.
         */
        private const val MAX_REQUEST_BYTES = 256 * 1024
        /**
         * Paths accepted for SUBSCRIBE and UNSUBSCRIBE; any other path gets the 404 reply.
         */
        private val EVENT_PATHS = setOf("/AVTransport/event", "/RenderingControl/event", "/ConnectionManager/event")
    }
}
