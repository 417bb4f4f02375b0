/*
 * Tests of the subscription (jobs 5 and 6 of JOBS.md) through MainActivity as a person uses it,
 * then SubscriptionViewModel's plan rules and cache, and XboardRepository's rules called directly
 * (https only, the flag rewrite, redirects, the size cap, session expiry).
 */
package com.quanenor.vpn

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.quanenor.vpn.data.repositories.XboardRepository
import com.quanenor.vpn.data.repositories.XboardRequestException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.panel.PanelServer

private const val DEMO = "demo@quanenor.example"
private const val PASSWORD = "quanenor2026"
private const val PANEL = "https://panel.example"

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Signs in as demo and opens 个人中心 once the subscription has synced. */
    private fun synced() = AppDriver(compose).apply {
        start()
        signIn()
        assertTrue(waitFor("个人中心"))
        click("个人中心")
        assertTrue(waitFor("已同步 5 个节点"))
    }

    @Test
    fun syncAndCachedNodes() {
        val app = synced()
        assertTrue(app.sees("套餐：标准套餐"))
        assertTrue(app.sees("5 个"))
        // The next start shows the cached nodes at once, though the panel cannot be reached.
        PanelServer.stop()
        app.restart()
        assertTrue(app.sees("香港 01"))
        app.click("订阅")
        assertTrue(app.sees("日本 01") && app.sees("德国 01"))
        assertTrue(app.waitFor("订阅同步失败："))
    }

    @Test
    fun unusablePlans() {
        val app = synced()
        val account = PanelServer.account(DEMO)!!
        fun refresh(expected: String) {
            app.click("刷新订阅")
            assertTrue(expected, app.waitFor(expected))
        }
        account.expiredAt = 1
        refresh("套餐已到期")
        assertTrue(app.sees("0 个"))
        account.expiredAt = null
        account.u = account.transferEnable
        refresh("账户流量已用完")
        account.planId = 0
        account.transferEnable = 0
        refresh("账户尚未订阅套餐")
        account.planRefused = true
        refresh("当前套餐已失效或不可用")
    }

    @Test
    fun repositoryRules() {
        PanelServer.start()
        PanelServer.reset()
        val repository = XboardRepository()
        for (url in listOf("http://panel.example", "https://user:pass@panel.example")) {
            val error = assertThrows(IllegalArgumentException::class.java) { XboardRepository.httpsURL(url) }
            assertEquals("请输入有效的 HTTPS 地址", error.message)
        }
        val token = PanelServer.account(DEMO)!!.subscribeToken
        // The panel answers only flag=general; the subscribe_url redirects.
        assertEquals(5, repository.subscription("$PANEL/api/v1/client/subscribe?token=$token&flag=clash").size)
        assertEquals(5, repository.subscription("$PANEL/s/$token").size)
        val tooLarge = assertThrows(IllegalArgumentException::class.java) {
            repository.subscription("https://speed.cloudflare.com/__down?bytes=5000000")
        }
        assertEquals("订阅内容过大", tooLarge.message)

        val login = JSONObject().put("email", DEMO).put("password", PASSWORD)
        val auth = repository.request(PANEL, "passport/auth/login", login).getJSONObject("data").getString("auth_data")
        PanelServer.account(DEMO)!!.planRefused = true
        val refused = assertThrows(XboardRequestException::class.java) { repository.request(PANEL, "user/getSubscribe", token = auth) }
        assertFalse(refused.sessionExpired)
        assertEquals(403, refused.httpCode)
        PanelServer.sessions.clear()
        val expired = assertThrows(XboardRequestException::class.java) { repository.request(PANEL, "user/info", token = auth) }
        assertTrue(expired.sessionExpired)
    }

    @Test
    fun subscriptionPageAndLink() {
        val app = AppDriver(compose)
        app.start(Intent(Intent.ACTION_VIEW, Uri.parse("quanenor://subscribe")))
        assertTrue(app.sees("欢迎回来"))
        app.signIn()
        assertTrue(app.waitFor("订阅管理"))
        assertTrue(app.waitFor("日本 01"))
        // A row selects its node on Home and closes the page.
        app.click("日本 01")
        assertFalse(app.sees("订阅管理"))
        assertTrue(app.sees("日本 01"))
        assertFalse(app.sees("香港 01"))
        app.click("订阅")
        assertTrue(app.sees("订阅管理"))
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as ComponentActivity
        activity.onBackPressedDispatcher.onBackPressed()
        app.settle()
        assertFalse(app.sees("订阅管理"))
        app.click("个人中心")
        app.click("查看可用节点")
        assertTrue(app.sees("订阅管理"))
        assertTrue(app.sees("德国 01"))
    }
}
