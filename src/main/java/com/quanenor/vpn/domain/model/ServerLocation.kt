/*
 * Immutable description of one VPN server location, including latency and premium flag.
 */
package com.quanenor.vpn.domain.model

data class ServerLocation(
    val id: String,
    val name: String,
    val region: String,
    val flag: String,
    val latencyMillis: Int,
    val isPremium: Boolean = false
)
