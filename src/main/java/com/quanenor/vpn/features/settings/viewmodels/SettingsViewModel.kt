/*
 * Holds the auto-connect and appearance settings as Compose state seeded from the repository; each
 * update writes the repository first and then the state, so the screen recomposes with the stored
 * value.
 */
package com.quanenor.vpn.features.settings.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.quanenor.vpn.data.repositories.PreferencesRepository

class SettingsViewModel(
    private val preferences: PreferencesRepository
) : ViewModel() {

    var autoConnect by mutableStateOf(preferences.autoConnect)
        private set

    /**
     * The appearance is stored as its enum name, and a name that matches no constant falls back to
     * Light.
     */
    var appearance by mutableStateOf(
        Appearance.entries.firstOrNull { it.name == preferences.appearance } ?: Appearance.Light
    )
        private set

    fun updateAutoConnect(value: Boolean) {
        preferences.autoConnect = value
        autoConnect = value
    }

    fun selectAppearance(value: Appearance) {
        preferences.appearance = value.name
        appearance = value
    }
}
