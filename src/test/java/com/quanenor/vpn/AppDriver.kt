/*
 * Drives MainActivity under Robolectric as a person and the device would: it starts the stand-in
 * panel, launches the activity, hands the services the intents the app starts (one instance each,
 * destroyed when it stops itself), answers the system's consent screens and permission prompts
 * with `answer` ("ok" or "cancel"), and runs the start's steps (type, click, wait, link, restart).
 * Used by Launch and by the tests.
 */
package com.quanenor.vpn

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quanenor.vpn.app.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import stubs.panel.PanelServer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

class AppDriver(private val compose: ComposeTestRule, var answer: String = "ok") {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var activity: ActivityController<MainActivity>? = null
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    /** Every intent the app started a service with, in order. */
    val started = mutableListOf<Intent>()
    private var startId = 0
    private val lastStart = mutableMapOf<Class<*>, Int>()
    private var answeredPermission: ShadowActivity.PermissionsRequest? = null

    init {
        // Compose keeps the first test's Choreographer in its static main dispatcher, while Robolectric
        // gives each test a new one with a reset clock; a stale one can keep Compose from ever idling
        // (robolectric#7055). Hand it this test's.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(main, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(main.frameClock, "choreographer", Choreographer.getInstance())
        PanelServer.start()
        PanelServer.reset()
    }

    fun start(intent: Intent? = null) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    fun restart() {
        activity?.pause()?.stop()?.destroy()
        start()
    }

    fun link(uri: String) {
        activity!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        settle()
    }

    fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        settle()
    }

    /** Clicks the last control showing the text or description (a dialog's over the page); a checkbox is found by the text beside it. */
    fun click(text: String) {
        val control = hasClickAction() and (hasText(text) or hasContentDescription(text))
        val target = if (compose.onAllNodes(control).fetchSemanticsNodes().isNotEmpty()) control else isToggleable() and hasAnySibling(hasText(text))
        compose.onAllNodes(target).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        settle()
    }

    /** Signs in on the sign-in page as a person would: email, password, the terms box and 登录. */
    fun signIn(email: String = "demo@quanenor.example") {
        type("邮箱", email)
        type("密码", "quanenor2026")
        click("我已阅读并同意《服务条款》和《隐私政策》")
        click("登录")
    }

    fun sees(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Lets the app, its background work and the device run until the condition holds or the time is up. */
    fun waitUntil(seconds: Double = 10.0, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (!condition() && System.nanoTime() < end) settle(0.05)
        return condition()
    }

    fun waitFor(text: String, seconds: Double = 10.0) = waitUntil(seconds) { sees(text) }

    fun settle(seconds: Double = 0.2) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            playDevice()
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        } while (System.nanoTime() < end)
        compose.waitForIdle()
    }

    fun step(step: String) {
        val (verb, rest) = step.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "type" -> type(rest.substringBefore('='), rest.substringAfter('='))
            "click" -> click(rest)
            "wait" -> settle(rest.toDouble())
            "link" -> link(rest)
            "restart" -> restart()
            else -> error("unknown step: $step")
        }
    }

    /** The visible texts of each window (the activity, then any dialog). */
    fun windows(): List<List<String>> = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().map(::texts)

    private fun texts(node: SemanticsNode): List<String> = buildList {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { add("text: ${it.text}") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { add("field: '${it.text}'") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("desc: $it") }
    } + node.children.flatMap(::texts)

    private fun playDevice() {
        val ok = answer == "ok"
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            started += intent
            val type = Class.forName(intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(type) { Robolectric.buildService(type as Class<Service>, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
            lastStart[type] = startId
        }
        // As on Android, stopSelfResult(id) stops a service only when id is its newest start.
        services.entries.removeIf { (type, controller) ->
            shadowOf(controller.get()).let { it.isStoppedBySelf && it.stopSelfResultId in setOf(0, lastStart[type]) }.also { if (it) controller.destroy() }
        }
        val current = activity?.get() ?: return
        val shadow = shadowOf(current)
        // A permission prompt is answered below, through onRequestPermissionsResult.
        shadow.nextStartedActivityForResult?.takeIf { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }?.let { request ->
            // The VPN consent, once given, is held from then on.
            if (ok && VpnService.prepare(app)?.filterEquals(request.intent) == true) ShadowVpnService.setPrepareResult(null)
            // A granted screen capture carries the system's projection token, as Android's consent dialog returns it.
            val data = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder()) })
            shadow.receiveResult(request.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (ok) data else null)
        }
        shadow.lastRequestedPermission?.takeIf { it !== answeredPermission }?.let { request ->
            answeredPermission = request
            if (ok) shadowOf(app).grantPermissions(*request.requestedPermissions)
            val result = if (ok) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        }
    }
}
