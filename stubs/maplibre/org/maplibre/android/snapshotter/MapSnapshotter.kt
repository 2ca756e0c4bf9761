// Stand-in for MapLibre's org.maplibre.android.snapshotter classes (the map SDK's AAR needs its
// native renderer, which cannot load on the JVM). It draws the style as the stand-in MapView does
// (background and symbol features) into a bitmap of width x height x pixel ratio, and hands it over
// on the main looper unless cancelled first.
package org.maplibre.android.snapshotter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.maps.Style
import org.maplibre.android.maps.Viewport

class MapSnapshot internal constructor(
    val bitmap: Bitmap,
)

class MapSnapshotter(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val options: Options,
) {
    class Options(
        internal val width: Int,
        internal val height: Int,
    ) {
        internal var pixelRatio = 1f
            private set
        internal var styleBuilder: Style.Builder? = null
            private set
        internal var cameraPosition: CameraPosition? = null
            private set

        fun withPixelRatio(pixelRatio: Float): Options = apply { this.pixelRatio = pixelRatio }

        fun withStyleBuilder(builder: Style.Builder): Options = apply { styleBuilder = builder }

        fun withCameraPosition(cameraPosition: CameraPosition): Options = apply { this.cameraPosition = cameraPosition }

        /** The stand-in draws no text, logo or attribution. */
        fun withLocalIdeographFontFamily(@Suppress("UNUSED_PARAMETER") fontFamily: String): Options = this

        fun withLogo(@Suppress("UNUSED_PARAMETER") enabled: Boolean): Options = this

        fun withAttribution(@Suppress("UNUSED_PARAMETER") enabled: Boolean): Options = this
    }

    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(snapshot: MapSnapshot)
    }

    fun interface ErrorHandler {
        fun onError(error: String)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun start(callback: SnapshotReadyCallback, errorHandler: ErrorHandler?) {
        mainHandler.post {
            val snapshot = runCatching { render() }
            snapshot.onSuccess(callback::onSnapshotReady)
                .onFailure { errorHandler?.onError(it.message ?: it.toString()) }
        }
    }

    fun cancel() {
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun render(): MapSnapshot {
        val style = Style(requireNotNull(options.styleBuilder?.json) { "No style set" })
        val width = (options.width * options.pixelRatio).toInt()
        val height = (options.height * options.pixelRatio).toInt()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val camera = options.cameraPosition ?: CameraPosition.Builder().build()
        style.draw(Canvas(bitmap), Viewport(camera, width, height, options.pixelRatio))
        return MapSnapshot(bitmap)
    }
}
