/*
 * Shows the signed-in user's invite page: an invite QR code and link that can be copied, the
 * commission rate, three stat cards and a short how-to panel. InviteScreen reads every displayed
 * value from InviteViewModel. It loads data through a single LaunchedEffect keyed on the
 * subscription session version and a local refresh counter. Both reload buttons set
 * createRequested first and then bump refreshVersion, so the restarted effect reads the flag they
 * chose. When a refresh reports an expired login, the screen asks SubscriptionViewModel to sign
 * out. StatCard is the small panel used for each summary value.
 */
package com.quanenor.vpn.features.invite.views

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quanenor.vpn.core.designsystem.Page
import com.quanenor.vpn.core.designsystem.PageTitle
import com.quanenor.vpn.core.designsystem.Panel
import com.quanenor.vpn.features.invite.viewmodels.InviteViewModel
import com.quanenor.vpn.features.subscription.viewmodels.SubscriptionViewModel

@Composable
fun InviteScreen(model: InviteViewModel, session: SubscriptionViewModel) {
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    // The bitmap is rebuilt only when inviteLink changes. A blank link gives null without calling
    // qrCode, and a null qr switches the panel to the generate button.
    val qr = remember(model.inviteLink) {
        model.inviteLink.takeIf { it.isNotBlank() }?.let(model::qrCode)?.asImageBitmap()
    }
    // Its only job is to restart the effect below. Going from 0 to 1 relaunches the refresh even
    // when the session version has not changed.
    var refreshVersion by remember { mutableIntStateOf(0) }
    // Says whether the next refresh should ask for an invite link to be created. It is not an
    // effect key, so changing it alone starts nothing; it is read when the effect next launches.
    var createRequested by remember { mutableStateOf(false) }
    // Relaunches on a new session version or on a button press, and a relaunch cancels the
    // previous effect coroutine. The lambda passed to refresh is what runs on an expired login; it
    // signs the user out with a message.
    LaunchedEffect(session.sessionVersion, refreshVersion) {
        model.refresh(createRequested) { session.signOut("登录已过期，请重新登录") }
    }

    Page {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            PageTitle("邀请")
            Text(
                text = if (model.loading) "正在同步邀请数据…" else "邀请好友，赚取佣金",
                color = colors.onSurfaceVariant,
            )
        }

        Panel(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With no usable link, the user is offered creation. The click sets
                // createRequested to true before incrementing the counter, so the relaunched
                // effect passes true to refresh. The button is disabled while loading, so a press
                // cannot restart the effect mid-load.
                if (qr == null) {
                    Button(
                        onClick = { createRequested = true; refreshVersion++ },
                        enabled = !model.loading,
                    ) {
                        Text(if (model.loading) "生成中…" else "生成邀请链接")
                    }
                } else {
                    Text("您的专属邀请二维码", style = MaterialTheme.typography.titleMedium)
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White,
                    ) {
                        Image(
                            bitmap = qr,
                            contentDescription = "邀请链接二维码",
                            modifier = Modifier.size(176.dp),
                        )
                    }
                    // The link is kept to one ellipsized line, while the copy button below still
                    // copies the full string.
                    Text(
                        model.inviteLink,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Copies the link as plain text to the system clipboard. The toast appears
                    // only below Android 13 (TIRAMISU), because from that version the system shows
                    // its own clipboard confirmation and a toast would duplicate it.
                    Button(
                        onClick = {
                            val clipboard = context.getSystemService(ClipboardManager::class.java)
                            clipboard.setPrimaryClip(ClipData.newPlainText("DEMOAPP 邀请链接", model.inviteLink))
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                Toast.makeText(context, "已复制邀请链接", Toast.LENGTH_SHORT).show()
                            }
                        },
                    ) {
                        Text("复制邀请链接")
                    }
                }
                // A model message is shown in the error color whichever branch above was taken.
                model.message?.let { Text(it, color = colors.error) }
                // A plain reload sets createRequested back to false, so it never asks for a new
                // link, even after an earlier generate press.
                TextButton(
                    onClick = { createRequested = false; refreshVersion++ },
                    enabled = !model.loading,
                ) {
                    Text("刷新邀请数据")
                }
            }
        }

        Panel(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Payments, null, tint = colors.primary)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("返佣比例", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "好友购买套餐后可获得返佣",
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The commission rate comes from the model as a ready-made string and is shown
                // without further formatting.
                Text(
                    model.commissionRate,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = colors.primary,
                )
            }
        }

        // Three equal-weight cards split the row width evenly, and each value is a model string
        // shown as is.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatCard("成功邀请", model.invitedCount, Icons.Filled.Group, Modifier.weight(1f))
            StatCard("可用佣金", model.availableCommission, Icons.Filled.Payments, Modifier.weight(1f))
            StatCard("确认中佣金", model.pendingCommission, Icons.Filled.Schedule, Modifier.weight(1f))
        }

        Panel(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Filled.CardGiftcard, null, tint = colors.primary)
                    Text("如何邀请好友", style = MaterialTheme.typography.titleMedium)
                }
                Text(
                    "分享邀请链接或二维码。好友通过链接注册并购买套餐后，即可获得对应返佣。",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Stacks an icon, a label and a value in a padded Panel. The caller's modifier goes on the Panel
 * itself, so the weight set in the row above sizes the whole card.
 */
@Composable
private fun StatCard(title: String, value: String, icon: ImageVector, modifier: Modifier = Modifier) {
    Panel(modifier = modifier) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.titleSmall)
        }
    }
}
