package com.quaririo.zhengdian

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavController
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.navigation.Routes
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: launches the app under Robolectric as the launcher does, through the manifest's
 * enabled launcher alias, lets it settle, writes the screen to a PNG and prints the texts on it.
 *
 *     mvn -B -o test -Dtest=StartApp [-Dzhengdian.route=ROUTE] [-Dzhengdian.taps=LABEL,LABEL] [-Dzhengdian.png=FILE]
 *         [-Dzhengdian.qualifiers=+en]
 *
 * `zhengdian.route` opens a route of the app's nav graph as [Routes] writes it (`calendar`,
 * `settings`, `day/EPOCHDAY`, `detail/ID`, `cup_wall/CODE` …) through a navigation deep link;
 * `zhengdian.taps` then taps, in order, the node that shows each label as its text or
 * description. `zhengdian.qualifiers` adds Robolectric qualifiers to the tests' `zh-rCN`: `+en`
 * starts the app in English. The PNG goes to `target/start.png` by default.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w393dp-h852dp")
class StartApp {
    @Before
    fun loadNativeGraphics() = ComposeWindows.loadNativeGraphics()

    @After
    fun releaseFrameClock() = ComposeWindows.release()

    @Test
    fun start() {
        System.getProperty("zhengdian.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        launch(System.getProperty("zhengdian.route")?.takeIf { it.isNotBlank() })
        System.getProperty("zhengdian.taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { label ->
                println("Tap: $label")
                ComposeWindows.click(label)
                settle()
            }
        val png = File(System.getProperty("zhengdian.png") ?: "target/start.png")
        screenshot(png)
        println("Screen written to ${png.absolutePath}")
        println("Texts on screen:")
        ComposeWindows.texts().forEach { println("  $it") }
    }

    companion object {
        /** Starts MainActivity from the launcher's intent, on [route] when given, and lets it settle. */
        @Suppress("UNCHECKED_CAST")
        fun launch(route: String? = null): ActivityController<Activity> {
            // Frames every 16 ms of the looper's clock, as ComposeWindows.host does, so idling
            // ends while an endless animation runs.
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val target = app.packageManager.getActivityInfo(intent.component!!, 0).targetActivity
            println("Launcher entry: ${intent.component!!.className} -> $target")
            if (route != null) deepLink(intent, route)
            val activityClass = Class.forName(target ?: intent.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(activityClass, intent).setup()
            // The journal's first load reads the offline city catalog, which takes seconds.
            val deadline = System.currentTimeMillis() + 30_000
            while (ComposeWindows.texts().isEmpty() && System.currentTimeMillis() < deadline) settle(rounds = 1)
            settle()
            return controller
        }

        /**
         * Points [intent] at [route] as navigation's own deep links do: the ids of the nav graph
         * (NavHost's graph, id 0) and of the route's destination, whose id is its route's hash, and
         * the route's arguments as extras. With CLEAR_TASK beside the launcher's NEW_TASK the nav
         * controller builds the stack in place: the start destination, then the route.
         */
        private fun deepLink(intent: Intent, route: String) {
            val patterns = listOf(
                Routes.FEED, Routes.MAP, Routes.ME, Routes.ADD, Routes.DETAIL, Routes.EDIT, Routes.DAY,
                Routes.CALENDAR, Routes.SETTINGS, Routes.DEVICE_SYNC, Routes.CUP_WALL, Routes.CUP_CODE_DETAIL,
            )
            val argument = Regex("\\{(\\w+)\\}")
            val (pattern, values) = patterns.firstNotNullOf { p ->
                Regex(p.replace(argument, "([^/]+)")).matchEntire(route)?.let { p to it.groupValues.drop(1) }
            }
            val extras = Bundle()
            argument.findAll(pattern).map { it.groupValues[1] }.zip(values.asSequence()).forEach { (name, value) ->
                if (name == "epochDay") extras.putLong(name, value.toLong()) else extras.putString(name, Uri.decode(value))
            }
            intent.putExtra(NavController.KEY_DEEP_LINK_IDS, intArrayOf(0, "android-app://androidx.navigation/$pattern".hashCode()))
            intent.putExtra(NavController.KEY_DEEP_LINK_EXTRAS, extras)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }

        /**
         * Idles the main looper while Room, Coil and the engines finish on their own threads, and
         * draws the windows as a device does each frame: Compose measures content that appears
         * under a fixed-size parent only when it is drawn, and Robolectric draws nothing itself.
         */
        fun settle(rounds: Int = 8) {
            repeat(rounds) {
                Thread.sleep(100)
                ComposeWindows.idle()
                draw()
            }
            ComposeWindows.idle()
        }

        /** Draws every window, sheets and dialogs over the activity, into one bitmap. */
        fun draw(): Bitmap {
            val views = ComposeWindows.windowViews().filter { it.width > 0 && it.height > 0 }
            val bitmap = Bitmap.createBitmap(views.maxOf { it.width }, views.maxOf { it.height }, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            views.forEach { it.draw(canvas) }
            return bitmap
        }

        /** Writes the screen, sheets and dialogs over the activity, to a PNG. */
        fun screenshot(file: File) {
            file.absoluteFile.parentFile.mkdirs()
            file.outputStream().use { draw().compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
