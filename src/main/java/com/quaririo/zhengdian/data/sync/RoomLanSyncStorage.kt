/*
 * Bridges LAN sync to the local entry database and photo directory: it describes every entry,
 * including deleted ones, as a manifest item. It also serves single image blobs on request and
 * writes a peer's merge result back into the repository. Blob keys have the forms
 * "<entryId>/sticker" and "<entryId>/photo/<photoId>/display" or "/original", and the same shapes
 * are used when parsing requests and looking up staged files. Repository queries and writes run
 * under entryWriteMutex, and the merge holds that lock for its whole pass. Files copied in during
 * a merge get fresh random names, and the files of replaced or deleted local versions are handed
 * to the repository for cleanup only at the end.
 */
package com.quaririo.zhengdian.data.sync

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.EntryWithPhotos
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.db.PhotoFileStore
import com.quaririo.zhengdian.data.repository.EntryRepository
import com.quaririo.zhengdian.domain.EntryDisplayStyle
import com.quaririo.zhengdian.domain.FoodCategory
import com.quaririo.zhengdian.domain.PickupBrand
import com.quaririo.zhengdian.domain.PickupMode
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * Every repository query and write in this class is wrapped in entryWriteMutex, so the lock passed
 * in is what orders these calls against any other holder of the same mutex.
 */
