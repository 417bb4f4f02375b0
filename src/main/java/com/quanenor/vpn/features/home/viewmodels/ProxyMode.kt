/*
 * Proxy modes, each paired with a fixed label string.
 */
package com.quanenor.vpn.features.home.viewmodels

enum class ProxyMode(val label: String) {
    Rules("规则"),
    Global("全局"),
    Direct("直连"),
}
