package com.fenvovel.castin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.Assert.assertTrue

/** Polls [condition] until it holds, failing after [timeoutMs]. */
fun awaitTrue(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue("condition not met in $timeoutMs ms", condition())
}

/** One raw HTTP/1.1 exchange over a socket; returns the whole response. */
fun http(host: String, port: Int, method: String, path: String, headers: List<String> = emptyList(), body: String = ""): String =
    Socket(host, port).use { socket ->
        socket.soTimeout = 5_000
        val bytes = body.toByteArray()
        val head = (listOf("$method $path HTTP/1.1", "HOST: $host:$port", "Content-Length: ${bytes.size}") + headers)
            .joinToString("\r\n") + "\r\n\r\n"
        socket.getOutputStream().apply { write(head.toByteArray() + bytes); flush() }
        socket.getInputStream().readBytes().toString(Charsets.UTF_8)
    }

fun soap(action: String, content: String = "<InstanceID>0</InstanceID>", service: String = "AVTransport") = listOf(
    "SOAPACTION: \"urn:schemas-upnp-org:service:$service:1#$action\"",
    "Content-Type: text/xml; charset=\"utf-8\"",
) to "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
    "<u:$action xmlns:u=\"urn:schemas-upnp-org:service:$service:1\">$content</u:$action></s:Body></s:Envelope>"

/** A video source on loopback: [size] bytes at any path, [chunk] bytes every [pauseMs]. */
class VideoServer(private val size: Int, private val chunk: Int = size, private val pauseMs: Long = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            exchange.responseHeaders.set("Content-Type", "video/mp4")
            if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.set("Content-Length", size.toString())
                exchange.sendResponseHeaders(200, -1)
            } else {
                exchange.sendResponseHeaders(200, size.toLong())
                runCatching {
                    exchange.responseBody.use { out ->
                        var sent = 0
                        while (sent < size) {
                            val n = minOf(chunk, size - sent)
                            out.write(ByteArray(n) { 7 }); out.flush(); sent += n
                            Thread.sleep(pauseMs)
                        }
                    }
                }
            }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://${server.address.address.hostAddress}:${server.address.port}$path"

    override fun close() = server.stop(0)
}
