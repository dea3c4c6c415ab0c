/*
 * Finds a non-loopback IPv4 address for this device. It first tries the addresses of the system's
 * active network, then scans every interface, and returns null when neither source yields one.
 */
package com.fenvovel.castin.util

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException

object NetworkUtils {
    @Throws(SocketException::class)
    fun localIPv4(context: Context): InetAddress? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        if (activeNetwork != null) {
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
            // Only the first IPv4 address that is not loopback is taken, so a network with only
            // IPv6 addresses falls through to the interface scan.
            val activeAddress = linkProperties?.linkAddresses
                ?.map { it.address }
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            if (activeAddress != null) {
                return activeAddress
            }
        }

        // Fall back to scanning every interface that is up and not loopback
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()

        for (networkInterface in interfaces) {
            if (!networkInterface.isUp || networkInterface.isLoopback) {
                continue
            }
            val address = networkInterface.inetAddresses
                .toList()
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            if (address != null) {
                return address
            }
        }
        // Reached when no interface that is up has a non-loopback IPv4 address.
        return null
    }
}
