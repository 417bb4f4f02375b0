/*
 * Suspending action that rejects the pending device request and ignores any exception the
 * rejection throws.
 */
package com.quanenor.vpn.features.settings.views

import com.quanenor.vpn.features.settings.viewmodels.DeviceManagementViewModel

internal class RejectPendingOnDismiss(private val deviceManagement: DeviceManagementViewModel) {
    suspend operator fun invoke() {
        runCatching { deviceManagement.rejectPending() }
    }
}
