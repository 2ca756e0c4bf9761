/*
 * Opens a back-facing camera (or the first camera found) with Camera2, shows a center-cropped
 * preview on a TextureView and feeds each frame into a small YUV ImageReader whose luminance plane
 * is checked for QR codes. start does the setup: it picks sizes, sets the preview transform, wires
 * the reader listener and opens the camera, and each stage calls onError after tearing down if it
 * fails. All camera callbacks and frame analysis run on one background HandlerThread. The released
 * flag and the lock on this object keep a late onOpened or onConfigured from storing a device or
 * session after release. Only decoded text that begins with the peer scheme prefix reaches
 * onTicket.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

/** Runs a Camera2 preview on a TextureView and scans YUV frames for peer QR tickets. */
internal class Camera2Holder {
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var previewSurface: Surface? = null
    /**
     * Default preview size, kept if no SurfaceTexture size qualifies; applyTransform reads it, so
     * calling it before start uses this value.
     */
    private var previewSize: Size = Size(1280, 720)
    /**
     * Used when the camera reports no SENSOR_ORIENTATION; 90 or 270 makes applyTransform swap
     * preview width and height.
     */
    private var sensorOrientation: Int = 90
    private var displayRotation: Int = 0
    private var imageReader: ImageReader? = null
    /**
     * Time of the last frame that went through decoding; it is read and written only on the
     * background handler thread.
     */
    private var lastAnalyzeMs: Long = 0L
    private val qrReader = QRCodeReader()
    private val decodeHints: Map<DecodeHintType, Any> =
        mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.CHARACTER_SET to "UTF-8",
        )

    /**
     * Volatile because the image listener reads it on the background thread while release may set
     * it from another thread.
     */
    @Volatile private var released = false

    fun start(
        context: Context,
        textureView: TextureView,
        surfaceTexture: SurfaceTexture,
        viewWidth: Int,
        viewHeight: Int,
        onTicket: (String) -> Unit,
        onError: () -> Unit,
    ) {
        // Tears down any earlier session first so a second start does not leak a camera or thread,
        // then clears released so the new callbacks are not ignored.
        release()
        released = false
        thread = HandlerThread("ZhengdianQrCamera").also { it.start() }
        val bgHandler = Handler(thread!!.looper)
        handler = bgHandler

        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        if (cameraManager == null) {
            release()
            onError()
            return
        }

        val cameraId = runCatching { selectBackCameraId(cameraManager) }.getOrNull()
        if (cameraId == null) {
            release()
            onError()
            return
        }

        val characteristics = runCatching { cameraManager.getCameraCharacteristics(cameraId) }.getOrNull()
        val map = characteristics?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        if (characteristics == null || map == null) {
            release()
            onError()
            return
        }

        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        displayRotation = currentDisplayRotation(context)

        // Caps preview sizes at 1920x1440 before picking the one closest to 1280x720.
        val previewChoices =
            map.getOutputSizes(SurfaceTexture::class.java)
                ?.filter { it.width <= 1920 && it.height <= 1440 }
                .orEmpty()
        previewSize = chooseBestSize(previewChoices, 1280, 720) ?: Size(1280, 720)
        // Makes the camera's preview buffers match the chosen size, which applyTransform assumes
        // when it scales.
        surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height)
        applyTransform(textureView, viewWidth, viewHeight)

        // Analysis frames stay between 480x360 and 1280x960, near 640x480, to keep decoding cheap;
        // maxImages of 2 lets acquireLatestImage drop older frames.
        val sensorSizes =
            map.getOutputSizes(ImageFormat.YUV_420_888)
                ?.filter { it.width in 480..1280 && it.height in 360..960 }
                .orEmpty()
        val sensorSize = chooseBestSize(sensorSizes, 640, 480) ?: Size(640, 480)
        val reader =
            ImageReader.newInstance(
                sensorSize.width,
                sensorSize.height,
                ImageFormat.YUV_420_888,
                2,
            ).also { imageReader = it }
        reader.setOnImageAvailableListener(
            { r ->
                if (released) return@setOnImageAvailableListener
                // If no image can be acquired, the frame is skipped.
                val image = runCatching { r.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
                try {
                    val now = SystemClock.elapsedRealtime()
                    // Frames arriving within 180 ms of the last analysed one are skipped, but the
                    // finally block still closes them so the reader does not run out of buffers.
                    if (now - lastAnalyzeMs < 180L) return@setOnImageAvailableListener
                    lastAnalyzeMs = now
                    decodeYuvQrTicket(image)?.let { onTicket(it) }
                } finally {
                    image.close()
                }
            },
            bgHandler,
        )

        val openResult = runCatching {
            cameraManager.openCamera(
                cameraId,
                object : CameraDevice.StateCallback() {
                    override fun onOpened(device: CameraDevice) {
                        // Shares the lock with release: either release has already set released
                        // and the new device is closed here, or the device is stored first and
                        // release then sees it and closes it.
                        synchronized(this@Camera2Holder) {
                            if (released) {
                                runCatching { device.close() }
                                return
                            }
                            cameraDevice = device
                        }
                        val surface = Surface(surfaceTexture)
                        previewSurface = surface
                        val readerSurface = reader.surface
                        val sessionResult =
                            runCatching {
                                val builder =
                                    device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                        addTarget(surface)
                                        addTarget(readerSurface)
                                        set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                                    }
                                device.createCaptureSession(
                                    listOf(surface, readerSurface),
                                    object : CameraCaptureSession.StateCallback() {
                                        override fun onConfigured(session: CameraCaptureSession) {
                                            // Discards a session whose device is no longer the
                                            // current one, for example after a restart or release.
                                            if (released || cameraDevice !== device) {
                                                runCatching { session.close() }
                                                return
                                            }
                                            captureSession = session
                                            val repeatResult =
                                                runCatching {
                                                    session.setRepeatingRequest(builder.build(), null, bgHandler)
                                                }
                                            if (repeatResult.isFailure) {
                                                closeCameraAndPreviewSurface(device)
                                                onError()
                                            }
                                        }

                                        override fun onConfigureFailed(session: CameraCaptureSession) {
                                            runCatching { session.close() }
                                            closeCameraAndPreviewSurface(device)
                                            onError()
                                        }
                                    },
                                    bgHandler,
                                )
                            }
                        // Catches synchronous throws from createCaptureRequest or
                        // createCaptureSession; asynchronous configuration failures arrive in
                        // onConfigureFailed.
                        if (sessionResult.isFailure) {
                            closeCameraAndPreviewSurface(device)
                            onError()
                        }
                    }

                    // A disconnect only closes the camera and preview surface; it does not call
                    // onError.
                    override fun onDisconnected(device: CameraDevice) {
                        closeCameraAndPreviewSurface(device)
                    }

                    override fun onError(device: CameraDevice, error: Int) {
                        closeCameraAndPreviewSurface(device)
                        onError()
                    }
                },
                bgHandler,
            )
        }
        // Covers openCamera throwing at once, for example when camera permission is missing; later
        // failures come through the callbacks.
        if (openResult.isFailure) {
            release()
            onError()
        }
    }

    /**
     * Clears cameraDevice only when it is this device, so a stale callback cannot null out a newer
     * camera; the reader and thread stay alive until release.
     */
    private fun closeCameraAndPreviewSurface(device: CameraDevice) {
        runCatching { captureSession?.close() }
        captureSession = null
        runCatching { device.close() }
        if (cameraDevice === device) cameraDevice = null
        runCatching { previewSurface?.release() }
        previewSurface = null
    }

    /**
     * Center-crops the preview to fill the view. Example: view 1080x2400, preview 1280x720, sensor
     * 90 gives 720x1280, scale = max(1.5, 1.875) = 1.875, so x is scaled by 720*1.875/1080 = 1.25
     * and y by 1.0, cropping the sides.
     */
    fun applyTransform(textureView: TextureView, viewWidth: Int, viewHeight: Int) {
        if (viewWidth <= 0 || viewHeight <= 0) return
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val swapped = sensorOrientation == 90 || sensorOrientation == 270
        val previewW = if (swapped) previewSize.height.toFloat() else previewSize.width.toFloat()
        val previewH = if (swapped) previewSize.width.toFloat() else previewSize.height.toFloat()
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        val scale = max(viewWidth / previewW, viewHeight / previewH)
        matrix.postScale((previewW * scale) / viewWidth, (previewH * scale) / viewHeight, centerX, centerY)
        // Counter-rotates for the display rotation; a 90° display turns the image by -90° about
        // the view center.
        val rotation =
            when (displayRotation) {
                Surface.ROTATION_90 -> -90f
                Surface.ROTATION_180 -> 180f
                Surface.ROTATION_270 -> 90f
                else -> 0f
            }
        if (rotation != 0f) {
            matrix.postRotate(rotation, centerX, centerY)
        }
        textureView.setTransform(matrix)
    }

    /**
     * Can be called repeatedly; each close is wrapped so one failure does not stop the rest, and
     * quitSafely lets already queued messages finish.
     */
    fun release() {
        synchronized(this) { released = true }
        runCatching { captureSession?.close() }
        captureSession = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
        runCatching { previewSurface?.release() }
        previewSurface = null
        runCatching { imageReader?.close() }
        imageReader = null
        runCatching { thread?.quitSafely() }
        thread = null
        handler = null
    }

    /**
     * Uses only plane 0, the Y (luminance) plane of YUV_420_888, which is all the QR reader needs.
     */
    private fun decodeYuvQrTicket(image: Image): String? {
        val plane = image.planes.firstOrNull() ?: return null
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0) return null
        val buffer: ByteBuffer = plane.buffer
        buffer.rewind()
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val luminance = ByteArray(width * height)
        // The fast path is for tightly packed rows; otherwise each row starts at y * rowStride, so
        // width 640 with rowStride 704 copies 640 bytes per row and skips 64 padding bytes.
        if (pixelStride == 1 && rowStride == width) {
            buffer.get(luminance)
        } else {
            val row = ByteArray(rowStride)
            for (y in 0 until height) {
                buffer.position(y * rowStride)
                // The last row can be shorter than rowStride, so the copy is limited to the bytes
                // that remain.
                val length = min(rowStride, buffer.remaining())
                buffer.get(row, 0, length)
                if (pixelStride == 1) {
                    System.arraycopy(row, 0, luminance, y * width, min(width, length))
                } else {
                    for (x in 0 until width) {
                        val sourceIndex = x * pixelStride
                        if (sourceIndex < length) {
                            luminance[y * width + x] = row[sourceIndex]
                        }
                    }
                }
            }
        }
        // The crop covers the whole frame and the image is not mirrored.
        val source =
            PlanarYUVLuminanceSource(
                luminance,
                width,
                height,
                0,
                0,
                width,
                height,
                false,
            )
        // Tries HybridBinarizer first and falls back to GlobalHistogramBinarizer; decode
        // exceptions become null, and the reader is reset after each attempt.
        val hybridTicket =
            runCatching {
                qrReader.decode(BinaryBitmap(HybridBinarizer(source)), decodeHints)?.text?.trim()
            }.getOrNull()
                .also { qrReader.reset() }
        // Any QR text without the peer scheme prefix is treated as no result.
        val hybridContent = hybridTicket?.takeIf { it.startsWith("zhengdian-peer://") }
        if (hybridContent != null) return hybridContent

        val globalTicket =
            runCatching {
                qrReader.decode(BinaryBitmap(GlobalHistogramBinarizer(source)), decodeHints)?.text?.trim()
            }.getOrNull()
                .also { qrReader.reset() }
        return globalTicket?.takeIf { it.startsWith("zhengdian-peer://") }
    }

    /**
     * Returns the first back-facing camera, otherwise the first camera listed, or null if there
     * are none; exceptions are caught by start's runCatching.
     */
    private fun selectBackCameraId(manager: CameraManager): String? {
        val ids = manager.cameraIdList
        return ids.firstOrNull { id ->
            manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        } ?: ids.firstOrNull()
    }

    /**
     * On API 30 and newer, rotation comes from the context's display, and any exception or null
     * falls back to ROTATION_0.
     */
    private fun currentDisplayRotation(context: Context): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { context.display?.rotation }.getOrNull() ?: Surface.ROTATION_0
        } else {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            @Suppress("DEPRECATION")
            windowManager?.defaultDisplay?.rotation ?: Surface.ROTATION_0
        }

    /**
     * Picks the smallest sum of width and height differences, keeping the earlier size on ties;
     * for 1280x720, 1280x960 scores 240 and beats 1920x1080 at 1000; returns null for an empty
     * list.
     */
    private fun chooseBestSize(choices: List<Size>, targetW: Int, targetH: Int): Size? {
        var best: Size? = null
        var bestScore = Int.MAX_VALUE
        for (size in choices) {
            val score = kotlin.math.abs(size.width - targetW) + kotlin.math.abs(size.height - targetH)
            if (best == null || score < bestScore) {
                best = size
                bestScore = score
            }
        }
        return best
    }
}
