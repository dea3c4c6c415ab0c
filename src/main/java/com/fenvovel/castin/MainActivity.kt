/*
 * Hosts the Compose UI and connects it to the background parts: on creation it sets up the
 * download repository, starts the cast receiver service, requests notification permission on newer
 * Android, and begins collecting playback requests. Each request is opened in whatever app can
 * view a video URL. The dark-mode choice lives in a state object here so the settings page can
 * switch the palette for the whole screen.
 */
package com.fenvovel.castin

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.fenvovel.castin.download.DownloadRepository
import com.fenvovel.castin.model.CastMediaItem
import com.fenvovel.castin.service.CastReceiverService
import com.fenvovel.castin.service.CastRepository
import com.fenvovel.castin.util.SettingsStore
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Owns the playback-request collector; it is cancelled in onDestroy, so requests stop being
     * handled once the activity is destroyed.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DownloadRepository.initialize(this)
        CastReceiverService.start(this)
        // The notification permission is a runtime permission only from API 33, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // Play buttons and auto-play both arrive here as playback requests.
        scope.launch { CastRepository.playbackRequests.collect(::play) }
        // Read from settings once per creation; the screen's callback writes it and recomposes
        // with the other palette.
        val darkMode = mutableStateOf(SettingsStore.isDarkMode(this))
        setContent {
            CastinHomeScreen(if (darkMode.value) CastinColors.Dark else CastinColors.Light) { darkMode.value = it }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Opens the URL as generic video in a new task; when no app can handle it, only a warning is
     * logged.
     */
    private fun play(item: CastMediaItem) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(item.url), "video/*")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            Log.w("Castin", "No player for ${item.url}", error)
        }
    }
}
