/*
 * Keeps fixed composable lambdas as fields of a single object, so each one is built once and the
 * same instance is reused on every recomposition. One lambda draws the brand image, and the others
 * each emit a single Text.
 */
package com.quanenor.vpn.features.home.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.quanenor.vpn.R

internal object ComposableSingletonsHomeScreen {
    // Brand mark shown in the home screen header
    internal val brandMark: @Composable () -> Unit = {
        Image(
            painterResource(R.drawable.ic_brand_mark),
            null,
            modifier = Modifier.size(42.dp),
        )
    }

    /**
     * The RowScope receiver means this can only be passed where row content is expected.
     */
    internal val subscriptionsLabel: @Composable RowScope.() -> Unit = {
        Text("订阅")
    }

    internal val proxyModeTitle: @Composable () -> Unit = {
        Text("代理模式")
    }

    internal val proxyModeCloseLabel: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    internal val locationTitle: @Composable () -> Unit = {
        Text("选择节点")
    }

    /**
     * This has the same text as proxyModeCloseLabel but is a separate instance, so each call site
     * keeps its own field.
     */
    internal val locationCloseLabel: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    internal val connectionErrorTitle: @Composable () -> Unit = {
        Text("连接")
    }

    internal val connectionErrorDoneLabel: @Composable RowScope.() -> Unit = {
        Text("完成")
    }
}
