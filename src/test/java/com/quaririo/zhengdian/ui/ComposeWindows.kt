package com.quaririo.zhengdian.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Test helper: hosts Compose content in an activity and reads and clicks it in every window. */
object ComposeWindows {
    /**
     * Robolectric's native graphics set up their JNI buffer classes on first use. Set them up on
     * the test thread: a first use from an engine's worker thread (through the MNN stand-in's
     * Bitmap reads) aborts the JVM ("JniConstants: Class not found: java/nio/…").
     */
    fun loadNativeGraphics() {
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
    }

    fun host(content: @Composable () -> Unit): ComponentActivity {
        // Frames come every 16 ms of the looper's clock instead of moving the clock themselves,
        // so idling ends even while an endless animation (a progress bar) runs.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        idle()
        return activity
    }

    /**
     * Undoes [host]: its windows go and the looper runs dry, for a message left queued is dropped when
     * the test ends and Compose's main dispatcher then waits for it for ever; the frame clock, which
     * is process-wide, gets its default back.
     */
    fun release() {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val remove = global.getMethod("removeView", View::class.java, Boolean::class.javaPrimitiveType)
        windowViews().reversed().forEach { runCatching { remove.invoke(global.getMethod("getInstance").invoke(null), it, true) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        ShadowChoreographer.setPaused(false)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // The host doesn't draw a dialog's window, so its content is measured here after a change.
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // The host leaves a dialog's window (a bottom sheet's) unsized: lay it out over the screen.
        val unsized = windowViews().filter { it.width == 0 }
        if (unsized.isEmpty()) return
        val metrics = unsized.first().resources.displayMetrics
        unsized.forEach {
            it.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY),
            )
            it.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    }

    /** Compose roots of all windows, popups and sheets included. */
    private fun roots(): List<ViewRootForTest> = windowViews().flatMap { find(it) }

    /** The root views of all windows, in the order they were added. */
    fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        return views.filterIsInstance<View>()
    }

    private fun find(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    fun nodes() = roots().flatMap { it.semanticsOwner.rootSemanticsNode.flatten() }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Clicks the nearest clickable node that holds [label] (a text, else a description), itself or an ancestor. */
    fun click(label: String) {
        var node: SemanticsNode? = nodes().firstOrNull { label in it.texts() }
            ?: nodes().first { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
