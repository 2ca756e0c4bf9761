package com.quaririo.zhengdian.data.sync

/**
 * Events to display in the sync status banner.
 *
 * Each event carries a [token]; error events carry a [LanSyncErrorCode]
 * plus an optional detail string.
 */
sealed interface SyncBannerEvent {
    /**
     * Data-class equality includes the token, so two events with identical content are still
     * unequal when their tokens differ.
     */
    val token: Long

    data class SyncCompleted(
        override val token: Long,
        val peerName: String,
        val summary: SyncSummary,
    ) : SyncBannerEvent

    data class SyncAllCompleted(
        override val token: Long,
        val summary: SyncSummary,
    ) : SyncBannerEvent

    data class PairedAndSynced(
        override val token: Long,
        val peerName: String,
        val summary: SyncSummary,
    ) : SyncBannerEvent

    /**
     * Detail defaults to null, so an error may carry only its code.
     */
    data class SyncError(
        override val token: Long,
        val isPairing: Boolean,
        val errorCode: LanSyncErrorCode,
        val detail: String? = null,
    ) : SyncBannerEvent
}
