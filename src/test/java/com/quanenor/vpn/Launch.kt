/*
 * The start: Android starts this app by MainActivity; here Robolectric does. Not a test (its name
 * does not match surefire's *Test pattern): it starts the stand-in panel, launches MainActivity,
 * plays the device, runs the steps of -Dlaunch.steps (`type LABEL=TEXT`, `click TEXT`,
 * `wait SECONDS`, `link URI`, `restart`, separated by ';'), then prints each window's visible texts
 * and writes a PNG per window under target/screenshots/.
 *
 *   mvn -q test -Dtest=Launch -Dlaunch.steps='…' [-Dlaunch.answer=ok|cancel]
 */
package com.quanenor.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val app = AppDriver(compose, System.getProperty("launch.answer") ?: "ok")
        app.start()
        System.getProperty("launch.steps").orEmpty().split(';').filter(String::isNotBlank).forEach(app::step)
        app.settle(1.0)
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
        app.windows().forEachIndexed { i, texts ->
            println("=== window $i: visible texts ===")
            texts.forEach { println("  $it") }
            // compose-ui-test's captureToImage() hangs under Robolectric: draw the window's root view.
            val root = (roots[i].fetchSemanticsNode().root as ViewRootForTest).view.rootView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            val file = File("target/screenshots/window$i.png").absoluteFile.apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $file (${bitmap.width}x${bitmap.height})")
        }
    }
}
