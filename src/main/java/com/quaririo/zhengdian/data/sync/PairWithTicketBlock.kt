/*
 * Runs one pairing attempt from a raw ticket string and reports failures as pairing error banners
 * instead of throwing. Ticket checks happen before any lock is taken, so a bad or self-referencing
 * ticket returns at once. Otherwise the pairing-in-progress flag is raised, the session runs under
 * the shared sync mutex, and the flag is cleared whatever the outcome.
 */
package com.quaririo.zhengdian.data.sync

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock

/** `pairWithTicket(String)` 的协程 body：解码票据、拒绝自配对，并在同步互斥锁内执行配对会话。 */
internal class PairWithTicketBlock(
        private val rawTicket: String,
        private val manager: LanSyncManager,
) {
    suspend fun run() {
        val decoded = LanSyncTicket.decode(rawTicket)
        if (decoded is LanSyncTicket.DecodeResult.Failure) {
            // Each banner gets a new token by pre-incrementing the manager's counter, e.g. a
            // counter at 4 becomes 5 and 5 is sent.
            manager.emitBanner(
                    SyncBannerEvent.SyncError(
                            token = ++manager.nextBannerToken,
                            isPairing = true,
                            errorCode = LanSyncErrorCode.INVALID_TICKET,
                    ),
            )
            return
        }
        val ticket = (decoded as LanSyncTicket.DecodeResult.Success).ticket
        // The comparison ignores case, so the same hex ID in upper or lower case still counts as
        // this device.
        if (ticket.deviceIdHex.equals(manager.stores.identity.deviceIdHex, ignoreCase = true)) {
            manager.emitBanner(
                    SyncBannerEvent.SyncError(
                            token = ++manager.nextBannerToken,
                            isPairing = true,
                            errorCode = LanSyncErrorCode.SELF_PAIR,
                    ),
            )
            return
        }
        // The flag is set before waiting for the mutex, so it already reads true while another
        // sync still holds the lock.
        manager._isPairingInProgress.value = true
        try {
            // Because the session takes syncExecutionMutex, it cannot run at the same time as
            // other work that takes the same lock.
            manager.syncExecutionMutex.withLock {
                manager.runTrackedSession { PairingSessionRunner(manager, ticket).run() }
            }
        } catch (t: LanSyncException) {
            manager.emitBanner(
                    SyncBannerEvent.SyncError(
                            token = ++manager.nextBannerToken,
                            isPairing = true,
                            errorCode = t.code,
                            detail = t.message,
                    ),
            )
        } catch (t: CancellationException) {
            // This catch must stay before the generic Exception catch; otherwise cancellation
            // would be swallowed and shown as a protocol error banner.
            throw t
        } catch (t: Exception) {
            // Any other exception is reported as PROTOCOL_ERROR, with its message as the detail.
            manager.emitBanner(
                    SyncBannerEvent.SyncError(
                            token = ++manager.nextBannerToken,
                            isPairing = true,
                            errorCode = LanSyncErrorCode.PROTOCOL_ERROR,
                            detail = t.message,
                    ),
            )
        } finally {
            manager._isPairingInProgress.value = false
        }
    }
}
