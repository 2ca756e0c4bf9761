/*
 * Dials a peer by trying each candidate host and port in turn, then runs a client sync session
 * over the first socket that connects. The session gets this device's identity and name from the
 * manager's stores, plus its storage and a staging directory under the app cache. The socket is
 * closed once the session returns or throws. Both an empty candidate list and a run where no
 * candidate connects end in a LanSyncException with CONNECT_TIMEOUT.
 */
package com.quaririo.zhengdian.data.sync

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope

/** 主动连接并执行 P2P 会话。 */
internal class ConnectAndRunSessionBlock(
    private val candidates: List<Pair<String, Int>>,
    private val manager: LanSyncManager,
    private val listenPort: Int,
    private val mode: String,
    private val expectedDeviceIdHex: String,
    private val expectedPeerPub65B: ByteArray?,
    private val pairTokenHex: String?,
    private val onProgress: (SyncProgress) -> Unit,
) {
    suspend fun CoroutineScope.invoke(): LanSyncSessionOutcome {
        // An empty list fails here, before any socket is created.
        if (candidates.isEmpty()) {
            throw LanSyncException(LanSyncErrorCode.CONNECT_TIMEOUT, "No reachable address")
        }
        var socket: Socket? = null
        var lastError: Exception? = null
        lateinit var connectedAddress: String
        // 依次尝试候选地址，首个连接成功的即被采用
        for ((host, port) in candidates) {
            val s =
                Socket()
            try {
                s.soTimeout = 10_000
                // Each attempt waits at most 4.5 s to connect, so three unreachable candidates
                // take up to about 13.5 s in total.
                s.connect(InetSocketAddress(host, port), 4_500)
                connectedAddress = LanSyncTicket.formatHostPort(host, port)
                socket = s
                break
            } catch (e: Exception) {
                // Only the latest failure is kept, so the thrown error carries the last
                // candidate's cause.
                lastError = e
                runCatching { s.close() }
            }
        }
        val connectedSocket =
            socket ?: throw LanSyncException(
                LanSyncErrorCode.CONNECT_TIMEOUT,
                lastError?.message ?: "Connection timed out",
                lastError,
            )
        return connectedSocket.use { client ->
            client.soTimeout = 30_000
            LanSyncSession.runClient(
                socket = client,
                node = LanSyncNodeConfig(
                    identityKeyPair = manager.stores.identity.keyPair,
                    identityPub65B = manager.stores.identity.publicKey65B,
                    deviceIdHex = manager.stores.identity.deviceIdHex,
                    deviceName = manager.stores.deviceName.value,
                    platform = "android",
                    listenPort = listenPort,
                ),
                storage = manager.storage,
                peerStore = manager.stores,
                mode = mode,
                expectedDeviceIdHex = expectedDeviceIdHex,
                expectedPeerPub65B = expectedPeerPub65B,
                pairTokenHex = pairTokenHex,
                remoteAddrForRecord = connectedAddress,
                stagingRootDir = File(manager.appContext.cacheDir, "lan-sync-staging"),
                onProgress = onProgress,
            )
        }
    }
}
