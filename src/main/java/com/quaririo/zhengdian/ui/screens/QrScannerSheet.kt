/*
 * Shows a modal sheet that gets a peer ticket string in one of three ways: a live Camera2 QR scan,
 * decoding a picked image, or text pasted into a dialog. QrScannerSheet holds the sheet's state,
 * which is camera permission, camera failure, the paste dialog, pasted text and an inline error.
 * It hands every accepted ticket to onTicketScanned. Camera2QrPreview hosts a TextureView whose
 * listener, built by cameraSurfaceListener, drives a Camera2Holder and forwards only its first
 * ticket. Image picks go through decodeQrTicketFromUri on the IO dispatcher, which calls tryBinary
 * with two binarizers in turn.
 */
package com.quaririo.zhengdian.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.QRCodeReader
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.media.PhotoCompressor
import com.quaririo.zhengdian.ui.components.ConfigureModalBottomSheetWindow
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet for scanning a peer QR ticket: a close button beside a centered, ellipsized title,
 * a bordered camera viewfinder with instructional text, and two buttons to pick an image or paste
 * the ticket text manually.
 *
 * Ticket QR codes carry a `zhengdian-peer://` URI.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QrScannerSheet(
    visible: Boolean,
    initialCameraPermission: Boolean,
    onDismiss: () -> Unit,
    onTicketScanned: (String) -> Unit,
) {
    // Leaving composition when hidden drops all remembered state below, so each new showing starts
    // with no error, empty pasted text and a freshly checked permission.
    if (!visible) return

    val colors = ZhengdianTheme.colors
    val typography = ZhengdianTheme.typography
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val haptic = rememberShikeHaptic()

    // Skipping the partially expanded state makes the sheet open straight to full height, so the
    // 320dp viewfinder and the buttons below it show at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Starts as granted if the caller says so or the system already reports the permission; the
    // ON_RESUME observer below later replaces it with the system's answer alone.
    val hasCameraPermission = remember(visible) {
        mutableStateOf(
            (initialCameraPermission || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED),
        )
    }
    // Set once the camera reports an error; it stays set for the rest of this showing, so the
    // preview is not retried until the sheet is shown again.
    val cameraUnavailable = remember(visible) { mutableStateOf(false) }
    val showPasteDialog = remember(visible) { mutableStateOf(false) }
    // Kept outside the dialog, so text typed and then cancelled is still there when the paste
    // dialog is reopened during the same showing.
    val pastedText = remember(visible) { mutableStateOf("") }
    // Non-null only after a picked image fails to decode; both action buttons clear it before
    // starting a new attempt.
    val inlineError = remember(visible) { mutableStateOf<String?>(null) }

    // Rechecks the permission on each resume, so returning from the app settings screen opened by
    // the grant button below switches the viewfinder to the live preview without reopening the
    // sheet.
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasCameraPermission.value = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // GetContent hands back null when the picker is cancelled, and that case is ignored without
    // touching the error state.
    val pickImageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Decoding runs in the composition's coroutine scope, so leaving the sheet cancels a
        // pending decode before it can report a ticket or an error.
        scope.launch {
            val ticket = decodeQrTicketFromUri(context, uri)
            if (ticket != null) {
                haptic()
                onTicketScanned(ticket)
            } else {
                inlineError.value = context.getString(R.string.qr_decode_failed)
            }
        }
    }

    // The content window insets are zeroed, so only the navigationBarsPadding on the column below
    // adds bottom spacing.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        // Only the top corners are rounded; the content column pads itself for the navigation bar.
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = colors.paper,
        contentColor = colors.ink,
        dragHandle = {
            BottomSheetDefaults.DragHandle(
                color = colors.inkFaint.copy(alpha = 0.45f),
            )
        },
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // Configures the sheet window's system bars for the current theme.
        ConfigureModalBottomSheetWindow(!ZhengdianTheme.isDark)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Keeps interactive content clear of the gesture area on edge-to-edge devices.
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The close button and the title share one Box rather than a Row, so the title stays
            // centered across the full width whatever the close button's width.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                TextButton(
                    onClick = {
                        haptic()
                        onDismiss()
                    },
                    modifier = Modifier.align(Alignment.CenterStart),
                ) {
                    Text(
                        text = stringResource(R.string.action_close),
                        color = colors.accent,
                        style = typography.action,
                    )
                }

                Text(
                    text = stringResource(R.string.sync_scan_qr),
                    style = typography.sectionTitle,
                    color = colors.ink,
                    modifier = Modifier.align(Alignment.Center),
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = stringResource(R.string.sync_scan_instruction),
                    style = typography.body,
                    color = colors.inkDim,
                    textAlign = TextAlign.Center,
                )

                val cornerRadius = RoundedCornerShape(20.dp)
                // Clipping comes before background and border, so the cell color and the accent
                // outline both follow the 20dp corners.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(320.dp)
                        .clip(cornerRadius)
                        .background(colors.cell)
                        .border(2.dp, colors.accent.copy(alpha = 0.65f), cornerRadius),
                    contentAlignment = Alignment.Center,
                ) {
                    // The live preview is composed only while permission is held and no camera
                    // error has been reported; when onUnavailable flips the flag, the preview
                    // leaves composition and its holder is released.
                    if (hasCameraPermission.value && !cameraUnavailable.value) {
                        Camera2QrPreview(
                            onTicket = { ticket ->
                                haptic()
                                onTicketScanned(ticket)
                            },
                            onUnavailable = { cameraUnavailable.value = true },
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(cornerRadius),
                        )
                    } else {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            modifier = Modifier.padding(horizontal = 24.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.QrCodeScanner,
                                contentDescription = null,
                                tint = colors.inkFaint,
                                modifier = Modifier.size(40.dp),
                            )
                            // A missing permission takes priority: the camera-unavailable text
                            // appears only when permission is granted but the camera failed.
                            Text(
                                text = if (!hasCameraPermission.value) {
                                    stringResource(R.string.sync_camera_permission_hint)
                                } else {
                                    stringResource(R.string.camera_unavailable)
                                },
                                style = typography.body,
                                color = colors.inkDim,
                                textAlign = TextAlign.Center,
                            )
                            if (!hasCameraPermission.value) {
                                // Opens this app's details page in system settings. runCatching
                                // drops the failure if no activity can handle the intent, so the
                                // button then does nothing.
                                Button(
                                    onClick = {
                                        haptic()
                                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        intent.data = Uri.fromParts("package", context.packageName, null)
                                        runCatching { context.startActivity(intent) }
                                    },
                                    shape = CircleShape,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = colors.accent,
                                        contentColor = colors.onAccent,
                                    ),
                                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)
                                ) {
                                    Text(stringResource(R.string.sync_camera_grant_action), style = typography.action)
                                }
                            }
                        }
                    }
                }

                // The pill appears between the viewfinder and the buttons only while inlineError
                // holds a message.
                inlineError.value?.let { message ->
                    Surface(
                        shape = CircleShape,
                        color = colors.accent.copy(alpha = 0.14f),
                        contentColor = colors.accent,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.QrCodeScanner,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp)
                            )
                            Text(message, style = typography.body)
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Opens the system content picker filtered to any image type; the result comes
                    // back through pickImageLauncher above.
                    Button(
                        onClick = {
                            haptic()
                            inlineError.value = null
                            pickImageLauncher.launch("image/*")
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.cell,
                            contentColor = colors.ink,
                        ),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp),
                    ) {
                        Text(
                            stringResource(R.string.sync_scan_pick_image),
                            style = typography.action.copy(fontSize = 13.sp),
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            softWrap = true,
                        )
                    }

                    // Clears any old error and opens the paste dialog; it does not clear text left
                    // from a previous paste attempt.
                    Button(
                        onClick = {
                            haptic()
                            inlineError.value = null
                            showPasteDialog.value = true
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.accent,
                            contentColor = colors.onAccent,
                        ),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp),
                    ) {
                        Text(
                            stringResource(R.string.sync_scan_paste_action),
                            style = typography.action.copy(fontSize = 13.sp),
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            softWrap = true,
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the sheet's content lambda but is still gated by the same
    // visible check at the top.
    if (showPasteDialog.value) {
        AlertDialog(
            containerColor = colors.card,
            titleContentColor = colors.ink,
            textContentColor = colors.inkDim,
            onDismissRequest = { showPasteDialog.value = false },
            title = {
                Text(
                    text = stringResource(R.string.sync_scan_paste_dialog_title),
                    style = typography.sectionTitle.copy(fontSize = 16.sp),
                )
            },
            text = {
                OutlinedTextField(
                    value = pastedText.value,
                    onValueChange = { pastedText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(
                            stringResource(R.string.sync_invite_text_field),
                            style = typography.fieldLabel,
                            color = colors.inkDim,
                        )
                    },
                    singleLine = false,
                    maxLines = 4,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val trimmed = pastedText.value.trim()
                        showPasteDialog.value = false
                        haptic()
                        onTicketScanned(trimmed)
                    },
                    enabled = pastedText.value.trim().isNotEmpty(),
                ) {
                    Text(
                        stringResource(R.string.sync_invite_submit),
                        color = colors.accent,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showPasteDialog.value = false }) {
                    Text(stringResource(R.string.action_cancel), color = colors.inkDim)
                }
            },
        )
    }
}

