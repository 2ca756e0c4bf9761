/*
 * Builds the action list inside the photo source bottom sheet from callbacks, launchers and state
 * passed in by the caller. Each row does the same on tap: haptic feedback, then dismissing the
 * sheet, then its own action, so the sheet is closing before the camera, picker or crop flow
 * starts. The camera row shares the pendingCameraFilePath state with photoSourceSheetLaunchCamera.
 * The library row hands both the visual media picker and a fallback launcher to
 * photoSourceSheetLaunchPhotoPicker.
 */
package com.quaririo.zhengdian.ui.components

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.ui.theme.ZhengdianColors

/** 底部 Sheet 的操作列表：拍照、从相册选择，以及可选的从当前照片裁剪。 */
internal class PhotoSourceSheetActions(
    private val triggerHaptic: () -> Unit,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val pendingCameraFilePath: MutableState<String?>,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val colors: ZhengdianColors,
    private val photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val fallbackPhotoPickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val onCropFromCurrentPhoto: (() -> Unit)?,
) {
    /**
     * As an operator invoke, an instance is called like a composable lambda, for example
     * actions(), and reads its labels through stringResource during composition.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PhotoSourceActionRow(
                icon = Icons.Filled.CameraAlt,
                label = stringResource(R.string.action_take_photo),
                onClick = {
                    triggerHaptic()
                    onDismiss()
                    photoSourceSheetLaunchCamera(
                        context = context,
                        takePictureLauncher = takePictureLauncher,
                        pendingCameraFilePath = pendingCameraFilePath,
                    )
                },
            )
            // The divider starts 72dp in from the start edge instead of spanning the full width.
            HorizontalDivider(
                modifier = Modifier.padding(start = 72.dp),
                color = colors.line,
            )
            // photoSourceSheetLaunchPhotoPicker decides between photoPickerLauncher and
            // fallbackPhotoPickerLauncher. Both launchers return a list of Uris.
            PhotoSourceActionRow(
                icon = Icons.Outlined.PhotoLibrary,
                label = stringResource(R.string.action_pick_library),
                onClick = {
                    triggerHaptic()
                    onDismiss()
                    photoSourceSheetLaunchPhotoPicker(
                        photoPickerLauncher = photoPickerLauncher,
                        fallbackPhotoPickerLauncher = fallbackPhotoPickerLauncher,
                        context = context,
                    )
                },
            )
            // A null onCropFromCurrentPhoto hides both this divider and the crop row, which leaves
            // two rows and one divider. Otherwise the list has three rows and two dividers.
            if (onCropFromCurrentPhoto != null) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 72.dp),
                    color = colors.line,
                )
                // onCropFromCurrentPhoto is a private val, so the null check above smart-casts it
                // and it can be called directly in the click handler.
                PhotoSourceActionRow(
                    icon = Icons.Outlined.Crop,
                    label = stringResource(R.string.action_crop_from_current_photo),
                    onClick = {
                        triggerHaptic()
                        onDismiss()
                        onCropFromCurrentPhoto()
                    },
                )
            }
        }
    }
}
