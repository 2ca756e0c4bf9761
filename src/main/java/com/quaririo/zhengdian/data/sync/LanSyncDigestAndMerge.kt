/*
 * Builds a canonical text form and digest of sync entries, decides per-entry merge actions between
 * local and remote manifests, and lists the blobs to request. computeMetadataDigest hashes the
 * text from buildCanonicalMetadataText. resolveMerge calls resolveEntry once per remote id, adds
 * KEEP_LOCAL for local-only ids and counts the changes. MergePlan.entriesToFetchBlobs yields
 * remote items that can feed buildWantBlobs. Ids and photo ids are trimmed and lowercased
 * everywhere, so matching and hashing ignore case and surrounding spaces.
 */
package com.quaririo.zhengdian.data.sync

import java.util.Locale

object LanSyncDigestAndMerge {

    fun buildCanonicalMetadataText(
        id: String,
        updatedAtMs: Long,
        deletedAtMs: Long?,
        entry: SyncEntryPayload?,
    ): String {
        // Normalizing here means " AbC " and "abc" give the same text and therefore the same
        // digest.
        val normalizedId = id.trim().lowercase()

        // A tombstone's text uses only the id and deletion time, ignoring entry and updatedAtMs;
        // for example, id " X1 " with deletedAtMs 500 gives "deleted|x1|500".
        if (deletedAtMs != null) {
            return "deleted|$normalizedId|$deletedAtMs"
        }

        // This is a precondition: a live entry must carry its payload, and a null payload throws
        // IllegalArgumentException.
        val activeEntry = requireNotNull(entry) {
            "Active entry payload cannot be null for $normalizedId"
        }

        // The match is case-sensitive, and any other value, such as "Grid" or "list", hashes as
        // "cover".
        val displayStyleValue = when (activeEntry.displayStyle) {
            "grid" -> "grid"
            "stack" -> "stack"
            else -> "cover"
        }

        val lines = ArrayList<String>(activeEntry.photos.size + 18)

        // The fixed header is 17 lines in this exact order, plus one line per photo. Changing any
        // field, its order or its format changes every digest, so peers must build the same text.
        // A null optional field is written as empty, so null and "" hash the same.
        lines += "v1"
        lines += "id=$normalizedId"
        lines += "datetimeMs=${activeEntry.datetimeMs}"
        lines += "createdAtMs=${activeEntry.createdAtMs}"
        lines += "updatedAtMs=$updatedAtMs"
        lines += "title=${activeEntry.title}"
        lines += "store=${activeEntry.store ?: ""}"
        lines += "city=${activeEntry.city ?: ""}"
        lines += "note=${activeEntry.note ?: ""}"
        // Coordinates go through formatCoord so both peers print the same digits.
        lines += "lat=${formatCoord(activeEntry.latitude)}"
        lines += "lon=${formatCoord(activeEntry.longitude)}"
        lines += "style=$displayStyleValue"
        lines += "pickupCode=${activeEntry.pickupCode ?: ""}"
        lines += "pickupBrand=${activeEntry.pickupBrand ?: ""}"
        lines += "pickupMode=${activeEntry.pickupMode ?: ""}"
        lines += "pickupSpec=${activeEntry.pickupSpec ?: ""}"
        lines += "sticker=${if (activeEntry.hasPickupSticker) "1" else "0"}"

        // Sorting by order, with ties broken by normalized id, makes the digest independent of the
        // order of the photo list.
        val sortedPhotos = activeEntry.photos.sortedWith(
            compareBy<SyncPhotoMeta> { it.order }
                .thenBy { it.id.trim().lowercase() },
        )
        for (photo in sortedPhotos) {
            val photoId = photo.id.trim().lowercase()
            // Each line has the form
            // photo:<id>|<order>|<name>|<category>|<cutout>|<archived>|<display>|<original>, with
            // each flag written as 1 or 0, for example "photo:p9|2|a.jpg||0|0|1|1".
            val photoLine = buildString {
                append("photo:")
                append(photoId)
                append('|')
                append(photo.order)
                append('|')
                append(photo.name ?: "")
                append('|')
                append(photo.category ?: "")
                append('|')
                append(if (photo.isCutout) '1' else '0')
                append('|')
                append(if (photo.archived) '1' else '0')
                append('|')
                append(if (photo.hasDisplay) '1' else '0')
                append('|')
                append(if (photo.hasOriginal) '1' else '0')
            }
            lines += photoLine
        }

        // Lines are joined with "\n" and there is no trailing newline.
        return lines.joinToString("\n")
    }

