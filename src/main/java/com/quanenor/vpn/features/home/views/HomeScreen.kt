/*
 * Renders the home screen of a VPN client and forwards every user action to HomeViewModel,
 * redrawing from the model's state on each recomposition. A tap on the power control calls
 * model.toggleConnection, which hands back either a config to connect with or a request to
 * disconnect. Connecting goes through VpnService.prepare first; when the system must ask for
 * consent, the config is held in pendingConfig until the activity-result callback returns. Two
 * saveable flags open the node and proxy-mode pickers, and a non-null model.connectionError shows
 * an error dialog. Private helpers draw the power control, one speed reading and one radio-style
 * choice row.
 */
package com.quanenor.vpn.features.home.views

import android.app.Activity
import android.content.Context
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanenor.vpn.core.designsystem.ActionRow
import com.quanenor.vpn.core.designsystem.Page
import com.quanenor.vpn.core.designsystem.PageTitle
import com.quanenor.vpn.core.designsystem.Panel
import com.quanenor.vpn.features.home.viewmodels.ConnectionStatus
import com.quanenor.vpn.features.home.viewmodels.HomeViewModel
import com.quanenor.vpn.features.home.viewmodels.ProxyMode
import com.quanenor.vpn.features.vpn.SingBoxVpnService

/**
 * Holds no connection state of its own beyond the pending config and the two dialog flags;
 * onSubscriptions runs when the header's text button is pressed.
 */