internal class RoomLanSyncStorage(
    private val repository: EntryRepository,
    private val entryWriteMutex: Mutex,
) : LanSyncStorage {

    /**
     * Ids are kept exactly as they appear in the key; readBlob matches them against stored ids
     * ignoring case rather than normalizing them here.
     */
    private sealed interface ParsedBlobKey {
        val entryId: String

        data class PhotoDisplay(override val entryId: String, val photoId: String) : ParsedBlobKey
        data class PhotoOriginal(override val entryId: String, val photoId: String) : ParsedBlobKey
        data class PickupSticker(override val entryId: String) : ParsedBlobKey
    }

    companion object {
        /**
         * Brand codes read from bytes 8 to 11 of an ISO media file's ftyp box; isHeicBytes treats
         * a file as HEIC only when its brand is one of these.
         */
        private val HEIC_BRANDS = setOf("heic", "heix", "hevc", "hevx", "mif1", "msf1")
    }

    /**
     * Read from the repository on every access instead of being cached in a field.
     */
    private val photoStore: PhotoFileStore
        get() = repository.photoStore

    /**
     * Only the query runs under the lock; the mapping to manifest items happens after the lock is
     * released and includes file existence checks on disk.
     */
    override suspend fun snapshotManifest(): List<SyncManifestItem> {
        val entries = entryWriteMutex.withLock {
            repository.getAllEntriesIncludingDeleted()
        }
        return entries.map { it.toManifestItem() }
    }

    /**
     * Returns null for a malformed key, an unknown entry, an unknown photo id, a missing file
     * name, or a missing or empty file. HEIC content is transcoded in memory, while every other
     * format is returned as a payload backed by the file on disk.
     */
    override suspend fun readBlob(blobKey: String, isCutoutHint: Boolean): LanSyncBlobPayload? {
        val parsed = parseBlobKey(blobKey) ?: return null
        // Loads every entry, tombstones included, and searches the list linearly for the requested
        // id.
        val entry = entryWriteMutex.withLock {
            repository.getAllEntriesIncludingDeleted()
        }.firstOrNull { it.entry.id.equals(parsed.entryId, ignoreCase = true) } ?: return null

        val fileName = when (parsed) {
            is ParsedBlobKey.PickupSticker -> entry.entry.pickupStickerFile
            is ParsedBlobKey.PhotoDisplay -> entry.photos.firstOrNull { it.id.equals(parsed.photoId, ignoreCase = true) }?.fileName
            is ParsedBlobKey.PhotoOriginal -> entry.photos.firstOrNull { it.id.equals(parsed.photoId, ignoreCase = true) }?.originalFileName
        } ?: return null
        // When the store resolves no file for the name, the blob is reported as absent rather than
        // raising an error.
        val file = photoStore.resolveExistingFile(fileName) ?: return null

        val size = file.length()
        if (size <= 0L) return null
        // Sixteen bytes cover the twelve that isHeicBytes inspects.
        val headerBytes = readFileHeader(file, 16)

        // The check uses the bytes, not the file extension, so HEIC data stored under another
        // extension is still transcoded.
        if (isHeicBytes(headerBytes)) {
            val rawBytes = file.readBytes()
            // Only display photos can keep transparency, either because the stored photo is marked
            // as a cutout or because the caller passed the hint; originals and stickers always
            // become JPEG.
            val shouldPreserveAlpha = when (parsed) {
                is ParsedBlobKey.PhotoDisplay -> {
                    val photoMeta = entry.photos.firstOrNull { it.id.equals(parsed.photoId, ignoreCase = true) }
                    photoMeta?.isCutout == true || isCutoutHint
                }
                else -> false
            }
            // The hash is computed over the bytes actually sent. If decoding fails, this is the
            // untouched HEIC data with extension "heic".
            val (transcodedBytes, transcodedExt) = transcodeHeicIfNeeded(rawBytes, shouldPreserveAlpha)
            return SimpleBlobPayload(
                ext = transcodedExt,
                bytes = transcodedBytes,
                sha256Hex = LanSyncCrypto.sha256Hex(transcodedBytes),
            )
        }

        // Example: "IMG.JPEG" yields "jpg" and "a.heif" yields "heic". A name without a dot gives
        // an empty extension, so the type comes from the header bytes instead.
        val ext = normalizeAllowedExt(fileName.substringAfterLast('.', ""), headerBytes)
        return FileBlobPayload(
            ext = ext,
            file = file,
            totalBytes = size,
            sha256Hex = computeFileSha256Hex(file),
        )
    }

    /**
     * The lock is held for the entire merge, so manifest snapshots and blob reads wait until it
     * finishes. Decisions that carry no remote item are skipped, and the result counts only
     * entries that were actually written or deleted.
     */
    override suspend fun applyMergeResult(
        plan: LanSyncDigestAndMerge.MergePlan,
        stagedBlobs: Map<String, StagedBlobFile>,
    ): SyncSummary = entryWriteMutex.withLock {
        var added = 0
        var updated = 0
        var deleted = 0

        // Keys are trimmed and lowercased, so decision.id must already be in that form for a local
        // entry to be found.
        val localMap = repository.getAllEntriesIncludingDeleted().associateBy {
            it.entry.id.trim().lowercase()
        }
        // Collects the file names of local versions that are being replaced or deleted; they are
        // passed to the repository once, after all decisions.
        val localReferencedFiles = mutableSetOf<String>()

        for (decision in plan.decisions) {
            val remoteItem = decision.remoteItem ?: continue
            val local = localMap[decision.id]
            val localItem = local?.toManifestItem()
            // The action is derived from the local state read under this lock, not from the state
            // seen when the plan was built.
            val resolved = LanSyncDigestAndMerge.resolveEntry(local = localItem, remote = remoteItem)
            // An existing local entry keeps its stored id spelling; a new entry takes the trimmed,
            // lowercased remote id.
            val entryIdNormalized = local?.entry?.id ?: remoteItem.id.trim().lowercase()

            when (resolved) {
                LanSyncDigestAndMerge.MergeAction.KEEP_LOCAL -> {}

                LanSyncDigestAndMerge.MergeAction.NOOP -> {
                    // When both sides are tombstoned, adopt the remote deletion time if it is newer.
                    val localDeletedAt = localItem?.deletedAtMs
                    val remoteDeletedAt = remoteItem.deletedAtMs
                    if (localDeletedAt != null &&
                        remoteDeletedAt != null &&
                        remoteDeletedAt > localDeletedAt
                    ) {
                        repository.applySyncedDelete(entryIdNormalized, remoteDeletedAt)
                    }
                }

                LanSyncDigestAndMerge.MergeAction.RECORD_REMOTE_TOMBSTONE -> {
                    // A tombstone with no deletion time cannot be recorded, so the decision is
                    // skipped.
                    val remoteDeletedAt = remoteItem.deletedAtMs ?: continue
                    repository.recordSyncedTombstone(entryIdNormalized, remoteItem.updatedAtMs, remoteDeletedAt)
                }

                LanSyncDigestAndMerge.MergeAction.APPLY_REMOTE_ADD,
                LanSyncDigestAndMerge.MergeAction.APPLY_REMOTE_UPDATE,
                -> {
                    // An add or update without a payload is skipped.
                    val remote = remoteItem.entry ?: continue
                    val remoteKeyId = remoteItem.id.trim().lowercase()
                    // If any blob the remote declares is not staged as a regular file, the entry
                    // is left untouched and is not counted, so the local version stays as it is.
                    if (!hasAllDeclaredBlobs(remoteKeyId, remote, stagedBlobs)) {
                        continue
                    }

                    // Tracks files copied for this entry so that a failure can remove them. The
                    // error is then rethrown and ends the merge, but entries applied in earlier
                    // iterations stay applied.
                    val persistedFiles = mutableListOf<String>()
                    try {
                        val pickupSticker = if (remote.hasPickupSticker) {
                            // getValue cannot miss here because hasAllDeclaredBlobs has already
                            // checked this exact key.
                            persistStagedBlob(stagedBlobs.getValue("$remoteKeyId/sticker")).also(persistedFiles::add)
                        } else {
                            null
                        }

                        // Photos are sorted by order, then by normalized id, and the position in
                        // that list becomes the fallback order. Example: orders [-1, 2] sort to -1
                        // first, which is stored as 0, while 2 stays 2.
                        val photos = remote.photos
                            .sortedWith(compareBy<SyncPhotoMeta> { it.order }.thenBy { it.id.trim().lowercase() })
                            .mapIndexed { index, photo ->
                            val photoId = photo.id.trim().lowercase()
                            val display = if (photo.hasDisplay) {
                                persistStagedBlob(stagedBlobs.getValue("$remoteKeyId/photo/$photoId/display")).also(persistedFiles::add)
                            } else {
                                null
                            }
                            val original = if (photo.hasOriginal) {
                                persistStagedBlob(stagedBlobs.getValue("$remoteKeyId/photo/$photoId/original")).also(persistedFiles::add)
                            } else {
                                null
                            }
                            PhotoEntity(
                                id = photoId,
                                entryId = entryIdNormalized,
                                fileName = display,
                                originalFileName = original,
                                name = photo.name,
                                category = FoodCategory.fromRaw(photo.category)?.rawValue,
                                isCutout = photo.isCutout,
                                archived = photo.archived,
                                order = photo.order.takeIf { it >= 0 } ?: index,
                            )
                        }

                        // deletedAt is set to null, so an add or update clears any local
                        // tombstone. pickupCode is cut to 20 characters, as in the manifest.
                        val entityEntry = EntryEntity(
                            id = entryIdNormalized,
                            datetime = remote.datetimeMs,
                            createdAt = remote.createdAtMs,
                            updatedAt = remoteItem.updatedAtMs,
                            deletedAt = null,
                            title = remote.title,
                            store = remote.store,
                            city = remote.city,
                            note = remote.note,
                            latitude = remote.latitude,
                            longitude = remote.longitude,
                            displayStyle = EntryDisplayStyle.fromRaw(remote.displayStyle).rawValue,
                            pickupCode = remote.pickupCode?.take(20),
                            pickupBrand = PickupBrand.fromRaw(remote.pickupBrand)?.rawValue,
                            pickupMode = PickupMode.fromRaw(remote.pickupMode)?.rawValue,
                            pickupSpec = remote.pickupSpec,
                            pickupStickerFile = pickupSticker,
                        )

                        repository.applySyncedEntry(entityEntry, photos)
                        // Old file names are collected only after the write succeeds. The new
                        // files have fresh UUID names and can never be in this set.
                        if (local != null) {
                            collectEntryReferencedFiles(local, localReferencedFiles)
                        }
                        if (resolved == LanSyncDigestAndMerge.MergeAction.APPLY_REMOTE_ADD) {
                            added += 1
                        } else {
                            updated += 1
                        }
                    } catch (error: Throwable) {
                        // Removes only the copies made for this entry before rethrowing.
                        persistedFiles.forEach { fileName ->
                            photoStore.deleteFile(fileName)
                        }
                        throw error
                    }
                }

                LanSyncDigestAndMerge.MergeAction.APPLY_REMOTE_DELETE -> {
                    // A remote delete with no timestamp is skipped and not counted.
                    val remoteDeletedAt = remoteItem.deletedAtMs ?: continue
                    if (local != null) {
                        collectEntryReferencedFiles(local, localReferencedFiles)
                    }
                    repository.applySyncedDelete(entryIdNormalized, remoteDeletedAt)
                    deleted += 1
                }
            }
        }

        // Cleanup runs once, and only when some local version was replaced or deleted.
        if (localReferencedFiles.isNotEmpty()) {
            repository.deleteUnreferencedFiles(localReferencedFiles)
        }
        SyncSummary(added = added, updated = updated, deleted = deleted)
    }

    /**
     * Builds keys the same way the merge loop does, with lowercased photo ids. entryId must
     * already be trimmed and lowercased by the caller.
     */
    private fun hasAllDeclaredBlobs(
        entryId: String,
        remote: SyncEntryPayload,
        stagedBlobs: Map<String, StagedBlobFile>,
    ): Boolean {
        if (remote.hasPickupSticker && stagedBlobs["$entryId/sticker"]?.file?.isFile != true) {
            return false
        }
        for (photo in remote.photos) {
            val photoId = photo.id.trim().lowercase()
            if (photo.hasDisplay && stagedBlobs["$entryId/photo/$photoId/display"]?.file?.isFile != true) {
                return false
            }
            if (photo.hasOriginal && stagedBlobs["$entryId/photo/$photoId/original"]?.file?.isFile != true) {
                return false
            }
        }
        return true
    }

    private fun collectEntryReferencedFiles(local: EntryWithPhotos, referencedFiles: MutableSet<String>) {
        // Null or blank names are never added as cleanup candidates.
        local.entry.pickupStickerFile?.takeIf { it.isNotBlank() }?.let(referencedFiles::add)
        local.photos.forEach { photo ->
            photo.fileName?.takeIf { it.isNotBlank() }?.let(referencedFiles::add)
            photo.originalFileName?.takeIf { it.isNotBlank() }?.let(referencedFiles::add)
        }
    }

    /**
     * Copies a staged file into the photo directory under a new random UUID name and returns that
     * name. The extension comes from the staged value after sanitizing, or from the header bytes
     * when sanitizing yields null.
     */
    private fun persistStagedBlob(staged: StagedBlobFile): String {
        if (!photoStore.photosDir.exists()) {
            photoStore.photosDir.mkdirs()
        }
        val headerBytes = readFileHeader(staged.file, 16)
        val extension = PhotoFileStore.sanitizeExtension(staged.ext)
            ?: PhotoFileStore.detectImageExtension(headerBytes)
        val fileName = "${UUID.randomUUID()}.$extension"
        // Throws IllegalStateException when the store rejects the name, which makes the merge loop
        // delete this entry's earlier copies.
        val destination = photoStore.resolveSafeFile(fileName)
            ?: error("Invalid destination filename: $fileName")

        try {
            staged.file.inputStream().buffered().use { input ->
                destination.outputStream().buffered().use { output ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                }
            }
        } catch (error: Throwable) {
            // Removes a partly written destination so that a failed copy leaves no stray file; any
            // error from the delete itself is ignored.
            runCatching { destination.delete() }
            throw error
        }
        return fileName
    }

    /**
     * Performs a single read, which may return fewer bytes than exist. Example: a 10-byte file
     * gives a 10-byte array. An unreadable file gives an empty array instead of an exception.
     */
    private fun readFileHeader(file: File, maxBytes: Int): ByteArray = runCatching {
        FileInputStream(file).use { input ->
            val buffer = ByteArray(maxBytes)
            val read = input.read(buffer)
            when {
                read <= 0 -> ByteArray(0)
                read == buffer.size -> buffer
                else -> buffer.copyOf(read)
            }
        }
    }.getOrDefault(ByteArray(0))

    /**
     * Streams the file in 64 KiB chunks, so large originals are never loaded into memory just to
     * be hashed.
     */
    private fun computeFileSha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return LanSyncCrypto.toHexLower(digest.digest())
    }

    /**
     * A tombstone carries no payload, and its digest covers only the id and timestamps. For a live
     * entry, empty strings become null, so an empty field and an absent field hash the same. The
     * has* flags reflect whether the file exists on disk, not just whether a name is stored, and
     * photos are emitted sorted by order and then id.
     */
    private fun EntryWithPhotos.toManifestItem(): SyncManifestItem {
        val entryId = entry.id.trim().lowercase()
        if (entry.deletedAt != null) {
            val digest = LanSyncDigestAndMerge.computeMetadataDigest(
                id = entryId,
                updatedAtMs = entry.updatedAt,
                deletedAtMs = entry.deletedAt,
                entry = null,
            )
            return SyncManifestItem(
                id = entryId,
                updatedAtMs = entry.updatedAt,
                deletedAtMs = entry.deletedAt,
                metadataDigest = digest,
                entry = null,
            )
        }

        val payload = SyncEntryPayload(
            datetimeMs = entry.datetime,
            createdAtMs = entry.createdAt,
            title = entry.title,
            store = entry.store?.takeIf { it.isNotEmpty() },
            city = entry.city?.takeIf { it.isNotEmpty() },
            note = entry.note?.takeIf { it.isNotEmpty() },
            latitude = entry.latitude,
            longitude = entry.longitude,
            displayStyle = EntryDisplayStyle.fromRaw(entry.displayStyle).rawValue,
            pickupCode = entry.pickupCode?.takeIf { it.isNotEmpty() }?.take(20),
            pickupBrand = PickupBrand.fromRaw(entry.pickupBrand)?.rawValue,
            pickupMode = PickupMode.fromRaw(entry.pickupMode)?.rawValue,
            pickupSpec = entry.pickupSpec?.takeIf { it.isNotEmpty() },
            hasPickupSticker = photoStore.resolveExistingFile(entry.pickupStickerFile) != null,
            photos = sortedPhotos.map { photo ->
                SyncPhotoMeta(
                    id = photo.id.trim().lowercase(),
                    order = photo.order,
                    name = photo.name?.takeIf { it.isNotEmpty() },
                    category = FoodCategory.fromRaw(photo.category)?.rawValue,
                    isCutout = photo.isCutout,
                    archived = photo.archived,
                    hasDisplay = photoStore.resolveExistingFile(photo.fileName) != null,
                    hasOriginal = photoStore.resolveExistingFile(photo.originalFileName) != null,
                )
            }.sortedWith(compareBy<SyncPhotoMeta> { it.order }.thenBy { it.id }),
        )
        val digest = LanSyncDigestAndMerge.computeMetadataDigest(
            id = entryId,
            updatedAtMs = entry.updatedAt,
            deletedAtMs = null,
            entry = payload,
        )
        return SyncManifestItem(
            id = entryId,
            updatedAtMs = entry.updatedAt,
            deletedAtMs = null,
            metadataDigest = digest,
            entry = payload,
        )
    }

    /**
     * Example: "e1/sticker" parses to a sticker key and "e1/photo/p1/display" to a display photo
     * key. Any other segment count or keyword gives null.
     */
    private fun parseBlobKey(blobKey: String): ParsedBlobKey? {
        val parts = blobKey.split('/')
        return when {
            parts.size == 2 && parts[1] == "sticker" -> ParsedBlobKey.PickupSticker(parts[0])
            parts.size == 4 && parts[1] == "photo" && parts[3] == "display" -> {
                ParsedBlobKey.PhotoDisplay(entryId = parts[0], photoId = parts[2])
            }
            parts.size == 4 && parts[1] == "photo" && parts[3] == "original" -> {
                ParsedBlobKey.PhotoOriginal(entryId = parts[0], photoId = parts[2])
            }
            else -> null
        }
    }

    /**
     * Known extensions map to one canonical spelling, including "jpeg" to "jpg" and "heif" to
     * "heic"; anything else falls back to the type detected from the header.
     */
    private fun normalizeAllowedExt(rawExt: String, headerBytes: ByteArray): String {
        val detected = PhotoFileStore.detectImageExtension(headerBytes)
        return when (rawExt.lowercase()) {
            "jpg", "jpeg" -> "jpg"
            "png" -> "png"
            "heic", "heif" -> "heic"
            "webp" -> "webp"
            else -> detected
        }
    }

    /**
     * Requires "ftyp" at bytes 4 to 7 and checks only the major brand at bytes 8 to 11, not any
     * compatible brands listed later.
     */
    private fun isHeicBytes(bytes: ByteArray): Boolean {
        if (bytes.size < 12) return false
        if (bytes[4] != 'f'.code.toByte() || bytes[5] != 't'.code.toByte() ||
            bytes[6] != 'y'.code.toByte() || bytes[7] != 'p'.code.toByte()
        ) return false
        val brand = String(bytes, 8, 4, Charsets.US_ASCII)
        return brand in HEIC_BRANDS
    }

    /**
     * BitmapFactory ignores EXIF orientation, so the rotation or mirror is applied here before
     * re-encoding. TRANSPOSE is a 90 degree rotation followed by a horizontal mirror, and
     * TRANSVERSE is a 270 degree rotation followed by a mirror.
     */
    private fun transcodeHeicIfNeeded(rawBytes: ByteArray, shouldPreserveAlpha: Boolean): Pair<ByteArray, String> {
        return runCatching {
            // Because runCatching is inline, this return leaves transcodeHeicIfNeeded itself and
            // hands back the raw HEIC bytes when decoding yields no bitmap.
            var bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size) ?: return rawBytes to "heic"
            try {
                // A missing or unreadable orientation tag is treated as normal, which leaves the
                // image unrotated.
                val degrees = runCatching {
                    val exif = ExifInterface(ByteArrayInputStream(rawBytes))
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                val transform = Matrix()
                when (degrees) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> transform.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> transform.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> transform.postRotate(270f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.postScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.postScale(1f, -1f)
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        transform.postRotate(90f)
                        transform.postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        transform.postRotate(270f)
                        transform.postScale(-1f, 1f)
                    }
                }

                if (!transform.isIdentity) {
                    val transformed = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.width, bitmap.height, transform, true,
                    )
                    // createBitmap can return the same instance, so the source is recycled only
                    // when a new bitmap was produced.
                    if (transformed !== bitmap) {
                        bitmap.recycle()
                        bitmap = transformed
                    }
                }

                val out = ByteArrayOutputStream()
                // PNG at quality 100 is lossless and keeps alpha; JPEG at quality 88 drops
                // transparency.
                if (shouldPreserveAlpha) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.toByteArray() to "png"
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)
                    out.toByteArray() to "jpg"
                }
            } finally {
                // Recycles whichever bitmap is current once its bytes have been copied out,
                // including when compression throws.
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }.getOrElse { rawBytes to "heic" }
    }
}
