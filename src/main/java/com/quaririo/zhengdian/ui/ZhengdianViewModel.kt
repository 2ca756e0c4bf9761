/*
 * Gives the UI one AndroidViewModel for entries, preferences, photo processing, update checks, the
 * WenKai font download and LAN sync, mostly by forwarding to services held by
 * ZhengdianApplication. Changes to stored entries (saveEntry, deleteEntry, importArchiveFromUri)
 * take the shared entryWrites mutex so they run one at a time. Results reach the UI through
 * StateFlows such as highlightedEntryId, postSaveToast, updateState and wenkaiDownloadState.
 * Sticker recognition goes from a resolved source file, through engine extraction, to OCR lines
 * plus a QR brand, and then into CupStickerRecognizer.parseLines. Background work is launched in
 * viewModelScope, so it is cancelled when the view model is cleared.
 */
package com.quaririo.zhengdian.ui

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.archive.ArchiveExportResult
import com.quaririo.zhengdian.data.archive.ArchiveImportResult
import com.quaririo.zhengdian.data.cutout.CutoutEngine
import com.quaririo.zhengdian.data.cutout.CutoutResult
import com.quaririo.zhengdian.data.cutout.MnnCupStickerEngine
import com.quaririo.zhengdian.data.cutout.NormalizedBox
import com.quaririo.zhengdian.data.cutout.StickerAlignment
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.media.PhotoExifMeta
import com.quaririo.zhengdian.data.map.androidCityNames
import com.quaririo.zhengdian.data.map.cityLocale
import com.quaririo.zhengdian.data.map.cityScripts
import com.quaririo.zhengdian.data.map.CityGrouping
import com.quaririo.zhengdian.data.map.CityLabelCache
import com.quaririo.zhengdian.data.map.CityReverseGeocoder
import com.quaririo.zhengdian.data.map.LocalCityCacheStore
import com.quaririo.zhengdian.data.map.OfflineCityCatalog
import com.quaririo.zhengdian.data.ocr.CupStickerQrBrandDetector
import com.quaririo.zhengdian.data.ocr.CupStickerRecognitionResult
import com.quaririo.zhengdian.data.ocr.CupStickerRecognizer
import com.quaririo.zhengdian.data.ocr.MnnOcrEngine
import com.quaririo.zhengdian.data.prefs.AppLanguage
import com.quaririo.zhengdian.data.prefs.CalendarViewMode
import com.quaririo.zhengdian.data.prefs.FeedLayout
import com.quaririo.zhengdian.data.prefs.HomeJournalMode
import com.quaririo.zhengdian.data.prefs.UserPreferences
import com.quaririo.zhengdian.data.prefs.WeekStartPreference
import com.quaririo.zhengdian.data.sync.LanSyncManager
import com.quaririo.zhengdian.data.sync.LanSyncUiState
import com.quaririo.zhengdian.data.update.AppUpdateChecker
import com.quaririo.zhengdian.data.update.AppUpdateDownloadState
import com.quaririo.zhengdian.data.update.AppUpdateInfo
import com.quaririo.zhengdian.data.update.AppUpdateState
import com.quaririo.zhengdian.debug.DebugLanSyncPromptLaunch
import com.quaririo.zhengdian.debug.QuickMotionDemoSupport
import com.quaririo.zhengdian.domain.CupStickerVisualStyle
import com.quaririo.zhengdian.domain.PostSaveToastEvent
import com.quaririo.zhengdian.domain.saveNewEntry
import com.quaririo.zhengdian.ui.theme.AppearancePreference
import com.quaririo.zhengdian.ui.theme.FontStylePreference
import com.quaririo.zhengdian.ui.downloadWenkaiFont as fetchWenkaiFont
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

class ZhengdianViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the manifest's application class to be ZhengdianApplication; any other
     * Application makes construction throw ClassCastException.
     */
    internal val app = application as ZhengdianApplication
    private val repository = app.entryRepository
    private val prefsRepository = app.preferencesRepository
    private val entryWrites = app.entryWriteMutex
    /**
     * The engines are getters rather than stored fields, so each access reads whatever instance
     * the application holds at that moment.
     */
    private val cutoutEngine: CutoutEngine
        get() = app.cutoutEngine
    private val cupStickerEngine: MnnCupStickerEngine
        get() = app.cupStickerEngine
    private val ocrEngine: MnnOcrEngine
        get() = app.ocrEngine

    fun isCutoutAvailable(): Boolean = cutoutEngine.isModelReady()
    fun isCupStickerAutoAvailable(): Boolean = cupStickerEngine.isModelReady()
    fun isCupStickerNeuralUnwarpAvailable(): Boolean = cupStickerEngine.isUnwarperModelReady()
    internal suspend fun detectCupStickerBox(uprightBitmap: Bitmap): NormalizedBox? =
        cupStickerEngine.detectStickerBox(uprightBitmap)
    suspend fun detectCupStickerAlignment(uprightBitmap: Bitmap): StickerAlignment? =
        cupStickerEngine.detectStickerAlignment(uprightBitmap)
    suspend fun unwarpCupSticker(
        uprightBitmap: Bitmap,
        alignment: StickerAlignment,
        useNeuralUnwarp: Boolean = true,
    ): ByteArray? = cupStickerEngine.unwarpWithAlignmentOrNeuralJpeg(uprightBitmap, alignment, useNeuralUnwarp)
    fun warmUpCupStickerEngine() = cupStickerEngine.warmUp()
    fun isOcrAvailable(): Boolean = ocrEngine.isModelReady()

    /**
     * This is a getter, so every exists() and length() check reads the current state of the disk.
     */
    private val wenkaiFile: File
        get() = File(File(app.filesDir, "fonts"), "LXGWWenKaiScreen.ttf")

    private val lanSyncManager: LanSyncManager
        get() = app.lanSyncManager

    /**
     * The offline catalog is loaded on first access, for example the first new-entry save in
     * saveAndEvaluate, not when the view model is built.
     */
    internal val cityGrouping by lazy { CityGrouping(OfflineCityCatalog.load(app), androidCityNames) }
    /**
     * The cache object is built right away, but its stored contents are only filled by the load
     * launched in the first init block.
     */
    internal val cityLabelCache = CityLabelCache(LocalCityCacheStore(app), CityReverseGeocoder.historical(app))
    /**
     * The value is null until the first entry list has been mapped. WhileSubscribed(5_000) keeps
     * the upstream query running for 5 s after the last collector leaves, so a quick resubscribe
     * does not restart it.
     */
    internal val cityJournal: StateFlow<CityJournal?> =
        repository.observeActiveEntries().map { entries -> buildCityJournal(entries) }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            null,
        )

    /**
     * Initializers run in declaration order, so cityLabelCache is already assigned here. The load
     * is launched and not awaited, so construction does not wait for it.
     */
    init {
        viewModelScope.launch { cityLabelCache.load() }
    }

    /**
     * UserPreferences() is what collectors see until the repository emits its first stored value.
     */
    val preferences = prefsRepository.preferences.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), UserPreferences(),
    )

    private val addSessions = AddEntrySessions(viewModelScope)
    internal val activeAddSession = addSessions.active

    private val _highlightedEntryId = MutableStateFlow<String?>(null)
    val highlightedEntryId = _highlightedEntryId.asStateFlow()

    private val _postSaveToast = MutableStateFlow<PostSaveToastState?>(null)
    internal val postSaveToast = _postSaveToast.asStateFlow()
    /**
     * Incremented once for each toast shown. If toast 3 is replaced by toast 4, a late
     * dismissPostSaveToast(3) leaves toast 4 on screen.
     */
    private var nextPostSaveToastToken = 0L

    /**
     * A file that exists but is no larger than MIN_WENKAI_FONT_BYTES, for example an empty file,
     * starts as Idle rather than Ready.
     */
    private val _wenkaiDownloadState = MutableStateFlow<FontDownloadState>(
        if (wenkaiFile.exists() && wenkaiFile.length() > MIN_WENKAI_FONT_BYTES) FontDownloadState.Ready
        else FontDownloadState.Idle,
    )
    val wenkaiDownloadState = _wenkaiDownloadState.asStateFlow()

    private val _fontReloadVersion = MutableStateFlow(0)
    /**
     * Bumped every time the font becomes usable, so observers can tell they need to reload the
     * typeface even when the state was already Ready.
     */
    val fontReloadVersion = _fontReloadVersion.asStateFlow()

    private val _updateState = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    val updateState = _updateState.asStateFlow()
    private val _updateDownloadState = MutableStateFlow<AppUpdateDownloadState>(AppUpdateDownloadState.Idle)
    val updateDownloadState = _updateDownloadState.asStateFlow()
    /**
     * Kept so that resetInAppUpdateDownload or a later startInAppUpdate can cancel the running
     * download.
     */
    private var updateDownloadJob: Job? = null

    /**
     * This block must follow the _updateState declaration. Initializers run top to bottom, so
     * placed earlier it would touch an unassigned field.
     */
    init {
        checkForUpdates(silent = true)
    }

    val lanSyncState: StateFlow<LanSyncUiState>
        get() = lanSyncManager.uiState

    val pairedPeerCount: StateFlow<Int>
        get() = lanSyncManager.pairedPeerCount

    /**
     * A check that is already running makes the call return without effect. silent is passed on as
     * silentUpToDate, and the checker's result replaces Checking.
     */
    fun checkForUpdates(silent: Boolean = false) {
        if (_updateState.value is AppUpdateState.Checking) return
        viewModelScope.launch {
            _updateState.value = AppUpdateState.Checking
            _updateState.value = AppUpdateChecker.checkLatest(
                context = app,
                appContext = app,
                silentUpToDate = silent,
            )
        }
    }

    /**
     * Only Downloading and Verifying block a new start. Every other state lets the call through
     * and cancels any earlier job first. The callback publishes intermediate states, and the
     * returned state is written last.
     */
    fun startInAppUpdate(info: AppUpdateInfo) {
        if (_updateDownloadState.value is AppUpdateDownloadState.Downloading ||
            _updateDownloadState.value is AppUpdateDownloadState.Verifying
        ) return
        updateDownloadJob?.cancel()
        updateDownloadJob = viewModelScope.launch {
            val downloadState = AppUpdateChecker.downloadAndVerify(app, info) { state ->
                _updateDownloadState.value = state
            }
            _updateDownloadState.value = downloadState
        }
    }

    /**
     * Cancels the job before setting Idle, so the UI returns to its starting state.
     */
    fun resetInAppUpdateDownload() {
        updateDownloadJob?.cancel()
        updateDownloadJob = null
        _updateDownloadState.value = AppUpdateDownloadState.Idle
    }

    /**
     * Returns the stored file name of the extracted JPEG. It returns null when the source cannot
     * be resolved, extraction yields nothing or saving throws.
     */
    suspend fun autoExtractCupSticker(sourceFileName: String): String? {
        val sourceFile = repository.resolvePhotoFile(sourceFileName) ?: return null
        val extractedBytes = cupStickerEngine.autoExtractStickerJpeg(sourceFile) ?: return null
        return runCatching {
            repository.saveImageBytes(extractedBytes, "jpg")
        }.getOrNull()
    }

    /**
     * Crops the sticker, saves the crop, and reads OCR lines and a QR brand from the cropped
     * bitmap. When no crop is available it can OCR the whole photo instead.
     */
    suspend fun autoExtractAndRecognizeCupSticker(
        sourceFileName: String,
        fallbackOcrOnFullImage: Boolean,
    ): CupStickerRecognitionResult? {
        val sourceFile = repository.resolvePhotoFile(sourceFileName) ?: return null
        // A detector model that is not ready is handled the same way as a photo in which no
        // sticker was found.
        val extracted = if (!cupStickerEngine.isModelReady()) null else cupStickerEngine.autoExtractStickerBitmap(sourceFile)
        if (extracted == null) {
            // Full-image OCR is tried only when the caller allows it and the OCR model is ready.
            // Otherwise the result is null.
            return if (fallbackOcrOnFullImage && ocrEngine.isModelReady()) recognizeStickerSourceFile(sourceFileName) else null
        }
        val (bitmap, bytes) = extracted
        // A failed save leaves relativePath null, but recognition still goes on using the
        // in-memory bitmap.
        val relativePath = runCatching { repository.saveImageBytes(bytes, "jpg") }.getOrNull()
        val (lines, brand) = try {
            val ocrLines = if (!ocrEngine.isModelReady()) emptyList() else ocrEngine.recognizeLines(bitmap)
            // QR detection reuses the cropped Bitmap and must finish before `finally` recycles it.
            ocrLines to CupStickerQrBrandDetector.detectBrandAsync(bitmap)
        } finally {
            // The bitmap is recycled even when OCR or QR detection throws. The isRecycled check
            // avoids recycling it twice.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
        // brandDisplayResolver turns a brand into its localized label through the brand's labelRes
        // string resource.
        return CupStickerRecognizer.parseLines(
            lines = lines,
            brandDisplayResolver = { app.getString(it.labelRes) },
            stickerFileName = relativePath,
            qrBrand = brand,
        )
    }

    /**
     * Returns null when OCR is not ready, the file cannot be resolved, neither text nor a QR brand
     * is found, or parsing fills no field.
     */
    suspend fun recognizeStickerSourceFile(sourceFileName: String): CupStickerRecognitionResult? {
        if (!ocrEngine.isModelReady()) return null
        val sourceFile = repository.resolvePhotoFile(sourceFileName) ?: return null
        val ocrLines = ocrEngine.recognizeFile(sourceFile)
        val brand = CupStickerQrBrandDetector.detectBrandFromFile(sourceFile)
        // A QR brand with no OCR text is still enough to go on to parsing.
        if (ocrLines.isEmpty() && brand == null) return null
        return CupStickerRecognizer.parseLines(
            lines = ocrLines,
            brandDisplayResolver = { app.getString(it.labelRes) },
            stickerFileName = null,
            qrBrand = brand,
        ).takeIf { it.hasAnyRecognizedField }
    }

    /**
     * Does the same as recognizeStickerSourceFile, but on in-memory JPEG bytes. An empty array
     * returns null before any engine is called.
     */
    suspend fun recognizeStickerJpegBytes(jpegBytes: ByteArray): CupStickerRecognitionResult? {
        if (!ocrEngine.isModelReady() || jpegBytes.isEmpty()) return null
        val ocrLines = ocrEngine.recognizeJpegBytes(jpegBytes)
        val brand = CupStickerQrBrandDetector.detectBrandFromJpegBytes(jpegBytes)
        if (ocrLines.isEmpty() && brand == null) return null
        return CupStickerRecognizer.parseLines(
            lines = ocrLines,
            brandDisplayResolver = { app.getString(it.labelRes) },
            stickerFileName = null,
            qrBrand = brand,
        ).takeIf { it.hasAnyRecognizedField }
    }

    fun dismissAddSession() = addSessions.dismiss()

    /** Debug：用预置的示例照片直接打开一个新增会话。 */
    fun openDebugQuickMotionDemo(mode: String) {
        // In builds where the demo is not available, the call does nothing.
        if (!QuickMotionDemoSupport.isDebugDemoAvailable) return
        viewModelScope.launch {
            // If no seed photo can be prepared, the session is not opened and no error is
            // reported.
            val uri = QuickMotionDemoSupport.prepareSeedPhotoUri(app) ?: return@launch
            addSessions.open(
                sources = listOf(uri.toString()),
                startWithSticker = false,
                fromCameraCapture = false,
                readExif = { PhotoExifMeta() },
                importPhoto = { source -> importPhotoFromUri(Uri.parse(source.uri)) },
                debugQuickMotionDemo = mode,
            )
        }
    }

    /** 打开新增表单：最多取 9 张照片，另可附带一张拍摄的照片。 */
    fun openAddSheet(uris: List<Uri> = emptyList(), capturedFilePath: String? = null, startWithSticker: Boolean = false) {
        // A blank path counts as no capture.
        val capturedFile = capturedFilePath?.takeIf { it.isNotBlank() }?.let(::File)
        // Picker URIs are capped at 9 and the captured file is added after them. For example, 12
        // picked URIs plus a capture give 9 + 1 = 10 sources.
        val sourceUris = uris.take(9).map { it.toString() } +
            listOfNotNull(capturedFile?.let { Uri.fromFile(it).toString() })
        addSessions.open(
            sources = sourceUris,
            startWithSticker = startWithSticker,
            fromCameraCapture = capturedFile != null,
            readExif = { source ->
                // 在 IO 线程读取源照片 EXIF
                withContext(Dispatchers.IO) { readPhotoExif(source) }
            },
            importPhoto = { source -> importPhotoFromUri(Uri.parse(source.uri)) },
            onImportFinished = { openAddSheetCleanup(capturedFile) },
        )
    }

    fun highlightEntry(entryId: String) {
        _highlightedEntryId.value = entryId
    }

    fun clearHighlight() {
        _highlightedEntryId.value = null
    }

    /**
     * A null token clears whatever toast is showing. A non-null token clears the toast only if it
     * is still the one that token was issued for.
     */
    fun dismissPostSaveToast(token: Long? = null) {
        _postSaveToast.update { current ->
            if (token == null || current?.token == token) null else current
        }
    }

    fun observeEntry(entryId: String): Flow<EntryWithPhotos?> = repository.observeEntryById(entryId)

    suspend fun getEntry(entryId: String) = repository.getEntryById(entryId)

    fun resolvePhotoFile(fileName: String?): File? = repository.resolvePhotoFile(fileName)

    suspend fun importPhotoFromUri(uri: Uri): String? =
        repository.importImageFromUri(app.contentResolver, uri)

    suspend fun saveImageBytes(bytes: ByteArray, preferredExtension: String? = null): String =
        repository.saveImageBytes(bytes, preferredExtension)

    /**
     * Turns engine results into view-level outcomes. On success the PNG bytes are stored and the
     * new file name is returned with the subject's normalized bounds.
     */
    internal suspend fun cutoutPhoto(sourceFileName: String): CutoutPhotoOutcome {
        val sourceFile = repository.resolvePhotoFile(sourceFileName)
            ?: return CutoutPhotoOutcome.Failed("source_file_not_found")
        return when (val result = cutoutEngine.cutoutPhoto(sourceFile)) {
            is CutoutResult.Success -> CutoutPhotoOutcome.Success(
                fileName = repository.saveImageBytes(result.pngBytes, "png"),
                normalizedBounds = result.normalizedBounds,
            )
            CutoutResult.NoSubject -> CutoutPhotoOutcome.NoSubject
            CutoutResult.ModelUnavailable -> CutoutPhotoOutcome.ModelUnavailable
            is CutoutResult.Failed -> CutoutPhotoOutcome.Failed(result.reason)
        }
    }

    /**
     * isNewEntry defaults to highlightOnSaved, so a call that asks for a highlight is treated as a
     * first save unless the caller says otherwise.
     */
    fun saveEntry(
        entry: EntryEntity,
        photos: List<PhotoEntity>,
        highlightOnSaved: Boolean = false,
        isNewEntry: Boolean = highlightOnSaved,
        onSaved: (String) -> Unit = {},
        onFailed: () -> Unit = {},
    ) {
        viewModelScope.launch {
            // The whole save, including the onSaved callback, runs while holding entryWrites, so
            // it cannot interleave with deletes or archive imports.
            entryWrites.withLock {
                try {
                    val savedFeedback = saveAndEvaluate(entry, photos, isNewEntry)
                    if (highlightOnSaved) {
                        _highlightedEntryId.value = entry.id
                    }
                    // A toast is shown only when saveAndEvaluate returns an event. Each toast gets
                    // a new token from the counter.
                    savedFeedback?.let { event ->
                        _postSaveToast.value = PostSaveToastState(
                            token = ++nextPostSaveToastToken,
                            event = event,
                        )
                    }
                    onSaved(entry.id)
                } catch (cancellation: CancellationException) {
                    // Cancellation is rethrown so that a cleared view model stops the coroutine
                    // and does not report it through onFailed.
                    throw cancellation
                } catch (failure: Exception) {
                    // Any other exception goes to onFailed. onSaved is not called in that case,
                    // and the highlight is set only if the failure came after it.
                    onFailed()
                }
            }
        }
    }

    private suspend fun saveAndEvaluate(
        entry: EntryEntity,
        photos: List<PhotoEntity>,
        isNewEntry: Boolean,
    ): PostSaveToastEvent? {
        // A local wrapper, so that repository.saveEntry can be passed to saveNewEntry as the
        // function reference ::saveEntry.
        suspend fun saveEntry(entryToSave: EntryEntity, photosToSave: List<PhotoEntity>) {
            repository.saveEntry(entryToSave, photosToSave)
        }
        if (!isNewEntry) {
            // 非首次记录：直接保存，不产生保存后提示。
            repository.saveEntry(entry, photos)
            return null
        }
        // The active entries are read before the new entry is written, so saveNewEntry compares
        // the entry against the records that existed before it.
        val activeEntries = repository.getAllActiveEntries()
        // City names are resolved in the app's own locale, and the script list is derived from
        // that same locale.
        val locale = cityLocale(CityReverseGeocoder.resolveAppLocale(app))
        return saveNewEntry(activeEntries, entry, photos, cityGrouping, locale, cityScripts(locale), ::saveEntry)
    }

    /**
     * onDeleted runs after the lock is released, and only if deleteEntry returned normally.
     */
    fun deleteEntry(entryId: String, onDeleted: () -> Unit = {}) {
        viewModelScope.launch {
            entryWrites.withLock {
                repository.deleteEntry(entryId)
            }
            onDeleted()
        }
    }

    /**
     * A null output stream becomes an IllegalStateException inside the returned Result. use closes
     * the stream whether or not the export succeeds.
     */
    suspend fun exportArchiveToUri(uri: Uri): Result<ArchiveExportResult> =
        runCatching {
            app.contentResolver.openOutputStream(uri)?.use { output ->
                repository.exportArchive(output)
            } ?: error("Cannot open output stream for $uri")
        }

    /**
     * The lock is held for the whole stream read, so saves and deletes wait until the import has
     * finished.
     */
    suspend fun importArchiveFromUri(uri: Uri): Result<ArchiveImportResult> =
        runCatching {
            entryWrites.withLock {
                app.contentResolver.openInputStream(uri)?.use { input ->
                    repository.importArchive(input)
                } ?: error("Cannot open input stream for $uri")
            }
        }

    /** Deletes the contents of the app's cache folder, off the main thread. */
    fun clearCache() {
        viewModelScope.launch(Dispatchers.IO) {
            // listFiles returns null when the folder is missing or unreadable, and then nothing is
            // deleted. Only the children are removed; cacheDir itself stays.
            app.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    /**
     * Each preference setter only launches the write. The new value reaches the UI when the
     * repository emits it through preferences.
     */
    fun setAppearance(appearance: AppearancePreference) {
        viewModelScope.launch { prefsRepository.setAppearance(appearance) }
    }

    fun setFontStyle(fontStyle: FontStylePreference) {
        viewModelScope.launch { prefsRepository.setFontStyle(fontStyle) }
    }

    fun setLanguage(language: AppLanguage) {
        viewModelScope.launch { prefsRepository.setLanguage(language) }
    }

    fun setWeekStart(weekStart: WeekStartPreference) {
        viewModelScope.launch { prefsRepository.setWeekStart(weekStart) }
    }

    fun setHapticsEnabled(enabled: Boolean) {
        viewModelScope.launch { prefsRepository.setHapticsEnabled(enabled) }
    }

    fun setHomeJournalMode(mode: HomeJournalMode) {
        viewModelScope.launch { prefsRepository.setHomeJournalMode(mode) }
    }

    fun setFeedLayout(layout: FeedLayout) {
        viewModelScope.launch { prefsRepository.setFeedLayout(layout) }
    }

    fun setCalendarViewMode(mode: CalendarViewMode) {
        viewModelScope.launch { prefsRepository.setCalendarViewMode(mode) }
    }

    fun setCupWallVisualStyle(style: CupStickerVisualStyle) {
        viewModelScope.launch { prefsRepository.setCupWallVisualStyle(style) }
    }

    /**
     * The LAN sync methods forward directly to lanSyncManager, and its state is exposed through
     * lanSyncState and pairedPeerCount.
     */
    fun enterDeviceSync() {
        lanSyncManager.enterSyncScreen()
    }

    fun leaveDeviceSync() {
        lanSyncManager.leaveSyncScreen()
    }

    fun onAppForeground() {
        lanSyncManager.onAppForeground()
    }

    fun onAppBackground() {
        lanSyncManager.onAppBackground()
    }

    /**
     * Passes on whether the sync page is open and whether a blocking modal is showing, so that
     * lanSyncManager can decide about its discovery prompt.
     */
    fun updateSyncPromptContext(isOnDeviceSyncPage: Boolean, isBlockingModalActive: Boolean) {
        lanSyncManager.updateDiscoveryPromptContext(isOnDeviceSyncPage, isBlockingModalActive)
    }

    fun confirmDiscoveryPromptSync() {
        lanSyncManager.confirmDiscoveryPromptSync()
    }

    fun dismissDiscoveryPrompt() {
        lanSyncManager.dismissDiscoveryPrompt()
    }

    fun generatePairingTicket() {
        lanSyncManager.generateNewTicket()
    }

    fun clearPairingTicket() {
        lanSyncManager.clearActiveTicket()
    }

    fun pairWithTicket(rawTicket: String) {
        lanSyncManager.pairWithTicket(rawTicket)
    }

    fun syncPeer(deviceId: String) {
        lanSyncManager.syncPeer(deviceId)
    }

    fun syncAllPeers() {
        lanSyncManager.syncAllPeers()
    }

    fun removeTrustedPeer(deviceId: String) {
        lanSyncManager.removePeer(deviceId)
    }

    fun dismissSyncBanner(token: Long? = null) {
        lanSyncManager.dismissBanner(token)
    }

    fun updateSyncDeviceName(name: String) {
        lanSyncManager.updateDeviceName(name)
    }

    fun downloadWenkaiFont() {
        // A download that is already running makes the call return without effect.
        if (_wenkaiDownloadState.value is FontDownloadState.Downloading) return
        // A file that is already large enough is accepted without any network access. The version
        // is still bumped so the UI reloads the font.
        if (wenkaiFile.exists() && wenkaiFile.length() > MIN_WENKAI_FONT_BYTES) {
            _wenkaiDownloadState.value = FontDownloadState.Ready
            _fontReloadVersion.update { it + 1 }
            return
        }
        viewModelScope.launch {
            _wenkaiDownloadState.value = FontDownloadState.Downloading
            // Both the fetch and the file check run on the IO dispatcher.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // The fetch's own error (e.g. "HTTP 404") fails the state; after it, success
                    // depends only on the file passing the same size threshold.
                    fetchWenkaiFont().getOrThrow()
                    check(wenkaiFile.exists() && wenkaiFile.length() > MIN_WENKAI_FONT_BYTES) { "download_failed" }
                }
            }
            // The reload version is bumped before the state turns Ready, so anyone reacting to
            // Ready already sees the new version.
            result
                .onSuccess {
                    _fontReloadVersion.update { it + 1 }
                    _wenkaiDownloadState.value = FontDownloadState.Ready
                }
                .onFailure { error ->
                    _wenkaiDownloadState.value = FontDownloadState.Failed(error.message ?: "download_failed")
                }
        }
    }

    internal fun openDebugLanSyncPromptDemo(launch: DebugLanSyncPromptLaunch) {
        // 此构建中为空操作。
    }

    companion object {
        /**
         * 100 * 1024 = 102,400 bytes. A font file must be strictly larger than this at all three
         * checks to count as present.
         */
        private const val MIN_WENKAI_FONT_BYTES = 100 * 1024
    }
}