@Composable
fun HomeScreen(
    model: HomeViewModel,
    onSubscriptions: () -> Unit
) {
    val context = LocalContext.current
    // Config waiting for the system VPN permission prompt to return
    // Saved across recreation, so a result that returns to a new activity still finds it.
    var pendingConfig by rememberSaveable { mutableStateOf<String?>(null) }
    // Reads pendingConfig and clears it before acting, so a later result can never reuse a config
    // from an earlier request. If pendingConfig is null, neither branch runs and the result is
    // ignored.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val config = pendingConfig
        pendingConfig = null
        // For example, if the user refuses the system prompt, the result is RESULT_CANCELED with a
        // config still held, so the error branch reports the failure through
        // updateConnectionError.
        if (result.resultCode == Activity.RESULT_OK && config != null) {
            model.markConnecting()
            SingBoxVpnService.connect(context, config)
        } else if (config != null) {
            model.updateConnectionError("需要允许 QUANENOR 添加 VPN 配置后才能连接。")
        }
    }
    // rememberSaveable keeps an open picker open across configuration changes, as it keeps
    // pendingConfig above.
    var showLocationDialog by rememberSaveable { mutableStateOf(false) }
    var showProxyDialog by rememberSaveable { mutableStateOf(false) }

    Page {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            PageTitle("QUANENOR")

            TextButton(onClick = onSubscriptions, content = ComposableSingletonsHomeScreen.subscriptionsLabel)
            Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF10171B), content = ComposableSingletonsHomeScreen.brandMark)
        }

        // The same click handler serves every status; toggleConnection decides whether to call
        // onConnect or onDisconnect.
        ConnectionControl(
            model = model,
            onClick = {
                model.toggleConnection(
                    onConnect = { config ->
                        val intent = VpnService.prepare(context)
                        if (intent == null) {
                            // markConnecting runs before the service is started, so the control
                            // already shows the connecting state when the connect request goes
                            // out.
                            model.markConnecting()
                            SingBoxVpnService.connect(context, config)
                        } else {
                            // pendingConfig must be assigned before launch, because the launcher
                            // callback reads it to decide whether to connect or report an error.
                            pendingConfig = config
                            vpnPermissionLauncher.launch(intent)
                        }
                    },
                    onDisconnect = {
                        SingBoxVpnService.disconnect(context)
                    }
                )
            }
        )

        // Each reading gets weight(1f), so download and upload split the row into equal halves
        // whatever their text length.
        Panel(Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                SpeedReading(
                    isDownload = true,
                    speed = model.downloadSpeed,
                    modifier = Modifier.weight(1f)
                )
                SpeedReading(
                    isDownload = false,
                    speed = model.uploadSpeed,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // The button is disabled while a test runs, so a second test cannot start. Its label shows
        // progress text during a test, then model.latency if it is non-null, and otherwise the
        // default test label.
        TextButton(
            onClick = { HomeScreenTestSpeed(model)() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !model.isTestingSpeed
        ) {
            Text(
                if (model.isTestingSpeed) "正在测速…"
                else model.latency ?: "测速"
            )
        }

        // These rows only flip the dialog flags. The values they show come straight from
        // selectedLocation.name and proxyMode.label.
        Panel(Modifier.fillMaxWidth()) {
            ActionRow(
                title = "选择节点",
                icon = Icons.Default.Language,
                trailing = model.selectedLocation.name,
                onClick = { showLocationDialog = true }
            )
            HorizontalDivider()
            ActionRow(
                title = "代理模式",
                icon = Icons.Default.Route,
                trailing = model.proxyMode.label,
                onClick = { showProxyDialog = true }
            )
        }

        // This hint appears only while the model has no locations, for example before
        // subscriptions have been synced.
        if (model.locations.isEmpty()) {
            Text(
                text = "登录并同步订阅后，节点会显示在这里。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // The dialog stays up while connectionError is non-null. Both dismissing and confirming set it
    // to null, which removes the dialog on the next recomposition.
    model.connectionError?.let { message ->
        AlertDialog(
            onDismissRequest = { model.connectionError = null },
            confirmButton = { TextButton(onClick = { model.connectionError = null }, content = ComposableSingletonsHomeScreen.connectionErrorDoneLabel) },
            title = ComposableSingletonsHomeScreen.connectionErrorTitle,
            text = { Text(message) }
        )
    }

    // Marks as selected the row whose location equals model.selectedLocation. Choosing a row
    // selects it by id and closes the dialog in the same click.
    if (showLocationDialog) {
        AlertDialog(
            onDismissRequest = { showLocationDialog = false },
            confirmButton = { TextButton(onClick = { showLocationDialog = false }, content = ComposableSingletonsHomeScreen.locationCloseLabel) },
            title = ComposableSingletonsHomeScreen.locationTitle,
            text = {
                Column(
                    modifier = Modifier
                        .selectableGroup()
                        .verticalScroll(rememberScrollState())
                ) {
                    // With an empty list the dialog still opens and shows this hint instead of
                    // rows.
                    if (model.locations.isEmpty()) {
                        Text("当前没有可用节点，请在订阅管理中重试同步。")
                    }
                    model.locations.forEach { location ->
                        ChoiceRow(
                            title = "${location.flag}  ${location.name}",
                            subtitle = location.region,
                            selected = location == model.selectedLocation,
                            onClick = {
                                model.selectLocation(location.id)
                                showLocationDialog = false
                            }
                        )
                    }
                }
            }
        )
    }

    // Offers every ProxyMode entry in declaration order. Choosing one applies it through
    // selectMode and closes the dialog.
    if (showProxyDialog) {
        AlertDialog(
            onDismissRequest = { showProxyDialog = false },
            confirmButton = { TextButton(onClick = { showProxyDialog = false }, content = ComposableSingletonsHomeScreen.proxyModeCloseLabel) },
            title = ComposableSingletonsHomeScreen.proxyModeTitle,
            text = {
                Column(
                    modifier = Modifier
                        .selectableGroup()
                        .verticalScroll(rememberScrollState())
                ) {
                    ProxyMode.entries.forEach { mode ->
                        ChoiceRow(
                            title = mode.label,
                            selected = model.proxyMode == mode,
                            onClick = {
                                model.selectMode(mode)
                                showProxyDialog = false
                            }
                        )
                    }
                }
            }
        )
    }
}

/**
 * Both when expressions cover every ConnectionStatus as expressions, so adding a status will not
 * compile until each gets a branch here.
 */
@Composable
private fun ConnectionControl(
    model: HomeViewModel,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // Only Connected uses the filled primary colours. Connecting keeps the disconnected colours
    // and adds the spinner instead.
    val isConnected = model.status == ConnectionStatus.Connected
    val contentDescription = when (model.status) {
        ConnectionStatus.Disconnected -> "点击连接"
        ConnectionStatus.Connecting -> "取消连接"
        ConnectionStatus.Connected -> "断开连接"
    }
    val statusTitle = when (model.status) {
        ConnectionStatus.Disconnected -> "未连接"
        ConnectionStatus.Connecting -> "正在连接"
        ConnectionStatus.Connected -> "已连接"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Three circles are stacked: a 164dp outer ring, a 146dp spinner and a 128dp clickable
        // button. The spinner sits 9dp outside the button's edge, (146-128)/2, and 9dp inside the
        // ring, (164-146)/2.
        Surface(
            shape = CircleShape,
            color = colors.primaryContainer,
            border = BorderStroke(1.dp, colors.outlineVariant)
        ) {
            Box(modifier = Modifier.size(164.dp), contentAlignment = Alignment.Center) {
                // Only this inner surface takes clicks, so taps on the outer ring do nothing.
                Surface(
                    modifier = Modifier.size(128.dp),
                    shape = CircleShape,
                    color = if (isConnected) colors.primary else colors.surface,
                    contentColor = if (isConnected) colors.onPrimary else colors.primary,
                    onClick = onClick
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Default.PowerSettingsNew,
                            contentDescription = contentDescription,
                            modifier = Modifier.size(48.dp)
                        )
                    }
                }
                // The spinner is declared after the button in the same Box, so it draws on top of
                // it.
                if (model.status == ConnectionStatus.Connecting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(146.dp),
                        strokeWidth = 3.dp
                    )
                }
            }
        }
        Text(
            text = statusTitle,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )
        // Shows the selected location's flag and name in every status, not only while connected.
        Text(
            text = "${model.selectedLocation.flag}  ${model.selectedLocation.name}",
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * speed is already a formatted string and is shown unchanged. isDownload picks both the arrow icon
 * and the label text.
 */
@Composable
private fun SpeedReading(
    isDownload: Boolean,
    speed: String,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null because the text label beside the icon already names the
        // reading.
        Icon(
            imageVector = if (isDownload) Icons.Default.ArrowDownward else Icons.Default.ArrowUpward,
            contentDescription = null,
            tint = colors.primary
        )
        Column {
            Text(
                text = if (isDownload) "下载" else "上传",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                text = speed,
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}

/**
 * Location rows pass the region as subtitle, while proxy-mode rows leave it null, which omits the
 * second line.
 */
@Composable
private fun ChoiceRow(
    title: String,
    subtitle: String? = null,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The whole row is the selectable target with the RadioButton role, so accessibility services
    // treat it as a single radio option within the parent selectableGroup.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // onClick is null so the radio button takes no touch of its own, and every tap goes to the
        // row's selectable handler.
        RadioButton(selected = selected, onClick = null)
        Column {
            Text(title)
            subtitle?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
