/*
 * Handles one accepted inbound LAN sync connection by running the server side of a session under
 * the manager's sync mutex. It builds the node config from the stored identity and device name. It
 * then routes session callbacks into the per-peer progress map, the prompt coordinator and banner
 * events. The peer key learned at authentication is kept in currentKey, so failure reporting and
 * the final cleanup still work when no device id is passed. Any exception from the session becomes
 * Unit.
 */
package com.quaririo.zhengdian.data.sync

import java.io.File
import java.net.Socket
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal class IncomingSocketHandler(
    private val socket: Socket,
    private val manager: LanSyncManager,
    private val listenPort: Int,
) {
    /**
     * Set only after the peer authenticates; while null, failure prompts are skipped and the
     * finally block removes nothing.
     */
    private var currentKey: String? = null

    // Yields the session outcome, or Unit when the session failed with an exception.
    suspend fun run(): Any = try {
        socket.use {
            // A 30000 ms read timeout makes a stalled peer end the session with an exception
            // instead of blocking while the mutex is held.
            it.soTimeout = 30000
            runSession(it)
        }
    } catch (_: Exception) {
        Unit
    } finally {
        // Runs after success or failure alike, so a peer's progress entry never outlives its
        // connection.
        removeProgress(currentKey)
    }

    /**
     * Holding syncExecutionMutex keeps this session from running alongside any other code that
     * locks the same mutex.
     */
    private suspend fun runSession(connection: Socket): LanSyncSessionOutcome =
        manager.syncExecutionMutex.withLock {
            val config = LanSyncNodeConfig(
                identityKeyPair = manager.stores.identity.keyPair,
                identityPub65B = manager.stores.identity.publicKey65B,
                deviceIdHex = manager.stores.identity.deviceIdHex,
                deviceName = manager.stores.deviceName.value,
                platform = "android",
                listenPort = listenPort,
            )
            LanSyncSession.handleServerConnection(
                socket = connection,
                node = config,
                storage = manager.storage,
                peerStore = manager.stores,
                tokenStore = manager.tokenStore,
                stagingRootDir = File(manager.appContext.cacheDir, "lan-sync-staging"),
                onPeerAuthenticated = { peer, isListenMode ->
                    val key = peer.deviceId.lowercase()
                    currentKey = key
                    val initialProgress = SyncProgress(SyncStage.AUTHENTICATING)
                    manager._syncProgressByPeer.update { it + (key to initialProgress) }
                    if (!isListenMode) {
                        // Sessions in listen mode record progress but raise no inbound prompt.
                        manager.promptCoordinator.onInboundSyncStarted(peer, initialProgress)
                    }
                },
                onProgress = { deviceId, progress ->
                    val key = deviceId.lowercase()
                    manager._syncProgressByPeer.update { it + (key to progress) }
                },
                onFailed = { deviceId, isListenMode, error ->
                    val resolvedKey = (deviceId ?: currentKey)?.lowercase()
                    if (!isListenMode && resolvedKey != null) {
                        // Errors that are not LanSyncException are reported as PROTOCOL_ERROR.
                        val code = (error as? LanSyncException)?.code ?: LanSyncErrorCode.PROTOCOL_ERROR
                        manager.promptCoordinator.onInboundSyncFailed(resolvedKey, code, error.message)
                    }
                },
                onCompleted = { outcome ->
                    if (outcome.wasPairing) {
                        // A finished pairing clears the active ticket, and the token is bumped
                        // before the banner is built so the banner carries the new value.
                        manager._activeTicket.value = null
                        manager.nextBannerToken++
                        manager.emitBanner(
                            SyncBannerEvent.PairedAndSynced(
                                manager.nextBannerToken,
                                outcome.peer.deviceName,
                                outcome.localSummary,
                            ),
                        )
                    } else if (!manager.promptCoordinator.onInboundSyncCompleted(outcome) &&
                        manager.isScreenVisible
                    ) {
                        // The plain completion banner appears only when the prompt coordinator
                        // returns false and the screen is visible.
                        manager.nextBannerToken++
                        manager.emitBanner(
                            SyncBannerEvent.SyncCompleted(
                                manager.nextBannerToken,
                                outcome.peer.deviceName,
                                outcome.localSummary,
                            ),
                        )
                    }
                },
            )
        }

    private fun removeProgress(key: String?) {
        // Keys are stored lowercased, so the caller must pass the already-lowercased currentKey
        // for the removal to match.
        key?.let { normalized ->
            manager._syncProgressByPeer.update { it - normalized }
        }
    }
}
