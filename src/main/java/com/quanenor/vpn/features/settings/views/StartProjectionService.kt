/*
 * Tells the view model to start sharing, then starts the given intent as a foreground service.
 */
package com.quanenor.vpn.features.settings.views

import android.content.Context
import android.content.Intent
import com.quanenor.vpn.features.settings.viewmodels.DeviceManagementViewModel

internal suspend fun startProjectionService(
    model: DeviceManagementViewModel,
    request: Pair<Long, String>,
    context: Context,
    intent: Intent,
) {
    // Any exception is swallowed, so if startSharing throws, the service is not started.
    runCatching {
        model.startSharing(request.first, request.second)
        context.startForegroundService(intent)
    }
}
