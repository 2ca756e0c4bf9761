/*
 * Runs an outbound pairing from a pairing ticket. It first ensures a listener port and builds
 * candidate addresses from the ticket. It then connects in "pair" mode using the ticket's device
 * id and pair token, and announces the result with a PairedAndSynced banner.
 */
package com.quaririo.zhengdian.data.sync

internal class PairingSessionRunner(
    private val manager: LanSyncManager,
    private val ticket: LanSyncTicket.PairingTicket,
) {
    suspend fun run() {
        val port = manager.ensureListenerPort()
        val candidates = manager.buildCandidateAddressesForPairing(ticket)
        val outcome = manager.connectAndRunSession(
            candidates,
            "pair",
            port,
            ticket.deviceIdHex,
            null,
            ticket.pairTokenHex,
            {},
        )
        manager.nextBannerToken++
        manager.emitBanner(
            SyncBannerEvent.PairedAndSynced(
                manager.nextBannerToken,
                outcome.peer.deviceName,
                outcome.localSummary,
            ),
        )
    }
}
