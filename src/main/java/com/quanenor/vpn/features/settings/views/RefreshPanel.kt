/*
 * Wraps the subscription refresh as a no-argument function value; invoking it calls refreshPanel.
 */
package com.quanenor.vpn.features.settings.views

import com.quanenor.vpn.features.subscription.viewmodels.SubscriptionViewModel

internal class RefreshPanel(private val subscription: SubscriptionViewModel) : () -> Unit {
    override fun invoke() {
        subscription.refreshPanel()
    }
}
