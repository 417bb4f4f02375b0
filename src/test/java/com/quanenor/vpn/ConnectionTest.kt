/*
 * Tests of connecting (jobs 7, 8, 9, 10 and 17 of JOBS.md): each job once through MainActivity as a
 * person uses Home, then the rules under it: the remembered node, a reconnect without consent, stale
 * speed-test results, and the service's ticket order.
 */
package com.quanenor.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.TrafficStats
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quanenor.vpn.data.repositories.PreferencesRepository
import com.quanenor.vpn.data.repositories.SubscriptionNode
import com.quanenor.vpn.domain.model.ServerLocation
import com.quanenor.vpn.domain.repositories.ServerRepository
import com.quanenor.vpn.features.home.viewmodels.ConnectionStatus
import com.quanenor.vpn.features.home.viewmodels.HomeViewModel
import com.quanenor.vpn.features.vpn.SingBoxConfigBuilder
import com.quanenor.vpn.features.vpn.SingBoxVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import stubs.panel.PanelServer

/** Per-UID byte counters a test can move: Robolectric's own TrafficStats shadow always answers -1. */
@Implements(TrafficStats::class)
class ShadowUidTrafficStats : ShadowTrafficStats() {
    /**
     * Shared by every test that installs this shadow. Set them before signing in, because each
     * read returns them unchanged.
     */
    companion object {
        var rx = 0L
        var tx = 0L

        /**
         * The uid argument is ignored, so every uid, the app's included, reports the same
         * counters.
         */
        @JvmStatic @Implementation(methodName = "getUidRxBytes")
        fun uidRxBytes(uid: Int): Long = rx

        @JvmStatic @Implementation(methodName = "getUidTxBytes")
        fun uidTxBytes(uid: Int): Long = tx
    }
}

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Only signIn sets this. Tests that drive a service or view model directly leave it unset,
     * hence the isInitialized check below.
     */
    private lateinit var app: AppDriver

    @After
    fun closeTunnel() {
        // Destroys any service AppDriver still holds, so a tunnel left up cannot outlive its test.
        if (::app.isInitialized) app.services.values.forEach { it.destroy() }
    }

    /** Signs in as demo through the sign-in page; `panel` changes the stand-in panel first. */
    private fun signIn(panel: () -> Unit = {}) {
        app = AppDriver(compose)
        panel()
        app.start()
        app.signIn()
        assertTrue(app.waitFor("首页"))
        app.settle(1.0)
    }

    private fun connect() {
        app.click("点击连接")
        assertTrue(app.waitFor("已连接"))
    }

    /** Home shows 未连接, the service has stopped itself and the tunnel is gone. */
    private fun awaitStopped() {
        assertTrue(app.waitFor("未连接"))
        // AppDriver drops a service only after it stops itself with its newest start id, so
        // absence means the service really stopped.
        assertTrue(app.waitUntil { SingBoxVpnService::class.java !in app.services })
        assertFalse(vpnUp())
    }

    private val connectivity get() = context.getSystemService(ConnectivityManager::class.java)

    /**
     * A network counts as VPN only when its capabilities exist and include TRANSPORT_VPN.
     */
    private fun vpnNetworks() = connectivity.allNetworks.filter { connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }

    private fun vpnUp() = vpnNetworks().isNotEmpty()

    /**
     * Reads the config of the newest connect intent. last throws if no connect was ever started,
     * and !! requires the config extra.
     */
    private fun lastConfig() = JSONObject(app.started.last { it.action == SingBoxVpnService.ACTION_CONNECT }.getStringExtra("config")!!)

    /** The error dialog (title 连接, button 完成) shows `message`; 完成 closes it. */
    private fun assertError(message: String) {
        assertTrue(app.waitFor(message))
        // The last window is the topmost one, the dialog. containsAll ignores order and any other
        // texts.
        assertTrue(app.windows().last().containsAll(listOf("text: 连接", "text: $message", "text: 完成")))
        app.click("完成")
        assertFalse(app.sees(message))
    }

    /**
     * getValue throws if the tunnel service is not currently running.
     */
    private fun service() = app.services.getValue(SingBoxVpnService::class.java).get() as SingBoxVpnService

    @Test
    fun job7ConnectAndDisconnect() {
        signIn()
        // With cancel, AppDriver answers the VPN consent screen with RESULT_CANCELED and leaves
        // consent unheld.
        app.answer = "cancel"
        app.click("点击连接")
        assertError("需要允许 QUANENOR 添加 VPN 配置后才能连接。")
        assertTrue(app.sees("未连接"))
        // With ok, AppDriver grants consent and clears the prepare result, so later connects need
        // no consent screen.
        app.answer = "ok"
        connect()
        assertTrue(vpnUp())
        app.click("断开连接")
        awaitStopped()
        // A tun that also has an IPv6 address takes IPv6 traffic into the tunnel as well.
        val config = lastConfig().apply { getJSONArray("inbounds").getJSONObject(0).getJSONArray("address").put("fdfe:dcba:9876::1/126") }
        // Starts the tunnel directly with the edited config, bypassing Home.
        SingBoxVpnService.connect(context, config.toString())
        assertTrue(app.waitFor("已连接"))
        val routes = vpnNetworks().flatMap { connectivity.getLinkProperties(it)!!.routes }.map { it.destination }
        // Exactly two default routes, IPv4 then IPv6, show that both families go into the tunnel.
        assertEquals(listOf("0.0.0.0", "::").map { IpPrefix(InetAddress.getByName(it), 0) }, routes)
    }

    @Test
    fun job7RejectedOrMissingNode() {
        // Runs after AppDriver's init has reset the panel and before start, so the first sync sees
        // only this rejected node.
        signIn { PanelServer.account(DEMO)!!.nodes.apply { clear(); add("vless://id@bad.example:443?encryption=aes#bad") } }
        app.click("点击连接")
        assertError("当前内核不支持此 VLESS 加密方式")
        PanelServer.account(DEMO)!!.nodes.clear()
        app.restart()
        assertTrue(app.waitFor("未选择节点"))
        app.click("点击连接")
        assertError("请先登录并同步账户可用节点")
        // Neither the rejected node nor the missing one ever started a service.
        assertTrue(app.started.isEmpty())
    }

    @Test
    fun job8NodeAndModeReconnect() {
        signIn()
        app.click("选择节点")
        assertTrue(app.sees("VMESS · 日本"))
        app.click("关闭")
        app.click("代理模式")
        assertTrue(app.windows().last().containsAll(listOf("text: 代理模式", "text: 规则", "text: 全局", "text: 直连")))
        app.click("关闭")
        connect()
        // Counting connect intents shows that each change starts exactly one new connect: 1 after
        // connecting, 2 after 直连, 3 after switching node.
        val connects = { app.started.count { it.action == SingBoxVpnService.ACTION_CONNECT } }
        assertEquals(1, connects())
        app.click("代理模式")
        app.click("直连")
        assertTrue(app.waitFor("已连接"))
        assertEquals(2, connects())
        // Direct mode routes both traffic and DNS to their direct targets.
        assertEquals("direct", lastConfig().getJSONObject("route").getString("final"))
        assertEquals("direct-dns", lastConfig().getJSONObject("dns").getString("final"))
        app.click("选择节点")
        app.click("🇯🇵  日本 01")
        assertTrue(app.waitFor("已连接"))
        assertEquals(3, connects())
        assertEquals("jp1.quanenor.example", lastConfig().getJSONArray("outbounds").getJSONObject(0).getString("server"))
        assertTrue(vpnUp())
    }

    @Test
    fun job9AutoConnectOnStart() {
        signIn()
        app.click("个人中心")
        app.click("启动时自动连接")
        assertTrue(app.sees("已开启"))
        app.settle(1.0)
        // Turning auto-connect on does not connect at once; only the next start does.
        assertTrue(app.started.isEmpty())
        // Consent is already held, so the restart can connect without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        app.restart()
        assertTrue(app.waitFor("已连接"))
        assertTrue(vpnUp())
    }

    @Test
    @Config(shadows = [ShadowUidTrafficStats::class])
    fun job10TrafficSpeedTestAndEgress() {
        // Baseline counters before the connection. Readings below are measured against them.
        ShadowUidTrafficStats.rx = 1_000_000
        ShadowUidTrafficStats.tx = 1_000_000
        signIn()
        app.click("测速")
        assertTrue(app.sees("连接 VPN 后即可测速"))
        connect()
        // Deltas of 2,500,000 received bytes and 1,500 sent bytes over the baseline show as 2.5
        // MB/s and 1.5 KB/s.
        ShadowUidTrafficStats.rx = 3_500_000
        ShadowUidTrafficStats.tx = 1_001_500
        assertTrue(app.waitFor("2.5 MB/s"))
        assertTrue(app.sees("1.5 KB/s"))
        app.click("测速")
        assertTrue(app.waitFor("测速结果"))
        // The result line holds an integer latency in ms and a speed with one decimal in Mbps.
        val result = Regex("text: 测速结果  \\d+ ms · \\d+\\.\\d Mbps")
        assertTrue(app.windows().flatten().any(result::matches))
        assertFalse(app.sees("节点暂时无法出站"))
        app.click("断开连接")
        awaitStopped()
        // With the panel down, the connection still comes up but its egress check fails. The
        // longer wait covers that check.
        PanelServer.stop()
        connect()
        assertTrue(app.waitFor("节点暂时无法出站：", 20.0))
        assertTrue(app.sees("已连接"))
    }

    @Test
    fun job17StopFromOutsideAndFailedStarts() {
        signIn()
        connect()
        service().onRevoke()
        awaitStopped()
        connect()
        service().serviceStop()
        awaitStopped()
        // Consent withdrawn after Home checked it and before the service opens the tun.
        compose.onNode(hasContentDescription("点击连接")).performClick()
        ShadowVpnService.setPrepareResult(Intent())
        assertError("缺少系统 VPN 授权")
        assertTrue(app.sees("未连接"))
        // An error broadcast without details shows the generic start-failure message.
        context.sendBroadcast(Intent(SingBoxVpnService.ACTION_ERROR).setPackage(context.packageName))
        assertError("VPN 启动失败")
        // A connect with no config fails, after entering the foreground as startForegroundService asks.
        val empty = Robolectric.buildService(SingBoxVpnService::class.java).create()
        empty.withIntent(Intent(context, SingBoxVpnService::class.java).setAction(SingBoxVpnService.ACTION_CONNECT)).startCommand(0, 1)
        assertError("节点配置为空")
        assertTrue(app.waitUntil { shadowOf(empty.get()).isStoppedBySelf })
        // A nonzero foreground notification id shows the service entered the foreground before
        // failing.
        assertTrue(shadowOf(empty.get()).lastForegroundNotificationId != 0)
        empty.destroy()
    }

    @Test
    fun selectedNodeSurvivesResyncAndRestart() {
        signIn()
        assertTrue(app.sees("🇭🇰  香港 01"))
        app.click("选择节点")
        app.click("🇯🇵  日本 01")
        app.restart()
        app.settle(1.0)
        assertTrue(app.sees("🇯🇵  日本 01"))
        // The remembered node is gone from the panel: the first node is selected.
        PanelServer.account(DEMO)!!.nodes.removeAt(1)
        app.restart()
        assertTrue(app.waitFor("🇭🇰  香港 01"))
    }

    @Test
    fun changeWhileConnectedWithoutConsentTearsDown() {
        signIn()
        connect()
        // Consent is withdrawn while connected, so the mode change that triggers a reconnect
        // cannot get consent.
        ShadowVpnService.setPrepareResult(Intent())
        app.click("代理模式")
        app.click("全局")
        assertError("需要允许 QUANENOR 添加 VPN 配置后才能连接。")
        // Failing to reconnect, Home disconnects the running tunnel rather than leaving it up.
        assertEquals(SingBoxVpnService.ACTION_DISCONNECT, app.started.last().action)
        awaitStopped()
    }

    @Test
    fun speedTestResultFromOlderConnectionIsDropped() {
        // Registers a connected network with VPN transport, so the view model finds a VPN without
        // any service running.
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val vpn = ShadowNetwork.newInstance(1)
        connectivity.addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true))
        connectivity.setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        // Built directly with an empty server list. Only its connection state and speed test are
        // exercised.
        val home = HomeViewModel(
            object : ServerRepository {
                override fun locations() = emptyList<ServerLocation>()
            },
            PreferencesRepository(context),
            context,
        )
        // The probe host accepts connections and never answers, until it is closed.
        PanelServer.stop()
        // The speed test starts on one connection. markConnecting and a second connected update
        // then begin a newer one before the socket closes and the probe ends.
        ServerSocket(443, 50, InetAddress.getByName("cp.cloudflare.com")).use {
            home.updateServiceState(true)
            home.testSpeed()
            home.markConnecting()
            home.updateServiceState(true)
        }
        // Runs the main looper until the stale probe finishes. Its result must then be discarded.
        while (home.isTestingSpeed) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        assertEquals(ConnectionStatus.Connected, home.status)
        // A null latency shows the older connection's result was dropped, while the newer
        // connection stays Connected.
        assertNull(home.latency)
    }

    @Test
    fun supersededStartChangesNothing() {
        // single() also asserts that the link parses to exactly one node.
        val node = SubscriptionNode.parse("trojan://pass@us1.quanenor.example:443#美国").single()
        val config = SingBoxConfigBuilder.fromNode(node, "规则")
        val service = Robolectric.buildService(SingBoxVpnService::class.java).create()
        ShadowVpnService.setPrepareResult(null)
        service.withIntent(Intent(context, SingBoxVpnService::class.java).setAction(SingBoxVpnService.ACTION_CONNECT).putExtra("config", config)).startCommand(0, 1)
        // Start id 2 arrives before the connect with id 1 has finished, so the disconnect
        // overtakes it.
        service.withIntent(Intent(context, SingBoxVpnService::class.java).setAction(SingBoxVpnService.ACTION_DISCONNECT)).startCommand(0, 2)
        val states = { shadowOf(context as android.app.Application).broadcastIntents.filter { it.action == SingBoxVpnService.ACTION_STATE } }
        val end = System.nanoTime() + 10_000_000_000
        // Polls for up to 10 s without idling the main looper.
        while (states().isEmpty() && System.nanoTime() < end) Thread.sleep(10)
        // Exactly one state broadcast, connected false. The default true makes a missing extra
        // fail too.
        assertEquals(listOf(false), states().map { it.getBooleanExtra("connected", true) })
        assertFalse(SingBoxVpnService.connected)
        // A start overtaken mid-way closes its tun again; Android reports the close on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(vpnUp())
        service.destroy()
    }

    private companion object {
        /**
         * A separate copy of AuthTest's DEMO, because that one is private to its own file.
         */
        const val DEMO = "demo@quanenor.example"
    }
}
