/*
 * Holds two fixed button labels, bind phone number and log out, as shared composable lambdas with
 * a RowScope receiver.
 */
package com.quanenor.vpn.features.account.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAccountScreen {
    val bindPhoneLabel: @Composable RowScope.() -> Unit = {
        Text("绑定手机号")
    }

    val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("退出登录")
    }
}
