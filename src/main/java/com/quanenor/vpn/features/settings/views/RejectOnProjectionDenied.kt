/*
 * Suspending rejection of the pending device request, with any exception caught and dropped
 * without a message.
 */
package com.quanenor.vpn.features.settings.views

import com.quanenor.vpn.features.settings.viewmodels.DeviceManagementViewModel

internal class RejectOnProjectionDenied(private val deviceManagement: DeviceManagementViewModel) {
    suspend operator fun invoke() {
        runCatching { deviceManagement.rejectPending() }
    }
}
