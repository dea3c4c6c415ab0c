/*
 * Turns one HTTP/1.1 response into the raw bytes written to a client: a status line, fixed
 * headers, caller-supplied header lines, a blank line, then the UTF-8 body. Every response tells
 * the client the connection will close.
 */
package com.fenvovel.castin.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class HttpServerResponse(
    val statusCode: Int = 200,
    val reason: String = "OK",
    val contentType: String = "text/xml",
    val body: String = "",
    val extraHeaders: List<String> = emptyList(),
) {
    fun toByteArray(): ByteArray {
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val headers = buildList {
            add("HTTP/1.1 $statusCode $reason")
            add("Content-Type: $contentType")
            // The length counts encoded UTF-8 bytes rather than characters, so a body of "é" gives
            // 2, not 1.
            add("Content-Length: ${bodyBytes.size}")
            add("Date: ${rfc1123()}")
            add("Server: $SERVER_HEADER")
            add("Connection: close")
            addAll(extraHeaders)
        }
        val responseHeaders = headers.joinToString("\r\n") + "\r\n\r\n"
        return responseHeaders.toByteArray(Charsets.UTF_8) + bodyBytes
    }

    private fun rfc1123(): String {
        // Locale.US and GMT keep English day and month names and a zone-free time whatever the
        // device settings.
        val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("GMT")
        return formatter.format(Date())
    }

    companion object {
        const val SERVER_HEADER = "Linux/5.10.198-android12 UPnP/1.0 BDLE+DLNA/1.0"
    }
}