    fun computeMetadataDigest(
        id: String,
        updatedAtMs: Long,
        deletedAtMs: Long?,
        entry: SyncEntryPayload?,
    ): String {
        val canonicalText = buildCanonicalMetadataText(
            id = id,
            updatedAtMs = updatedAtMs,
            deletedAtMs = deletedAtMs,
            entry = entry,
        )
        // UTF-8 encoding makes non-ASCII titles and notes produce identical bytes on both peers.
        return LanSyncCrypto.sha256Hex(canonicalText.toByteArray(Charsets.UTF_8))
    }

    fun resolveEntry(local: SyncManifestItem?, remote: SyncManifestItem): MergeAction {
        // When the entry is unknown locally, a remote tombstone is only recorded and a live remote
        // entry is added.
        if (local == null) {
            return if (remote.isDeleted) {
                MergeAction.RECORD_REMOTE_TOMBSTONE
            } else {
                MergeAction.APPLY_REMOTE_ADD
            }
        }

        val localEffectiveMs = local.effectiveMs
        val remoteEffectiveMs = remote.effectiveMs

        // A strictly newer remote wins. If both sides are deleted there is nothing to do, and a
        // live remote over a local tombstone is treated as an add.
        if (remoteEffectiveMs > localEffectiveMs) {
            return when {
                remote.isDeleted && !local.isDeleted -> MergeAction.APPLY_REMOTE_DELETE
                remote.isDeleted && local.isDeleted -> MergeAction.NOOP
                !remote.isDeleted && local.isDeleted -> MergeAction.APPLY_REMOTE_ADD
                else -> MergeAction.APPLY_REMOTE_UPDATE
            }
        }

        // A strictly newer local side is kept as it is.
        if (localEffectiveMs > remoteEffectiveMs) {
            return MergeAction.KEEP_LOCAL
        }

        // When timestamps are equal and the deletion states differ, deletion wins: a remote delete
        // is applied and a local delete is kept.
        if (remote.isDeleted != local.isDeleted) {
            return if (remote.isDeleted) {
                MergeAction.APPLY_REMOTE_DELETE
            } else {
                MergeAction.KEEP_LOCAL
            }
        }

        if (remote.metadataDigest == local.metadataDigest) {
            return MergeAction.NOOP
        }

        // Same timestamp and deletion state: the larger digest wins so both peers reach the same result.
        return if (remote.metadataDigest > local.metadataDigest) {
            // Deletion states are equal at this point, so a deleted remote means the local side is
            // also deleted and nothing is applied. The digests are compared as strings.
            if (remote.isDeleted) MergeAction.NOOP else MergeAction.APPLY_REMOTE_UPDATE
        } else {
            MergeAction.KEEP_LOCAL
        }
    }

