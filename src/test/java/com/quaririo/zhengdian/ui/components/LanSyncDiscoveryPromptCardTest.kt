/*
 * Hosts LanSyncDiscoveryPromptHost in a Compose window and steps one state holder through Ask,
 * Syncing and three Result forms: counts, no change and an error. For each it checks the texts
 * shown and whether the buttons reach the sync and dismiss callbacks. After every state change,
 * ComposeWindows.idle runs recomposition and dialog layout before texts are read. After each test,
 * release removes the windows and restores the frame clock.
 */
package com.quaririo.zhengdian.ui.components

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaririo.zhengdian.R
import com.quaririo.zhengdian.data.sync.DiscoveryPromptState
import com.quaririo.zhengdian.data.sync.LanSyncErrorCode
import com.quaririo.zhengdian.data.sync.SyncProgress
import com.quaririo.zhengdian.data.sync.SyncStage
import com.quaririo.zhengdian.data.sync.SyncSummary
import com.quaririo.zhengdian.data.sync.TrustedPeer
import com.quaririo.zhengdian.ui.ComposeWindows
import com.quaririo.zhengdian.ui.theme.ZhengdianTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanSyncDiscoveryPromptCardTest {
    @After
    fun releaseFrameClock() = ComposeWindows.release()

    private val app: Application = RuntimeEnvironment.getApplication()
    private val peer = TrustedPeer("a1b2c3d4e5", "key", "小米平板", "android", pairedAtMs = 1L)

    /**
     * On failure, reports the missing text together with the whole list of shown texts.
     */
    private fun assertShown(vararg texts: String) {
        val shown = ComposeWindows.texts()
        texts.forEach { assertTrue("$it in $shown", it in shown) }
    }

    @Test
    fun cardShowsEachPromptState() {
        // Compose state, so each assignment below recomposes the hosted card.
        var state by mutableStateOf<DiscoveryPromptState?>(DiscoveryPromptState.Ask(peer))
        var syncs = 0
        var dismissals = 0
        ComposeWindows.host {
            ZhengdianTheme { LanSyncDiscoveryPromptHost(state, { syncs++ }, { dismissals++ }) }
        }
        assertShown(
            app.getString(R.string.sync_confirm_sync_title),
            app.getString(R.string.sync_confirm_message, peer.deviceName),
        )
        // In Ask, the confirm button calls the sync callback once, and the later button calls
        // dismiss.
        ComposeWindows.click(app.getString(R.string.sync_confirm_btn))
        assertEquals(1, syncs)
        ComposeWindows.click(app.getString(R.string.update_later))
        assertEquals(1, dismissals)

        state = DiscoveryPromptState.Syncing(peer, SyncProgress(SyncStage.SYNCING_PHOTOS, 3, 10))
        ComposeWindows.idle()
        // The Syncing line is the device name, a middle dot, then the photo stage with 3 of 10.
        assertShown("${peer.deviceName} · " + app.getString(R.string.sync_stage_photos_fmt, 3, 10))

        state = DiscoveryPromptState.Result(peer, summary = SyncSummary(added = 2, updated = 1))
        ComposeWindows.idle()
        // Added 2 and updated 1 fill the summary format, with 0 as its third count.
        assertShown(app.getString(R.string.sync_done_title), app.getString(R.string.sync_result_summary_fmt, 2, 1, 0))

        state = DiscoveryPromptState.Result(peer, summary = SyncSummary())
        ComposeWindows.idle()
        // An empty summary shows the no-change texts instead of counts.
        assertShown(app.getString(R.string.sync_result_no_change), app.getString(R.string.sync_result_up_to_date))

        state = DiscoveryPromptState.Result(peer, errorCode = LanSyncErrorCode.CONNECT_TIMEOUT, isError = true)
        ComposeWindows.idle()
        val failed = app.getString(R.string.sync_failed_title)
        // An error result repeats the failed title, a full-width colon and the message mapped from
        // the error code.
        assertShown(failed, failed + "：" + app.getString(R.string.sync_err_connect_timeout))
        ComposeWindows.click(app.getString(R.string.sync_close))
        // Close dismisses too; the count of 2 includes the earlier later-button click.
        assertEquals(2, dismissals)
    }
}
