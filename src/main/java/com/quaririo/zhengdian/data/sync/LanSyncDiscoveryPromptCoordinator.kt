/*
 * Decides when to offer a one-tap sync prompt for a trusted LAN peer that has come online, and
 * moves that prompt through Ask, Syncing and Result states published on promptState. Callers push
 * lifecycle, screen, peer/online and sync-execution updates, and most of these end in
 * evaluateLocked, which picks the first eligible peer and publishes an Ask after a short debounce.
 * All mutable state is guarded by one lock, including inside coroutines launched on the given
 * scope, while onStartSyncPeer is called only after the lock is released. A peer is recorded in a
 * per-session set once it is prompted, dismissed or synced, and it is not offered again until the
 * app returns from a long enough background.
 */
package com.quaririo.zhengdian.data.sync

import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * clockMs supplies every timestamp used for the cooldown and background-reset checks, and
 * onStartSyncPeer is invoked from onTapSyncNow.
 */
class LanSyncDiscoveryPromptCoordinator(
    private val scope: CoroutineScope,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val onStartSyncPeer: (TrustedPeer) -> Unit,
) {
    companion object {
        /**
         * A peer whose lastSyncedAtMs is less than this long before now is skipped as a candidate.
         */
        const val SUCCESS_COOLDOWN_MS = 60_000L
        /**
         * A candidate must still be eligible after this delay before an Ask is shown.
         */
        const val ONLINE_DEBOUNCE_MS = 450L
        /**
         * A background stay at least this long clears the session set on the next foreground.
         */
        const val BACKGROUND_RESET_THRESHOLD_MS = 15_000L
        /**
         * Only successful results are cleared after this delay. Error results stay until the user
         * acts.
         */
        const val AUTO_DISMISS_RESULT_MS = 1_600L
    }

    // A plain monitor, so launched coroutines take it with synchronized and never suspend while
    // holding it.
    private val lock = Object()
    private val _promptState = MutableStateFlow<DiscoveryPromptState?>(null)
    val promptState: StateFlow<DiscoveryPromptState?> = _promptState.asStateFlow()

    private var trustedPeers: List<TrustedPeer> = emptyList()
    // Stored lowercased so it can be matched against deviceId.lowercase().
    private var onlineDeviceIds: Set<String> = emptySet()
    // Keys are lowercased. Any non-empty map blocks new prompts for all peers.
    private var syncProgressByPeer: Map<String, SyncProgress> = emptyMap()

    private var isAppForeground = false
    private var isScreenVisible = false
    private var isOnDeviceSyncRoute = false
    private var isBlockingModalActive = false
    private var isBatchSyncing = false
    private var isPairingInProgress = false
    // Set while a debug preview is forced. It blocks new prompts until a tap, an adopted sync, a
    // screen dismissal or a null preview clears it.
    private var debugOverrideActive = false

    // Stays null while in the foreground. Holds the start of the current background stay.
    private var lastBackgroundAtMs: Long? = null
    // Holds lowercased ids. It is cleared only in onAppForeground after a long background.
    private val promptedOrIgnoredPeerIdsInSession = HashSet<String>()

    private var debounceJob: Job? = null
    private var autoDismissJob: Job? = null
    // The peer the pending debounce job will ask about. The job compares against it to detect that
    // it was superseded.
    private var debouncingPeerId: String? = null

    fun onAppForeground() {
        synchronized(lock) {
            val bgAt = lastBackgroundAtMs
            // Example: background at 100_000 and foreground at 116_000 gives 16_000 ≥ 15_000, so
            // the set is cleared. A foreground at 110_000 keeps it.
            if (bgAt != null && clockMs() - bgAt >= BACKGROUND_RESET_THRESHOLD_MS) {
                promptedOrIgnoredPeerIdsInSession.clear()
            }
            lastBackgroundAtMs = null
            isAppForeground = true
            evaluateLocked()
        }
    }

    fun onAppBackground() {
        synchronized(lock) {
            // Repeated background calls keep the first timestamp, so the measured background time
            // is never shortened.
            if (isAppForeground || lastBackgroundAtMs == null) {
                lastBackgroundAtMs = clockMs()
            }
            isAppForeground = false
            // A pending Ask is dropped, and no new one is scheduled because findEligiblePeerLocked
            // rejects background.
            cancelDebounceLocked()
        }
    }

    fun onScreenVisibilityChanged(visible: Boolean) {
        synchronized(lock) {
            isScreenVisible = visible
            // Opening the device sync screen clears an Ask or Result prompt, but a Syncing prompt
            // stays.
            if (visible) dismissNonSyncingForDeviceSyncScreenLocked()
            evaluateLocked()
        }
    }

    fun onPromptContextChanged(isOnDeviceSyncPage: Boolean, isBlockingModalActive: Boolean) {
        synchronized(lock) {
            isOnDeviceSyncRoute = isOnDeviceSyncPage
            this.isBlockingModalActive = isBlockingModalActive
            if (isOnDeviceSyncPage) dismissNonSyncingForDeviceSyncScreenLocked()
            evaluateLocked()
        }
    }

    fun onPeersAndOnlineChanged(trustedPeers: List<TrustedPeer>, onlineDeviceIds: Set<String>) {
        synchronized(lock) {
            this.trustedPeers = trustedPeers
            this.onlineDeviceIds = onlineDeviceIds.mapTo(HashSet()) { it.lowercase() }
            evaluateLocked()
        }
    }

    fun onSyncExecutionStateChanged(
        syncProgressByPeer: Map<String, SyncProgress>,
        isBatchSyncing: Boolean,
        isPairingInProgress: Boolean,
    ) {
        synchronized(lock) {
            this.syncProgressByPeer = syncProgressByPeer.mapKeys { (id, _) -> id.lowercase() }
            this.isBatchSyncing = isBatchSyncing
            this.isPairingInProgress = isPairingInProgress

            // A sync for the asked peer that starts elsewhere turns the Ask into Syncing. A
            // Syncing prompt gets its progress replaced only when it differs.
            val current = _promptState.value
            when (current) {
                is DiscoveryPromptState.Ask -> {
                    val id = current.peer.deviceId.lowercase()
                    val prog = this.syncProgressByPeer[id]
                    if (prog != null) adoptSyncLocked(current.peer, prog)
                }
                is DiscoveryPromptState.Syncing -> {
                    val id = current.peer.deviceId.lowercase()
                    val prog = this.syncProgressByPeer[id]
                    if (prog != null && prog != current.progress) {
                        _promptState.value = current.copy(progress = prog)
                    }
                }
                else -> Unit
            }
            evaluateLocked()
        }
    }

    // Accepted only from Ask or from an error Result, which acts as a retry. The state becomes
    // Syncing/CONNECTING before the callback runs outside the lock.
    fun onTapSyncNow() {
        val peerToStart: TrustedPeer?
        synchronized(lock) {
            val current = _promptState.value ?: return
            if (current !is DiscoveryPromptState.Ask &&
                !(current is DiscoveryPromptState.Result && current.isError)
            ) {
                return
            }

            autoDismissJob?.cancel()
            autoDismissJob = null
            cancelDebounceLocked()
            debugOverrideActive = false
            promptedOrIgnoredPeerIdsInSession.add(current.peer.deviceId.lowercase())
            _promptState.value = DiscoveryPromptState.Syncing(
                peer = current.peer,
                progress = SyncProgress(SyncStage.CONNECTING),
            )
            peerToStart = current.peer
        }
        peerToStart?.let { onStartSyncPeer(it) }
    }

    fun onTapLaterOrScrim() {
        synchronized(lock) {
            val current = _promptState.value ?: return
            // A running sync cannot be dismissed. Otherwise the peer is marked, and evaluation may
            // schedule a different eligible peer.
            if (current is DiscoveryPromptState.Syncing) return
            autoDismissJob?.cancel()
            autoDismissJob = null
            debugOverrideActive = false
            promptedOrIgnoredPeerIdsInSession.add(current.peer.deviceId.lowercase())
            _promptState.value = null
            evaluateLocked()
        }
    }

    fun onLocalSyncSucceeded(outcome: LanSyncSessionOutcome) {
        synchronized(lock) {
            val id = outcome.peer.deviceId.lowercase()
            // The peer is marked even when the prompt is not showing its sync, so a sync finished
            // elsewhere also suppresses a prompt.
            promptedOrIgnoredPeerIdsInSession.add(id)
            val current = _promptState.value
            if (current is DiscoveryPromptState.Syncing && current.peer.deviceId.equals(id, ignoreCase = true)) {
                showResultAndScheduleAutoDismissLocked(
                    DiscoveryPromptState.Result(
                        peer = outcome.peer,
                        summary = outcome.localSummary,
                        isError = false,
                    ),
                )
            }
        }
    }

    fun onLocalSyncFailed(peer: TrustedPeer, errorCode: LanSyncErrorCode, detail: String?) {
        synchronized(lock) {
            val id = peer.deviceId.lowercase()
            val current = _promptState.value
            // Only the peer currently shown as Syncing gets the error Result, and no auto-dismiss
            // is scheduled for it.
            if (current is DiscoveryPromptState.Syncing && current.peer.deviceId.equals(id, ignoreCase = true)) {
                autoDismissJob?.cancel()
                autoDismissJob = null
                _promptState.value =
                    DiscoveryPromptState.Result(
                        peer = peer,
                        errorCode = errorCode,
                        errorDetail = detail,
                        isError = true,
                    )
            }
        }
    }

    fun onInboundSyncStarted(peer: TrustedPeer, initialProgress: SyncProgress = SyncProgress(SyncStage.AUTHENTICATING)) {
        synchronized(lock) {
            // The peer is always marked and any debounce is cancelled. The prompt switches to
            // Syncing only from an Ask or error Result for this same peer.
            val id = peer.deviceId.lowercase()
            promptedOrIgnoredPeerIdsInSession.add(id)
            cancelDebounceLocked()
            val current = _promptState.value
            val shouldAdopt =
                when (current) {
                    is DiscoveryPromptState.Ask -> current.peer.deviceId.equals(id, ignoreCase = true)
                    is DiscoveryPromptState.Result -> current.isError && current.peer.deviceId.equals(id, ignoreCase = true)
                    else -> false
                }
            if (shouldAdopt) {
                adoptSyncLocked(peer, initialProgress)
            }
        }
    }

    // Returns true only when the prompt was showing this peer's sync and now shows its result.
    fun onInboundSyncCompleted(outcome: LanSyncSessionOutcome): Boolean {
        synchronized(lock) {
            val id = outcome.peer.deviceId.lowercase()
            promptedOrIgnoredPeerIdsInSession.add(id)
            val current = _promptState.value
            if (current is DiscoveryPromptState.Syncing && current.peer.deviceId.equals(id, ignoreCase = true)) {
                showResultAndScheduleAutoDismissLocked(
                    DiscoveryPromptState.Result(
                        peer = outcome.peer,
                        summary = outcome.localSummary,
                        isError = false,
                    ),
                )
                return true
            }
            return false
        }
    }

    fun onInboundSyncFailed(peerDeviceIdHex: String, errorCode: LanSyncErrorCode, detail: String?): Boolean {
        synchronized(lock) {
            val id = peerDeviceIdHex.lowercase()
            val current = _promptState.value
            // The Result reuses current.peer, because only a raw id string is passed in.
            if (current is DiscoveryPromptState.Syncing && current.peer.deviceId.equals(id, ignoreCase = true)) {
                autoDismissJob?.cancel()
                autoDismissJob = null
                _promptState.value =
                    DiscoveryPromptState.Result(
                        peer = current.peer,
                        errorCode = errorCode,
                        errorDetail = detail,
                        isError = true,
                    )
                return true
            }
            return false
        }
    }

    /**
     * Debug 预览：直接设置提示状态，绕过后台/弹窗/已提示等门禁。
     */
    fun setDebugPreviewState(state: DiscoveryPromptState?) {
        synchronized(lock) {
            autoDismissJob?.cancel()
            autoDismissJob = null
            cancelDebounceLocked()
            // A non-null preview blocks evaluation, while null resumes normal evaluation at once.
            debugOverrideActive = state != null
            _promptState.value = state
            if (state == null) evaluateLocked()
        }
    }

    // The copy is taken under the lock, so callers never see the set while it is changing.
    internal fun promptedPeerIdsSnapshot(): Set<String> =
        synchronized(lock) { promptedOrIgnoredPeerIdsInSession.toSet() }

    private fun adoptSyncLocked(peer: TrustedPeer, progress: SyncProgress) {
        autoDismissJob?.cancel()
        autoDismissJob = null
        debugOverrideActive = false
        promptedOrIgnoredPeerIdsInSession.add(peer.deviceId.lowercase())
        _promptState.value = DiscoveryPromptState.Syncing(peer = peer, progress = progress)
    }

    private fun dismissNonSyncingForDeviceSyncScreenLocked() {
        val current = _promptState.value ?: return
        if (current is DiscoveryPromptState.Syncing) return
        autoDismissJob?.cancel()
        autoDismissJob = null
        debugOverrideActive = false
        _promptState.value = null
    }

    private fun showResultAndScheduleAutoDismissLocked(result: DiscoveryPromptState.Result) {
        autoDismissJob?.cancel()
        _promptState.value = result
        autoDismissJob =
            scope.launch {
                delay(AUTO_DISMISS_RESULT_MS)
                synchronized(lock) {
                    // The identity check leaves the state alone if anything replaced this exact
                    // Result. After clearing, evaluation may queue the next peer.
                    if (_promptState.value === result) {
                        _promptState.value = null
                        autoDismissJob = null
                        evaluateLocked()
                    }
                }
            }
    }

    private fun evaluateLocked() {
        val now = clockMs()
        val candidate = findEligiblePeerLocked(now)
        if (candidate == null) {
            cancelDebounceLocked()
            return
        }

        val peerId = candidate.deviceId.lowercase()
        // The same peer already waiting keeps its timer, so repeated updates do not restart the
        // 450 ms window.
        if (debouncingPeerId == peerId && debounceJob?.isActive == true) return

        cancelDebounceLocked()
        debouncingPeerId = peerId
        debounceJob =
            scope.launch {
                delay(ONLINE_DEBOUNCE_MS)
                synchronized(lock) {
                    // A job that was cancelled after its delay but was still waiting on the lock
                    // exits here.
                    if (debouncingPeerId != peerId) return@launch
                    debouncingPeerId = null
                    debounceJob = null
                    // Eligibility is checked again after the delay, and this peer must still be
                    // the first match. For example, a peer that goes offline within 450 ms is
                    // never asked.
                    val eligibleAfterDebounce = findEligiblePeerLocked(clockMs())
                    if (eligibleAfterDebounce != null && eligibleAfterDebounce.deviceId.equals(peerId, ignoreCase = true)) {
                        promptedOrIgnoredPeerIdsInSession.add(peerId)
                        _promptState.value = DiscoveryPromptState.Ask(eligibleAfterDebounce)
                    }
                }
            }
    }

    private fun findEligiblePeerLocked(nowMs: Long): TrustedPeer? {
        if (!isAppForeground) return null
        if (isScreenVisible || isOnDeviceSyncRoute) return null
        if (isBlockingModalActive) return null
        // An active sync with any peer, a visible prompt or a debug override blocks every
        // candidate.
        if (isBatchSyncing || isPairingInProgress || syncProgressByPeer.isNotEmpty()) return null
        if (_promptState.value != null) return null
        if (debugOverrideActive) return null

        // The first match is chosen in trustedPeers order.
        return trustedPeers.firstOrNull { peer ->
            val id = peer.deviceId.lowercase()
            if (!onlineDeviceIds.contains(id)) return@firstOrNull false
            if (promptedOrIgnoredPeerIdsInSession.contains(id)) return@firstOrNull false
            val lastAt = peer.lastSyncedAtMs
            // Example: lastSyncedAtMs 1_000_000 and now 1_050_000 gives 50_000 < 60_000, so the
            // peer is skipped. At 1_060_000 it is eligible.
            lastAt == null || nowMs - lastAt >= SUCCESS_COOLDOWN_MS
        }
    }

    private fun cancelDebounceLocked() {
        // Clearing the id as well makes a job already past its delay fail its own check.
        debouncingPeerId = null
        debounceJob?.cancel()
        debounceJob = null
    }
}