/**
 * Camera2 preview on a [TextureView] used for live QR scanning.
 */
@Composable
private fun Camera2QrPreview(
    onTicket: (String) -> Unit,
    onUnavailable: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The TextureView and its listener are created once by the remembered factory, so they read
    // callbacks through these State holders to always call the latest lambdas passed in.
    val currentOnTicket = rememberUpdatedState(onTicket)
    val currentOnUnavailable = rememberUpdatedState(onUnavailable)
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Shared with the listener so that only the first decoded ticket is forwarded, however many
    // frames the holder goes on to report; it is not reset while this preview stays composed.
    val delivered = remember { AtomicBoolean(false) }
    // One holder lives for the whole composition. It is released when the composable leaves and
    // also when the surface texture is destroyed, whichever comes first.
    val holder = remember { Camera2Holder() }

    DisposableEffect(Unit) {
        onDispose { holder.release() }
    }

    // Remembering the factory lambda keeps AndroidView from getting a new factory on
    // recomposition; the factory runs only when the view is first created.
    val factory = remember {
        { ctx: android.content.Context ->
            TextureView(ctx).apply {
                surfaceTextureListener = cameraSurfaceListener(
                    holder = holder,
                    context = ctx,
                    view = this,
                    delivered = delivered,
                    mainHandler = mainHandler,
                    currentOnTicket = currentOnTicket,
                    currentOnUnavailable = currentOnUnavailable,
                )
            }
        }
    }

    AndroidView(factory = factory, modifier = modifier)
}

