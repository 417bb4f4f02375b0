/*
 * Holds the home screen's VPN state as Compose-observable properties and turns user actions into
 * tunnel starts, stops and reconnects. Subscription nodes arrive through setSubscriptionNodes and
 * become display locations, and one of them is selected. toggleConnection and
 * reconnectSelectedTunnel build a sing-box config from that node and hand it to SingBoxVpnService,
 * and the service reports back through updateServiceState or updateConnectionError. A connection
 * epoch counter moves on every connect attempt and disconnect, so background reachability checks
 * and speed tests can discard results that belong to an older session. A one-second loop samples
 * this app's UID traffic counters to show transfer rates, and nothing connects until
 * setAuthenticated(true) has been called.
 */
package com.quanenor.vpn.features.home.viewmodels

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.VpnService
import android.os.Process
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanenor.vpn.data.repositories.PreferencesRepository
import com.quanenor.vpn.data.repositories.SubscriptionNode
import com.quanenor.vpn.domain.model.ServerLocation
import com.quanenor.vpn.domain.repositories.ServerRepository
import com.quanenor.vpn.features.vpn.SingBoxConfigBuilder
import com.quanenor.vpn.features.vpn.SingBoxVpnService
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The context is used for VpnService.prepare, the connectivity service and the SingBoxVpnService
 * calls; the repository only supplies the initial location list.
 */
