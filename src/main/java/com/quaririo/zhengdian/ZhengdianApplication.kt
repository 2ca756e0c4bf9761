/*
 * Hand-wired container of process-wide singletons, each built on first access. The entry
 * repository wraps the database DAO and a photo directory under filesDir. The LAN sync manager
 * reuses that repository and the shared write mutex. The ML engines are kept as Lazy objects so
 * that onTrimMemory can release only the ones already created.
 */
package com.quaririo.zhengdian

import android.app.Application
import com.quaririo.zhengdian.data.cutout.CutoutEngine
import com.quaririo.zhengdian.data.cutout.CutoutModelSpec
import com.quaririo.zhengdian.data.cutout.MnnCupStickerEngine
import com.quaririo.zhengdian.data.cutout.MnnCutoutEngine
import com.quaririo.zhengdian.data.db.PhotoFileStore
import com.quaririo.zhengdian.data.db.ZhengdianDatabase
import com.quaririo.zhengdian.data.map.ShikeMapStyleLoader
import com.quaririo.zhengdian.data.ocr.MnnOcrEngine
import com.quaririo.zhengdian.data.prefs.UserPreferencesRepository
import com.quaririo.zhengdian.data.repository.EntryRepository
import com.quaririo.zhengdian.data.sync.AndroidLanSyncStores
import com.quaririo.zhengdian.data.sync.LanSyncManager
import com.quaririo.zhengdian.data.sync.RoomLanSyncStorage
import com.quaririo.zhengdian.ui.components.DetailMapSnapshotLoader
import com.quaririo.zhengdian.ui.components.StickerBakeCache
import kotlinx.coroutines.sync.Mutex
import java.io.File

/**
 * 应用级单例容器（DI 手动装配）。
 *
 * 在 Application 粒度持有单例，避免 Activity 重建时重复初始化。
 */
class ZhengdianApplication : Application() {

    /**
     * Passed to the sync storage so its entry writes can be serialized with any other code that
     * locks this same mutex.
     */
    val entryWriteMutex = Mutex()

    /**
     * Kotlin's default lazy is synchronized, so concurrent first accesses still produce one
     * instance.
     */
    val database: ZhengdianDatabase by lazy { ZhengdianDatabase.getInstance(this) }

    val photoStore: PhotoFileStore by lazy { PhotoFileStore(File(filesDir, "photos")) }

    val entryRepository: EntryRepository by lazy {
        EntryRepository(database.entryDao(), photoStore)
    }

    val lanSyncStores: AndroidLanSyncStores by lazy {
        AndroidLanSyncStores(File(filesDir, "lan_sync"))
    }

    val lanSyncManager: LanSyncManager by lazy {
        LanSyncManager(
            this,
            lanSyncStores,
            RoomLanSyncStorage(entryRepository, entryWriteMutex),
        )
    }

    val preferencesRepository: UserPreferencesRepository by lazy {
        UserPreferencesRepository(this)
    }

    /**
     * Kept as a Lazy rather than a delegate so that isInitialized can be queried in onTrimMemory.
     */
    private val cutoutEngineLazy = lazy<CutoutEngine> {
        val spec = CutoutModelSpec.defaultCnnSpec()
        MnnCutoutEngine(applicationContext, spec)
    }

    private val cupStickerEngineLazy = lazy {
        val spec = CutoutModelSpec.cupStickerSegSpec()
        MnnCupStickerEngine(applicationContext, spec)
    }

    /** OCR 引擎，首次使用时创建。 */
    private val ocrEngineLazy = lazy { MnnOcrEngine(applicationContext) }

    /** AI 抠图引擎（MNN）。 */
    val cutoutEngine: CutoutEngine
        get() = cutoutEngineLazy.value

    /** 贴纸素材专用的分割引擎。 */
    val cupStickerEngine: MnnCupStickerEngine
        get() = cupStickerEngineLazy.value

    /** OCR 引擎（MNN）。 */
    val ocrEngine: MnnOcrEngine
        get() = ocrEngineLazy.value

    override fun onCreate() {
        super.onCreate()
        // Initializes the map library at process start, before any screen can show a map.
        ShikeMapStyleLoader.ensureMapLibreInitialized(this)
    }

    /**
     * 系统内存紧张时释放已加载的引擎与缓存。
     */
    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Checking isInitialized first avoids constructing an engine only to release it.
        if (cutoutEngineLazy.isInitialized()) cutoutEngineLazy.value.release()
        if (cupStickerEngineLazy.isInitialized()) cupStickerEngineLazy.value.release()
        if (ocrEngineLazy.isInitialized()) ocrEngineLazy.value.release()
        // These caches are cleared at every trim level, not only at severe ones.
        StickerBakeCache.evictAll()
        DetailMapSnapshotLoader.evictMemoryCache()
    }
}
