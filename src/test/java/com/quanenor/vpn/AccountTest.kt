/*
 * Tests of the account, phone-binding and invite jobs (11, 12, 13 of JOBS.md): each signs in as the
 * seeded demo account through MainActivity and checks what the user sees on the 个人中心 and 邀请 tabs,
 * then the branches under them (profile refresh, the rows' outside intents, bad binding input).
 */
package com.quanenor.vpn

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.panel.PanelServer

// Wider than 320dp, a dialog holding a text field never lets Compose idle under Robolectric (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val email = "demo@quanenor.example"

    private fun signedIn(tab: String) = AppDriver(compose).apply {
        start()
        signIn()
        assertTrue(waitFor("个人中心"))
        click(tab)
    }

    @Test
    fun accountShowsProfileAndSignsOut() {
        val app = signedIn("个人中心")
        assertTrue(app.waitFor("余额：¥12.34"))
        assertTrue(app.sees(email))
        assertTrue(app.sees("套餐：标准套餐"))
        assertTrue(app.sees("Telegram：未绑定"))
        PanelServer.account(email)!!.telegramId = 42
        app.click("刷新账户资料")
        assertTrue(app.waitFor("Telegram：已绑定"))
        app.click("退出登录")
        assertTrue(app.waitFor("欢迎回来"))
    }

    @Test
    fun accountRowsOpenTheirIntents() {
        val app = signedIn("个人中心")
        app.click("帮助中心")
        val help = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals(Uri.parse("https://panel.example/#/knowledge"), help.data)
        app.click("系统 VPN 设置")
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(application).nextStartedActivity.action)
        shadowOf(application).checkActivities(true)
        app.click("帮助中心")
        assertTrue(app.sees("设备没有可打开此入口的应用"))
    }

    @Test
    fun phoneBinding() {
        val app = signedIn("个人中心")
        assertTrue(app.waitFor("绑定手机号"))
        app.click("绑定手机号")
        // Bad input shows the model's or the panel's message in the dialog.
        app.type("当前账号密码", "quanenor2026")
        app.type("手机号（含国家区号）", "13900000000")
        app.click("发送验证码")
        assertTrue(app.waitFor("请输入含国家区号的手机号，例如 +8613800000000"))
        app.type("当前账号密码", "wrongpassword")
        app.type("手机号（含国家区号）", "+8613900000000")
        app.click("发送验证码")
        assertTrue(app.waitFor("密码错误"))
        app.type("当前账号密码", "quanenor2026")
        app.click("发送验证码")
        assertTrue(app.waitFor("短信验证码"))
        app.type("短信验证码", PanelServer.smsCodes["+8613900000000"]!!)
        app.click("绑定")
        assertTrue(app.waitFor("手机号：已绑定"))
    }

    @Test
    fun invite() {
        val app = signedIn("邀请")
        assertTrue(app.waitFor("3 人"))
        assertTrue(app.sees("¥34.56"))
        assertTrue(app.sees("¥12.00"))
        assertTrue(app.sees("20%"))
        app.click("生成邀请链接")
        assertTrue(app.waitFor("https://panel.example/#/register?code="))
        val link = "https://panel.example/#/register?code=" + PanelServer.account(email)!!.inviteCodes.single()
        assertTrue(app.sees(link))
        compose.onNodeWithContentDescription("邀请链接二维码").assertExists()
        app.click("复制邀请链接")
        val clip = application.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
    }
}
