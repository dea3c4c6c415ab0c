/*
 * Holds the service's running flag, device IP, optional HTTP port and status message.
 */
package com.fenvovel.castin.model

data class ServiceState(
    val running: Boolean = false,
    val deviceIp: String = "",
    val httpPort: Int? = null,
    val message: String = "Starting"
)
