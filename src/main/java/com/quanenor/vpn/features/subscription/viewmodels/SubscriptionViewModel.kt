/*
 * Manages the signed-in session and its subscription nodes. It exposes Compose state to the UI and
 * mirrors the node list into HomeViewModel. At construction it restores email and token from
 * PrivateStore, shows the cached nodes for that account, then calls refreshPanel. refreshPanel
 * reads the plan from the panel, decides whether the plan is usable, downloads nodes only when it
 * is, caches them and disconnects the VPN when none remain. saveSession and signOut start and end
 * a session; each bumps sessionVersion and resets the state that belongs to the account.
 */
package com.quanenor.vpn.features.subscription.viewmodels

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanenor.vpn.data.repositories.PrivateStore
import com.quanenor.vpn.data.repositories.SubscriptionNode
import com.quanenor.vpn.data.repositories.XboardRepository
import com.quanenor.vpn.data.repositories.XboardRequestException
import com.quanenor.vpn.data.repositories.panelErrorMessage
import com.quanenor.vpn.features.home.viewmodels.ConnectionStatus
import com.quanenor.vpn.features.home.viewmodels.HomeViewModel
import com.quanenor.vpn.features.vpn.SingBoxVpnService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 认证令牌与本地 Xboard 订阅缓存同生命周期。 */
class SubscriptionViewModel(
    private val storage: PrivateStore,
    private val home: HomeViewModel,
    private val context: Context,
) : ViewModel() {
    private val api = XboardRepository()
    /**
     * Holds the running refresh so that signOut can cancel it.
     */
    private var syncJob: Job? = null

    var nodes by mutableStateOf<List<SubscriptionNode>>(emptyList())
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var syncFailed by mutableStateOf(false)
        private set
    var signInNotice by mutableStateOf<String?>(null)
        private set
    var email by mutableStateOf("")
        private set
    var planName by mutableStateOf<String?>(null)
        private set
    var hasSynced by mutableStateOf(false)
        private set
    /**
     * Rises by one on every sign-in and sign-out, so observers can tell one session from the next.
     */
    var sessionVersion by mutableStateOf(0)
        private set

    private var token by mutableStateOf<String?>(null)
    val isAuthenticated: Boolean get() = token != null

    init {
        // A failed read counts as having no saved session. An email or token that is blank also
        // counts as none.
        val restored = runCatching {
            val account = storage.read("email").orEmpty()
            val authToken = storage.read("auth").orEmpty()
            account to authToken
        }.getOrNull()
        if (restored != null && restored.first.isNotBlank() && restored.second.isNotBlank()) {
            email = restored.first
            token = restored.second
            home.setAuthenticated(true)
            runCatching {
                val cached = storage.read("subscription")?.let(::JSONObject)
                // A cache with no email field counts as belonging to the current account. A cache
                // for another account is ignored.
                if (cached != null && cached.optString("email", email) == email) {
                    applyNodes(SubscriptionNode.parse(cached.getString("body")))
                }
            }
            refreshPanel()
        }
    }

    fun signOut(notice: String? = null) {
        syncJob?.cancel()
        storage.remove("auth")
        storage.remove("email")
        storage.remove("subscription")
        token = null
        email = ""
        planName = null
        busy = false
        hasSynced = false
        message = null
        syncFailed = false
        signInNotice = notice
        sessionVersion++
        if (home.status != ConnectionStatus.Disconnected) SingBoxVpnService.disconnect(context)
        home.setAuthenticated(false)
        applyNodes(emptyList())
    }

    fun refreshPanel() {
        // Does nothing when signed out. The token and email are captured now so the result is tied
        // to the session that started it.
        val activeToken = token ?: return
        val account = email
        // A refresh requested while one is already running is dropped.
        if (busy) return
        busy = true
        message = null
        syncFailed = false
        // 刷新期间保留旧节点。
        syncJob = viewModelScope.launch {
            try {
                val subscribe = withContext(Dispatchers.IO) {
                    api.request("https://panel.example", "user/getSubscribe", token = activeToken)
                        .getJSONObject("data")
                }
                // A missing plan_id reads as 0, which means there is no plan.
                val hasPlan = subscribe.optInt("plan_id") > 0
                val planInfo = subscribe.optJSONObject("plan")
                planName = planInfo?.optString("name")
                    ?.takeIf { it.isNotBlank() }
                    ?: if (hasPlan) "已订阅" else "未订阅"

                // A missing expiry reads as never expiring. expired_at is in seconds, so it is
                // compared with the current time in milliseconds divided by 1000.
                val expiresAt = subscribe.optLong("expired_at", Long.MAX_VALUE)
                val uploaded = subscribe.optLong("u").coerceAtLeast(0L)
                val downloaded = subscribe.optLong("d").coerceAtLeast(0L)
                val total = subscribe.optLong("transfer_enable").coerceAtLeast(0L)
                val unavailableMessage = when {
                    !hasPlan && total == 0L -> "账户尚未订阅套餐"
                    expiresAt <= System.currentTimeMillis() / 1000 -> "套餐已到期"
                    // Subtracting keeps the sum from overflowing. With total=100 and uploaded=40,
                    // a download of 60 meets the limit, because 60 >= 100-40.
                    uploaded >= total || downloaded >= total - uploaded -> "账户流量已用完"
                    else -> null
                }
                val parsedNodes = if (unavailableMessage != null) {
                    // 套餐不可用时不再下载节点。
                    emptyList()
                } else {
                    withContext(Dispatchers.IO) { api.subscription(subscribe.getString("subscribe_url")) }
                }
                // The cache is written even when the list is empty, and it is tagged with the
                // account captured at the start.
                storage.write("subscription", JSONObject()
                    .put("email", account)
                    .put("body", parsedNodes.joinToString("\n") { it.uri })
                    .toString())
                // With no usable nodes, any active or pending connection is stopped.
                if (parsedNodes.isEmpty() && home.status != ConnectionStatus.Disconnected) {
                    SingBoxVpnService.disconnect(context)
                }
                applyNodes(parsedNodes)
                hasSynced = true
                message = unavailableMessage
                    ?: if (parsedNodes.isEmpty()) "当前套餐没有可用节点" else "已同步 ${parsedNodes.size} 个节点"
            } catch (error: Exception) {
                // Cancellation from signOut must propagate and not be reported as a sync error.
                if (error is CancellationException) throw error
                if (error is XboardRequestException && error.sessionExpired) {
                    signOut("登录已过期，请重新登录")
                } else if (error is XboardRequestException) {
                    // A 403 is treated as an unavailable plan rather than a failure. The cache is
                    // cleared and the empty result counts as synced.
                    if (error.httpCode == 403) {
                        storage.remove("subscription")
                        planName = "订阅不可用"
                        if (home.status != ConnectionStatus.Disconnected) SingBoxVpnService.disconnect(context)
                        applyNodes(emptyList())
                        hasSynced = true
                        syncFailed = false
                        message = "当前套餐已失效或不可用"
                    } else {
                        showSyncError(error)
                    }
                } else {
                    showSyncError(error)
                }
            } finally {
                // Only the session that started this job may clear busy. A newer session's refresh
                // keeps its own flag.
                if (token == activeToken) busy = false
            }
        }
    }

    /**
     * Only this path sets syncFailed. The error text comes from panelErrorMessage, with a fallback
     * message.
     */
    private fun showSyncError(error: Exception) {
        syncFailed = true
        message = "订阅同步失败：${panelErrorMessage(error, "请稍后重试")}"
    }

    fun saveSession(account: String, authToken: String) {
        // Throws before anything is stored when the token is blank.
        require(authToken.isNotBlank()) { "登录响应缺少会话凭证" }
        storage.write("email", account)
        storage.write("auth", authToken)
        email = account
        token = authToken
        signInNotice = null
        sessionVersion++
        home.setAuthenticated(true)
        refreshPanel()
    }

    /**
     * Keeps the list shown here and the one held by HomeViewModel the same.
     */
    private fun applyNodes(value: List<SubscriptionNode>) {
        nodes = value
        home.setSubscriptionNodes(value)
    }
}