/**
 * Starts [holder] on the texture once it exists and releases it with the texture. Only the first
 * ticket is handed on, on the main thread.
 */
private fun cameraSurfaceListener(
    holder: Camera2Holder,
    context: Context,
    view: TextureView,
    delivered: AtomicBoolean,
    mainHandler: Handler,
    currentOnTicket: State<(String) -> Unit>,
    currentOnUnavailable: State<() -> Unit>,
) = object : TextureView.SurfaceTextureListener {
    // Starting waits for the surface texture to exist and uses its pixel size as the view size for
    // the holder's preview setup.
    override fun onSurfaceTextureAvailable(surface: android.graphics.SurfaceTexture, width: Int, height: Int) {
        holder.start(
            context = context,
            textureView = view,
            surfaceTexture = surface,
            viewWidth = width,
            viewHeight = height,
            onTicket = { ticket ->
                if (delivered.compareAndSet(false, true)) mainHandler.post { currentOnTicket.value(ticket) }
            },
            onError = { mainHandler.post { currentOnUnavailable.value() } },
        )
    }

    // Size changes only recompute the preview transform and do not restart the camera.
    override fun onSurfaceTextureSizeChanged(surface: android.graphics.SurfaceTexture, width: Int, height: Int) {
        holder.applyTransform(view, width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: android.graphics.SurfaceTexture): Boolean {
        holder.release()
        // Returning true tells TextureView that the listener is done with the surface texture and
        // that no more rendering into it should happen.
        return true
    }

    // Per-frame updates need no handling here.
    override fun onSurfaceTextureUpdated(surface: android.graphics.SurfaceTexture) = Unit
}

private suspend fun decodeQrTicketFromUri(context: android.content.Context, uri: Uri): String? =
    withContext(Dispatchers.IO) {
        runCatching {
            // The whole image is read into memory once, so the bounds pass and the full decode can
            // both use the same byte array.
            val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
            if (raw.isEmpty()) return@withContext null

            // With inJustDecodeBounds set, decodeByteArray only fills outWidth and outHeight and
            // does not allocate pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
            // Unreadable data leaves the bounds non-positive, which ends the decode early with
            // null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null

            val decodeOptions = BitmapFactory.Options().apply {
                // The sample size comes from PhotoCompressor.calculateInSampleSize given the full
                // dimensions and 1400, so large photos are decoded at a reduced scale.
                inSampleSize = PhotoCompressor.calculateInSampleSize(bounds.outWidth, bounds.outHeight, 1400)
                // ARGB_8888 makes getPixels yield packed ARGB ints, which is the layout
                // RGBLuminanceSource expects.
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size, decodeOptions) ?: return@withContext null
            try {
                val width = bitmap.width
                val height = bitmap.height
                // One int per pixel. For example, a decoded 1400×1050 bitmap needs 1,470,000 ints,
                // about 5.9 MB, on top of the bitmap itself.
                val pixels = IntArray(width * height)
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                val source = RGBLuminanceSource(width, height, pixels)
                // The hints limit decoding to QR codes, read byte content as UTF-8 and use
                // TRY_HARDER's slower, more thorough search.
                val hints = mapOf(
                    DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                    DecodeHintType.CHARACTER_SET to "UTF-8",
                    DecodeHintType.TRY_HARDER to true,
                )

                // HybridBinarizer's local thresholding is tried first. The global histogram
                // binarizer is used only when the first attempt yields no matching ticket, which
                // can help on evenly lit or low-contrast images.
                tryBinary(this, hints, BinaryBitmap(HybridBinarizer(source)))
                    ?: tryBinary(this, hints, BinaryBitmap(GlobalHistogramBinarizer(source)))
            } finally {
                // Recycling in finally frees the pixel memory whether decoding succeeded, returned
                // null or threw.
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }.getOrNull()
    }

private fun tryBinary(
    scope: CoroutineScope,
    hints: Map<DecodeHintType, Any>,
    binaryBitmap: BinaryBitmap,
): String? {
    // decodeMultiple throws when no QR code is found; runCatching turns that into null so the
    // single reader can still be tried.
    val multiResult = runCatching {
        QRCodeMultiReader().decodeMultiple(binaryBitmap, hints)
    }.getOrNull()
    // Each result's text is trimmed, and the first one carrying the peer prefix is kept. For
    // example, an image with a payment QR and a ticket QR yields only the ticket.
    val ticket = multiResult
        ?.mapNotNull { it.text?.trim() }
        ?.firstOrNull { it.startsWith("zhengdian-peer://") }
    if (ticket != null) return ticket
    // The single reader is tried when the multi reader found nothing or only codes without the
    // prefix; its decode failures also become null.
    return runCatching {
        val text = QRCodeReader().decode(binaryBitmap, hints)?.text?.trim()
        if (text != null && text.startsWith("zhengdian-peer://")) text else null
    }.getOrNull()
}