class HomeViewModel(
    repository: ServerRepository,
    private val preferences: PreferencesRepository,
    private val context: Context,
) : ViewModel() {
    /**
     * Replaced wholesale by setSubscriptionNodes, after which every entry's id matches a
     * SubscriptionNode id in subscriptionNodes.
     */
    var locations by mutableStateOf(repository.locations())
        private set

    /**
     * Looked up by id in selectLocation to find the node whose config is built when connecting.
     */
    private var subscriptionNodes: List<SubscriptionNode> = emptyList()
    /**
     * Null means no connect is possible: toggleConnection reports an error and
     * reconnectSelectedTunnel disconnects instead.
     */
    private var selectedNode: SubscriptionNode? = null
    /**
     * One-shot flag read once at construction; tryAutoConnect clears it on its first call that
     * passes the auth and node checks, so auto-connect is attempted at most once per view model.
     */
    private var autoConnectPending = preferences.autoConnect

    /**
     * Placeholder used when there are no locations; setSubscriptionNodes puts the same placeholder
     * back when a sync yields no nodes.
     */
    var selectedLocation by mutableStateOf(
        locations.firstOrNull() ?: ServerLocation("", "未选择节点", "", "🌐", 0)
    )
        private set

    /**
     * Moves to Connecting only via markConnecting, and to Connected or Disconnected only via
     * updateServiceState or disconnectForStateChange.
     */
    var status by mutableStateOf(ConnectionStatus.Disconnected)
        private set

    var proxyMode by mutableStateOf(ProxyMode.Rules)
        private set

    var downloadSpeed by mutableStateOf("0 B/s")
        private set

    var uploadSpeed by mutableStateOf("0 B/s")
        private set

    /**
     * Holds either the speed test result line or a hint or failure message; cleared on every
     * connect and disconnect report.
     */
    var latency by mutableStateOf<String?>(null)
        private set

    var isTestingSpeed by mutableStateOf(false)
        private set

    /**
     * The public setter lets callers clear it; it is set by config failures, service errors and
     * failed reachability checks.
     */
    var connectionError by mutableStateOf<String?>(null)

    /**
     * Newest-first log capped at 20 entries by recordConnection.
     */
    private val history = mutableStateListOf<String>()

    val connectionHistory: List<String>
        get() = history

    /**
     * Defaults to false, so toggleConnection and tryAutoConnect do nothing until
     * setAuthenticated(true).
     */
    private var isAuthenticated: Boolean = false

    private var speedTestJob: Job? = null
    private var connectionCheckJob: Job? = null
    /**
     * Background jobs capture this at launch and ignore their results if it has changed by the
     * time they finish.
     */
    private var connectionEpoch = 0L
    /**
     * Baselines for the per-second delta; they are reset to the current totals on connect, so the
     * first sample does not report all traffic since the process started.
     */
    private var lastRxBytes = 0L
    private var lastTxBytes = 0L

    init {
        // Runs for the life of viewModelScope and stops when the view model is cleared.
        viewModelScope.launch {
            while (true) {
                if (status == ConnectionStatus.Connected) {
                    val rx = TrafficStats.getUidRxBytes(Process.myUid()).coerceAtLeast(0L)
                    val tx = TrafficStats.getUidTxBytes(Process.myUid()).coerceAtLeast(0L)
                    // With a one-second delay the byte delta approximates bytes per second, e.g.
                    // 2,500,000 more bytes than the previous tick shows as 2.5 MB/s;
                    // coerceAtLeast(0) keeps a counter reset from producing a negative rate.
                    downloadSpeed = formatSpeed((rx - lastRxBytes).coerceAtLeast(0L))
                    uploadSpeed = formatSpeed((tx - lastTxBytes).coerceAtLeast(0L))
                    lastRxBytes = rx
                    lastTxBytes = tx
                } else {
                    downloadSpeed = "0 B/s"
                    uploadSpeed = "0 B/s"
                }
                delay(1_000)
            }
        }
    }

    /**
     * This method only decides which path applies, and the caller's callbacks do the actual start
     * or stop. Any status other than Disconnected, including Connecting, counts as on, so a tap
     * while connecting disconnects.
     */
    fun toggleConnection(onConnect: (String) -> Unit, onDisconnect: () -> Unit) {
        if (!isAuthenticated) return
        if (status != ConnectionStatus.Disconnected) {
            onDisconnect()
        } else {
            val node = selectedNode
            if (node == null) {
                connectionError = "请先登录并同步账户可用节点"
                return
            }
            // Config building can throw for a malformed node; the exception message becomes
            // connectionError instead of crashing.
            runCatching { SingBoxConfigBuilder.fromNode(node, proxyMode.label) }
                .onSuccess { config -> onConnect(config) }
                .onFailure { connectionError = it.message ?: "节点配置无效" }
        }
    }

    fun setAuthenticated(authenticated: Boolean) {
        isAuthenticated = authenticated
    }

    fun setSubscriptionNodes(nodes: List<SubscriptionNode>) {
        // The in-memory selection takes precedence over the saved id, so a re-sync keeps the
        // current choice rather than jumping back to an older saved one.
        val previouslySelectedId = selectedNode?.id ?: preferences.selectedNodeId
        // Captured before the lists change, because the empty-list branch uses it to decide
        // whether a tunnel must be torn down.
        val shouldRestoreConnection = status != ConnectionStatus.Disconnected
        subscriptionNodes = nodes
        locations = nodes.map { node ->
            val metadata = locationForName(node.name)
            // The region combines the uppercase scheme with the matched region, e.g. a vmess node
            // named "Tokyo 01" gets "VMESS · 日本" and the Japanese flag.
            ServerLocation(
                id = node.id,
                name = node.name,
                region = "${node.scheme.uppercase()} · ${metadata.first}",
                flag = metadata.second,
                0,
            )
        }
        // If the previously selected node is gone, the first node is chosen; because its id
        // differs, selectLocation then reconnects a running tunnel to it.
        val shouldSelectId = locations.find { it.id == previouslySelectedId }?.id ?: locations.firstOrNull()?.id
        if (shouldSelectId != null) {
            // Restores the current choice without persisting it again.
            selectLocation(shouldSelectId, rememberSelection = false)
        } else {
            // With no nodes left there is nothing to reconnect to, so the selection is cleared and
            // any running or pending tunnel is stopped.
            selectedNode = null
            selectedLocation = ServerLocation("", "未选择节点", "", "🌐", 0)
            if (shouldRestoreConnection) disconnectForStateChange()
        }
    }

    /**
     * Unknown ids are ignored.
     */
    fun selectLocation(id: String, rememberSelection: Boolean = true) {
        val location = locations.find { it.id == id } ?: return
        // Computed before selectedLocation is overwritten, otherwise it would always be false.
        val changed = selectedLocation.id != id
        val active = status != ConnectionStatus.Disconnected
        selectedNode = subscriptionNodes.find { it.id == id }
        selectedLocation = location
        if (rememberSelection) preferences.selectedNodeId = id
        // Re-selecting the current node, or selecting while disconnected, only updates state; a
        // different node while connected or connecting rebuilds the tunnel.
        if (changed && active) reconnectSelectedTunnel()
    }

    fun tryAutoConnect() {
        // Returns without consuming the pending flag until the user is authenticated and a node is
        // selected, so it can be called repeatedly as state arrives.
        if (
            !autoConnectPending ||
            !isAuthenticated ||
            selectedNode == null
        ) return
        autoConnectPending = false
        // The preference is read again here, and a null from VpnService.prepare means VPN
        // permission is already granted; this path shows no consent prompt.
        if (
            preferences.autoConnect &&
            status == ConnectionStatus.Disconnected &&
            VpnService.prepare(context) == null
        ) {
            // onDisconnect is empty because status is known to be Disconnected at this point.
            toggleConnection(
                onConnect = { config ->
                    markConnecting()
                    SingBoxVpnService.connect(context, config)
                },
                onDisconnect = {},
            )
        }
    }

    fun selectMode(mode: ProxyMode) {
        // Choosing the current mode is a no-op; otherwise an active tunnel is rebuilt, because the
        // mode label is part of the generated config.
        if (proxyMode == mode) return
        val active = status != ConnectionStatus.Disconnected
        proxyMode = mode
        if (active) reconnectSelectedTunnel()
    }

    /**
     * Applies a report from the VPN service; a Connecting status is always overwritten with
     * Connected or Disconnected.
     */
    fun updateServiceState(connected: Boolean) {
        val previousStatus = status
        status = if (connected) ConnectionStatus.Connected else ConnectionStatus.Disconnected
        // Advancing the epoch on disconnect makes in-flight checks and speed tests from the old
        // session drop their results.
        if (!connected) connectionEpoch++
        // Cancel any running reachability check before possibly starting a new one.
        connectionCheckJob?.cancel()
        if (!connected) speedTestJob?.cancel()
        // Only real transitions are logged, so repeated identical reports do not fill the history;
        // Connecting to Connected counts as a change.
        if (status != previousStatus) {
            recordConnection(if (connected) "VPN 已连接" else "VPN 已断开")
        }
        if (connected) {
            lastRxBytes = TrafficStats.getUidRxBytes(Process.myUid()).coerceAtLeast(0L)
            lastTxBytes = TrafficStats.getUidTxBytes(Process.myUid()).coerceAtLeast(0L)
            latency = null
            checkConnectionThroughVpn()
        }
        if (!connected) {
            lastRxBytes = 0L
            lastTxBytes = 0L
            latency = null
        }
    }

    /**
     * Logs the failure but leaves status alone; the service's own state report decides that.
     */
    fun updateConnectionError(message: String) {
        connectionError = message
        recordConnection("VPN 连接失败")
    }

    /**
     * Probes an HTTP endpoint over the VPN network to confirm traffic really leaves through the
     * tunnel, retrying before it reports a failure.
     */
    private fun checkConnectionThroughVpn() {
        val epoch = connectionEpoch
        connectionCheckJob = viewModelScope.launch {
            // Retry the real egress path a few times before reporting a failure.
            var lastFailure: Throwable? = null
            repeat(CONNECTION_CHECK_ATTEMPTS) { attempt ->
                if (status != ConnectionStatus.Connected || connectionEpoch != epoch) return@launch
                val failure = withContext(Dispatchers.IO) {
                    runCatching {
                        val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
                        // Binding the request to the VPN network keeps the probe from succeeding
                        // over another network.
                        val network = connectivity.allNetworks.firstOrNull { candidate ->
                            connectivity.getNetworkCapabilities(candidate)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                        } ?: error("未检测到已建立的 VPN 网络")
                        val connection = (network.openConnection(URL("https://cp.cloudflare.com/generate_204")) as HttpURLConnection).apply {
                            connectTimeout = 8_000
                            readTimeout = 8_000
                            instanceFollowRedirects = false
                        }
                        try {
                            val code = connection.responseCode
                            // Any 2xx or 3xx counts as success; redirects are not followed, so a
                            // 3xx is judged as it stands.
                            require(code in 200..399) { "VPN 网络不可用（HTTP ${connection.responseCode}）" }
                        } finally {
                            connection.disconnect()
                        }
                    }.exceptionOrNull()
                }
                if (failure == null) {
                    // Only a success after earlier failed attempts clears connectionError; a
                    // first-attempt success leaves it untouched.
                    if (attempt > 0) connectionError = null
                    return@launch
                }
                lastFailure = failure
                // No delay follows the last attempt, so with 3 attempts there are at most two
                // 1.5-second waits, plus up to two 8-second timeouts per attempt.
                if (attempt + 1 < CONNECTION_CHECK_ATTEMPTS) delay(CONNECTION_CHECK_DELAY_MS)
            }
            // State is rechecked after the loop because it may have changed during the last
            // request.
            if (lastFailure != null && status == ConnectionStatus.Connected && connectionEpoch == epoch) {
                // Reports the failure but keeps the tunnel up.
                connectionError = "节点暂时无法出站：${lastFailure?.message ?: "网络不可用"}，请尝试切换节点"
            }
        }
    }

    private fun recordConnection(event: String) {
        // Records only the time of day, in the default locale's format.
        val timestamp = DateFormat.getTimeInstance().format(Date())
        history.add(0, "$timestamp  $event")
        // Inserting at the front and trimming the tail drops the oldest entry once there are more
        // than 20.
        if (history.size > 20) history.removeAt(history.lastIndex)
    }

    /**
     * Every shown caller runs this just before SingBoxVpnService.connect.
     */
    fun markConnecting() {
        // Advancing the epoch makes results of earlier checks and speed tests stale.
        connectionEpoch++
        status = ConnectionStatus.Connecting
        connectionError = null
    }

    /**
     * Tears down locally without waiting for the service; a later updateServiceState(false) logs
     * nothing, because status is already Disconnected.
     */
    private fun disconnectForStateChange() {
        speedTestJob?.cancel()
        connectionEpoch++
        status = ConnectionStatus.Disconnected
        SingBoxVpnService.disconnect(context)
    }

    /**
     * Replaces the running tunnel with one for the current node and mode; without VPN permission
     * it tears down instead, because this path shows no consent prompt.
     */
    private fun reconnectSelectedTunnel() {
        val node = selectedNode
        if (node == null) {
            disconnectForStateChange()
            return
        }
        if (VpnService.prepare(context) != null) {
            disconnectForStateChange()
            connectionError = "需要允许 QUANENOR 添加 VPN 配置后才能连接。"
            return
        }
        runCatching { SingBoxConfigBuilder.fromNode(node, proxyMode.label) }
            .onSuccess { config ->
                markConnecting()
                SingBoxVpnService.connect(context, config)
            }
            .onFailure { error ->
                disconnectForStateChange()
                connectionError = error.message ?: "节点配置无效"
            }
    }

    // Measures latency and download throughput through the active VPN tunnel
    // without storing the response on disk.
    fun testSpeed() {
        // Guards against overlapping tests.
        if (isTestingSpeed) return
        if (status != ConnectionStatus.Connected) {
            latency = "连接 VPN 后即可测速"
            return
        }
        isTestingSpeed = true
        latency = null
        // Captured so a result is discarded if the session changes while the test runs.
        val epoch = connectionEpoch
        speedTestJob = viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    runCatching {
                        val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
                        val network = connectivity.allNetworks.firstOrNull { candidate ->
                            connectivity.getNetworkCapabilities(candidate)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                        } ?: error("未检测到已建立的 VPN 网络")

                        // The measured latency covers connection setup and the full request
                        // through the tunnel, not just a network round trip.
                        val startedAt = System.nanoTime()
                        val latencyConnection = (network.openConnection(URL("https://cp.cloudflare.com/generate_204")) as HttpURLConnection).apply {
                            connectTimeout = 8_000
                            readTimeout = 8_000
                            instanceFollowRedirects = false
                        }
                        val responseCode = try {
                            latencyConnection.responseCode
                        } finally {
                            latencyConnection.disconnect()
                        }
                        require(responseCode in 200..399) { "测速服务器返回 HTTP $responseCode" }
                        // Coerced to at least 1 so a very fast reply never shows 0 ms.
                        val latencyMillis = ((System.nanoTime() - startedAt) / 1_000_000).coerceAtLeast(1)

                        // Caps the download at 5,000,000 bytes so a test uses bounded data.
                        val maximumBytes = 5_000_000L
                        val downloadConnection = (network.openConnection(URL("https://speed.cloudflare.com/__down?bytes=$maximumBytes")) as HttpURLConnection).apply {
                            connectTimeout = 10_000
                            readTimeout = 15_000
                        }
                        try {
                            val downloadCode = downloadConnection.responseCode
                            require(downloadCode in 200..299) { "下载测速服务器返回 HTTP $downloadCode" }
                            // The timer starts after the response headers arrive, so throughput
                            // excludes connection setup.
                            val downloadStartedAt = System.nanoTime()
                            val downloaded = downloadConnection.inputStream.use { input ->
                                val buffer = ByteArray(16 * 1024)
                                var total = 0L
                                // Stops at the cap or at end of stream; because a read can return
                                // up to 16 KB, the total may pass the cap by less than one buffer.
                                while (total < maximumBytes) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    total += read
                                }
                                total
                            }
                            require(downloaded > 0) { "测速服务器未返回数据" }
                            // The 0.1-second floor avoids dividing by a near-zero duration.
                            val downloadSeconds = ((System.nanoTime() - downloadStartedAt) / 1_000_000_000.0)
                                .coerceAtLeast(0.1)
                            // E.g. 5,000,000 bytes in 2 seconds is 40,000,000 bits / 2 / 1,000,000
                            // = 20.0 Mbps.
                            val megabits = downloaded * 8.0 / downloadSeconds / 1_000_000.0
                            "测速结果  $latencyMillis ms · %.1f Mbps".format(megabits)
                        } finally {
                            downloadConnection.disconnect()
                        }
                    }.getOrElse { error -> "测速失败：${error.message ?: "网络不可用"}" }
                }
                // A result that arrives after a disconnect or a new connection is dropped.
                if (status == ConnectionStatus.Connected && connectionEpoch == epoch) {
                    latency = result
                }
            } finally {
                // Reset the flag after completion, failure or cancellation.
                isTestingSpeed = false
            }
        }
    }

    /**
     * Uses decimal units, e.g. 1,536 bytes per second shows as "1.5 KB/s" and 999 as "999 B/s".
     */
    private fun formatSpeed(bytesPerSecond: Long): String = when {
        bytesPerSecond >= 1_000_000L -> "%.1f MB/s".format(bytesPerSecond / 1_000_000.0)
        bytesPerSecond >= 1_000L -> "%.1f KB/s".format(bytesPerSecond / 1_000.0)
        else -> "$bytesPerSecond B/s"
    }

    /**
     * Matches the lowercased node name against keyword lists in order, so a name mentioning two
     * regions gets the earlier one; a name that matches nothing gets the generic region and the
     * globe flag.
     */
    private fun locationForName(name: String): Pair<String, String> {
        val normalized = name.lowercase()
        val known = listOf(
            listOf("中国香港", "香港", "hong kong", "🇭🇰", " hk ") to ("中国香港" to "🇭🇰"),
            listOf("中国澳门", "澳门", "macao", "macau", "🇲🇴") to ("中国澳门" to "🇲🇴"),
            listOf("中国台湾", "台湾", "taiwan", "🇹🇼") to ("中国台湾" to "🇹🇼"),
            listOf("日本", "japan", "tokyo", "🇯🇵") to ("日本" to "🇯🇵"),
            listOf("新加坡", "singapore", "🇸🇬") to ("新加坡" to "🇸🇬"),
            listOf("美国", "united states", "🇺🇸") to ("美国" to "🇺🇸"),
            listOf("马来西亚", "malaysia", "kuala lumpur", "🇲🇾") to ("马来西亚" to "🇲🇾"),
            listOf("英国", "united kingdom", "🇬🇧") to ("英国" to "🇬🇧"),
            listOf("韩国", "south korea", "🇰🇷") to ("韩国" to "🇰🇷"),
            listOf("德国", "germany", "🇩🇪") to ("德国" to "🇩🇪"),
        ).firstOrNull { (needles, _) -> needles.any { normalized.contains(it.trim()) } }
        return (known?.second ?: ("其他地区" to "🌐"))
    }

    /**
     * The connectivity check makes three attempts, spaced 1.5 seconds apart.
     */
    private companion object {
        const val CONNECTION_CHECK_ATTEMPTS = 3
        const val CONNECTION_CHECK_DELAY_MS = 1_500L
    }
}
