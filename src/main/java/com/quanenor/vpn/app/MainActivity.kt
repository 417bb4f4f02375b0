/*
 * Hosts the whole Compose app in one activity and tracks whether a subscription deep link is
 * waiting to be handled. Each view model is built by a factory inside setContent, so it is scoped
 * to the activity and reused across recompositions. The subscription model takes the home model,
 * and the auth model takes the subscription model, so the order in which they are created matters.
 * The pending flag comes from the launching intent, later intents or saved state; it is passed
 * down to QuanenorApp and cleared through the callback that QuanenorApp calls.
 */
package com.quanenor.vpn.app

import android.os.Bundle
import android.content.Intent
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quanenor.vpn.core.designsystem.QuanenorTheme
import com.quanenor.vpn.data.repositories.PreferencesRepository
import com.quanenor.vpn.data.repositories.PrivateStore
import com.quanenor.vpn.domain.model.ServerLocation
import com.quanenor.vpn.domain.repositories.ServerRepository
import com.quanenor.vpn.features.account.viewmodels.AccountViewModel
import com.quanenor.vpn.features.account.viewmodels.AuthViewModel
import com.quanenor.vpn.features.home.viewmodels.HomeViewModel
import com.quanenor.vpn.features.invite.viewmodels.InviteViewModel
import com.quanenor.vpn.features.settings.viewmodels.DeviceManagementViewModel
import com.quanenor.vpn.features.settings.viewmodels.SettingsViewModel
import com.quanenor.vpn.features.subscription.viewmodels.SubscriptionViewModel

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so setting it from onNewIntent or from the clear callback
     * recomposes QuanenorApp with the new value.
     */
    private var subscriptionLinkPending by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes priority over the intent: after a configuration change the launching
        // intent is unchanged, so reading it again would bring back a link that was already
        // cleared.
        subscriptionLinkPending = savedInstanceState?.getBoolean(StateSubscriptionLinkPending) ?: isSubscriptionLink(intent)
        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // One preferences instance is shared by the home and settings models.
        val prefs = PreferencesRepository(applicationContext)
        setContent {
            val homeVm: HomeViewModel = viewModel(factory = viewModelFactory {
                initializer {
                    HomeViewModel(
                        object : ServerRepository {
                            override fun locations(): List<ServerLocation> = emptyList()
                        },
                        prefs,
                        applicationContext,
                    )
                }
            })
            val accountVm: AccountViewModel = viewModel(factory = viewModelFactory {
                initializer { AccountViewModel(PrivateStore(applicationContext)) }
            })
            // Created after homeVm because it holds a reference to it, and authVm needs this
            // model, so authVm comes next.
            val subscriptionVm: SubscriptionViewModel = viewModel(factory = viewModelFactory {
                initializer { SubscriptionViewModel(PrivateStore(applicationContext), homeVm, applicationContext) }
            })
            val authVm: AuthViewModel = viewModel(factory = viewModelFactory {
                initializer { AuthViewModel(subscriptionVm) }
            })
            val inviteVm: InviteViewModel = viewModel(factory = viewModelFactory {
                initializer { InviteViewModel(PrivateStore(applicationContext)) }
            })
            val settingsVm: SettingsViewModel = viewModel(factory = viewModelFactory {
                initializer { SettingsViewModel(prefs) }
            })
            val deviceManagementVm: DeviceManagementViewModel = viewModel(factory = viewModelFactory {
                initializer { DeviceManagementViewModel(applicationContext) }
            })

            // The theme follows the appearance exposed by the settings model, so a change there
            // restyles the whole tree.
            QuanenorTheme(settingsVm.appearance) {
                // The trailing lambda resets the flag once the app has acted on the link, so the
                // link is not handled a second time.
                QuanenorApp(
                    homeVm,
                    accountVm,
                    inviteVm,
                    settingsVm,
                    deviceManagementVm,
                    authVm,
                    subscriptionVm,
                    subscriptionLinkPending,
                ) { subscriptionLinkPending = false }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only ever raises the flag, so an intent that does not match leaves an earlier pending
        // link in place. The activity instance is reused here, so the state change alone drives
        // recomposition.
        if (isSubscriptionLink(intent)) subscriptionLinkPending = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(StateSubscriptionLinkPending, subscriptionLinkPending)
    }

    /**
     * Requires a VIEW action and a data string that equals the subscribe URI exactly, so extra
     * query parameters or a trailing slash give false, and so does a null intent.
     */
    private fun isSubscriptionLink(intent: Intent?): Boolean =
        intent?.action == Intent.ACTION_VIEW && intent?.dataString == "quanenor://subscribe"

    private companion object {
        const val StateSubscriptionLinkPending = "subscriptionLinkPending"
    }
}
