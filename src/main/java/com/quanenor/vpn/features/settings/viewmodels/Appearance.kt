/*
 * Three appearance choices, each carrying the Chinese label shown to users.
 */
package com.quanenor.vpn.features.settings.viewmodels

enum class Appearance(val label: String) {
    Light("浅色"),
    Dark("深色"),
    System("跟随系统")
}
