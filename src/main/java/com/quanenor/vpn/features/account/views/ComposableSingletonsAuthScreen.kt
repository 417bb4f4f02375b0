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
    val `lambda-1`: @Composable () -> Unit = {
        Text("EXAMPLEAPP")
    }

    /**
     * A RowScope receiver matches the content slot of Material 3 buttons, while the lambdas
     * without a receiver fit label or title slots.
     */
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("重新加载")
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("打开网页注册")
    }

    val `lambda-4`: @Composable () -> Unit = {
        Text("邮箱")
    }

    val `lambda-5`: @Composable () -> Unit = {
        Text("手机号")
    }

    val `lambda-6`: @Composable () -> Unit = {
        Text("邮箱验证码")
    }

    val `lambda-7`: @Composable RowScope.() -> Unit = {
        Text("发送验证码")
    }

    val `lambda-8`: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    /**
     * Passing null as the content description leaves the lock icon unannounced by accessibility
     * services.
     */
    val `lambda-9`: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, null)
    }
}
