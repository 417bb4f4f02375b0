/*
 * Keeps the sign-in screen's static pieces (a title, button labels, field labels and a lock icon)
 * as composable lambdas that are created once when the object loads, so every use shares one
 * instance.
 */
package com.quanenor.vpn.features.account.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAuthScreen {
    val titleLabel: @Composable () -> Unit = {
        Text("EXAMPLEAPP")
    }

    /**
     * A RowScope receiver matches the content slot of Material 3 buttons, while the lambdas
     * without a receiver fit label or title slots.
     */
    val reloadLabel: @Composable RowScope.() -> Unit = {
        Text("重新加载")
    }

    val webRegistrationLabel: @Composable RowScope.() -> Unit = {
        Text("打开网页注册")
    }

    val emailLabel: @Composable () -> Unit = {
        Text("邮箱")
    }

    val phoneLabel: @Composable () -> Unit = {
        Text("手机号")
    }

    val emailCodeLabel: @Composable () -> Unit = {
        Text("邮箱验证码")
    }

    val sendCodeLabel: @Composable RowScope.() -> Unit = {
        Text("发送验证码")
    }

    val doneLabel: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    /**
     * Passing null as the content description leaves the lock icon unannounced by accessibility
     * services.
     */
    val lockIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, null)
    }
}
