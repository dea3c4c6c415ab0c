// Device stand-in: runs the app as Android would, under Robolectric, inside the LAN stand-in.
// MainActivity is created and resumed with the app's resources; each service the app starts is
// created and started (and destroyed when stopped); each intent sent to another app and each
// notification is printed; the screen (phone-sized portrait) is rendered to target/device/screen.png.
// Commands, one a line, written to the FIFO target/device/cmd:
//   tap X Y | type TEXT | erase N | shot | wait MS | quit
// Start: mvn -B test -Dtest=DeviceStandIn -Dsurefire.failIfNoSpecifiedTests=false
package com.fenvovel.castin

import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.fenvovel.castin.util.NetworkUtils
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class DeviceStandIn {
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val shownNotifications = mutableSetOf<Int>()
    private var startId = 0
    private var downloadRequests = 0

    @OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
    @Test
    fun run() {
        val dir = File(System.getProperty("castin.device.dir", "target/device")).absoluteFile.apply { mkdirs() }
        val fifo = File(dir, "cmd")
        val screen = File(dir, "screen.png")
        fifo.delete()
        ProcessBuilder("mkfifo", fifo.path).inheritIO().start().waitFor()
        val app = RuntimeEnvironment.getApplication()
        // The device keeps the app's data between starts: its shared preferences live in dir.
        val savedPrefs = File(dir, "shared_prefs")
        val prefs = File(app.dataDir, "shared_prefs")
        if (savedPrefs.isDirectory) savedPrefs.copyRecursively(prefs, overwrite = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val scene = ImageComposeScene(WIDTH, HEIGHT, Density(DENSITY), content = activity.content!!)
        val awtSource = object : java.awt.Component() {}
        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            while (true) fifo.bufferedReader().useLines { lines -> lines.forEach(commands::put) }
        }
        housekeeping(app)
        say("pid ${ProcessHandle.current().pid()}, LAN address ${NetworkUtils.localIPv4(app)?.hostAddress}")
        say("screen $screen; commands to $fifo: tap X Y | type TEXT | erase N | shot | wait MS | quit")
        var dirty = true
        while (true) {
            val command = commands.poll(200, TimeUnit.MILLISECONDS)?.trim()
            housekeeping(app)
            if (command == null) {
                if (dirty) shot(scene, screen)
                dirty = false
                continue
            }
            // A phone has drawn what changed (a cast that came in, say) before a person touches it.
            scene.render(System.nanoTime())
            val words = command.split(' ', limit = 2)
            when (words[0]) {
                "tap" -> {
                    val (x, y) = words[1].trim().split(Regex("\\s+")).map(String::toFloat)
                    scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
                    scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
                }
                "type" -> words.getOrElse(1) { "" }.forEach { char ->
                    // Text fields take typed characters from the AWT KEY_TYPED event behind the key event.
                    val typed = java.awt.event.KeyEvent(awtSource, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, 0, char)
                    scene.sendKeyEvent(KeyEvent(Key.Unknown, KeyEventType.Unknown, char.code, false, false, false, false, typed))
                }
                "erase" -> repeat(words.getOrElse(1) { "1" }.trim().toInt()) {
                    scene.sendKeyEvent(KeyEvent(Key.Backspace, KeyEventType.KeyDown))
                    scene.sendKeyEvent(KeyEvent(Key.Backspace, KeyEventType.KeyUp))
                }
                "wait" -> Thread.sleep(words[1].trim().toLong())
                "shot" -> Unit
                "quit" -> break
                else -> say("unknown command: $command")
            }
            housekeeping(app)
            shot(scene, screen)
            dirty = true
            say("done: $command")
        }
        scene.close()
        services.values.forEach { it.destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(500)
        savedPrefs.deleteRecursively()
        prefs.copyRecursively(savedPrefs, overwrite = true)
        say("quit")
    }


    /** Runs what Android would between frames: the main looper, services, outgoing intents. */
    private fun housekeeping(app: Application) {
        val shadowApp = shadowOf(app)
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowApp.nextStartedService }.forEach { intent ->
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                val controller = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                }
                // Every start passes flags 0. Android adds redelivery or retry flags when it
                // restarts a service.
                controller.withIntent(intent).startCommand(0, ++startId)
                say("service started: $name ${intent.action.orEmpty()}")
            }
            generateSequence { shadowApp.nextStoppedService }.forEach { intent ->
                services.remove(intent.component!!.className)?.destroy()
                say("service stopped: ${intent.component!!.className}")
            }
            generateSequence { shadowApp.nextStartedActivity }.forEach { intent: Intent ->
                say("intent to another app: action=${intent.action} data=${intent.dataString} type=${intent.type}")
            }
        }
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        while (downloadRequests < downloads.requestCount) {
            val request = shadowOf(downloads.getRequest((downloadRequests++).toLong()))
            say("download manager request: ${request.uri} -> ${request.destination}")
        }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach { notification ->
            if (shownNotifications.add(System.identityHashCode(notification))) {
                val extras = notification.extras
                say("notification: ${extras.getCharSequence("android.title")} - ${extras.getCharSequence("android.text")}")
            }
        }
    }

    private fun shot(scene: ImageComposeScene, file: File) {
        // Two frames, so effects that the first one launches are drawn by the second.
        scene.render(System.nanoTime())
        val image = scene.render(System.nanoTime())
        file.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    private fun say(message: String) = println("[device] $message")

    companion object {
        private const val WIDTH = 720
        private const val HEIGHT = 1560
        private const val DENSITY = 2f
    }
}
