package com.fenvovel.castin.service

import android.app.NotificationManager
import android.os.Looper
import com.fenvovel.castin.MainActivity
import com.fenvovel.castin.awaitTrue
import com.fenvovel.castin.http
import com.fenvovel.castin.network.DlnaServer
import com.fenvovel.castin.network.SsdpResponder
import com.fenvovel.castin.soap
import com.fenvovel.castin.util.NetworkUtils
import com.fenvovel.castin.util.SettingsStore
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CastReceiverServiceTest {
    @Test
    fun appStartsTheReceiverWhichTakesCastsAndRenames() {
        // setup() runs the activity to resumed. By then it must have asked for the receiver
        // service.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(activity.application).nextStartedService
        assertEquals(CastReceiverService::class.java.name, intent.component!!.className)
        // Robolectric does not run started services itself, so the controller runs it with the
        // activity's intent and start ID 1.
        val controller = Robolectric.buildService(CastReceiverService::class.java, intent).create().startCommand(0, 1)
        try {
            // single() requires exactly one notification once the service has started.
            val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("Castin is receiving", notification.extras.getCharSequence("android.title").toString())
            // Running may be set after startCommand returns, hence the wait.
            awaitTrue { CastRepository.serviceState.value.running }
            val state = CastRepository.serviceState.value
            assertEquals("Service Running", state.message)
            // 8199 is expected while no other server holds that port.
            assertEquals(8199, state.httpPort)

            // Auto-play is a saved setting. It is turned off again in finally so later tests open
            // no player.
            SettingsStore.setAutoPlayEnabled(activity, true)
            val (headers, body) = soap("SetAVTransportURI", "<CurrentURI>http://media.example/live/show.m3u8</CurrentURI>")
            http(state.deviceIp, 8199, "POST", "/AVTransport/control", headers, body)
            assertEquals("http://media.example/live/show.m3u8", CastRepository.items.value.first().url)
            // The viewer is started through the main looper, so the looper runs before the started
            // activity is read.
            shadowOf(Looper.getMainLooper()).idle()
            val play = shadowOf(activity.application).nextStartedActivity
            assertEquals("android.intent.action.VIEW", play.action)
            assertEquals("http://media.example/live/show.m3u8", play.dataString)

            SettingsStore.setDeviceName(activity, "Kitchen")
            // The restart sends a new start intent, which the controller must deliver itself with
            // the next start ID.
            CastReceiverService.start(activity, restart = true)
            controller.withIntent(shadowOf(activity.application).nextStartedService).startCommand(0, 2)
            // The new server takes the next free port when 8199 is not yet free again.
            awaitTrue {
                val now = CastRepository.serviceState.value
                // Errors while the old server is still going away count as not ready yet.
                now.running && runCatching { http(now.deviceIp, now.httpPort!!, "GET", "/description.xml") }
                    .getOrDefault("").contains("<friendlyName>Kitchen<")
            }
        } finally {
            SettingsStore.setAutoPlayEnabled(activity, false)
            controller.destroy()
        }
        awaitTrue { CastRepository.serviceState.value.message == "Service Stopped" }
    }

    @Test
    fun ssdpAnswersSearchesForWhatItAdvertises() {
        // The LAN address picks the interface the listener joins, so it hears what the responder
        // sends there.
        val address = NetworkUtils.localIPv4(org.robolectric.RuntimeEnvironment.getApplication())!!
        val group = InetAddress.getByName("239.255.255.250")
        val listener = MulticastSocket(null as java.net.SocketAddress?).apply {
            // This is set before bind so this listener and the responder can both hold port 1900.
            reuseAddress = true
            bind(InetSocketAddress(1900))
            joinGroup(InetSocketAddress(group, 1900), NetworkInterface.getByInetAddress(address))
            // The timeout ends receive() after 3 s without a datagram.
            soTimeout = 3000
        }
        val responder = SsdpResponder(address, 8199, "uuid:ssdp-udn")
        responder.start()
        try {
            // Starting the responder sends an ssdp:alive announcement.
            assertTrue(receive(listener).any { it.startsWith("NOTIFY") && it.contains("NTS: ssdp:alive") })
            val location = "LOCATION: http://${address.hostAddress}:8199/description.xml"
            for (st in listOf("ssdp:all", "upnp:rootdevice", "urn:schemas-upnp-org:device:MediaRenderer:1")) {
                val answers = search(address, st)
                assertTrue(st, answers.isNotEmpty() && answers.all { it.contains(location) && it.contains("USN: uuid:ssdp-udn") })
            }
            assertTrue(search(address, "urn:schemas-upnp-org:device:MediaRenderer:1")
                .all { it.contains("USN: uuid:ssdp-udn::urn:schemas-upnp-org:device:MediaRenderer:1") })
            // Search targets it does not advertise get no answer at all.
            assertEquals(emptyList<String>(), search(address, "urn:example:device:Toaster:1"))
        } finally {
            responder.stop()
            listener.close()
        }
    }

    @Test
    fun ssdpThatCannotBindIsReportedAndStartsOnceThePortIsFree() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val address = NetworkUtils.localIPv4(context)!!
        val responder = SsdpResponder(address, 8199, "uuid:ssdp-udn")
        val server = DlnaServer(context, "Den", "uuid:den") {}
        // Another program holds port 1900 without sharing it.
        DatagramSocket(InetSocketAddress(1900)).use {
            assertThrows(IOException::class.java) { responder.start() }
            // Unlike responder.start(), the server does not throw here. It reports the SSDP
            // failure in the state and stays stopped.
            server.start()
            assertFalse(CastRepository.serviceState.value.running)
            assertTrue(CastRepository.serviceState.value.message.startsWith("SSDP failed"))
        }
        // The same responder and server objects start normally after a failed start.
        responder.start()
        try {
            assertTrue(search(address, "upnp:rootdevice").isNotEmpty())
        } finally {
            responder.stop()
        }
        server.start()
        try {
            val state = CastRepository.serviceState.value
            assertTrue(state.running)
            assertTrue(http(state.deviceIp, state.httpPort!!, "GET", "/description.xml").contains("<friendlyName>Den<"))
        } finally {
            server.stop()
        }
    }

    /**
     * Binding to the LAN address sends the search out of the interface the responder listens on.
     * Port 0 takes any free port, and answers return to it.
     */
    private fun search(address: InetAddress, st: String): List<String> = DatagramSocket(InetSocketAddress(address, 0)).use { socket ->
        val message = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: $st\r\n\r\n".toByteArray()
        socket.send(DatagramPacket(message, message.size, InetAddress.getByName("239.255.255.250"), 1900))
        socket.soTimeout = 1500
        receive(socket)
    }

    /**
     * Collects datagrams until the socket's timeout passes. With no timeout set, this would never
     * return.
     */
    private fun receive(socket: DatagramSocket): List<String> {
        val messages = mutableListOf<String>()
        try {
            while (true) {
                // A new 4096-byte buffer is used each time, and longer datagrams are cut off.
                val packet = DatagramPacket(ByteArray(4096), 4096)
                socket.receive(packet)
                messages += String(packet.data, 0, packet.length)
            }
        } catch (_: SocketTimeoutException) {
        }
        return messages
    }
}
