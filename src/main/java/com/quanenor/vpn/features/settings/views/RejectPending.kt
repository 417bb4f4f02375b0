/*
 * Suspending action that rejects the pending device request through the device view model.
 */
package com.quanenor.vpn.features.settings.views

import com.quanenor.vpn.features.settings.viewmodels.DeviceManagementViewModel

internal class RejectPending(private val deviceManagement: DeviceManagementViewModel) {
    suspend operator fun invoke() {
        // Any exception from the rejection is swallowed and nothing is reported.
        runCatching { deviceManagement.rejectPending() }
    }
}
