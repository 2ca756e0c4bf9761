/*
 * Drives the settings and device-sync routes through a real nav host on the view model's LAN sync
 * state, and checks three things: renaming this device, a pairing QR that decodes to the active
 * ticket and pairs, and pairing from a QR image picked in the scanner. A second LanSyncManager
 * with its own database and files plays the other phone. Sync, Room and peer work run off the main
 * looper, so awaitIdle pumps the Compose windows and polls in real time. Each test calls show
 * first and clicks into device sync before acting, and tearDown undoes whatever the test set up.
 */
package com.quaririo.zhengdian.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quaririo.zhengdian.ZhengdianApplication
import com.quaririo.zhengdian.data.map.ShareLocationQr
import com.quaririo.zhengdian.data.db.PhotoFileStore
import com.quaririo.zhengdian.data.db.ZhengdianDatabase
import com.quaririo.zhengdian.data.repository.EntryRepository
import com.quaririo.zhengdian.data.sync.AndroidLanSyncStores
import com.quaririo.zhengdian.data.sync.LanSyncManager
import com.quaririo.zhengdian.data.sync.RoomLanSyncStorage
import com.quaririo.zhengdian.data.update.AppUpdateDownloadState
import com.quaririo.zhengdian.data.update.AppUpdateState
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.FontDownloadState
import com.quaririo.zhengdian.ui.ZhengdianViewModel
import com.quaririo.zhengdian.ui.navigation.DeviceSyncContent
import com.quaririo.zhengdian.ui.navigation.Routes
import com.quaririo.zhengdian.ui.navigation.SettingsContent
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import java.io.File
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The settings and device-sync routes as the nav host joins them, on the application's own sync manager. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSyncScreenTest {
    private val app = RuntimeEnvironment.getApplication() as ZhengdianApplication
    private val viewModel = ZhengdianViewModel(app)
    /**
     * These stay null unless a test creates them; tearDown reaches them through ?. so tests that
     * never create them pass.
     */
    private var peer: LanSyncManager? = null
    private var shown: Activity? = null
    private var peerDb: ZhengdianDatabase? = null

    @After
    fun tearDown() {
        // Teardown runs in reverse of set-up: the window goes first and pending UI work is idled,
        // then both managers leave their sync screens, the peer database closes, and
        // ComposeWindows is released last.
        shown?.let { it.windowManager.removeViewImmediate(it.window.decorView) }
        ComposeWindows.idle()
        viewModel.leaveDeviceSync()
        peer?.leaveSyncScreen()
        peerDb?.close()
        ComposeWindows.release()
    }

    /**
     * The result of ComposeWindows.host is kept in shown and returned, so the image-pick test can
     * treat it as the Activity for shadowOf.
     */
    private fun show() = ComposeWindows.host {
        ZhengdianTheme {
            val navController = rememberNavController()
            // The graph reads the states inside each destination, as the nav host does, so a new
            // value doesn't build a new graph (which would reset the back stack).
            val prefs = viewModel.preferences.collectAsState()
            val sync = viewModel.lanSyncState.collectAsState()
            // The graph starts at settings, so every test reaches device sync by clicking its
            // entry there.
            NavHost(navController, startDestination = Routes.SETTINGS) {
                composable(Routes.SETTINGS) {
                    // Settings gets the paired-peer count from the sync state and fixed Idle
                    // states for fonts, app updates and update downloads.
                    SettingsContent(
                        viewModel, emptyList(), navController, prefs.value, sync.value.pairedPeers.size,
                        FontDownloadState.Idle, AppUpdateState.Idle, AppUpdateDownloadState.Idle,
                    )
                }
                composable(Routes.DEVICE_SYNC) { DeviceSyncContent(viewModel, navController, sync.value) }
            }
        }
    }.also { shown = it }

    @Test
    fun settingsOpensDeviceSyncShowingThisDeviceAndItsEditableName() {
        show()
        ComposeWindows.click("设备同步")
        awaitIdle { "本机" in ComposeWindows.texts() }
        // The name is read from the view model after the page shows, so the assertion compares
        // against the value the screen rendered.
        val name = viewModel.lanSyncState.value.deviceName
        assertTrue(name.isNotBlank())
        assertTrue(ComposeWindows.texts().toString(), ComposeWindows.texts().containsAll(listOf("本机", "设备名称", name, "还没有配对的设备")))

        ComposeWindows.click("设备名称")
        // The first node that accepts SetText is taken as the name field opened by the click;
        // invoking SetText replaces its text without typing.
        ComposeWindows.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("甲的手机"))
        // This idle lets the new text reach state before 保存 is clicked.
        ComposeWindows.idle()
        ComposeWindows.click("保存")
        awaitIdle { "甲的手机" in ComposeWindows.texts() }
        assertEquals("甲的手机", viewModel.lanSyncState.value.deviceName)
    }

    @Test
    fun thePairingQrDecodesToTheTicketThatPairs() {
        show()
        ComposeWindows.click("设备同步")
        awaitIdle { "本机" in ComposeWindows.texts() }
        ComposeWindows.click("生成配对二维码")
        // awaitIdle returns the first non-null ticket, because ticket generation finishes off the
        // main thread.
        val ticket = awaitIdle { viewModel.lanSyncState.value.activeTicket }

        // The QR as drawn in the sheet's window, read back by ZXing. Under Robolectric the sheet
        // stays at its hidden offset below the window, so its Compose view is drawn unclipped
        // onto a canvas tall enough to hold it.
        var sheet: View = ComposeWindows.windowViews().last()
        while (sheet !is ViewRootForTest) sheet = (sheet as ViewGroup).getChildAt(0)
        val shot = Bitmap.createBitmap(sheet.width, sheet.height * 3, Bitmap.Config.ARGB_8888)
        sheet.draw(Canvas(shot))
        // The pixels are read as ARGB ints, which is the layout RGBLuminanceSource takes.
        // TRY_HARDER makes ZXing search the whole tall canvas more thoroughly.
        val pixels = IntArray(shot.width * shot.height)
        shot.getPixels(pixels, 0, shot.width, 0, 0, shot.width, shot.height)
        val scanned = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels))),
            mapOf(DecodeHintType.TRY_HARDER to true),
        ).text
        assertEquals(ticket.ticketString, scanned)

        // Another phone pairs with what it scanned; this screen then lists it.
        otherPhone().pairWithTicket(scanned)
        // singleOrNull stays null for zero or several peers, so polling continues until exactly
        // one is paired.
        awaitIdle { viewModel.lanSyncState.value.pairedPeers.singleOrNull() }
        awaitIdle { "乙的手机" in ComposeWindows.texts() }
    }

    @Test
    fun aTicketQrPickedFromAnImageInTheScannerPairs() {
        // The other phone makes its ticket before this screen exists, so pairing starts only from
        // the image.
        val other = otherPhone()
        other.generateNewTicket()
        val ticket = awaitIdle { other.uiState.value.activeTicket }
        val image = File(app.cacheDir, "ticket.png")
        image.outputStream().use {
            // The ticket is rendered at 600 px and saved as lossless PNG; !! fails the test if
            // rendering returns null.
            ShareLocationQr.renderQrBitmap(ticket.ticketString, 600)!!.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Camera permission is granted before show, ahead of opening the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = show()
        ComposeWindows.click("设备同步")
        awaitIdle { "本机" in ComposeWindows.texts() }
        ComposeWindows.click("扫码配对")
        ComposeWindows.click("从相册选取")
        // The gallery request is captured as the next activity started for result, and it must be
        // a GET_CONTENT pick.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The result is fed back as a picker would return it: RESULT_OK with the PNG's file Uri as
        // data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        awaitIdle { "乙的手机" in ComposeWindows.texts() }
        // single fails if pairing left zero peers or more than one.
        assertEquals("乙的手机", viewModel.lanSyncState.value.pairedPeers.single().deviceName)
    }

    /** A second phone on this machine, with its own stores, database and photos. */
    private fun otherPhone(): LanSyncManager {
        // The peer's files live under filesDir/peer, apart from the app's own stores.
        val dir = File(app.filesDir, "peer")
        // The database is kept in peerDb so tearDown closes it.
        val db = Room.databaseBuilder(app, ZhengdianDatabase::class.java, "peer.db").build().also { peerDb = it }
        val repository = EntryRepository(db.entryDao(), PhotoFileStore(File(dir, "photos")))
        return LanSyncManager(app, AndroidLanSyncStores(File(dir, "lan_sync")), RoomLanSyncStorage(repository, Mutex())).also {
            peer = it
            // The name is set before the peer enters its sync screen, so the ticket and pairing
            // carry 乙的手机.
            it.updateDeviceName("乙的手机")
            it.enterSyncScreen()
        }
    }

    /**
     * awaitIdle returns the probe's value once it is non-null and not false, so Boolean probes
     * work too: false keeps polling and true returns true. The deadline is 20 s, after which check
     * throws and lists the on-screen texts; polls are 20 ms apart.
     */
    private fun <T : Any> awaitIdle(probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            ComposeWindows.idle()
            probe()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out: ${ComposeWindows.texts()}" }
            Thread.sleep(20)
        }
    }
}
