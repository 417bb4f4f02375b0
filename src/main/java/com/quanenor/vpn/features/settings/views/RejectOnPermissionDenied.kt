/*
 * Rejects the pending device request as a suspending call, discarding any failure so callers never
 * see it.
 */
package com.quanenor.vpn.features.settings.views

import com.quanenor.vpn.features.settings.viewmodels.DeviceManagementViewModel

internal class RejectOnPermissionDenied(private val deviceManagement: DeviceManagementViewModel) {
    suspend operator fun invoke() {
        runCatching { deviceManagement.rejectPending() }
    }
}
