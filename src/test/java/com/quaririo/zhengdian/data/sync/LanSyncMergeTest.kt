/*
 * Checks the conflict rules one entry at a time and for a whole merge. Each rule is checked by
 * calling resolveEntry(local, remote) with the arguments in both orders, so that both peers are
 * shown to reach the same outcome. The item helper builds every manifest item through
 * computeMetadataDigest, so digests follow the same fields as the rest of the item.
 */
package com.quaririo.zhengdian.data.sync

import com.quaririo.zhengdian.data.sync.LanSyncDigestAndMerge.MergeAction
import org.junit.Assert.assertEquals
import org.junit.Test

/** The conflict rules both peers apply to the same pair of manifests. */
class LanSyncMergeTest {
    /**
     * A deleted item has no entry payload, so its digest is computed over the id, the times and a
     * null entry.
     */
    private fun item(id: String, updatedAt: Long, title: String = "拿铁", deletedAt: Long? = null): SyncManifestItem {
        val entry = if (deletedAt == null) SyncEntryPayload(datetimeMs = 1, createdAtMs = 1, title = title) else null
        return SyncManifestItem(
            id = id,
            updatedAtMs = updatedAt,
            deletedAtMs = deletedAt,
            metadataDigest = LanSyncDigestAndMerge.computeMetadataDigest(id, updatedAt, deletedAt, entry),
            entry = entry,
        )
    }

    @Test
    fun newerWinsDeletionWinsTiesAndEqualTimesSettleTheSameWayOnBothSides() {
        val older = item("e1", 100)
        val newer = item("e1", 200, title = "燕麦拿铁")
        assertEquals(MergeAction.APPLY_REMOTE_UPDATE, LanSyncDigestAndMerge.resolveEntry(older, newer))
        assertEquals(MergeAction.KEEP_LOCAL, LanSyncDigestAndMerge.resolveEntry(newer, older))

        // A live entry and a deletion at the same updatedAt of 100: the deletion is taken from the
        // remote and kept locally. An entry missing locally only gets its tombstone recorded.
        val deletedSameTime = item("e1", 100, deletedAt = 100)
        assertEquals(MergeAction.APPLY_REMOTE_DELETE, LanSyncDigestAndMerge.resolveEntry(older, deletedSameTime))
        assertEquals(MergeAction.KEEP_LOCAL, LanSyncDigestAndMerge.resolveEntry(deletedSameTime, older))
        assertEquals(MergeAction.RECORD_REMOTE_TOMBSTONE, LanSyncDigestAndMerge.resolveEntry(null, deletedSameTime))

        // Two different edits at the same moment: exactly one side takes the other's.
        val mine = item("e1", 300, title = "美式")
        val theirs = item("e1", 300, title = "澳白")
        val actions = setOf(LanSyncDigestAndMerge.resolveEntry(mine, theirs), LanSyncDigestAndMerge.resolveEntry(theirs, mine))
        assertEquals(setOf(MergeAction.APPLY_REMOTE_UPDATE, MergeAction.KEEP_LOCAL), actions)

        // Locally there is "E2 " and remotely "e2"; only e1 counts as added and is the only entry
        // whose blobs are fetched, so the plan matches the two spellings as one entry.
        val plan = LanSyncDigestAndMerge.resolveMerge(listOf(item("E2 ", 5)), listOf(newer, item("e2", 5)))
        assertEquals(SyncSummary(added = 1), plan.summary)
        assertEquals(listOf("e1"), plan.entriesToFetchBlobs.map { it.id })
    }
}
