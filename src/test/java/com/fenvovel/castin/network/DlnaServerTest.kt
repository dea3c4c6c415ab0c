package com.fenvovel.castin.network

import com.fenvovel.castin.awaitTrue
import com.fenvovel.castin.http
import com.fenvovel.castin.service.CastRepository
import com.fenvovel.castin.soap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DlnaServerTest {
    /**
     * The metadata is sent XML-escaped because it sits inside CurrentURIMetaData. Unescaped once,
     * it reads <dc:title>Evening News</dc:title>, which the server must parse for the title.
     */
    private val didl = "&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot;&gt;&lt;item&gt;" +
        "&lt;dc:title&gt;Evening News&lt;/dc:title&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;"

    @Test
    fun castArrivesThroughTheReceiver() {
        // The name holds an ampersand, so the description must show it escaped as &amp;.
        val server = DlnaServer(RuntimeEnvironment.getApplication(), "Den & Co", "uuid:test-udn") {}
        server.start()
        try {
            // Read without waiting: this test relies on start() having set running and the port by
            // the time it returns.
            val state = CastRepository.serviceState.value
            assertTrue(state.running)
            val ip = state.deviceIp
            val port = state.httpPort!!
            val description = http(ip, port, "GET", "/description.xml")
            assertTrue(description.contains("<friendlyName>Den &amp; Co</friendlyName>"))
            assertTrue(description.contains("<UDN>uuid:test-udn</UDN>"))
            for (path in listOf("/AVTransport.xml", "/RenderingControl.xml", "/ConnectionManager.xml")) {
                // The path is the assertion message, so a failure names the description that was
                // missing.
                assertTrue(path, http(ip, port, "GET", path).startsWith("HTTP/1.1 200"))
            }

            val (headers, body) = soap(
                "SetAVTransportURI",
                "<InstanceID>0</InstanceID><CurrentURI>http://media.example/v.mp4?a=1&amp;b=2</CurrentURI>" +
                    "<CurrentURIMetaData>$didl</CurrentURIMetaData>",
            )
            assertTrue(http(ip, port, "POST", "/AVTransport/control", headers, body).startsWith("HTTP/1.1 200"))
            // Items are newest first, so the cast just sent is the first one.
            awaitTrue { CastRepository.items.value.firstOrNull()?.title == "Evening News" }
            assertEquals("http://media.example/v.mp4?a=1&b=2", CastRepository.items.value.first().url)
            val (infoHeaders, infoBody) = soap("GetMediaInfo")
            assertTrue(http(ip, port, "POST", "/AVTransport/control", infoHeaders, infoBody)
                .contains("<CurrentURI>http://media.example/v.mp4?a=1&amp;b=2</CurrentURI>"))

            // Without metadata the title comes from the file name: Sunday_Match.mp4 gives "Sunday
            // Match".
            val (plainHeaders, plainBody) = soap("SetAVTransportURI", "<CurrentURI>http://media.example/clips/Sunday_Match.mp4</CurrentURI>")
            http(ip, port, "POST", "/AVTransport/control", plainHeaders, plainBody)
            assertEquals("Sunday Match", CastRepository.items.value.first().title)
            val count = CastRepository.items.value.size
            // A request with no CurrentURI still gets 200 but must add no item.
            val (emptyHeaders, emptyBody) = soap("SetAVTransportURI", "<InstanceID>0</InstanceID>")
            assertTrue(http(ip, port, "POST", "/AVTransport/control", emptyHeaders, emptyBody).startsWith("HTTP/1.1 200"))
            assertEquals(count, CastRepository.items.value.size)

            val subscribe = http(ip, port, "SUBSCRIBE", "/AVTransport/event", listOf("NT: upnp:event"))
            // The CRLF makes sure SID starts its own header line.
            assertTrue(subscribe.contains("\r\nSID: uuid:"))
            assertTrue(http(ip, port, "GET", "/nothing").startsWith("HTTP/1.1 404"))
        } finally {
            server.stop()
        }
        // stop() reports through the same shared state that start() set.
        assertEquals("Service Stopped", CastRepository.serviceState.value.message)
    }

    @Test
    fun actionsAnswerWithWellFormedSoap() {
        val server = DlnaServer(RuntimeEnvironment.getApplication(), "Den", "uuid:test-udn") {}
        server.start()
        try {
            val state = CastRepository.serviceState.value
            // Each action is paired with the service whose control path and namespace it is
            // checked under.
            val calls = listOf("GetTransportInfo", "GetPositionInfo", "Play", "Pause", "Stop", "Seek").map { it to "AVTransport" } +
                listOf("SetVolume" to "RenderingControl") +
                listOf("GetProtocolInfo", "GetCurrentConnectionInfo", "GetCurrentConnectionIDs").map { it to "ConnectionManager" }
            val parser = javax.xml.parsers.DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            for ((action, service) in calls) {
                val (headers, body) = soap(action, service = service)
                val response = http(state.deviceIp, state.httpPort!!, "POST", "/$service/control", headers, body)
                assertTrue(action, response.startsWith("HTTP/1.1 200"))
                // The body starts after the blank line that ends the headers. Parsing throws if
                // the SOAP is not well-formed.
                val xml = parser.parse(response.substringAfter("\r\n\r\n").byteInputStream())
                // The lookup is namespace-aware, so the element must be in the service's own
                // namespace, e.g. urn:schemas-upnp-org:service:AVTransport:1 for PlayResponse.
                val answer = xml.getElementsByTagNameNS("urn:schemas-upnp-org:service:$service:1", "${action}Response")
                assertEquals(action, 1, answer.length)
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun soapParsingRules() {
        val request = { headers: String, body: String -> "POST /AVTransport/control HTTP/1.1\r\n$headers\r\n\r\n$body" }
        // Without a SOAPACTION header no action is found, even when the body holds "#Play".
        assertNull(XmlUtils.soapAction(request("Content-Type: text/xml", "<x>#Play</x>")))
        // The header name matches in any case. The action is the part after '#', with the quotes
        // dropped.
        assertEquals("Play", XmlUtils.soapAction(request("soapaction: \"urn:schemas-upnp-org:service:AVTransport:1#Play\"", "")))
        // A blank URI counts as no URI.
        assertNull(XmlUtils.currentUri(request("", "<CurrentURI>  </CurrentURI>")))
        // Empty or missing metadata gives null, not a name taken from the URI.
        assertNull(XmlUtils.mediaTitle(request("", "<CurrentURI>http://a/b</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")))
        assertNull(XmlUtils.mediaTitle(request("", "<CurrentURI>http://a/b</CurrentURI>")))
        // Entities are decoded once, numeric ones included; metadata escaped twice keeps its inner escapes.
        assertEquals("http://a/b?x=1&y=\"2\"", XmlUtils.currentUri(request("", "<u:CurrentURI>http://a/b?x=1&amp;y=&#34;2&#x22;</u:CurrentURI>")))
        // The first decoding gives <dc:title>Tom &amp; Jerry</dc:title>, and the title's own
        // decoding gives "Tom & Jerry".
        assertEquals("Tom & Jerry", XmlUtils.mediaTitle(request("", "<CurrentURIMetaData>&lt;dc:title&gt;Tom &amp;amp; Jerry&lt;/dc:title&gt;</CurrentURIMetaData>")))
    }
}
