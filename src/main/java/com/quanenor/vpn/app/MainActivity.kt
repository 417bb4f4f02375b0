/*
 * Hosts the whole Compose app in one activity and tracks whether a subscription deep link is
 * waiting to be handled. Each view model is built by a factory inside setContent, so it is scoped
 * to the activity and reused across recompositions. The subscription model takes the home model,
 * and the auth model takes the subscription model, so the order in which they are created matters.
 * The pending flag comes from the launching intent, later intents or saved state; it is passed
 * down to QuanenorApp and cleared through the callback that QuanenorApp calls.
 */
package com.quanenor.vpn.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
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
import com.quanenor.vpn.features.account.views.AccountScreen
import com.quanenor.vpn.features.account.views.AuthScreen
import com.quanenor.vpn.features.home.viewmodels.HomeViewModel
import com.quanenor.vpn.features.home.views.HomeScreen
import com.quanenor.vpn.features.invite.viewmodels.InviteViewModel
import com.quanenor.vpn.features.invite.views.InviteScreen
import com.quanenor.vpn.features.settings.viewmodels.DeviceManagementViewModel
import com.quanenor.vpn.features.settings.viewmodels.SettingsViewModel
import com.quanenor.vpn.features.settings.views.SettingsScreen
import com.quanenor.vpn.features.subscription.viewmodels.SubscriptionViewModel
import com.quanenor.vpn.features.subscription.views.SubscriptionScreen
import com.quanenor.vpn.features.vpn.SingBoxVpnService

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

/**
 * Root Compose UI that chooses among the sign-in screen, a full-screen subscription view and a
 * tabbed scaffold, driven by subscriptions.isAuthenticated plus two local saveable flags. A
 * broadcast receiver feeds VPN service state and error broadcasts into HomeViewModel for as long
 * as this composable stays in composition. Effects keyed on authentication and sync status either
 * trigger auto-connect or reset navigation and clear the account and invite models on sign-out. A
 * pending subscription link is held until the user is authenticated, then opens the subscription
 * view once and is reported back through onSubscriptionLinkHandled.
 */
@Composable
fun QuanenorApp(
    home: HomeViewModel,
    account: AccountViewModel,
    invite: InviteViewModel,
    settings: SettingsViewModel,
    deviceManagement: DeviceManagementViewModel,
    auth: AuthViewModel,
    subscriptions: SubscriptionViewModel,
    subscriptionLinkPending: Boolean,
    onSubscriptionLinkHandled: () -> Unit,
) {
    // Both navigation flags use rememberSaveable so the chosen tab and the open subscription
    // overlay survive configuration changes.
    var selectedTab by rememberSaveable { mutableStateOf(Tab.Home) }
    var showSubscriptions by rememberSaveable { mutableStateOf(false) }
    // Keeps each tab's saved UI state separately, so switching tabs does not discard the state of
    // the tab being left.
    val saveableStateHolder = rememberSaveableStateHolder()
    val context = LocalContext.current
    // Keyed on context and home, so a change to either disposes the old receiver and registers a
    // new one bound to the current model.
    DisposableEffect(context, home) {
        // Mirrors VPN service state and errors broadcast by the service into the home model
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    SingBoxVpnService.ACTION_STATE -> home.updateServiceState(intent.getBooleanExtra(SingBoxVpnService.EXTRA_CONNECTED, false))
                    SingBoxVpnService.ACTION_ERROR -> {
                        home.updateServiceState(false)
                        // An error always marks the service as disconnected first; the fixed text
                        // is used only when the broadcast carries no message extra.
                        home.updateConnectionError(intent.getStringExtra(SingBoxVpnService.EXTRA_MESSAGE) ?: "VPN 启动失败")
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(SingBoxVpnService.ACTION_STATE)
            addAction(SingBoxVpnService.ACTION_ERROR)
        }
        // Not exported, so only broadcasts from within this app reach the receiver.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // A receiver only sees broadcasts sent after it is registered, so the current connected
        // flag is read once here to avoid a stale state.
        home.updateServiceState(SingBoxVpnService.connected)
        // Unregistering on dispose keeps the receiver from outliving this composable and calling
        // into a discarded model.
        onDispose { context.unregisterReceiver(receiver) }
    }
    // Re-runs whenever either flag changes. For example, after sign-in isAuthenticated becomes
    // true while hasSynced is still false, so nothing happens; once hasSynced turns true,
    // tryAutoConnect runs.
    LaunchedEffect(subscriptions.isAuthenticated, subscriptions.hasSynced) {
        if (subscriptions.isAuthenticated) {
            if (subscriptions.hasSynced) home.tryAutoConnect()
        } else {
            // On sign-out, navigation returns to Home with the overlay closed, and per-user data
            // is cleared so the next account never sees it.
            showSubscriptions = false
            selectedTab = Tab.Home
            account.clear()
            invite.clear()
        }
    }
    // A link that arrives while signed out stays pending; the effect fires again once
    // isAuthenticated turns true.
    LaunchedEffect(subscriptionLinkPending, subscriptions.isAuthenticated) {
        if (subscriptionLinkPending && subscriptions.isAuthenticated) {
            subscriptions.refreshPanel()
            showSubscriptions = true
            // Reporting the link as handled lets the caller clear the pending flag, so the overlay
            // is not reopened on every recomposition.
            onSubscriptionLinkHandled()
        }
    }
    // Enabled only when there is somewhere to go back to inside the app; otherwise system back
    // handling proceeds. The overlay is closed before the tab is reset.
    BackHandler(enabled = subscriptions.isAuthenticated && (showSubscriptions || selectedTab != Tab.Home)) {
        if (showSubscriptions) {
            showSubscriptions = false
        } else {
            selectedTab = Tab.Home
        }
    }
    when {
        // Branch order matters: the overlay needs authentication too, so an unauthenticated user
        // always falls through to the sign-in screen even if showSubscriptions is still true.
        subscriptions.isAuthenticated && showSubscriptions -> Surface(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding(),
            color = MaterialTheme.colorScheme.background,
            content = {
                SubscriptionScreen(subscriptions, home) { showSubscriptions = false }
            },
        )
        !subscriptions.isAuthenticated -> Surface(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding(),
            color = MaterialTheme.colorScheme.background,
            content = {
                AuthScreen(auth, subscriptions.signInNotice)
            },
        )
        else -> Scaffold(
            modifier = Modifier.fillMaxSize(),
            contentWindowInsets = WindowInsets.safeDrawing,
            bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    // One navigation item is built for each Tab entry, in declaration order.
                    Tab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab == tab,
                            onClick = { selectedTab = tab },
                            icon = { Icon(tab.icon, null) },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                            ),
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // The tab name is the state key, so each tab keeps its own saved state while
                // others are shown.
                saveableStateHolder.SaveableStateProvider(selectedTab.name) {
                    when (selectedTab) {
                        Tab.Home -> HomeScreen(home) { showSubscriptions = true }
                        Tab.Account -> AccountScreen(account, subscriptions, settings) { showSubscriptions = true }
                        Tab.Invite -> InviteScreen(invite, subscriptions)
                        // The Settings screen's callback switches back to the Home tab instead of
                        // opening subscriptions.
                        Tab.Settings -> SettingsScreen(settings, deviceManagement, home, subscriptions) { selectedTab = Tab.Home }
                    }
                }
            }
        }
    }
}
