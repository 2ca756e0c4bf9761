package com.quaririo.zhengdian.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import com.quaririo.zhengdian.ui.theme.rememberShikeHaptic
import java.io.File

/**
 * Bottom sheet that offers the camera and the photo picker. A capture hands back the path of the
 * photo file in the app's camera cache; the picker hands back the picked Uris.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoSourceSheet(
    isVisible: Boolean,
    onDismiss: () -> Unit,
    onCameraPhotoPath: (String) -> Unit,
    onPickedUris: (List<Uri>) -> Unit,
) {
    val context = LocalContext.current
    val colors = ZhengdianTheme.colors
    val haptic = rememberShikeHaptic()
    // The launchers stay registered while the sheet is hidden: the sheet closes before the camera
    // or the picker returns.
    val pendingCameraFilePath = rememberSaveable { mutableStateOf<String?>(null) }
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val path = pendingCameraFilePath.value ?: return@rememberLauncherForActivityResult
        pendingCameraFilePath.value = null
        val file = File(path)
        if (saved && file.length() > 0L) onCameraPhotoPath(path) else file.delete()
    }
    val onPicked: (List<Uri>) -> Unit = { uris -> if (uris.isNotEmpty()) onPickedUris(uris) }
    val photoPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(), onPicked)
    val fallbackPhotoPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents(), onPicked)

    if (!isVisible) return
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = colors.card,
        dragHandle = { PhotoSourceSheetDragHandle(colors)() },
        contentWindowInsets = { PhotoSourceSheetInsets() },
    ) {
        PhotoSourceSheetActions(
            triggerHaptic = haptic,
            onDismiss = onDismiss,
            context = context,
            pendingCameraFilePath = pendingCameraFilePath,
            takePictureLauncher = takePictureLauncher,
            colors = colors,
            photoPickerLauncher = photoPickerLauncher,
            fallbackPhotoPickerLauncher = fallbackPhotoPickerLauncher,
            onCropFromCurrentPhoto = null,
        )()
        Spacer(Modifier.height(24.dp))
    }
}

/** One row of the sheet: a round icon badge, then the label. */
@Composable
internal fun PhotoSourceActionRow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    val colors = ZhengdianTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).background(colors.cell, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = colors.ink, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(16.dp))
        Text(text = label, style = ZhengdianTheme.typography.body, color = colors.ink)
    }
}

/** Opens the system camera on a new file in the camera cache, whose path the sheet keeps. */
internal fun photoSourceSheetLaunchCamera(
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraFilePath: MutableState<String?>,
) {
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    pendingCameraFilePath.value = file.absolutePath
    runCatching { takePictureLauncher.launch(uri) }.onFailure {
        pendingCameraFilePath.value = null
        Toast.makeText(context, R.string.camera_unavailable, Toast.LENGTH_SHORT).show()
    }
}

/** Opens the system photo picker for images, or the document chooser where it is missing. */
internal fun photoSourceSheetLaunchPhotoPicker(
    photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    fallbackPhotoPickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    context: Context,
) {
    if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)) {
        photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    } else {
        fallbackPhotoPickerLauncher.launch("image/*")
    }
}
