package com.quaririo.zhengdian.data.sync

import android.app.Application
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.room.Room
import com.quaririo.zhengdian.data.db.EntryEntity
import com.quaririo.zhengdian.data.db.PhotoEntity
import com.quaririo.zhengdian.data.db.PhotoFileStore
import com.quaririo.zhengdian.data.db.ZhengdianDatabase
import com.quaririo.zhengdian.data.repository.EntryRepository
import java.io.File
import java.net.InetAddress
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Two LanSyncManager instances in one JVM, each wired as ZhengdianApplication wires it (own
 * stores folder, database and photo folder), talking over this machine's loopback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanSyncManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val peerDb = Room.databaseBuilder(app, ZhengdianDatabase::class.java, "peer.db").build()
    private val a = side(ZhengdianDatabase.getInstance(app), app.filesDir).also {
        runBlocking(Dispatchers.IO) { it.db.clearAllTables() }
    }
    private val b = side(peerDb, File(app.filesDir, "peer"))

    private class Side(
        val db: ZhengdianDatabase,
        val repository: EntryRepository,
        val storesDir: File,
        val stores: AndroidLanSyncStores,
        val manager: LanSyncManager,
    ) {
        val id: String get() = stores.identity.deviceIdHex
    }

    private fun side(db: ZhengdianDatabase, dir: File): Side {
        val repository = EntryRepository(db.entryDao(), PhotoFileStore(File(dir, "photos")))
        val storesDir = File(dir, "lan_sync")
        val stores = AndroidLanSyncStores(storesDir)
        val manager = LanSyncManager(app, stores, RoomLanSyncStorage(repository, Mutex()))
        return Side(db, repository, storesDir, stores, manager)
    }

    @After
    fun tearDown() {
        for (side in listOf(a, b)) {
            side.manager.leaveSyncScreen()
            side.manager.onAppBackground()
        }
        peerDb.close()
    }

    private fun <T : Any> await(what: String, timeoutMs: Long = 20_000, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun banner(side: Side): SyncBannerEvent? = side.manager.uiState.value.bannerEvent

    private fun awaitError(side: Side, code: LanSyncErrorCode): SyncBannerEvent.SyncError =
        await("$code banner") { (banner(side) as? SyncBannerEvent.SyncError)?.takeIf { it.errorCode == code } }

    /** One side shows its ticket, the other pairs with it, as on the sync screen. */
    private fun pair() {
        // One side after the other: Robolectric's NSD shadow, shared by both, isn't thread-safe.
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        a.manager.enterSyncScreen()
        await("A browses") { nsd.getDiscoveryListeners("_zhengdian-sync._tcp.")?.takeIf { it.size == 1 } }
        b.manager.enterSyncScreen()
        await("B browses") { nsd.getDiscoveryListeners("_zhengdian-sync._tcp.")?.takeIf { it.size == 2 } }
        a.manager.generateNewTicket()
        val ticket = await("ticket") { a.manager.uiState.value.activeTicket }
        b.manager.pairWithTicket(ticket.ticketString)
        await("paired on B") { banner(b) as? SyncBannerEvent.PairedAndSynced }
        await("paired on A") { banner(a) as? SyncBannerEvent.PairedAndSynced }
    }

    private fun addEntry(side: Side, title: String, photoBytes: ByteArray, updatedAt: Long): String = runBlocking {
        val entryId = UUID.randomUUID().toString()
        val fileName = side.repository.saveImageBytes(photoBytes, "jpg")
        side.repository.saveEntry(
            EntryEntity(id = entryId, datetime = updatedAt, createdAt = updatedAt, updatedAt = updatedAt, title = title),
            listOf(PhotoEntity(id = UUID.randomUUID().toString(), entryId = entryId, fileName = fileName, category = "drink")),
        )
        entryId
    }

    private fun photoBytesOf(side: Side, entryId: String): ByteArray? = runBlocking {
        val entry = side.repository.getEntryById(entryId) ?: return@runBlocking null
        side.repository.resolvePhotoFile(entry.photos.single().fileName)?.readBytes()
    }

    /** A JPEG header and more than one 256 KiB chunk of payload. */
    private fun jpeg(seed: Int) = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()) + Random(seed).nextBytes(300_000)

    @Test
    fun pairingAndSyncCarryEntriesPhotosAndDeletionsBothWays() {
        val now = System.currentTimeMillis()
        val photoA = jpeg(1)
        val photoB = jpeg(2)
        val fromA = addEntry(a, "甲的拿铁", photoA, now - 5_000)
        val fromB = addEntry(b, "乙的奶茶", photoB, now - 5_000)
        b.manager.updateDeviceName("  乙的手机 ")
        await("renamed") { b.manager.uiState.value.deviceName.takeIf { it == "乙的手机" } }

        pair()

        // Pairing ran a full sync: each side now holds the other's entry and photo bytes.
        assertEquals("甲的拿铁", runBlocking { b.repository.getEntryById(fromA) }!!.entry.title)
        assertArrayEquals(photoA, photoBytesOf(b, fromA))
        assertArrayEquals(photoB, photoBytesOf(a, fromB))
        assertNull("the used ticket is withdrawn", a.manager.uiState.value.activeTicket)
        // Each keeps the other as a trusted peer, in its files, under the name it was given.
        val bOnA = AndroidLanSyncStores(a.storesDir).getTrustedPeer(b.id)
        assertEquals("乙的手机", bOnA?.deviceName)
        assertNotNull(AndroidLanSyncStores(b.storesDir).getTrustedPeer(a.id))

        // A deletes its entry while B edits its own; one sync started by A carries both.
        runBlocking {
            a.repository.deleteEntry(fromA)
            val edited = b.repository.getEntryById(fromB)!!
            b.repository.saveEntry(edited.entry.copy(title = "乙的燕麦奶茶", updatedAt = System.currentTimeMillis()), edited.photos)
        }
        a.manager.syncPeer(b.id)
        val done = await("sync on A") { banner(a) as? SyncBannerEvent.SyncCompleted }
        assertEquals(SyncSummary(updated = 1), done.summary)
        assertNotNull(runBlocking { b.repository.getEntryById(fromA) }!!.entry.deletedAt)
        assertEquals("乙的燕麦奶茶", runBlocking { a.repository.getEntryById(fromB) }!!.entry.title)
        assertArrayEquals(photoB, photoBytesOf(a, fromB))
    }

    @Test
    fun tamperedExpiredAndGarbledTicketsAreRefused() {
        a.manager.enterSyncScreen()
        b.manager.enterSyncScreen()
        a.manager.generateNewTicket()
        val raw = await("ticket") { a.manager.uiState.value.activeTicket }.ticketString
        val ticket = (LanSyncTicket.decode(raw) as LanSyncTicket.DecodeResult.Success).ticket

        // Another device's id in the ticket: the key that answers does not derive it.
        b.manager.pairWithTicket(LanSyncTicket.encode(ticket.copy(deviceId = Random(3).nextBytes(32))))
        awaitError(b, LanSyncErrorCode.UNTRUSTED_PEER)

        // A token whose lifetime ran out a minute ago.
        val stale = a.manager.tokenStore.issueToken(ttlMs = 1_000, nowMs = System.currentTimeMillis() - 60_000)
        b.manager.pairWithTicket(LanSyncTicket.encode(ticket.copy(pairToken = stale)))
        awaitError(b, LanSyncErrorCode.EXPIRED_TICKET)

        b.manager.pairWithTicket(raw.dropLast(6))
        awaitError(b, LanSyncErrorCode.INVALID_TICKET)
        assertTrue(b.stores.trustedPeers.value.isEmpty())
        assertTrue(a.stores.trustedPeers.value.isEmpty())
    }

    @Test
    fun aRemovedPeerIsForgottenAndItsKeyRefused() {
        pair()
        a.manager.removePeer(b.id)
        await("forgotten") { a.manager.uiState.value.pairedPeers.takeIf { it.isEmpty() } }
        assertNull(AndroidLanSyncStores(a.storesDir).getTrustedPeer(b.id))

        b.manager.syncPeer(a.id)
        awaitError(b, LanSyncErrorCode.UNTRUSTED_PEER)
        assertNull(a.stores.getTrustedPeer(b.id))
    }

    /**
     * Robolectric's NSD shadow records registrations and listeners but finds nothing by itself,
     * so the test plays the network: it hands A's advertised service to the discovery listeners
     * and answers the resolve with this machine's loopback address.
     */
    @Test
    fun discoveringATrustedPeerRaisesThePromptAndItsSyncRuns() {
        a.manager.onAppForeground()
        b.manager.onAppForeground()
        pair()
        // Leaving the sync screen in the foreground keeps NSD up, as a trusted peer exists.
        a.manager.leaveSyncScreen()
        b.manager.leaveSyncScreen()
        // The pairing sync was two minutes ago, past the prompt's cooldown.
        val aOnB = b.stores.getTrustedPeer(a.id)!!
        b.stores.upsertTrustedPeer(aOnB.copy(lastSyncedAtMs = System.currentTimeMillis() - 120_000))

        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val key = NsdServiceInfo().apply {
            serviceName = "zhengdian-${a.stores.identity.shortId}"
            serviceType = "_zhengdian-sync._tcp."
        }
        val advertised = await("A advertised") { nsd.getRegistrationListener(key)?.let(nsd::getRegisteredServiceInfo) }
        nsd.getDiscoveryListeners("_zhengdian-sync._tcp.")!!.forEach { it.onServiceFound(advertised) }
        val resolver = await("resolve asked") { nsd.getResolveListeners(advertised)?.firstOrNull() }
        resolver.onServiceResolved(advertised.apply { host = InetAddress.getLoopbackAddress() })

        val ask = await("prompt") { b.manager.uiState.value.discoveryPrompt as? DiscoveryPromptState.Ask }
        assertEquals(a.id, ask.peer.deviceId)
        assertTrue(a.id in b.manager.uiState.value.onlineDeviceIds)

        b.manager.confirmDiscoveryPromptSync()
        val result = await("prompt result") { b.manager.uiState.value.discoveryPrompt as? DiscoveryPromptState.Result }
        assertEquals(null, result.errorCode)
        assertTrue(b.stores.getTrustedPeer(a.id)!!.lastSyncedAtMs!! > aOnB.lastSyncedAtMs!!)
    }
}
