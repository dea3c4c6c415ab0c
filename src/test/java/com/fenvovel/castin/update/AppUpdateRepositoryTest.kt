/*
 * Tests the update check end to end: each check writes a feed into a temporary folder, which a
 * separate Java process serves over HTTPS on loopback port 443, then calls AppUpdateRepository.
 * Each test first reads feedServer so the server is started and listening before any feed is
 * written. Every check overwrites the same update.json, so the checks within a test run in order
 * and each sees only its own feed.
 */
package com.fenvovel.castin.update

import android.app.DownloadManager
import com.fenvovel.castin.awaitTrue
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateRepositoryTest {
    private fun check(feed: String): AppUpdateCheckResult {
        File(folder, "update.json").writeText(feed)
        return runBlocking { AppUpdateRepository.checkForUpdate() }
    }

    @Test
    fun updateCheckThroughTheFeed() {
        // Reading the lazy property starts the server once for this JVM, and later tests reuse the
        // same process.
        feedServer
        val result = check("""{"versionCode": 3, "versionName": "0.2.0", "apkUrl": "https://updates.castin-host.example/castin-0.2.0.apk", "releaseNotes": "Faster"}""")
        val update = (result as AppUpdateCheckResult.UpdateAvailable).update
        assertEquals("0.2.0", update.versionName)
        assertEquals("Faster", update.releaseNotes)
        val context = RuntimeEnvironment.getApplication()
        val id = AppUpdateRepository.enqueueDownload(context, update)
        // Robolectric's DownloadManager shadow records the enqueued request under its id, so the
        // URI and destination can be read back without downloading anything.
        val request = shadowOf(shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(id))
        assertEquals("https://updates.castin-host.example/castin-0.2.0.apk", request.uri.toString())
        assertTrue(request.destination.toString().endsWith("/castin-0.2.0.apk"))

        assertEquals(AppUpdateCheckResult.UpToDate("0.1.1", 2), check("""{"versionCode": 2, "apkUrl": "https://updates.castin-host.example/a.apk"}"""))
    }

    @Test
    fun feedRules() {
        feedServer
        assertEquals(AppUpdateCheckResult.Failed("Invalid update version"), check("""{"versionCode": 0, "apkUrl": "https://h/a.apk"}"""))
        assertEquals(AppUpdateCheckResult.Failed("Invalid update download URL"), check("""{"versionCode": 3, "apkUrl": "http://h/a.apk"}"""))
        assertEquals(
            AppUpdateCheckResult.Failed("Invalid update file name"),
            check("""{"versionCode": 3, "apkUrl": "https://h/a.apk", "fileName": "../a.apk"}"""),
        )
        // The blank versionName and a URL with no .apk segment lead to a name built from
        // versionCode 4, as the expected value shows.
        val named = check("""{"versionCode": 4, "versionName": " ", "apkUrl": "https://h/download?id=4"}""")
        assertEquals("Castin-Android-4-4.apk", (named as AppUpdateCheckResult.UpdateAvailable).update.fileName)
        assertTrue(check("not json") is AppUpdateCheckResult.Failed)
    }

    companion object {
        private val folder: File = Files.createTempDirectory("feed").toFile()

        /** The update feed stand-in, run as a user would, inside this JVM's LAN stand-in. */
        private val feedServer: Process by lazy {
            // Runs the server in Java's source-file mode with the same java executable as this
            // JVM.
            val java = ProcessHandle.current().info().command().get()
            ProcessBuilder(java, "stubs/update-feed/UpdateFeedServer.java", folder.path, System.getProperty("update.stub.keystore"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start().also { process ->
                    Runtime.getRuntime().addShutdownHook(Thread(process::destroy))
                    val feedAddress = InetSocketAddress(InetAddress.getLoopbackAddress(), 443)
                    // Tries a 200 ms connect until the port accepts, for up to 30 seconds. The
                    // liveness check then confirms this process is still running and did not exit
                    // during startup.
                    awaitTrue(30_000) { runCatching { Socket().use { it.connect(feedAddress, 200) } }.isSuccess }
                    assertTrue(process.isAlive)
                }
        }
    }
}