    fun resolveMerge(
        localItems: List<SyncManifestItem>,
        remoteItems: List<SyncManifestItem>,
    ): MergePlan {
        // associateBy keeps the last item for a duplicate normalized id, so earlier duplicates are
        // dropped from the lookup.
        val localMap = localItems.associateBy { it.id.trim().lowercase() }
        val remoteMap = remoteItems.associateBy { it.id.trim().lowercase() }

        val decisions = ArrayList<MergeDecision>(localItems.size + remoteItems.size)
        var summaryApplyAddCount = 0
        var summaryApplyUpdateCount = 0
        var summaryApplyDeleteCount = 0

        // Decisions list the remote ids first, in remote input order, followed by the local-only
        // ids.
        remoteMap.forEach { (normalizedId, remoteItem) ->
            val localItem = localMap[normalizedId]
            val action = resolveEntry(local = localItem, remote = remoteItem)
            // The summary counts only adds, updates and deletes; tombstones, KEEP_LOCAL and NOOP
            // are not counted.
            when (action) {
                MergeAction.APPLY_REMOTE_ADD -> summaryApplyAddCount += 1
                MergeAction.APPLY_REMOTE_UPDATE -> summaryApplyUpdateCount += 1
                MergeAction.APPLY_REMOTE_DELETE -> summaryApplyDeleteCount += 1
                else -> Unit
            }
            decisions += MergeDecision(
                id = normalizedId,
                action = action,
                localItem = localItem,
                remoteItem = remoteItem,
            )
        }

        localItems.forEach { localItem ->
            val normalizedId = localItem.id.trim().lowercase()
            // A local item with no remote counterpart gets KEEP_LOCAL and a null remoteItem.
            if (!remoteMap.containsKey(normalizedId)) {
                decisions += MergeDecision(
                    id = normalizedId,
                    action = MergeAction.KEEP_LOCAL,
                    localItem = localItem,
                    remoteItem = null,
                )
            }
        }

        // SyncSummary takes its counts by position in the order add, update, delete.
        return MergePlan(
            decisions = decisions,
            summary = SyncSummary(
                summaryApplyAddCount,
                summaryApplyUpdateCount,
                summaryApplyDeleteCount,
            ),
        )
    }

    fun buildWantBlobs(entriesToApply: List<SyncManifestItem>): List<WantBlobItem> {
        val wantBlobs = mutableListOf<WantBlobItem>()

        for (item in entriesToApply) {
            // Items with no entry payload, such as tombstones, need no blobs and are skipped.
            val entry = item.entry ?: continue
            val id = item.id.trim().lowercase()

            val sortedPhotos = entry.photos.sortedWith(
                compareBy<SyncPhotoMeta> { it.order }
                    .thenBy { it.id.trim().lowercase() },
            )

            for (photo in sortedPhotos) {
                val photoId = photo.id.trim().lowercase()
                if (photo.hasDisplay) {
                    // Keys follow "<id>/photo/<photoId>/display" or ".../original"; for example,
                    // entry "E1" with photo "P9" having both flags yields "e1/photo/p9/display"
                    // and then "e1/photo/p9/original".
                    wantBlobs += WantBlobItem(
                        "$id/photo/$photoId/display",
                        photo.isCutout,
                    )
                }
                if (photo.hasOriginal) {
                    wantBlobs += WantBlobItem(
                        "$id/photo/$photoId/original",
                        false,
                    )
                }
            }

            if (entry.hasPickupSticker) {
                wantBlobs += WantBlobItem(
                    "$id/sticker",
                    false,
                )
            }
        }

        return wantBlobs
    }

    private fun formatCoord(value: Double?): String {
        // Null, NaN and infinite values all become "".
        if (value == null || !value.isFinite()) return ""
        // Locale.US forces a '.' separator, so 31.2304 becomes "31.230400" on every device.
        return "%.6f".format(Locale.US, value)
    }

    /**
     * wireName gives the string form of each action.
     */
    enum class MergeAction(val wireName: String) {
        APPLY_REMOTE_ADD("applyRemoteAdd"),
        APPLY_REMOTE_UPDATE("applyRemoteUpdate"),
        APPLY_REMOTE_DELETE("applyRemoteDelete"),
        RECORD_REMOTE_TOMBSTONE("recordRemoteTombstone"),
        KEEP_LOCAL("keepLocal"),
        NOOP("noop"),
    }

    data class MergeDecision(
        val id: String,
        val action: MergeAction,
        val localItem: SyncManifestItem? = null,
        val remoteItem: SyncManifestItem? = null,
    )

    data class MergePlan(
        val decisions: List<MergeDecision>,
        val summary: SyncSummary,
    ) {
        /**
         * This list is recomputed on each access and holds the remote items of add and update
         * decisions, in decision order.
         */
        val entriesToFetchBlobs: List<SyncManifestItem>
            get() = decisions
                .filter { it.action == MergeAction.APPLY_REMOTE_ADD || it.action == MergeAction.APPLY_REMOTE_UPDATE }
                .mapNotNull { it.remoteItem }
    }
}
