/*
 * The settings tab: appearance, subscription refresh and device management for remote assistance.
 * It joins the pieces in this folder: the dialog texts of ComposableSingletonsSettingsScreen and
 * the actions for approving or rejecting a pending assistance request. Approval runs through the
 * notification permission (API 33+) and the screen-capture consent, then starts the sharing service.
 */
package com.quanenor.vpn.features.settings.views

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quanenor.vpn.core.designsystem.ActionRow
import com.quanenor.vpn.core.designsystem.Page
import com.quanenor.vpn.core.designsystem.PageTitle
import com.quanenor.vpn.core.designsystem.Panel
import com.quanenor.vpn.core.designsystem.SectionTitle
import com.quanenor.vpn.features.home.viewmodels.HomeViewModel
import com.quanenor.vpn.features.settings.ScreenSharingService
import com.quanenor.vpn.features.settings.viewmodels.Appearance
import com.quanenor.vpn.features.settings.viewmodels.DeviceManagementViewModel
import com.quanenor.vpn.features.settings.viewmodels.SettingsViewModel
import com.quanenor.vpn.features.subscription.viewmodels.SubscriptionViewModel
import kotlinx.coroutines.launch
import com.quanenor.vpn.features.settings.views.ComposableSingletonsSettingsScreen as Texts

@Composable
fun SettingsScreen(
    settings: SettingsViewModel,
    deviceManagement: DeviceManagementViewModel,
    home: HomeViewModel,
    subscriptions: SubscriptionViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showAppearance by remember { mutableStateOf(false) }
    var showConsent by remember { mutableStateOf(false) }
    // Filled by ApprovePending before either consent step is launched.
    val projectionRequest = remember { mutableStateOf<Pair<Long, String>?>(null) }
    val projectionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val request = projectionRequest.value
        val data = result.data
        scope.launch {
            if (result.resultCode == Activity.RESULT_OK && data != null && request != null) {
                startProjectionService(deviceManagement, request, context, ScreenSharingService.intent(context, result.resultCode, data))
            } else {
                RejectOnProjectionDenied(deviceManagement)()
            }
        }
    }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            projectionLauncher.launch(manager.createScreenCaptureIntent())
        } else {
            scope.launch { RejectOnPermissionDenied(deviceManagement)() }
        }
    }
    // Polling resumes whenever the page shows with management on; the model ignores a second start.
    LaunchedEffect(deviceManagement.enabled) { deviceManagement.pollRequests() }

    Page {
        PageTitle("设置")
        Panel(Modifier.fillMaxWidth()) {
            ActionRow("外观设置", Icons.Default.Palette, { showAppearance = true }, trailing = settings.appearance.label)
            HorizontalDivider()
            ActionRow(
                "刷新订阅",
                Icons.Default.Refresh,
                RefreshPanel(subscriptions),
                subscriptions.message,
                if (subscriptions.busy) "正在同步…" else null,
            )
        }
        Column {
            SectionTitle("远程协助")
            Panel(Modifier.fillMaxWidth()) {
                ActionRow(
                    "设备管理",
                    Icons.Default.Devices,
                    { if (deviceManagement.enabled) deviceManagement.disable() else showConsent = true },
                    trailing = if (deviceManagement.enabled) "已开启" else "已关闭",
                )
                deviceManagement.message?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        TextButton(onClick = onBack, content = Texts.backLabel)
    }

    if (showAppearance) {
        AlertDialog(
            onDismissRequest = { showAppearance = false },
            confirmButton = { TextButton(onClick = { showAppearance = false }, content = Texts.appearanceDoneLabel) },
            title = Texts.appearanceTitle,
            text = {
                Column {
                    Appearance.entries.forEach { appearance ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(settings.appearance == appearance) { settings.selectAppearance(appearance) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = settings.appearance == appearance, onClick = null)
                            Text(appearance.label)
                        }
                    }
                }
            },
        )
    }
    if (showConsent) {
        AlertDialog(
            onDismissRequest = { showConsent = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConsent = false
                        deviceManagement.enable()
                    },
                    content = Texts.consentAcceptLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showConsent = false }, content = Texts.consentCancelLabel) },
            title = Texts.consentTitle,
            text = Texts.consentText,
        )
    }
    if (deviceManagement.pendingSession != null) {
        AlertDialog(
            onDismissRequest = { scope.launch { RejectPendingOnDismiss(deviceManagement)() } },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            ApprovePending(deviceManagement, notificationLauncher, context, projectionLauncher, projectionRequest)()
                        }
                    },
                    content = Texts.assistanceApproveLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { scope.launch { RejectPending(deviceManagement)() } }, content = Texts.assistanceRejectLabel)
            },
            title = Texts.assistanceTitle,
            text = Texts.assistanceText,
        )
    }
}
