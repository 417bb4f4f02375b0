/*
 * Tests of signing in and up (jobs 1, 2, 3, 4 and 16 of JOBS.md) through MainActivity as a person
 * uses it, then AuthViewModel's checks: the sign-in and sign-up input errors and the panel's
 * registration settings (closed, captcha, not loaded).
 */
package com.quanenor.vpn

import android.app.Application
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.panel.PanelServer

/**
 * Matches the email AppDriver.signIn types by default, so signIn(DEMO) and signIn() sign in to the
 * same account.
 */
private const val DEMO = "demo@quanenor.example"
/**
 * The password AppDriver.signIn types. The error tests use shorter or different values against it.
 */
private const val PASSWORD = "quanenor2026"
/**
 * The text beside the terms checkbox. The text itself has no click action, so click(TERMS) falls
 * back to AppDriver.click's toggleable-sibling matcher and ticks the box.
 */
private const val TERMS = "我已阅读并同意《服务条款》和《隐私政策》"

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsSignInPage() {
        val app = AppDriver(compose)
        app.start()
        assertTrue(app.sees("QUANENOR"))
        assertTrue(app.sees("欢迎回来"))
        // The 登录 chip and the 登录 button.
        assertEquals(2, compose.onAllNodes(hasClickAction() and hasText("登录")).fetchSemanticsNodes().size)
        compose.onNode(hasClickAction() and hasText("注册")).assertExists()
        compose.onNode(hasSetTextAction() and hasText("邮箱")).assertExists()
        compose.onNode(hasSetTextAction() and hasText("密码")).assertExists()
        // Same matcher as AppDriver.click's fallback, so this checks that click(TERMS) has a
        // target.
        compose.onNode(isToggleable() and hasAnySibling(hasText(TERMS))).assertExists()
    }

    @Test
    fun signInByEmail() {
        val app = AppDriver(compose)
        app.start()
        app.signIn(DEMO)
        assertTrue(app.waitFor("个人中心"))
        assertTrue(app.sees("首页") && app.sees("邀请") && app.sees("设置"))
        app.click("个人中心")
        assertTrue(app.waitFor("已同步 5 个节点"))
        // The session is saved: the next start is signed in.
        app.restart()
        // No waitFor here: AppDriver.restart already settles after the new activity starts, so a
        // saved session must show at once.
        assertTrue(app.sees("个人中心"))
        assertFalse(app.sees("欢迎回来"))
    }

    @Test
    fun signInByPhone() {
        val app = AppDriver(compose)
        app.start()
        // AppDriver.click indexes the last match and fails when nothing matches, so the 手机 chip is
        // awaited first.
        assertTrue(app.waitFor("手机"))
        app.click("手机")
        // Unlike signInErrors' 13800000000, this number carries the country code the phone check
        // requires.
        app.type("手机号", "+8613800000000")
        app.type("密码", PASSWORD)
        app.click(TERMS)
        app.click("登录")
        assertTrue(app.waitFor("个人中心"))
        app.click("个人中心")
        assertTrue(app.waitFor("phone@quanenor.example"))
    }

    @Test
    fun signUp() {
        val email = "new@quanenor.example"
        val app = AppDriver(compose)
        app.start()
        app.click("注册")
        assertTrue(app.waitFor("确认密码"))
        assertTrue(app.sees("邀请码（选填）"))
        app.type("邮箱", email)
        app.type("密码", PASSWORD)
        app.type("确认密码", PASSWORD)
        // The panel records the code it sends in emailCodes, keyed by email. getValue throws if no
        // code was sent to this address.
        app.click("发送验证码")
        assertTrue(app.waitFor("验证码已发送，请查看邮箱"))
        app.click("好")
        // Using the code the panel recorded proves the app sent this address to the panel.
        app.type("邮箱验证码", PanelServer.emailCodes.getValue(email))
        app.click(TERMS)
        app.click("注册")
        assertTrue(app.waitFor("个人中心"))
        assertNotNull(PanelServer.account(email))
    }

    @Test
    fun expiredSessionSignsOut() {
        val app = AppDriver(compose)
        app.start()
        app.signIn(DEMO)
        assertTrue(app.waitFor("香港 01"))
        // Clearing the panel's sessions makes the app's saved session unknown there. The next
        // request, made on opening 个人中心, must sign the user out.
        PanelServer.sessions.clear()
        app.click("个人中心")
        assertTrue(app.waitFor("登录已过期，请重新登录"))
        assertTrue(app.sees("欢迎回来"))
    }

    @Test
    fun signInErrors() {
        val app = AppDriver(compose)
        app.start()
        // Each attempt replaces both fields rather than appending, then closes the error dialog
        // with 好. The calls below are ordered so that each one fixes the previous error and trips
        // exactly one new check.
        fun attempt(email: String, password: String, expected: String) {
            app.type("邮箱", email)
            app.type("密码", password)
            app.click("登录")
            assertTrue(expected, app.waitFor(expected))
            app.click("好")
        }
        // Checks run in order: email format, then password length (7 characters), then terms, then
        // the panel's own answer.
        attempt("demo.quanenor.example", PASSWORD, "请输入有效的邮箱地址")
        attempt(DEMO, "1234567", "密码至少需要 8 位")
        attempt(DEMO, PASSWORD, "请先阅读并同意服务条款和隐私政策")
        // The box stays ticked for the remaining attempts, so the wrong password reaches the
        // panel.
        app.click(TERMS)
        attempt(DEMO, "wrongpass1", "邮箱或密码错误")
        app.click("手机")
        app.type("手机号", "13800000000")
        app.click("登录")
        assertTrue(app.waitFor("请输入含国家区号的手机号，例如 +8613800000000"))
        assertFalse(app.sees("个人中心"))
    }

    @Test
    fun signUpErrors() {
        val app = AppDriver(compose)
        // Set before start, so the registration settings the app reads already demand an invite
        // code.
        PanelServer.registration.inviteForce = true
        app.start()
        app.click("注册")
        assertTrue(app.waitFor("确认密码"))
        fun attempt(expected: String) {
            // Two nodes show 注册. AppDriver.click picks the last one, the page's submit button
            // rather than the chip.
            app.click("注册")
            assertTrue(expected, app.waitFor(expected))
            app.click("好")
        }
        app.type("邮箱", "new@quanenor.example")
        app.type("密码", PASSWORD)
        // This differs from PASSWORD, so only the mismatch check fails.
        app.type("确认密码", "quanenor2025")
        attempt("两次输入的密码不一致")
        app.type("确认密码", PASSWORD)
        attempt("请输入邮箱验证码")
        app.type("邮箱验证码", "123456")
        attempt("请输入邀请码")
    }

    @Test
    fun registrationSettings() {
        val app = AppDriver(compose)
        PanelServer.registration.closed = true
        app.start()
        app.click("注册")
        assertTrue(app.waitFor("服务暂未开放新用户注册。"))
        assertFalse(app.sees("确认密码"))

        PanelServer.registration.closed = false
        PanelServer.registration.captcha = true
        // Leaving and re-entering 注册 makes the page show the changed settings.
        app.click("登录")
        app.click("注册")
        assertTrue(app.waitFor("前往 quanenor"))
        assertFalse(app.sees("确认密码"))
        app.click("前往 quanenor")
        // The captcha case opens the panel's register page outside the app as a started activity.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals("https://panel.example/#/register", opened?.dataString)

        PanelServer.registration.captcha = false
        // With the panel down the settings can't be read. After it restarts, 重试 loads them and
        // shows the full form.
        PanelServer.stop()
        app.click("登录")
        app.click("注册")
        assertTrue(app.waitFor("无法读取注册设置，请检查网络后重试。"))
        PanelServer.start()
        app.click("重试")
        assertTrue(app.waitFor("确认密码"))
    }
}
