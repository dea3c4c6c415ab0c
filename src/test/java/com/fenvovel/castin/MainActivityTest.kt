package com.fenvovel.castin

import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ComposeUiTest
import com.fenvovel.castin.download.DownloadRepository
import com.fenvovel.castin.download.DownloadStatus
import com.fenvovel.castin.model.CastMediaItem
import com.fenvovel.castin.service.CastRepository
import com.fenvovel.castin.util.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun ComposeUiTest.showApp() = setContent(activity.content!!)

    @Test
    fun castTabListsCastsAndPlaysOne() = runComposeUiTest {
        CastRepository.addItem(CastMediaItem.create("http://media.example/first.mp4", "First cast"))
        CastRepository.addItem(CastMediaItem.create("http://media.example/second.mp4", "Second cast"))
        showApp()
        onNodeWithText("First cast").assertExists()
        onNodeWithText("Second cast").assertExists()
        // Newest first: the first Play button belongs to the second cast.
        onAllNodesWithText("Play")[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val play = shadowOf(activity.application).nextStartedActivity
        assertEquals("android.intent.action.VIEW", play.action)
        assertEquals("http://media.example/second.mp4", play.dataString)
        assertEquals("video/*", play.type)
    }

    @Test
    fun castLandingJustBeforeATouchIsListedAndPlays() {
        val scene = ImageComposeScene(720, 1560, Density(2f), content = activity.content!!)
        scene.render()
        CastRepository.addItem(CastMediaItem.create("http://media.example/late.mp4", "Late cast"))
        shadowOf(Looper.getMainLooper()).idle()
        // A touch lays the list out before the next frame recomposes it; then the new row's Play.
        repeat(2) {
            scene.sendPointerEvent(PointerEventType.Press, Offset(130f, 333f))
            scene.sendPointerEvent(PointerEventType.Release, Offset(130f, 333f))
            scene.render()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://media.example/late.mp4", shadowOf(activity.application).nextStartedActivity.dataString)
        scene.close()
    }

    @Test
    fun downloadsTabShowsProgressAndStops() = runComposeUiTest {
        VideoServer(size = 4_000_000, chunk = 16_384, pauseMs = 40).use { server ->
            val item = CastMediaItem.create(server.url("/slow.mp4"), "Slow video")
            CastRepository.addItem(item)
            showApp()
            onAllNodesWithText("Download")[0].performClick()
            onNodeWithText("Downloads").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Downloading", substring = true).fetchSemanticsNodes().size >= 2 }
            onNodeWithText("Stop").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Stopped").fetchSemanticsNodes().isNotEmpty() }
            // Newest first: this task heads the finished group, under its title.
            onAllNodesWithText("Completed")[0].assertExists()
            onAllNodesWithText("Retry")[0].assertExists()
            val task = DownloadRepository.taskFor(item)!!
            assertEquals(DownloadStatus.STOPPED, task.status)
            onAllNodesWithText("Remove")[0].performClick()
            waitUntil(timeoutMillis = 5_000) { DownloadRepository.taskFor(item) == null }
        }
    }

    @Test
    fun settingsTabSavesNameAndSwitches() = runComposeUiTest {
        showApp()
        onNodeWithText("Settings").performClick()
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("Den")
        onNodeWithText("Save").performClick()
        assertEquals("Den", SettingsStore.getDeviceName(activity))
        onNode(hasSetTextAction()).performTextClearance()
        onNodeWithText("Save").performClick()
        assertTrue(SettingsStore.getDeviceName(activity).matches(Regex("Castin-\\d{4}")))
        onNodeWithText("Device name saved").assertExists()

        onNodeWithText("Dark mode").performClick()
        onNodeWithText("Auto-play casts").performClick()
        assertTrue(SettingsStore.isDarkMode(activity))
        assertTrue(SettingsStore.isAutoPlayEnabled(activity))
        onNodeWithText("Version 0.1.1").assertExists()
    }
}
