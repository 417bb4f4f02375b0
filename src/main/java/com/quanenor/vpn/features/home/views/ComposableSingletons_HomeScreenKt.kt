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

internal object `ComposableSingletons$HomeScreenKt` {
    // Brand mark shown in the home screen header
    internal val `lambda$969048467`: @Composable () -> Unit = {
        Image(
            painterResource(R.drawable.ic_brand_mark),
            null,
            modifier = Modifier.size(42.dp),
        )
    }

    /**
     * The RowScope receiver means this can only be passed where row content is expected.
     */
    internal val `lambda$_902486987`: @Composable RowScope.() -> Unit = {
        Text("订阅")
    }

    internal val `lambda$_177126162`: @Composable () -> Unit = {
        Text("代理模式")
    }

    internal val `lambda$388080158`: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    internal val `lambda$_1143392649`: @Composable () -> Unit = {
        Text("选择节点")
    }

    /**
     * This has the same text as the lambda at 48 but is a separate instance, so each call site
     * keeps its own field.
     */
    internal val `lambda$_1605541163`: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    internal val `lambda$670399798`: @Composable () -> Unit = {
        Text("连接")
    }

    internal val `lambda$_2014253265`: @Composable RowScope.() -> Unit = {
        Text("完成")
    }
}
