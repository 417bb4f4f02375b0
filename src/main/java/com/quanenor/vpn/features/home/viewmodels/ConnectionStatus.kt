/*
 * Lists the three states a connection can be in.
 */
package com.quanenor.vpn.features.home.viewmodels

enum class ConnectionStatus {
    Disconnected,
    Connecting,
    Connected,
}
