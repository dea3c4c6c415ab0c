package com.fenvovel.castin.download

import android.content.Context
import android.provider.MediaStore
import com.fenvovel.castin.VideoServer
import com.fenvovel.castin.awaitTrue
import com.fenvovel.castin.model.CastMediaItem
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val events = Collections.synchronizedList(mutableListOf<String>())
    private val collector = CoroutineScope(Dispatchers.IO)

    @Before
    fun freshRepository() {
        // The repository is a process-wide object: let each test load its stored tasks anew.
        DownloadRepository::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(DownloadRepository, false)
        collector.launch(start = CoroutineStart.UNDISPATCHED) { DownloadRepository.events.collect { events += it } }
    }

    @After
    fun stopCollecting() = collector.cancel()

    private fun task(item: CastMediaItem) = DownloadRepository.tasks.value.first { it.sourceItemId == item.id }

    @Test
    fun stopEndsTheTransferAndKeepsItsBytes() {
        VideoServer(size = 4_000_000, chunk = 16_384, pauseMs = 40).use { server ->
            DownloadRepository.initialize(context)
            val item = CastMediaItem.create(server.url("/slow/clip.mp4"), "Slow clip")
            DownloadRepository.start(context, item)
            awaitTrue { task(item).downloadedBytes > 50_000 }
            DownloadRepository.stop(task(item).id)
            awaitTrue { !DownloadRepository.jobs.containsKey(task(item).id) }
            val file = File(task(item).localPath!!)
            val size = file.length()
            Thread.sleep(600)
            assertEquals(size, file.length())
            assertTrue(size in 1 until 4_000_000)
            assertEquals(DownloadStatus.STOPPED, task(item).status)
            assertNull(task(item).error)
            assertTrue(task(item).downloadedBytes > 0)
            assertFalse(events.contains("Download complete"))
        }
    }

    @Test
    fun completedDownloadIsSavedToTheGallery() {
        VideoServer(size = 300_000).use { server ->
            DownloadRepository.initialize(context)
            val item = CastMediaItem.create(server.url("/clip.mov"), "Quick clip")
            DownloadRepository.start(context, item)
            awaitTrue { task(item).status == DownloadStatus.COMPLETED }
            awaitTrue { events.contains("Download complete") }
            assertEquals(300_000L, task(item).downloadedBytes)

            DownloadRepository.saveToGallery(context, task(item))
            awaitTrue { task(item).savedToGallery }
            awaitTrue { events.contains("Save complete") }
            val insert = shadowOf(context.contentResolver).insertStatements.last()
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.uri)
            assertEquals("Movies/Castin", insert.contentValues.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
            assertEquals("video/quicktime", insert.contentValues.getAsString(MediaStore.Video.Media.MIME_TYPE))
            val done = shadowOf(context.contentResolver).updateStatements.last()
            assertEquals(0, done.contentValues.getAsInteger(MediaStore.Video.Media.IS_PENDING))

            File(task(item).localPath!!).delete()
            DownloadRepository.saveToGallery(context, task(item))
            assertEquals("Downloaded file is missing", task(item).error)
        }
    }

    @Test
    fun restoreRules() {
        val file = File(context.filesDir, "restored.mp4").apply { writeBytes(ByteArray(4096)) }
        val stored = JSONArray()
            .put(JSONObject().put("id", "a").put("url", "http://x/a.mp4").put("status", "DOWNLOADING")
                .put("error", "timeout").put("downloadedBytes", 1000).put("localPath", file.path))
            .put("not a task")
            .put(JSONObject().put("id", "b").put("url", "http://x/b.mp4").put("status", "FAILED").put("error", "HTTP 404"))
        context.getSharedPreferences("castin_downloads", Context.MODE_PRIVATE).edit()
            .putString("download_tasks_v1", stored.toString()).commit()
        DownloadRepository.initialize(context)
        val tasks = DownloadRepository.tasks.value
        assertEquals(listOf("a", "b"), tasks.map { it.id })
        assertEquals(DownloadStatus.STOPPED, tasks[0].status)
        assertNull(tasks[0].error)
        assertEquals(4096L, tasks[0].downloadedBytes)
        assertEquals("HTTP 404", tasks[1].error)
    }
}
