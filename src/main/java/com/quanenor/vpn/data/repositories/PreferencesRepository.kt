/*
 * The app's settings, kept in SharedPreferences so they survive a restart: auto-connect, the
 * selected node, the appearance (an Appearance name), this device's management id (made once and
 * then kept) and whether device management is on.
 */
package com.quanenor.vpn.data.repositories

import android.content.Context
import androidx.core.content.edit
import java.util.UUID

class PreferencesRepository(context: Context) {
    private val preferences = context.getSharedPreferences("quanenor_preferences", Context.MODE_PRIVATE)

    var autoConnect: Boolean
        get() = preferences.getBoolean("auto_connect", false)
        set(value) = preferences.edit { putBoolean("auto_connect", value) }

    var selectedNodeId: String?
        get() = preferences.getString("selected_node_id", null)
        set(value) = preferences.edit { putString("selected_node_id", value) }

    var appearance: String?
        get() = preferences.getString("appearance", null)
        set(value) = preferences.edit { putString("appearance", value) }

    val managedDeviceId: String
        get() = preferences.getString("managed_device_id", null)
            ?: UUID.randomUUID().toString().also { id -> preferences.edit { putString("managed_device_id", id) } }

    var deviceManagementEnabled: Boolean
        get() = preferences.getBoolean("device_management_enabled", false)
        set(value) = preferences.edit { putBoolean("device_management_enabled", value) }
}
