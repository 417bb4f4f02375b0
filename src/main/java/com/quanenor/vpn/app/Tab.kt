/*
 * Defines the app's four top-level tabs, pairing each fixed display label with a Material default
 * icon; the constants keep their declaration order in entries and ordinal.
 */
package com.quanenor.vpn.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    Home("首页", Icons.Default.Home),
    Account("个人中心", Icons.Default.Person),
    Invite("邀请", Icons.Default.CardGiftcard),
    Settings("设置", Icons.Default.Settings),
}
