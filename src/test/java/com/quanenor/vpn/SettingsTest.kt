/*
 * Tests of the settings and remote-assistance jobs (14, 15 of JOBS.md): each signs in as the seeded
 * demo account through MainActivity and works the 设置 tab. The stand-in panel's admin path raises
 * the assistance requests; its device records show which answers the app sent.
 */
package com.quanenor.vpn

import android.Manifest
import android.app.Application
import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.quanenor.vpn.data.repositories.PreferencesRepository
import com.quanenor.vpn.features.settings.ScreenSharingService
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.panel.Device
import stubs.panel.PanelServer

// Wider than 320dp, a dialog holding a text field never lets Compose idle under Robolectric (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<Application>()

    private fun signedIn() = AppDriver(compose).apply {
        start()
        signIn()
        assertTrue(waitFor("设置"))
        click("设置")
    }

    /** Turns device management on and returns the device the panel registered. */
    private fun AppDriver.registered(): Device {
        click("设备管理")
        click("同意并登记")
        assertTrue(waitFor("设备已登记。管理员发起协助时，此应用会提示你确认。"))
        return PanelServer.devices.values.single()
    }

    /** Raises a request through the panel's admin path and waits for the app's dialog. */
    private fun AppDriver.request(): Long {
        URL("https://panel.example/__admin/assist?device_id=${PanelServer.devices.keys.single()}").readText()
        assertTrue(waitFor("远程协助请求"))
        return PanelServer.devices.values.single().session
    }

    private fun AppDriver.answered(device: Device, answer: Pair<Long, Boolean>) =
        assertTrue(waitUntil { device.answers.lastOrNull() == answer && !sees("远程协助请求") })

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun appearanceIsKeptAndRefreshSyncs() {
        val app = signedIn()
        app.click("外观设置")
        app.click("深色")
        app.click("完成")
        assertEquals("Dark", PreferencesRepository(application).appearance)
        app.restart()
        assertTrue(app.waitFor("设置"))
        app.click("设置")
        compose.onNode(hasClickAction() and hasText("外观设置") and hasText("深色")).assertExists()
        val root = (compose.onAllNodes(isRoot())[0].fetchSemanticsNode().root as ViewRootForTest).view.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // The page's edge shows the theme's background: dark, not the light 0xF4F7F8.
        assertTrue(Color.red(bitmap.getPixel(2, root.height / 2)) < 0x40)
        PanelServer.account("demo@quanenor.example")!!.nodes.removeAt(0)
        app.click("刷新订阅")
        assertTrue(app.waitFor("已同步 4 个节点"))
    }

    @Test
    fun remoteAssistance() {
        val app = signedIn()
        val device = app.registered()
        val session = app.request()
        app.click("同意协助")
        app.answered(device, session to true)
        assertTrue(app.waitUntil { ScreenSharingService::class.java in app.services })
        app.settle(0.5)
        val sharing = app.services[ScreenSharingService::class.java]!!.get()
        assertFalse(shadowOf(sharing).isStoppedBySelf)
        val notification = shadowOf(sharing).lastForegroundNotification
        assertEquals("正在共享屏幕。共享期间设备会显示通知并可随时停止", notification.extras.getString(Notification.EXTRA_TEXT))
        app.click("设备管理")
        assertTrue(app.waitFor("此设备已停止接受新的协助请求"))
    }

    @Test
    fun assistanceRejections() {
        val app = signedIn()
        val device = app.registered()
        val refused = app.request()
        app.click("拒绝")
        app.answered(device, refused to false)
        app.answer = "cancel"
        val permissionRefused = app.request()
        app.click("同意协助")
        app.answered(device, permissionRefused to false)
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val consentRefused = app.request()
        app.click("同意协助")
        app.answered(device, consentRefused to false)
        assertFalse(ScreenSharingService::class.java in app.services)
    }
}
