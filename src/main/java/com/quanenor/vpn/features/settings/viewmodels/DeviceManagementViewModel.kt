/*
 * Registers this device for remote assistance, polls the server for a pending assistance session
 * and lets the user approve or reject it. The access token is read from PrivateStore on every
 * request. enable registers the device and starts a polling loop, which keeps pendingSession and
 * message up to date until enabled becomes false. Approval takes two calls: approvePending checks
 * that a session and a token exist, then startSharing sends the approval.
 */
package com.quanenor.vpn.features.settings.viewmodels

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanenor.vpn.data.repositories.DeviceManagementRepository
import com.quanenor.vpn.data.repositories.PreferencesRepository
import com.quanenor.vpn.data.repositories.PrivateStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceManagementViewModel(context: Context) : ViewModel() {
    private val preferences = PreferencesRepository(context)
    private val store = PrivateStore(context)
    internal val api = DeviceManagementRepository(context)
    val deviceId = preferences.managedDeviceId

    /**
     * Seeded from the stored preference; the polling loop runs only while this is true.
     */
    var enabled by mutableStateOf(preferences.deviceManagementEnabled)
        private set
    var pendingSession by mutableStateOf<Long?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    suspend fun rejectPending() {
        // With no pending session this returns without contacting the server; if respond throws,
        // pendingSession stays set so the rejection can be retried.
        val id = pendingSession ?: return
        val token = store.read(ACCESS_TOKEN)
            ?: throw IllegalArgumentException("请重新登录 QUANENOR 账户")
        withContext(Dispatchers.IO) { api.respond(deviceId, id, false, token) }
        pendingSession = null
    }

    suspend fun approvePending(): Pair<Long, String> {
        // Sends nothing itself; startSharing takes the returned id and token and sends the
        // approval.
        val id = pendingSession ?: throw IllegalArgumentException("协助请求已失效")
        val token = store.read(ACCESS_TOKEN)
            ?: throw IllegalArgumentException("请重新登录 QUANENOR 账户")
        return id to token
    }

    suspend fun startSharing(id: Long, token: String) {
        withContext(Dispatchers.IO) { api.respond(deviceId, id, true, token) }
        pendingSession = null
    }

    fun updateMessage(value: String) { message = value }

    fun enable() {
        // enabled is set only after registration succeeds, so a failed register call leaves the
        // feature off and puts the error in message.
        if (enabled) return
        viewModelScope.launch {
            try {
                val token = store.read(ACCESS_TOKEN) ?: throw IllegalArgumentException("请先登录 QUANENOR 账户")
                withContext(Dispatchers.IO) { api.register(deviceId, token) }
                preferences.deviceManagementEnabled = true
                enabled = true
                message = "设备已登记。管理员发起协助时，此应用会提示你确认。"
                pollRequests()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                message = error.message ?: "设备登记失败"
            }
        }
    }

    fun disable() {
        preferences.deviceManagementEnabled = false
        enabled = false
        message = "此设备已停止接受新的协助请求"
        // 先取出待处理的会话，再清空，以便后台仍能拒绝它
        val id = pendingSession
        pendingSession = null
        // The rejection is best effort: runCatching discards any failure, and nothing is sent
        // without a stored token or a pending id. The polling loop stops at its next check of
        // enabled.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val token = store.read(ACCESS_TOKEN)
                if (token != null && id != null) api.respond(deviceId, id, false, token)
            }
        }
    }

    private var pollJob: Job? = null

    fun pollRequests() {
        // The isActive check keeps a second call from starting a duplicate loop.
        if (!enabled || pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (enabled) {
                try {
                    val token = store.read(ACCESS_TOKEN)
                    if (!token.isNullOrBlank()) {
                        val pending = withContext(Dispatchers.IO) { api.pending(deviceId, token) }
                        // optLong returns 0 for a missing key, so a response without session_id,
                        // or with 0, clears pendingSession, while 42 becomes the pending id.
                        val sessionId = pending.optLong("session_id")
                        pendingSession = sessionId.takeIf { it > 0L }
                        withContext(Dispatchers.IO) { api.heartbeat(deviceId, token) }
                    }
                } catch (error: Exception) {
                    // Cancellation is rethrown so the loop ends with viewModelScope; other errors
                    // are shown and polling goes on.
                    if (error is CancellationException) throw error
                    message = error.message ?: "设备连接检查失败"
                }
                delay(POLL_STABLE_MS)
            }
        }
    }

    private companion object {
        const val ACCESS_TOKEN = "auth"

        // 轮询间隔（毫秒），失败时不退避
        const val POLL_STABLE_MS = 5_000L
    }
}
