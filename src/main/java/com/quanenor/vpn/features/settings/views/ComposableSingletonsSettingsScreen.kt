/*
 * Fixed composable lambdas for the settings dialogs' titles, body texts and button labels, created
 * once and reused rather than rebuilt on each recomposition.
 */
package com.quanenor.vpn.features.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used for the texts of the settings screen's dialogs and buttons.
object ComposableSingletonsSettingsScreen {
    /**
     * Lambdas with a RowScope receiver fill button content; those without one supply dialog titles
     * or body text.
     */
    internal val appearanceDoneLabel: @Composable RowScope.() -> Unit = {
        Text("完成")
    }
    internal val appearanceTitle: @Composable () -> Unit = {
        Text("外观设置")
    }
    internal val consentAcceptLabel: @Composable RowScope.() -> Unit = {
        Text("同意并登记")
    }
    internal val consentCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    internal val consentTitle: @Composable () -> Unit = {
        Text("设备管理授权")
    }
    /**
     * Body text explains that the device then appears in company device management and needs touch
     * permission opened once; sharing shows a notification and can be stopped at any time.
     */
    internal val consentText: @Composable () -> Unit = {
        Text("开启后，设备会出现在公司设备管理中。首次使用需要打开一次触控权限。管理员发起协助时，你只需点击“同意协助”，共享期间设备会显示通知并可随时停止。")
    }
    internal val assistanceRejectLabel: @Composable RowScope.() -> Unit = {
        Text("拒绝")
    }
    internal val assistanceTitle: @Composable () -> Unit = {
        Text("远程协助请求")
    }
    internal val assistanceText: @Composable () -> Unit = {
        Text("管理员请求查看并操作此设备。点击同意后，Android 可能显示系统屏幕共享确认。")
    }
    internal val assistanceApproveLabel: @Composable RowScope.() -> Unit = {
        Text("同意协助")
    }
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("完成")
    }
}
