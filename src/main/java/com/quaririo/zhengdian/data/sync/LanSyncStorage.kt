/*
 * Abstracts the local data that sync works on: snapshotManifest lists items, readBlob loads one
 * blob or null, and applyMergeResult applies a merge plan with staged blobs and returns a summary.
 */
package com.quaririo.zhengdian.data.sync

import java.io.IOException
import java.security.NoSuchAlgorithmException

interface LanSyncStorage {
    suspend fun snapshotManifest(): List<SyncManifestItem>

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    suspend fun readBlob(blobKey: String, isCutoutHint: Boolean): LanSyncBlobPayload?

    @Throws(IOException::class)
    suspend fun applyMergeResult(
        plan: LanSyncDigestAndMerge.MergePlan,
        stagedBlobs: Map<String, StagedBlobFile>,
    ): SyncSummary
}
