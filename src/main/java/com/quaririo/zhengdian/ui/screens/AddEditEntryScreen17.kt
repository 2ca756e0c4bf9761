/*
 * Renders the bottom-sheet body where the user picks a photo source for the add/edit entry screen,
 * and routes each choice to the matching launcher or state change. The class holds only references
 * to state and launchers owned by its caller, so every tap writes to shared state rather than to
 * local fields. Each option first fires the haptic callback and clears activeSourceSheet, which
 * dismisses the sheet, before doing its own work. The optional auto-recognize card hands the whole
 * set of draft and pickup-form states to autoRecognizeStickerFromCurrentPhotos, while the camera,
 * gallery and crop options only set up launch inputs or cropper state.
 */
package com.quaririo.zhengdian.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaririo.zhengdian.data.ocr.RecropOcrDiffPlan
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.components.ConfigureModalBottomSheetWindow
import com.quaririo.zhengdian.ui.theme.ShikeTypography
import com.quaririo.zhengdian.ui.theme.ZhengdianColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Content of the bottom sheet that lets the user choose where a photo comes from.
private class AddEditEntryScreen17(
    private val isDark: Boolean,
    private val showAutoRecognize: Boolean,
    private val colors: ZhengdianColors,
    private val isStickerBusy: Boolean,
    private val triggerHaptic: () -> Unit,
    private val currentDraft: DraftPhoto,
    private val viewModel: ZhengdianViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val activeSourceSheet: MutableState<MediaSourcePurpose?>,
    private val draftPhotos: SnapshotStateList<DraftPhoto>,
    private val saving: MutableState<Boolean>,
    private val rerecognizingSticker: MutableState<Boolean>,
    private val analyzingSticker: MutableState<Boolean>,
    private val recroppingOcr: MutableState<Boolean>,
    private val stickerScanNotice: MutableState<String?>,
    private val rerecognizeJob: MutableState<Job?>,
    private val userClearedQuickSticker: MutableState<Boolean>,
    private val pickupSectionExpanded: MutableState<Boolean>,
    private val recropOcrSuggestion: MutableState<RecropOcrDiffPlan?>,
    private val recropSuggestionFromRerecognize: MutableState<Boolean>,
    private val pickupRawSourceFileName: MutableState<String?>,
    private val pickupStickerFile: MutableState<String?>,
    private val pickupCode: MutableState<String>,
    private val pickupBrand: MutableState<PickupBrand>,
    private val pickupMode: MutableState<PickupMode>,
    private val pickupSpec: MutableState<String?>,
    private val title: MutableState<String>,
    private val store: MutableState<String>,
    private val userEditedPickupCode: MutableState<Boolean>,
    private val userEditedPickupBrand: MutableState<Boolean>,
    private val userEditedPickupMode: MutableState<Boolean>,
    private val userEditedPickupSpec: MutableState<Boolean>,
    private val userEditedTitle: MutableState<Boolean>,
    private val userEditedStore: MutableState<Boolean>,
    private val typography: ShikeTypography,
    private val activeMediaPurpose: MutableState<String?>,
    private val pendingCameraUri: MutableState<String?>,
    private val pendingCameraFilePath: MutableState<String?>,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val currentSourcePurpose: MediaSourcePurpose,
    private val mealPhotoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val fallbackMealPickerLauncher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    private val stickerPhotoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val fallbackStickerPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showCropFromCurrent: Boolean,
    private val cropperOptions: MutableState<List<CropSourceOption>>,
    private val cropperInitialFileName: MutableState<String?>,
    private val cropperFallbackOnly: MutableState<Boolean>,
) {
    // The sheet's ColumnScope is accepted so the instance can serve as a sheet content lambda, but
    // layout is done in a Column of its own.
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        // Called with the negation of isDark, so it receives true in the light theme and false in
        // the dark theme, on every recomposition of the sheet.
        ConfigureModalBottomSheetWindow(!isDark)
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp)
                    .padding(top = 6.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The auto-recognize card appears only when the caller passes showAutoRecognize;
            // otherwise the sheet starts directly with the source list.
            if (showAutoRecognize) {
                val autoRecognizeShape = RoundedCornerShape(20.dp)
                // While isStickerBusy is true the card is drawn at 0.55 alpha and its click is
                // disabled, so a second recognition cannot be started from here during an ongoing
                // one.
                Surface(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .alpha(if (isStickerBusy) 0.55f else 1f)
                            .clip(autoRecognizeShape)
                            .border(1.dp, colors.accent.copy(alpha = 0.38f), autoRecognizeShape)
                            .clickable(enabled = !isStickerBusy) {
                                // Closing the sheet happens before recognition is started, so the
                                // sheet is already dismissed while the recognition call works on
                                // the draft photos.
                                triggerHaptic()
                                activeSourceSheet.value = null
                                // The call gets the draft list, the busy flags, the job holder,
                                // the notice text and every pickup, title and store field together
                                // with its userEdited flag, so recognition results and user edits
                                // are judged against the same shared state this screen edits.
                                autoRecognizeStickerFromCurrentPhotos(
                                    currentDraft,
                                    draftPhotos,
                                    context,
                                    scope,
                                    saving,
                                    rerecognizingSticker,
                                    analyzingSticker,
                                    recroppingOcr,
                                    viewModel,
                                    stickerScanNotice,
                                    rerecognizeJob,
                                    userClearedQuickSticker,
                                    pickupSectionExpanded,
                                    recropOcrSuggestion,
                                    recropSuggestionFromRerecognize,
                                    pickupRawSourceFileName,
                                    pickupStickerFile,
                                    pickupCode,
                                    pickupBrand,
                                    pickupMode,
                                    pickupSpec,
                                    title,
                                    store,
                                    userEditedPickupCode,
                                    userEditedPickupBrand,
                                    userEditedPickupMode,
                                    userEditedPickupSpec,
                                    userEditedTitle,
                                    userEditedStore,
                                )
                            },
                    shape = autoRecognizeShape,
                    color = colors.card,
                ) {
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A single accent-coloured character serves as the card's icon, sized
                        // larger than the title text beside it.
                        Text(
                            text = "捡",
                            color = colors.accent,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Two stacked lines, a title and a smaller subtitle, separated by 2 dp.
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                text = "自动识别取件码",
                                color = colors.title,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                text = "全部照片中取角标并尝试填表",
                                color = colors.subtitle,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }

            // One rounded card groups the camera, gallery and crop rows; each row sets showDivider
            // to true.
            val sourceShape = RoundedCornerShape(20.dp)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = sourceShape,
                color = colors.card,
            ) {
                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                    // The camera row stores the purpose name in activeMediaPurpose as a String,
                    // since the launcher result itself carries only a success Boolean.
                    MediaSourceOption(
                        title = "拍照",
                        subtitle = "每张在系统相机取景；默认加入餐期，单独识别取件码时会自动区分",
                        colors = colors,
                        showDivider = true,
                        onClick = {
                            triggerHaptic()
                            activeSourceSheet.value = null
                            activeMediaPurpose.value = currentSourcePurpose.name
                            val created = createPendingCameraTarget(context)
                            if (created == null) {
                                // With no target file there is nothing to launch, so the user only
                                // sees a short toast and the pending camera state stays untouched.
                                Toast.makeText(context, "无法创建相机拍摄文件", Toast.LENGTH_SHORT).show()
                            } else {
                                // The target's absolute path and its Uri string are saved before
                                // launching, so whoever handles the Boolean result can find the
                                // file the camera wrote into.
                                val (target, uri) = created
                                pendingCameraFilePath.value = target.absolutePath
                                pendingCameraUri.value = uri.toString()
                                // The system camera writes the full-size image to this Uri; the
                                // launcher's callback only reports whether capture succeeded.
                                takePictureLauncher.launch(uri)
                            }
                        },
                    )
                    // The gallery row chooses one of four launchers from two facts: whether the
                    // system photo picker is available and whether the purpose is STICKER.
                    MediaSourceOption(
                        title = "从相册选择",
                        subtitle = "从本机相册选择一张照片",
                        colors = colors,
                        showDivider = true,
                        onClick = {
                            triggerHaptic()
                            activeSourceSheet.value = null
                            val photoPickerAvailable =
                                ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)
                            if (currentSourcePurpose == MediaSourcePurpose.STICKER) {
                                // Sticker picks use single-image launchers whose result is a
                                // nullable Uri, so only one sticker photo is chosen.
                                if (photoPickerAvailable) {
                                    stickerPhotoPickerLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                    )
                                } else {
                                    fallbackStickerPickerLauncher.launch("image/*")
                                }
                            } else {
                                // Every purpose other than STICKER goes to the meal launchers,
                                // whose result is a list of Uris.
                                if (photoPickerAvailable) {
                                    mealPhotoPickerLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                    )
                                } else {
                                    fallbackMealPickerLauncher.launch("image/*")
                                }
                            }
                        },
                    )
                    // This row is enabled only when showCropFromCurrent is true.
                    MediaSourceOption(
                        title = "裁剪当前照片",
                        subtitle = "旋转/裁剪一张照片",
                        colors = colors,
                        showDivider = true,
                        enabled = showCropFromCurrent,
                        onClick = {
                            triggerHaptic()
                            activeSourceSheet.value = null
                            cropperOptions.value =
                                cropOptionsForCurrentPurpose(currentDraft, draftPhotos[draftPhotos.lastIndex])
                            cropperInitialFileName.value = null
                            cropperFallbackOnly.value = true
                            activeSourceSheet.value = MediaSourcePurpose.CROP_EXISTING
                        },
                    )
                }
            }

            // The cancel button sits in its own card below the source list, with a fixed height of
            // 50 dp.
            val cancelShape = RoundedCornerShape(20.dp)
            Surface(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clip(cancelShape)
                        .clickable {
                            // Cancel does nothing but fire the haptic callback and close the
                            // sheet; no launcher or draft state is touched.
                            triggerHaptic()
                            activeSourceSheet.value = null
                        },
                shape = cancelShape,
                color = colors.card,
            ) {
                // The Box fills the 50 dp card so the label is centred both ways.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "取消",
                        color = colors.title,
                        fontSize = 16.sp,
                        fontWeight = typography.title.fontWeight,
                    )
                }
            }
        }
    }
}
