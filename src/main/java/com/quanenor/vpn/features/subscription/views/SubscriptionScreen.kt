/*
 * Renders the subscription page from SubscriptionViewModel state and lets the user pick a node,
 * which is written into HomeViewModel before the page closes. The account panel shows the sync
 * controls, and the node panel shows either an empty-state message or one row per node. No state
 * is held here: every text and enabled flag is read from the two view models on each
 * recomposition.
 */
package com.quanenor.vpn.features.subscription.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quanenor.vpn.core.designsystem.ActionRow
import com.quanenor.vpn.core.designsystem.Page
import com.quanenor.vpn.core.designsystem.PageTitle
import com.quanenor.vpn.core.designsystem.Panel
import com.quanenor.vpn.features.home.viewmodels.HomeViewModel
import com.quanenor.vpn.features.subscription.viewmodels.SubscriptionViewModel

@Composable
fun SubscriptionScreen(
    model: SubscriptionViewModel,
    home: HomeViewModel,
    onBack: () -> Unit,
) {
    Page {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            PageTitle("订阅管理")
            TextButton(onBack) { Text("关闭") }
        }

        Panel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (model.email.isBlank()) "登录后自动获取账户可用节点" else model.email,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Sync is blocked while a sync is running and when there is no email, so
                // refreshPanel only runs once an account is known.
                TextButton(onClick = model::refreshPanel, enabled = !model.busy && model.email.isNotBlank()) {
                    Text(if (model.busy) "正在同步…" else "同步面板订阅")
                }
                // A null message hides the line entirely, and syncFailed decides whether it is
                // drawn in the error colour or the muted colour.
                model.message?.let { message ->
                    Text(
                        message,
                        color = if (model.syncFailed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Text("节点（${model.nodes.size}）", style = MaterialTheme.typography.titleMedium)

        Panel(Modifier.fillMaxWidth()) {
            if (model.nodes.isEmpty()) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        if (model.busy) "正在获取节点…" else if (model.syncFailed) "暂未获取到节点，可重试同步" else "账户当前没有可用节点",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                model.nodes.forEach { node ->
                    ActionRow(
                        node.name,
                        Icons.Default.Language,
                        {
                            // The choice is stored in HomeViewModel before onBack closes this
                            // page.
                            home.selectLocation(node.id)
                            onBack()
                        },
                        node.scheme.uppercase(),
                        if (home.selectedLocation.id == node.id) "已选择" else null,
                    )
                }
            }
        }

        Text(
            "节点会在账户登录后自动同步，连接前需要允许系统 VPN 配置。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
