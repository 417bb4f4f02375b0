/*
 * Builds the account tab as one Compose page that reads state from three view models and sends
 * taps back to them. The account model supplies the profile, the subscription model supplies the
 * plan, nodes and sync status, and the settings model supplies the auto-connect flag. A local
 * error string collects failures from launching outside apps. A local counter, together with the
 * session version, drives profile reloads. The phone-binding dialog is drawn after the page
 * whenever its flag is set.
 */
package com.quanenor.vpn.features.account.views

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.quanenor.vpn.features.account.viewmodels.AccountViewModel
import com.quanenor.vpn.features.settings.viewmodels.SettingsViewModel
import com.quanenor.vpn.features.subscription.viewmodels.SubscriptionViewModel

@Composable
fun AccountScreen(
    model: AccountViewModel,
    session: SubscriptionViewModel,
    settings: SettingsViewModel,
    onSubscriptions: () -> Unit,
) {
    val context = LocalContext.current
    // Each increment changes a key of the LaunchedEffect below, which cancels any running refresh
    // and starts a new one.
    var refreshVersion by remember { mutableIntStateOf(0) }
    // Holds the latest launch failure from openIntent; every outside link writes here, so only the
    // most recent message is shown.
    var error by remember { mutableStateOf<String?>(null) }
    var showPhoneDialog by remember { mutableStateOf(false) }
    // Restarts when the session version or the refresh counter changes; the lambda handed to
    // refresh signs the session out with a login-expired message.
    LaunchedEffect(session.sessionVersion, refreshVersion) {
        model.refresh { session.signOut("登录已过期，请重新登录") }
    }
    Page {
        PageTitle("个人中心")
        Panel(Modifier.fillMaxWidth()) {
            ActionRow(session.email, Icons.Default.Person, { openWeb(context, { error = it }, "https://panel.example/#/profile") }, "网页账户与 Telegram 绑定")
            HorizontalDivider()
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("账户状态", style = MaterialTheme.typography.titleMedium)
                // A null plan name, or a profile that has not loaded, renders as a dash.
                Text("套餐：${session.planName ?: "—"}")
                Text("余额：${model.profile?.balance ?: "—"}")
                // Three outcomes: a null profile gives the dash, otherwise the bound flag picks
                // the bound or unbound label.
                Text("Telegram：${model.profile?.let { if (it.telegramBound) "已绑定" else "未绑定" } ?: "—"}")
                // The phone row exists only when a profile is loaded and phone auth is enabled; an
                // unbound phone gets a button that raises the dialog flag.
                model.profile?.takeIf { it.phoneAuthEnabled }?.let { profile ->
                    if (profile.phoneBound) {
                        Text("手机号：已绑定")
                    } else {
                        TextButton(onClick = { showPhoneDialog = true }) {
                            Text("绑定手机号")
                        }
                    }
                }
                model.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled while loading, and the label switches to a loading text, so a tap
                // cannot restart a refresh that is already in flight.
                TextButton(onClick = { refreshVersion += 1 }, enabled = !model.loading) {
                    Text(if (model.loading) "正在加载账户资料…" else "刷新账户资料")
                }
                // A manual sign-out passes no message, unlike the expiry paths that pass the
                // login-expired text.
                TextButton(onClick = { session.signOut() }) {
                    Text("退出登录", color = MaterialTheme.colorScheme.error)
                }
            }
        }
        Column {
            SectionTitle("订阅方案")
            Panel(Modifier.fillMaxWidth()) {
                // The trailing label counts the session's node list, so five nodes show "5 个".
                ActionRow("查看可用节点", Icons.Default.Subscriptions, onSubscriptions, trailing = "${session.nodes.size} 个")
                HorizontalDivider()
                session.message?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = if (session.syncFailed) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
                // Disabled while the session is busy, so a second sync cannot start from this
                // button.
                TextButton(onClick = session::refreshPanel, enabled = !session.busy) {
                    Text(if (session.busy) "正在同步订阅…" else "刷新订阅")
                }
            }
        }
        Column {
            SectionTitle("连接设置")
            Panel(Modifier.fillMaxWidth()) {
                ActionRow(
                    "启动时自动连接",
                    Icons.Default.Subscriptions,
                    { settings.updateAutoConnect(!settings.autoConnect) },
                    trailing = if (settings.autoConnect) "已开启" else "已关闭",
                )
                HorizontalDivider()
                // Failures go to the shared error text, the same as for the web links.
                ActionRow("系统 VPN 设置", Icons.Default.Security, { openIntent(context, { error = it }, Intent(Settings.ACTION_VPN_SETTINGS)) }, "管理始终开启的 VPN 和网络保护")
            }
        }
        Column {
            SectionTitle("支持")
            Panel(Modifier.fillMaxWidth()) {
                ActionRow("联系客服 Telegram", Icons.AutoMirrored.Filled.Send, { openWeb(context, { error = it }, "https://t.me/support_example") }, "@support_example")
                HorizontalDivider()
                ActionRow("帮助中心", Icons.AutoMirrored.Filled.HelpOutline, { openWeb(context, { error = it }, "https://panel.example/#/knowledge") })
            }
        }
        // The shared launch error is shown once, below every section, whichever row caused it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text("QUANENOR · 版本 1.0.2", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Drawn outside Page; its unauthorized callback uses the same login-expired sign-out as the
    // refresh effect.
    if (showPhoneDialog) {
        PhoneBindingDialog(
            model = model,
            onDismiss = { showPhoneDialog = false },
            onUnauthorized = { session.signOut("登录已过期，请重新登录") },
        )
    }
}

/**
 * Wraps the URL in an ACTION_VIEW intent, so browser and Telegram links share openIntent's error
 * handling.
 */
private fun openWeb(context: Context, onError: (String?) -> Unit, url: String) =
    openIntent(context, onError, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

// Clears the error on success, reports one when no app can handle the intent.
private fun openIntent(context: Context, onError: (String?) -> Unit, intent: Intent) =
    try {
        context.startActivity(intent)
        onError(null)
    } catch (_: ActivityNotFoundException) {
        // Only ActivityNotFoundException is caught; any other exception from startActivity
        // propagates to the caller.
        onError("设备没有可打开此入口的应用")
    }
