/*
 * Converts between the local entry database and a zip archive that holds one archive.json document
 * plus the photo files it cites, in both directions. Export loads every entry, maps each one and
 * its photos to serializable archive records, and collects the referenced files into an ordered
 * map keyed by archive path. It then writes the JSON first and streams each collected photo after
 * it. Import reads every zip entry into memory under per-entry and total byte caps, finds
 * archive.json at the root or one folder deep, and decodes it. It then saves each entry whose id
 * is not already stored, copying the photos it cites into the photo store. Both zip entry names
 * and the paths cited inside the JSON pass through validateAndNormalizeZipPath.
 */
package com.quaririo.zhengdian.data.archive

import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.db.PhotoFileStore
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json

class ArchiveV2Manager(
    private val store: ArchiveDataStore,
    private val photoStore: PhotoFileStore,
) {
    /**
     * encodeDefaults makes every field appear in exported JSON. With ignoreUnknownKeys false,
     * decoding throws on any key the ArchiveV2Document serializer does not know, and importFromZip
     * rethrows that as ArchiveFormatException.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = false
    }

    /**
     * The `use` on ZipOutputStream closes outputStream when writing ends. The result counts
     * entries and distinct photo files, not photo records.
     */
    suspend fun exportToZip(
        outputStream: OutputStream,
    ): ArchiveExportResult {
        val entries = store.loadAllEntriesForExport()
        // The linked map keeps first-reference order for writing, and its keys deduplicate one
        // file cited by several photos or entries.
        val packedFiles = linkedMapOf<String, File>()
        val archiveEntries =
            entries.map { entryWithPhotos ->
                val entry = entryWithPhotos.entry
                val pickupStickerPath = packPhotoIfPresent(entry.pickupStickerFile, packedFiles)

                val photos =
                    entryWithPhotos.sortedPhotos.mapIndexed { index, photo ->
                        ArchiveV2Photo(
                            id = photo.id,
                            file = packPhotoIfPresent(photo.fileName, packedFiles),
                            originalFile = packPhotoIfPresent(photo.originalFileName, packedFiles),
                            name = photo.name?.takeIf { it.isNotBlank() },
                            category = FoodCategory.fromRaw(photo.category)?.rawValue,
                            isCutout = photo.isCutout,
                            archived = photo.archived,
                            order = if (photo.order >= 0) photo.order else index,
                        )
                    }

                ArchiveV2Entry(
                    id = entry.id,
                    datetime = Instant.ofEpochMilli(entry.datetime).toString(),
                    createdAt = Instant.ofEpochMilli(entry.createdAt).toString(),
                    updatedAt = Instant.ofEpochMilli(entry.updatedAt).toString(),
                    deletedAt = entry.deletedAt?.let { Instant.ofEpochMilli(it).toString() },
                    title = entry.title,
                    store = entry.store?.takeIf { it.isNotBlank() },
                    city = entry.city?.takeIf { it.isNotBlank() },
                    note = entry.note?.takeIf { it.isNotBlank() },
                    latitude = entry.latitude,
                    longitude = entry.longitude,
                    displayStyle = EntryDisplayStyle.fromRaw(entry.displayStyle).rawValue,
                    pickupCode = entry.pickupCode?.takeIf { it.isNotBlank() }?.take(20),
                    pickupBrand = PickupBrand.fromRaw(entry.pickupBrand)?.rawValue,
                    pickupMode = PickupMode.fromRaw(entry.pickupMode)?.rawValue,
                    pickupSpec = entry.pickupSpec?.takeIf { it.isNotBlank() },
                    pickupStickerFile = pickupStickerPath,
                    photos = photos,
                )
            }

        val document =
            ArchiveV2Document(
                schemaVersion = 2,
                exportedAt = Instant.now().toString(),
                sourcePlatform = "android",
                entries = archiveEntries,
            )

        // The whole document is encoded before the zip is opened, so an encoding failure writes
        // nothing to outputStream.
        val documentBytes = json.encodeToString(ArchiveV2Document.serializer(), document).toByteArray(Charsets.UTF_8)

        ZipOutputStream(outputStream).use { zos ->
            zos.putNextEntry(ZipEntry(ARCHIVE_JSON_NAME))
            zos.write(documentBytes)
            zos.closeEntry()

            // Each photo is read while it is written, so the whole library never stands in memory at once.
            for ((path, file) in packedFiles) {
                zos.putNextEntry(ZipEntry(path))
                file.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }

        return ArchiveExportResult(
            entryCount = archiveEntries.size,
            photoFileCount = packedFiles.size,
        )
    }

    suspend fun importFromZip(
        inputStream: InputStream,
    ): ArchiveImportResult {
        // Keys are normalized paths, so a later entry with the same normalized name replaces the
        // earlier bytes.
        val zipFiles = linkedMapOf<String, ByteArray>()
        ZipInputStream(inputStream).use { zis ->
            var totalBytesRead = 0L
            while (true) {
                val entry = zis.nextEntry ?: break
                // Every entry name is validated, including directories and macOS metadata. One bad
                // name aborts the import with ZipSlipException before any entry is saved.
                val rawName = validateAndNormalizeZipPath(entry.name)
                if (!entry.isDirectory && rawName.isNotEmpty()) {
                    // macOS 压缩包自动生成的元数据文件直接忽略，不读取也不写入
                    if (isMacMetadataPath(rawName)) {
                        zis.closeEntry()
                        continue
                    }

                    // Each entry is capped at 50 MB while it is read, and the running total is
                    // checked after each entry. With eleven 48 MB photos, the eleventh brings the
                    // total to 528 MB, which exceeds 512 MB and throws.
                    val bytes = readBoundedEntryBytes(zis, MAX_SINGLE_ENTRY_BYTES)
                    totalBytesRead += bytes.size
                    if (totalBytesRead > MAX_TOTAL_ARCHIVE_BYTES) {
                        throw ArchiveFormatException("归档体积超过安全上限")
                    }
                    zipFiles[rawName] = bytes
                }
                zis.closeEntry()
            }
        }

        // basePrefix is "" when archive.json sits at the root, or the folder with a trailing
        // slash, such as "backup/", when it is nested. Photo paths from the JSON are resolved
        // against it.
        val (jsonPath, basePrefix) = locateArchiveJson(zipFiles.keys)
            ?: throw ArchiveFormatException("压缩包内未找到根目录或一层子目录下的 $ARCHIVE_JSON_NAME")

        // The `!!` cannot fail here, because jsonPath was chosen from the keys of zipFiles.
        val jsonBytes = zipFiles[jsonPath]!!
        val decodedDocument =
            try {
                json.decodeFromString(ArchiveV2Document.serializer(), String(jsonBytes, Charsets.UTF_8))
            } catch (e: Exception) {
                throw ArchiveFormatException("${e.message}")
            }

        // The version is checked only after a full decode, so an archive with a different shape
        // fails in decoding first.
        if (decodedDocument.schemaVersion != 2) {
            throw ArchiveFormatException("不支持的归档版本：${decodedDocument.schemaVersion}")
        }

        // Ids are compared in lowercase, so a stored "ABC" makes an archived "abc" a duplicate.
        val existingIds = store.getExistingEntryIds().map { it.lowercase() }.toMutableSet()
        var importedCount = 0
        var skippedCount = 0

        for (archiveEntry in decodedDocument.entries) {
            val normalizedId = archiveEntry.id.trim()
            // Blank ids are dropped and counted neither as imported nor as skipped.
            if (normalizedId.isEmpty()) continue
            val normalizedIdLowercase = normalizedId.lowercase()

            // existingIds grows after each save, so an id repeated later in the same archive is
            // counted as skipped.
            if (!existingIds.contains(normalizedIdLowercase)) {
                val stickerRelativePath =
                    importPhotoFromArchive(archiveEntry.pickupStickerFile, basePrefix, zipFiles)

                // The fallback chain is: missing or unparseable datetime becomes now, createdAt
                // falls back to datetime, and updatedAt falls back to createdAt. With only
                // datetime present, all three get its value.
                val datetime =
                    parseIsoMillis(archiveEntry.datetime)
                        ?: System.currentTimeMillis()
                val createdAt = parseIsoMillis(archiveEntry.createdAt) ?: datetime
                val updatedAt = parseIsoMillis(archiveEntry.updatedAt) ?: createdAt
                val deletedAt = parseIsoMillis(archiveEntry.deletedAt)

                val entryEntity =
                    EntryEntity(
                        id = normalizedId,
                        datetime = datetime,
                        createdAt = createdAt,
                        updatedAt = updatedAt,
                        deletedAt = deletedAt,
                        title = archiveEntry.title,
                        store = archiveEntry.store,
                        city = archiveEntry.city,
                        note = archiveEntry.note,
                        latitude = archiveEntry.latitude,
                        longitude = archiveEntry.longitude,
                        displayStyle = EntryDisplayStyle.fromRaw(archiveEntry.displayStyle).rawValue,
                        pickupCode = archiveEntry.pickupCode?.take(20),
                        pickupBrand = PickupBrand.fromRaw(archiveEntry.pickupBrand)?.rawValue,
                        pickupMode = PickupMode.fromRaw(archiveEntry.pickupMode)?.rawValue,
                        pickupSpec = archiveEntry.pickupSpec,
                        pickupStickerFile = stickerRelativePath,
                    )

                val photoEntities = mutableListOf<PhotoEntity>()
                archiveEntry.photos.forEachIndexed { index, archivePhoto ->
                    photoEntities +=
                        PhotoEntity(
                            id = archivePhoto.id.trim().ifEmpty { UUID.randomUUID().toString() },
                            entryId = normalizedId,
                            fileName = importPhotoFromArchive(archivePhoto.file, basePrefix, zipFiles),
                            originalFileName = importPhotoFromArchive(archivePhoto.originalFile, basePrefix, zipFiles),
                            name = archivePhoto.name,
                            category = FoodCategory.fromRaw(archivePhoto.category)?.rawValue,
                            isCutout = archivePhoto.isCutout,
                            archived = archivePhoto.archived,
                            order = if (archivePhoto.order >= 0) archivePhoto.order else index,
                        )
                }

                store.saveImportedEntry(entryEntity, photoEntities)
                existingIds += normalizedIdLowercase
                importedCount += 1
            } else {
                skippedCount += 1
            }
        }

        return ArchiveImportResult(importedCount = importedCount, skippedDuplicateCount = skippedCount)
    }

    /**
     * Returns null for a blank name, a file the photo store cannot resolve, or a zero-length file,
     * so such references drop out of the export. Otherwise it registers the file once and returns
     * "photos/" plus the trimmed name.
     */
    private fun packPhotoIfPresent(
        relativeFileName: String?,
        targetMap: MutableMap<String, File>,
    ): String? {
        val normalizedFileName = relativeFileName?.trim().orEmpty()
        if (normalizedFileName.isEmpty()) return null

        val file = photoStore.resolveExistingFile(normalizedFileName) ?: return null
        if (file.length() == 0L) return null

        val archivePath = "$PHOTOS_DIR_PREFIX$normalizedFileName"
        targetMap.putIfAbsent(archivePath, file)
        return archivePath
    }

    /**
     * Looks for the bytes under basePrefix first, then under the bare path. With basePrefix
     * "backup/" and "photos/a.jpg", it tries "backup/photos/a.jpg" and then "photos/a.jpg". A
     * missing or empty file yields null, and a found one yields whatever saveBytes returns.
     */
    private fun importPhotoFromArchive(
        relativePath: String?,
        basePrefix: String,
        zipFiles: Map<String, ByteArray>,
    ): String? {
        val normalizedPath = relativePath?.trim().orEmpty()
        if (normalizedPath.isEmpty()) return null

        // JSON paths use the same validator as entry names, so a cited "../x.jpg" throws and
        // aborts the import.
        val safePath = validateAndNormalizeZipPath(normalizedPath)
        val targetPathWithPrefix = if (basePrefix.isNotEmpty()) "$basePrefix$safePath" else safePath
        val bytes = zipFiles[targetPathWithPrefix]
            ?: zipFiles[safePath]
            ?: return null
        if (bytes.isEmpty()) return null
        // The extension is taken after the last dot: "photos/a.b.jpg" gives "jpg", while
        // "photos/a" gives null.
        val extension = safePath.substringAfterLast('.', "").takeIf { it.isNotEmpty() }
        return photoStore.saveBytes(bytes, extension = extension)
    }

    /**
     * A root archive.json wins. Otherwise the first key in zip order shaped like
     * "dir/archive.json" is used, and deeper nesting is not found.
     */
    private fun locateArchiveJson(paths: Set<String>): Pair<String, String>? {
        if (paths.contains(ARCHIVE_JSON_NAME)) {
            return ARCHIVE_JSON_NAME to ""
        }

        val nestedPath =
            paths.firstOrNull { path ->
                val segments = path.split('/')
                segments.size == 2 && segments[0].isNotEmpty() && segments[1] == ARCHIVE_JSON_NAME
            } ?: return null

        // For example, "backup/archive.json" yields the prefix "backup/".
        val parentPrefix = nestedPath.substringBeforeLast('/') + "/"
        return nestedPath to parentPrefix
    }

    /**
     * 流式读取 Zip 条目字节，并在吸入数据时强制执行大小拦截，一旦超过上限立即拒绝（防 Zip Bomb）
     */
    private fun readBoundedEntryBytes(zis: ZipInputStream, maxBytes: Long): ByteArray {
        val outStream = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var bytesRead: Int
        var totalRead = 0L
        // The running total is checked before the chunk is buffered, so reading stops at the first
        // 8 KB read that crosses maxBytes.
        while (zis.read(buffer).also { bytesRead = it } != -1) {
            totalRead += bytesRead
            if (totalRead > maxBytes) {
                throw ArchiveFormatException("单文件体积超过安全上限")
            }
            outStream.write(buffer, 0, bytesRead)
        }
        return outStream.toByteArray()
    }

    /**
     * Returns null for null, blank or unparseable text. Instant.parse is tried first, then
     * OffsetDateTime.parse as a second format.
     */
    private fun parseIsoMillis(iso: String?): Long? {
        val normalizedIso = iso?.trim().orEmpty()
        if (normalizedIso.isEmpty()) return null
        return runCatching { Instant.parse(normalizedIso).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(normalizedIso).toInstant().toEpochMilli() }
            .getOrNull()
    }

    /**
     * Paths arrive already normalized without a leading slash. This matches anything under
     * __MACOSX and a .DS_Store at any depth.
     */
    private fun isMacMetadataPath(path: String): Boolean {
        return path.startsWith("__MACOSX/") ||
            path.endsWith("/.DS_Store") ||
            path == ".DS_Store"
    }

    companion object {
        const val ARCHIVE_JSON_NAME = "archive.json"
        const val PHOTOS_DIR_PREFIX = "photos/"

        /**
         * Zip Slip 加固：
         * 1. 拒绝空字符、绝对路径、盘符及跨平台反斜杠；
         * 2. 拒绝类似 ../../xxx.png 的 . 或 .. 路径段。
         */
        fun validateAndNormalizeZipPath(rawName: String): String {
            // 1. 拒绝空字符及危险的跨平台反斜杠
            if (rawName.contains('\u0000')) {
                throw ZipSlipException("$rawName")
            }
            // Any backslash anywhere is rejected rather than converted, so "a\b.jpg" fails as
            // well.
            if (rawName.startsWith("/") || rawName.startsWith("\\") || rawName.contains("\\")) {
                throw ZipSlipException("检测到危险绝对路径或反斜杠：$rawName")
            }
            
            // 2. 针对 Windows 绝对盘符路径 (如 C:\ 或 C:/) 进行硬拦截
            if (rawName.length >= 2 && rawName[1] == ':') {
                // A colon in the second character rejects drive-style names such as "C:/x" or
                // "C:x".
                throw ZipSlipException("$rawName")
            }
            
            // Trailing slashes are trimmed, so "photos/" becomes "photos", and a name of only
            // slashes was already rejected above.
            val cleaned = rawName.trimEnd('/')
            if (cleaned.isEmpty()) return ""
            
            val segments = cleaned.split('/')
            
            // 3. 拒绝包含 . 或 .. 的逻辑路径穿梭段
            for (seg in segments) {
                if (seg == ".." || seg == ".") {
                    throw ZipSlipException("$rawName")
                }
            }
            
            // Empty segments are dropped, so "photos//a.jpg" normalizes to "photos/a.jpg".
            return segments.filter { it.isNotEmpty() }.joinToString("/")
        }

        // 限制单个 Zip 条目最大 50 MB
        private const val MAX_SINGLE_ENTRY_BYTES = 50L * 1024L * 1024L
        
        // 限制单个 Zip 压缩包内所有文件解压总体积最大 512 MB（防 Zip Bomb）
        private const val MAX_TOTAL_ARCHIVE_BYTES = 512L * 1024L * 1024L
    }
}
