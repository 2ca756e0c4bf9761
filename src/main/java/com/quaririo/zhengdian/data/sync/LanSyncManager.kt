/*
 * Runs LAN pairing and sync between this device and trusted peers: a TCP listener on an OS-chosen
 * port accepts incoming sessions, NsdManager advertises this device and browses for others, and
 * outgoing sessions connect to candidate addresses built from discovery results, tickets or stored
 * addresses. Foreground state, sync-screen visibility and the count of running sessions are all
 * re-evaluated under lifecycleMutex by syncNetworkingLifecycleLocked, which opens or tears down
 * the listener and NSD together. Discovered services go through a channel to a resolve worker that
 * fills liveEndpointsByService, which drives the online-ID set and is tried first when connecting.
 * Single-peer syncs and incoming sockets are wrapped in runTrackedSession so networking stays up
 * while they run. Ticket, progress, banner and prompt flows are combined into one uiState.
 */
package com.quaririo.zhengdian.data.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.ServerSocket
import java.net.Socket
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Charsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * stores supplies identity, device name and the trusted-peer list; stores and storage are internal
 * so other classes in this module that are handed this manager can reach them.
 */
class LanSyncManager(
    context: Context,
    internal val stores: AndroidLanSyncStores,
    internal val storage: LanSyncStorage,
) {
    /**
     * Only the application context is kept, so a passed Activity is not retained by this
     * long-lived object.
     */
    internal val appContext = context.applicationContext
    /**
     * Null when the service is unavailable; every NSD helper then returns early, so the TCP
     * listener can still run without advertising or discovery.
     */
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
    /**
     * SupervisorJob keeps one failing launched child from cancelling the scope or its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Guards the listener, accept job, NSD listeners, resolve channel and the visibility flags;
     * the Locked-suffixed methods are reached in this class with it held, and it is not reentrant,
     * so they must never take it themselves.
     */
    internal val lifecycleMutex = Mutex()
    /** 串行化配对与数据同步，避免并发入站/出站会话竞争或连接乱套。 */
    internal val syncExecutionMutex = Mutex()
    /**
     * Holds pairing tokens issued for tickets; all of them are dropped whenever networking stops.
     */
    internal val tokenStore = InMemoryPendingTokenStore()
    /**
     * While above zero, networking stays up even if the app is backgrounded and the sync screen is
     * hidden.
     */
    private val activeSessionCount = AtomicInteger(0)

    /**
     * All of these are null while networking is stopped and are set and cleared only under
     * lifecycleMutex, apart from the NSD failure callbacks that also take it.
     */
    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var resolveChannel: Channel<NsdServiceInfo>? = null
    private var resolveWorkerJob: Job? = null

    /**
     * addr is a host-and-port string from formatHostPort; deviceIdHex is the lowercase
     * 64-character ID that resolveSingleService accepted.
     */
    private data class LiveEndpoint(
        val serviceName: String,
        val deviceIdHex: String,
        val addr: String,
    )

    /**
     * Keyed by NSD service name so onServiceLost can remove an entry by name alone; a device seen
     * under two service names yields two entries but one online ID.
     */
    private val liveEndpointsByService = ConcurrentHashMap<String, LiveEndpoint>()

    private val _onlineDeviceIds = MutableStateFlow<Set<String>>(emptySet())
    internal val _activeTicket = MutableStateFlow<ActivePairingTicket?>(null)
    internal val _syncProgressByPeer = MutableStateFlow<Map<String, SyncProgress>>(emptyMap())
    private val _isBatchSyncing = MutableStateFlow(false)
    internal val _isPairingInProgress = MutableStateFlow(false)
    /**
     * Incremented before each banner so dismissBanner(token) only clears the banner it was shown
     * for and leaves a newer one in place.
     */
    internal var nextBannerToken = 0L
    private val _bannerEvent = MutableStateFlow<SyncBannerEvent?>(null)

    private var isAppForeground = false
    internal var isScreenVisible = false
    private var registeredServiceName: String? = null

    /**
     * Seeded from the stores' current values so uiState is usable before the combine collector
     * below emits.
     */
    internal val _uiState = MutableStateFlow(
        LanSyncUiState(
            deviceName = stores.deviceName.value,
            shortDeviceId = stores.identity.shortId,
            pairedPeers = stores.trustedPeers.value,
        ),
    )

    val uiState: StateFlow<LanSyncUiState> = _uiState.asStateFlow()
    /**
     * When the coordinator invokes this callback with a peer, a prompt-driven sync is launched
     * that reports back to the coordinator instead of showing a banner.
     */
    internal val promptCoordinator = LanSyncDiscoveryPromptCoordinator(scope) { peer ->
        syncPeerFromPrompt(peer)
    }

    /**
     * Starts at the current trusted-peer count; later values come from the collector launched here
     * over trustedPeers, which lives as long as scope.
     */
    val pairedPeerCount: StateFlow<Int> = MutableStateFlow(stores.trustedPeers.value.size).also { flow ->
        scope.launch {
            stores.trustedPeers.collect(PairedPeerCountCollector(flow))
        }
    }

    init {
        scope.launch {
            // With nine flows this uses the array form of combine, so the indexes in
            // CombineUiStateTransform must follow the argument order exactly.
            CombineUiStateFlow(
                arrayOf(
                    stores.deviceName,
                    stores.trustedPeers,
                    _onlineDeviceIds,
                    _activeTicket,
                    _syncProgressByPeer,
                    _isBatchSyncing,
                    _isPairingInProgress,
                    _bannerEvent,
                    promptCoordinator.promptState,
                ),
                this@LanSyncManager,
            ).collect(LanSyncManagerUiStateCollector(this@LanSyncManager))
        }

        scope.launch {
            // The prompt coordinator lowercases the online IDs it is handed, as
            // resolveSingleService stores them.
            combine(stores.trustedPeers, _onlineDeviceIds, PeersAndOnlineZipper()::invoke)
                .collect(PeersAndOnlineCollector(this@LanSyncManager))
        }

        scope.launch {
            // Fires whenever any per-peer progress entry, the batch flag or the pairing flag
            // changes.
            combine(
                _syncProgressByPeer,
                _isBatchSyncing,
                _isPairingInProgress,
                SyncExecutionZipper()::invoke,
            ).collect(SyncExecutionCollector(this@LanSyncManager))
        }
    }

    /**
     * Returns at once; the flag change and the networking re-evaluation happen together later,
     * inside lifecycleMutex.
     */
    fun onAppForeground() {
        scope.launch {
            lifecycleMutex.withLock {
                isAppForeground = true
                promptCoordinator.onAppForeground()
                syncNetworkingLifecycleLocked()
            }
        }
    }

    fun onAppBackground() {
        scope.launch {
            lifecycleMutex.withLock {
                isAppForeground = false
                promptCoordinator.onAppBackground()
                syncNetworkingLifecycleLocked()
            }
        }
    }

    fun updateDiscoveryPromptContext(
        isOnDeviceSyncPage: Boolean,
        isBlockingModalActive: Boolean,
    ) {
        promptCoordinator.onPromptContextChanged(
            isOnDeviceSyncPage = isOnDeviceSyncPage,
            isBlockingModalActive = isBlockingModalActive,
        )
    }

    fun confirmDiscoveryPromptSync() {
        promptCoordinator.onTapSyncNow()
    }

    fun dismissDiscoveryPrompt() {
        promptCoordinator.onTapLaterOrScrim()
    }

    internal fun setDebugDiscoveryPromptState(state: DiscoveryPromptState?) {
        promptCoordinator.setDebugPreviewState(state)
    }

    /**
     * Making the screen visible alone is enough to keep the listener and NSD running, even with no
     * trusted peers.
     */
    fun enterSyncScreen() {
        scope.launch {
            lifecycleMutex.withLock {
                isScreenVisible = true
                promptCoordinator.onScreenVisibilityChanged(true)
                syncNetworkingLifecycleLocked()
            }
        }
    }

    fun leaveSyncScreen() {
        scope.launch {
            lifecycleMutex.withLock {
                isScreenVisible = false
                promptCoordinator.onScreenVisibilityChanged(false)
                syncNetworkingLifecycleLocked()
            }
        }
    }

    /**
     * A null token clears whatever banner is showing; otherwise, e.g. with banner 6 shown,
     * dismissBanner(5) leaves banner 6 untouched.
     */
    fun dismissBanner(token: Long? = null) {
        _bannerEvent.update { current ->
            if (token == null || current?.token == token) null else current
        }
    }

    /**
     * The name is published as an NSD attribute, so the service is re-registered only when
     * advertising is wanted and a listener exists; an open ticket embeds the name too and is
     * regenerated.
     */
    fun updateDeviceName(newName: String) {
        val trimmed = stores.updateDeviceName(newName)
        scope.launch {
            lifecycleMutex.withLock {
                if (shouldAdvertiseOrBrowseNsdLocked() && serverSocket != null) {
                    reregisterNsdServiceLocked(trimmed)
                }
            }
            if (_activeTicket.value != null) {
                generateNewTicket()
            }
        }
    }

    /**
     * Starts networking if needed just to learn the listening port, then issues a token and a
     * ticket that share one lifetime of 900_000 ms, i.e. 15 minutes.
     */
    fun generateNewTicket() {
        scope.launch {
            // A null port means the ServerSocket could not be opened, and no ticket is produced.
            val port = lifecycleMutex.withLock {
                startNetworkingLocked()
                serverSocket?.localPort
            } ?: return@launch
            if (port !in 1..65535) return@launch
            // Loopback is allowed as a fallback so a ticket can still be built when no LAN address
            // is found.
            val addrs = LanSyncTicket.collectLocalAddresses(allowLoopbackFallback = true)
            val now = System.currentTimeMillis()
            val token = tokenStore.issueToken(
                ttlMs = 900_000L,
                nowMs = now,
            )
            val ticket = LanSyncTicket.PairingTicket(
                deviceId = LanSyncCrypto.fromHex(stores.identity.deviceIdHex),
                pairToken = token,
                port = port,
                ipv4Addrs = addrs.ipv4,
                ipv6Addrs = addrs.ipv6,
                deviceName = stores.deviceName.value,
            )
            val encoded = LanSyncTicket.encode(ticket)
            _activeTicket.value = ActivePairingTicket(
                ticketString = encoded,
                createdAtMs = now,
                expiresAtMs = now + 900_000L,
            )
        }
    }

    /**
     * Only hides the shown ticket; its token stays in tokenStore until it expires or networking
     * stops.
     */
    fun clearActiveTicket() {
        _activeTicket.value = null
    }

    fun pairWithTicket(rawTicket: String) {
        scope.launch {
            PairWithTicketBlock(rawTicket, this@LanSyncManager).run()
        }
    }

    /**
     * Unknown IDs are ignored; the result or any failure is turned into a banner rather than
     * thrown.
     */
    fun syncPeer(deviceIdHex: String) {
        val peer = stores.getTrustedPeer(deviceIdHex) ?: return
        scope.launch {
            syncExecutionMutex.withLock {
                runSinglePeerSync(peer, emitBannerOnResult = true)
            }
        }
    }

    private fun syncPeerFromPrompt(peer: TrustedPeer) {
        scope.launch {
            syncExecutionMutex.withLock {
                try {
                    // With emitBannerOnResult false, runSinglePeerSync rethrows failures, so they
                    // reach the catches below and go to the coordinator.
                    val outcome = runSinglePeerSync(peer, emitBannerOnResult = false)
                    if (outcome != null) {
                        promptCoordinator.onLocalSyncSucceeded(outcome)
                    }
                } catch (ex: LanSyncException) {
                    promptCoordinator.onLocalSyncFailed(peer, ex.code, ex.message)
                } catch (ex: CancellationException) {
                    throw ex
                } catch (ex: Exception) {
                    promptCoordinator.onLocalSyncFailed(
                        peer = peer,
                        errorCode = LanSyncErrorCode.PROTOCOL_ERROR,
                        detail = ex.message ?: "sync_failed",
                    )
                }
            }
        }
    }

    /**
     * Works on the peer list as it was at call time; peers added during the batch are not synced.
     */
    fun syncAllPeers() {
        val peers = stores.trustedPeers.value
        if (peers.isEmpty()) return
        scope.launch {
            // Set before waiting for syncExecutionMutex, so the batch shows as running even while
            // it is queued behind another sync; the finally clears it on any exit.
            _isBatchSyncing.value = true
            try {
                syncExecutionMutex.withLock {
                    var added = 0
                    var updated = 0
                    var deleted = 0
                    var firstFailure: LanSyncException? = null
                    // A failing peer does not stop the loop; only the first failure is kept for
                    // the banner.
                    for (peer in peers) {
                        val outcome = runCatching { runSinglePeerSync(peer, emitBannerOnResult = false) }
                            .getOrElse { error ->
                                if (firstFailure == null) {
                                    // Non-LanSyncException errors are wrapped as PROTOCOL_ERROR
                                    // with their message or "sync_failed".
                                    firstFailure = error as? LanSyncException
                                        ?: LanSyncException(
                                            code = LanSyncErrorCode.PROTOCOL_ERROR,
                                            message = error.message ?: "sync_failed",
                                            cause = error,
                                        )
                                }
                                null
                            }
                            ?: continue
                        added += outcome.localSummary.added
                        updated += outcome.localSummary.updated
                        deleted += outcome.localSummary.deleted
                    }
                    // One token covers the whole batch.
                    nextBannerToken++
                    val failure = firstFailure
                    // An error banner appears only when something failed and nothing changed; e.g.
                    // peer A fails and peer B adds 3 gives a SyncAllCompleted with added 3, and
                    // all peers succeeding with no changes gives a completion with zeros.
                    if (failure != null && added == 0 && updated == 0 && deleted == 0) {
                        emitBanner(
                            SyncBannerEvent.SyncError(
                                token = nextBannerToken,
                                isPairing = false,
                                errorCode = failure.code,
                                detail = failure.message,
                            ),
                        )
                    } else {
                        emitBanner(
                            SyncBannerEvent.SyncAllCompleted(
                                token = nextBannerToken,
                                summary = SyncSummary(
                                    added = added,
                                    updated = updated,
                                    deleted = deleted,
                                ),
                            ),
                        )
                    }
                }
            } finally {
                _isBatchSyncing.value = false
            }
        }
    }

    fun removePeer(deviceIdHex: String) {
        stores.removeTrustedPeer(deviceIdHex)
    }

    /**
     * Progress is keyed by the lowercase device ID: CONNECTING first, then whatever the session
     * reports, and the entry is removed in the finally whether the sync ends normally, fails or is
     * cancelled. With emitBannerOnResult true, failures become SyncError banners and null is
     * returned; otherwise they are thrown, with non-LanSyncException errors mapped to
     * PROTOCOL_ERROR.
     */
    private suspend fun runSinglePeerSync(
        peer: TrustedPeer,
        emitBannerOnResult: Boolean,
    ): LanSyncSessionOutcome? {
        val peerKey = peer.deviceId.lowercase()
        _syncProgressByPeer.update { it + (peerKey to SyncProgress(SyncStage.CONNECTING)) }
        return try {
            runTrackedSession {
                // Takes lifecycleMutex briefly; this works because runTrackedSession does not hold
                // it while the block runs.
                val listenPort = ensureListenerPort()
                val candidates = buildCandidateAddressesForPeer(peer)
                // Sync mode passes no pairing token; the stored device ID and public key are
                // handed to the session as the identity expected on the other end.
                val expectedPeerPub = LanSyncCrypto.base64UrlDecode(peer.identityPubB64Url)
                val outcome = connectAndRunSession(
                    candidates = candidates,
                    mode = "sync",
                    listenPort = listenPort,
                    expectedDeviceIdHex = peerKey,
                    expectedPeerPub65B = expectedPeerPub,
                    pairTokenHex = null,
                    onProgress = { progress ->
                        _syncProgressByPeer.update { it + (peerKey to progress) }
                    },
                )
                if (emitBannerOnResult) {
                    nextBannerToken++
                    emitBanner(
                        SyncBannerEvent.SyncCompleted(
                            token = nextBannerToken,
                            peerName = outcome.peer.deviceName,
                            summary = outcome.localSummary,
                        ),
                    )
                }
                outcome
            }
        } catch (ex: LanSyncException) {
            if (emitBannerOnResult) {
                nextBannerToken++
                emitBanner(
                    SyncBannerEvent.SyncError(
                        token = nextBannerToken,
                        isPairing = false,
                        errorCode = ex.code,
                        detail = ex.message,
                    ),
                )
                null
            } else {
                throw ex
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            val mapped = LanSyncException(
                code = LanSyncErrorCode.PROTOCOL_ERROR,
                message = ex.message ?: "sync_failed",
                cause = ex,
            )
            if (emitBannerOnResult) {
                nextBannerToken++
                emitBanner(
                    SyncBannerEvent.SyncError(
                        token = nextBannerToken,
                        isPairing = false,
                        errorCode = mapped.code,
                        detail = mapped.message,
                    ),
                )
                null
            } else {
                throw mapped
            }
        } finally {
            _syncProgressByPeer.update { it - peerKey }
        }
    }

    /**
     * Counts the session before running the block, so networking cannot be torn down mid-session.
     * After success or failure the count is decreased and, once it reaches zero, networking is
     * re-evaluated under lifecycleMutex, which stops a listener that was kept only for this
     * session. The block itself runs without the mutex.
     */
    internal suspend fun <T> runTrackedSession(block: suspend () -> T): T {
        activeSessionCount.incrementAndGet()
        val trackedResult = try {
            block()
        } catch (error: Throwable) {
            val remaining = activeSessionCount.decrementAndGet()
            if (remaining <= 0) {
                lifecycleMutex.withLock {
                    syncNetworkingLifecycleLocked()
                }
            }
            throw error
        }
        val remaining = activeSessionCount.decrementAndGet()
        if (remaining <= 0) {
            lifecycleMutex.withLock {
                syncNetworkingLifecycleLocked()
            }
        }
        return trackedResult
    }

    /**
     * Returns 0 when the ServerSocket could not be opened.
     */
    internal suspend fun ensureListenerPort(): Int = lifecycleMutex.withLock {
        startNetworkingLocked()
        serverSocket?.localPort ?: 0
    }

    /**
     * Always runs on the IO dispatcher, whatever context the caller is in.
     */
    internal suspend fun connectAndRunSession(
        candidates: List<Pair<String, Int>>,
        mode: String,
        listenPort: Int,
        expectedDeviceIdHex: String,
        expectedPeerPub65B: ByteArray?,
        pairTokenHex: String?,
        onProgress: (SyncProgress) -> Unit,
    ): LanSyncSessionOutcome = withContext(Dispatchers.IO) {
        ConnectAndRunSessionBlock(
            candidates = candidates,
            manager = this@LanSyncManager,
            listenPort = listenPort,
            mode = mode,
            expectedDeviceIdHex = expectedDeviceIdHex,
            expectedPeerPub65B = expectedPeerPub65B,
            pairTokenHex = pairTokenHex,
            onProgress = onProgress,
        ).run { invoke() }
    }

    internal fun buildCandidateAddressesForPairing(ticket: LanSyncTicket.PairingTicket): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        val seen = HashSet<String>()
        fun add(host: String, port: Int) {
            val key = LanSyncTicket.formatHostPort(host, port)
            if (seen.add(key)) out += host to port
        }
        for (ep in liveEndpointsByService.values) {
            if (!ep.deviceIdHex.equals(ticket.deviceIdHex, ignoreCase = true)) continue
            LanSyncTicket.parseHostPort(ep.addr)?.let { add(it.first, it.second) }
        }
        for (host in ticket.ipv4Addrs) add(host, ticket.port)
        for (host in ticket.ipv6Addrs) add(host, ticket.port)
        return out
    }

    /**
     * Live NSD endpoints come first, then stored last-known addresses; unparsable ones are
     * skipped, and the list is empty when the peer is neither discovered nor has any stored
     * address.
     */
    private fun buildCandidateAddressesForPeer(peer: TrustedPeer): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        val seen = HashSet<String>()
        fun add(addr: String) {
            val (host, port) = LanSyncTicket.parseHostPort(addr) ?: return
            val key = LanSyncTicket.formatHostPort(host, port)
            if (seen.add(key)) out += host to port
        }
        for (ep in liveEndpointsByService.values) {
            if (ep.deviceIdHex.equals(peer.deviceId, ignoreCase = true)) add(ep.addr)
        }
        for (addr in peer.lastKnownAddrs) add(addr)
        return out
    }

    /**
     * Keeps the listener up for a running session, a visible sync screen, or a foreground app with
     * at least one trusted peer.
     */
    private fun shouldKeepNetworkingActiveLocked(): Boolean =
        activeSessionCount.get() > 0 || isScreenVisible || (
            isAppForeground && stores.trustedPeers.value.isNotEmpty()
            )

    /**
     * Same as above without the session count, so a session running in the background keeps the
     * listener but not advertising or discovery.
     */
    private fun shouldAdvertiseOrBrowseNsdLocked(): Boolean =
        isScreenVisible || (isAppForeground && stores.trustedPeers.value.isNotEmpty())

    internal fun syncNetworkingLifecycleLocked() {
        if (shouldKeepNetworkingActiveLocked()) {
            startNetworkingLocked()
            // Discovery state is cleared along with NSD, so online IDs do not go stale while the
            // listener keeps running.
            if (!shouldAdvertiseOrBrowseNsdLocked()) {
                stopNsdDiscoveryLocked()
                stopNsdAdvertisingLocked()
                liveEndpointsByService.clear()
                _onlineDeviceIds.value = emptySet()
            }
        } else {
            // Tearing down also drops the active ticket and all tokens, as the port they point to
            // closes.
            stopNetworkingLocked()
        }
    }

    /**
     * Idempotent. The first call binds port 0 so the OS picks a free port, then starts the accept
     * loop; if binding fails it returns leaving everything null. Later calls only restart NSD
     * listeners that are missing, such as after a failure callback cleared one or after NSD was
     * stopped while the listener stayed.
     */
    private fun startNetworkingLocked() {
        val shouldStartNsd = shouldAdvertiseOrBrowseNsdLocked()
        if (serverSocket == null) {
            val socket = runCatching { ServerSocket(0) }.getOrNull() ?: return
            serverSocket = socket
            val port = socket.localPort
            acceptJob = scope.launch { acceptLoop(socket) }
            if (shouldStartNsd) {
                startNsdAdvertisingLocked(port, stores.deviceName.value)
                startNsdDiscoveryLocked()
            }
            return
        }

        val port = serverSocket?.localPort ?: return
        if (shouldStartNsd) {
            if (registrationListener == null) {
                startNsdAdvertisingLocked(port, stores.deviceName.value)
            }
            if (discoveryListener == null) {
                startNsdDiscoveryLocked()
            }
        }
    }

    /**
     * Closing the socket makes the pending accept throw, which ends the accept loop even apart
     * from the job cancellation.
     */
    private fun stopNetworkingLocked() {
        stopNsdDiscoveryLocked()
        stopNsdAdvertisingLocked()
        acceptJob?.cancel()
        acceptJob = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        liveEndpointsByService.clear()
        _onlineDeviceIds.value = emptySet()
        _activeTicket.value = null
        tokenStore.clearAll()
    }

    /**
     * Each connection is handled in its own coroutine so accepting continues; any accept error,
     * including the one from closing the socket, ends the loop.
     */
    private suspend fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            val socket = try {
                ss.accept()
            } catch (_: Exception) {
                break
            }
            scope.launch { handleIncomingSocket(socket, ss.localPort) }
        }
    }

    private suspend fun handleIncomingSocket(socket: Socket, listenPort: Int) {
        runTrackedSession { IncomingSocketHandler(socket, this@LanSyncManager, listenPort).run() }
    }

    /**
     * Any previous registration is stopped first, so calling this again replaces the service,
     * which is how renames take effect. The service name uses the short ID; the full ID, name,
     * platform and version travel as attributes.
     */
    private fun startNsdAdvertisingLocked(port: Int, deviceName: String) {
        val mgr = nsdManager ?: return
        stopNsdAdvertisingLocked()
        val info = NsdServiceInfo().apply {
            serviceName = "zhengdian-${stores.identity.shortId}"
            serviceType = SERVICE_TYPE
            this.port = port
            setAttribute("v", "1")
            setAttribute("id", stores.identity.deviceIdHex)
            setAttribute("name", deviceName)
            setAttribute("plat", "android")
        }
        val listener = object : NsdManager.RegistrationListener {
            // The system may rename the service on a name clash; the name recorded here lets
            // discovery skip this device's own service.
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                registeredServiceName = serviceInfo.serviceName
            }

            // Called off the coroutine world, so the listener is cleared under lifecycleMutex, and
            // only if it is still the current one, letting a later startNetworkingLocked register
            // again without touching a newer listener.
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                val failed = this
                scope.launch {
                    lifecycleMutex.withLock {
                        if (registrationListener === failed) registrationListener = null
                    }
                }
            }
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
        }
        registrationListener = listener
        runCatching { mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { if (registrationListener === listener) registrationListener = null }
    }

    /**
     * Fields are cleared before unregistering, and unregister errors are ignored, so a later start
     * always registers afresh.
     */
    private fun stopNsdAdvertisingLocked() {
        val mgr = nsdManager ?: return
        registrationListener?.let {
            registrationListener = null
            registeredServiceName = null
            runCatching { mgr.unregisterService(it) }
        }
    }

    private fun reregisterNsdServiceLocked(deviceName: String) {
        val port = serverSocket?.localPort ?: return
        startNsdAdvertisingLocked(port, deviceName)
    }

    /**
     * Each discovery run gets a new unlimited channel and worker, so found services are queued
     * without blocking the NSD callback thread.
     */
    private fun startNsdDiscoveryLocked() {
        val mgr = nsdManager ?: return
        stopNsdDiscoveryLocked()

        val resolveChannel = Channel<NsdServiceInfo>(Channel.UNLIMITED)
        this.resolveChannel = resolveChannel
        resolveWorkerJob = scope.launch {
            NsdDiscoveryLoop(resolveChannel, this@LanSyncManager, mgr).run()
        }

        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                val failed = this
                scope.launch {
                    lifecycleMutex.withLock {
                        if (discoveryListener === failed) discoveryListener = null
                    }
                }
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

            override fun onServiceFound(service: NsdServiceInfo) {
                // Own service is skipped by its registered name and by the default name, which
                // covers the time before onServiceRegistered fires.
                if (registeredServiceName != null && service.serviceName == registeredServiceName) return
                if (service.serviceName == "zhengdian-${stores.identity.shortId}") return
                // After stopNsdDiscoveryLocked closes the channel, late callbacks fail here
                // quietly.
                resolveChannel.trySend(service)
            }

            // Removal is by service name, then online IDs are recomputed from what remains.
            override fun onServiceLost(service: NsdServiceInfo) {
                liveEndpointsByService.remove(service.serviceName)
                refreshOnlineIds()
            }
        }
        discoveryListener = listener
        runCatching { mgr.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { if (discoveryListener === listener) discoveryListener = null }
    }

    private fun stopNsdDiscoveryLocked() {
        val mgr = nsdManager
        discoveryListener?.let { listener ->
            discoveryListener = null
            runCatching { mgr?.stopServiceDiscovery(listener) }
        }
        // Cancelling the worker and closing the channel drops any services still waiting to be
        // resolved.
        resolveWorkerJob?.cancel()
        resolveWorkerJob = null
        resolveChannel?.close()
        resolveChannel = null
    }

    /**
     * Gives up after 4 seconds. Accepts only a 64-character ID attribute that is not this device's
     * own, a host address and a port in 1..65535. The IPv6 scope suffix is cut, so "fe80::1%wlan0"
     * is stored as "fe80::1". A new result replaces the previous one for the same service name.
     */
    internal suspend fun resolveSingleService(mgr: NsdManager, serviceInfo: NsdServiceInfo) {
        val resolved = withTimeoutOrNull(4_000) { ResolveSingleServiceBlock(mgr, serviceInfo).run() } ?: return
        val idBytes = resolved.attributes["id"] ?: return
        val peerIdHex = String(idBytes, Charsets.UTF_8).trim().lowercase()
        if (peerIdHex.length != 64) return
        if (peerIdHex == stores.identity.deviceIdHex) return
        val hostAddr = resolved.host?.hostAddress?.substringBefore('%') ?: return
        val port = resolved.port
        if (port !in 1..65535) return
        liveEndpointsByService[resolved.serviceName] = LiveEndpoint(
            serviceName = resolved.serviceName,
            deviceIdHex = peerIdHex,
            addr = LanSyncTicket.formatHostPort(hostAddr, port),
        )
        refreshOnlineIds()
    }

    private fun refreshOnlineIds() {
        // The set removes duplicates, so two services from one device give one online ID.
        _onlineDeviceIds.value = liveEndpointsByService.values.mapTo(HashSet()) { it.deviceIdHex }
    }

    internal fun emitBanner(event: SyncBannerEvent) {
        // Only the latest banner is kept; a new one replaces any unshown or undismissed one.
        _bannerEvent.value = event
    }

    companion object {
        /**
         * Both advertising and discovery use this DNS-SD type.
         */
        private const val SERVICE_TYPE = "_zhengdian-sync._tcp."
        private const val CONNECT_TIMEOUT_MS = 4_500
        private const val SESSION_IO_TIMEOUT_MS = 30_000
        private const val SOCKET_IO_TIMEOUT_MS = 10_000
    }
}
