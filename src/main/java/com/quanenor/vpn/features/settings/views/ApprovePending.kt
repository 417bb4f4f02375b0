/*
 * Approves the pending request, stores the payload it returns, then starts the next consent step.
 * On API 33 and later that step is the notification permission prompt; on older levels it is the
 * screen capture consent screen. Any failure, whether from approving or from launching, becomes a
 * message in the view model.
 */
package com.quanenor.vpn.features.settings.views

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.quanenor.vpn.features.settings.viewmodels.DeviceManagementViewModel

internal class ApprovePending(
    private val deviceManagement: DeviceManagementViewModel,
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val projectionRequest: MutableState<Pair<Long, String>?>
) {
    suspend operator fun invoke() {
        // Failures from approving and from launching the follow-up request are both reported
        runCatching {
            val payload = deviceManagement.approvePending()
            // The payload is saved before either launch, so it is already in place when a launcher
            // returns its result.
            projectionRequest.value = payload
            // API 33 is the first level where POST_NOTIFICATIONS is a runtime permission that must
            // be requested.
            if (Build.VERSION.SDK_INT >= 33) {
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                val mediaProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
                projectionLauncher.launch(captureIntent)
            }
        }
            .onFailure {
                // A fixed text is used when the exception carries no message.
                deviceManagement.updateMessage(it.message ?: "无法接受协助请求")
            }
    }
}
