/*
 * Supplies a fixed text label as row content for a button.
 */
package com.quanenor.vpn.features.subscription.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val returnButtonLabel: @Composable RowScope.() -> Unit = {
    Text("返回")
}
