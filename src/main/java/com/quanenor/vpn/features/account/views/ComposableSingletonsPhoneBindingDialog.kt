/*
 * Supplies the phone-binding dialog's fixed text: a title and labels for the password, the phone
 * number with country code and the SMS code, plus RowScope button labels for changing or resending
 * and for cancelling.
 */
package com.quanenor.vpn.features.account.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPhoneBindingDialog {
    val title: @Composable () -> Unit = {
        Text("绑定手机号")
    }

    val passwordLabel: @Composable () -> Unit = {
        Text("当前账号密码")
    }

    val phoneLabel: @Composable () -> Unit = {
        Text("手机号（含国家区号）")
    }

    val codeLabel: @Composable () -> Unit = {
        Text("短信验证码")
    }

    val changeNumberLabel: @Composable RowScope.() -> Unit = {
        Text("修改号码或重新发送")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
