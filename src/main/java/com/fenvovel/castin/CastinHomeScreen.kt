/*
 * Draws the app's whole Compose UI: a three-tab shell whose pages read the CastRepository and
 * DownloadRepository state flows and call back into those repositories, SettingsStore and
 * AppUpdateRepository when buttons are pressed. CastinHomeScreen owns the selected tab and one
 * toast slot. Every page gets the shared CastinColors palette and an onToast callback that writes
 * that slot, and download events are handed to ToastEventCollector with the same slot. The cast
 * page lists received items, the downloads page groups tasks and loads video thumbnails off the
 * main thread, and the settings page persists its edits. Small private building blocks at the end
 * give all pages one look.
 */
package com.fenvovel.castin

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvovel.castin.download.DownloadRepository
import com.fenvovel.castin.download.DownloadStatus
import com.fenvovel.castin.download.DownloadTask
import com.fenvovel.castin.model.CastMediaItem
import com.fenvovel.castin.service.CastReceiverService
import com.fenvovel.castin.service.CastRepository
import com.fenvovel.castin.update.AppUpdateCheckResult
import com.fenvovel.castin.update.AppUpdateRepository
import com.fenvovel.castin.util.SettingsStore
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The palette that the screens hand down; the dark-mode setting picks one. */
data class CastinColors(
    val background: Color,
    val surface: Color,
    val text: Color,
    val subtext: Color,
    val accent: Color,
    val onAccent: Color,
    val error: Color,
) {
    /**
     * Arguments follow the constructor order: background, surface, text, subtext, accent,
     * onAccent, error. Dark reuses its background colour as onAccent, so text on accent buttons
     * matches the page background.
     */
    companion object {
        val Light = CastinColors(Color(0xFFF5F5F7), Color.White, Color(0xFF1B1F2A), Color(0xFF5C6270), Color(0xFFE5383B), Color.White, Color(0xFFB00020))
        val Dark = CastinColors(Color(0xFF12141A), Color(0xFF1E222C), Color(0xFFF1F1F4), Color(0xFFA9AEBB), Color(0xFFFF5C5F), Color(0xFF12141A), Color(0xFFFF8A80))
    }
}

/** Shows [message] as the toast; a repeated message shows again. */
internal fun showToast(toastState: MutableState<MobileToastState?>, message: String) {
    toastState.value = MobileToastState(message)
}

/**
 * Root of the UI: the chosen page fills the space above a bottom tab bar, and a toast floats over
 * both.
 */
@Composable
fun CastinHomeScreen(colors: CastinColors, onDarkModeChange: (Boolean) -> Unit) {
    // Held with remember rather than saved state, so the screen starts on Cast again whenever the
    // activity's content is set anew.
    var tab by remember { mutableStateOf(HomeTab.Cast) }
    val toastState = remember { mutableStateOf<MobileToastState?>(null) }
    val onToast: (String) -> Unit = { showToast(toastState, it) }
    // Keyed on Unit, so one collector runs for as long as the screen is composed and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        DownloadRepository.events.collect(ToastEventCollector(toastState))
    }
    Box(Modifier.fillMaxSize().background(colors.background)) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the page all height left after the tab bar has been measured.
            Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp)) {
                // Switching tabs removes the old page from composition, so its remembered values
                // are dropped and read again on return.
                when (tab) {
                    HomeTab.Cast -> CastContentPage(colors, onToast)
                    HomeTab.Downloads -> DownloadsPage(colors, onToast)
                    HomeTab.Settings -> SettingsPage(colors, onToast, onDarkModeChange)
                }
            }
            Row(Modifier.fillMaxWidth().background(colors.surface).padding(vertical = 8.dp)) {
                // The when below must name every HomeTab entry; adding a tab means adding its icon
                // slot here and its page above.
                HomeTab.entries.forEach { entry ->
                    val icon = when (entry) {
                        HomeTab.Cast -> IconSlots.castTabIcon
                        HomeTab.Downloads -> IconSlots.downloadsTabIcon
                        HomeTab.Settings -> IconSlots.settingsTabIcon
                    }
                    // The selected tab is tinted with the accent colour and all others with
                    // subtext, for both icon and label.
                    val tint = if (entry == tab) colors.accent else colors.subtext
                    Column(
                        Modifier.weight(1f).clickable { tab = entry }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        icon(tint)
                        // The label is the enum constant's name as written, so renaming a constant
                        // changes the visible text.
                        BasicText(entry.name, style = TextStyle(color = tint, fontSize = 12.sp))
                    }
                }
            }
        }
        // Read once into a local so the null check and the effect key refer to the same instance.
        val toast = toastState.value
        if (toast != null) {
            // Keyed on the toast instance, so a newer toast cancels this timer and starts its own
            // 2.5-second one.
            LaunchedEffect(toast) {
                delay(2_500)
                // Clears only if no other toast replaced this one during the wait; without the
                // check an older timer could hide a fresh message early.
                if (toastState.value == toast) toastState.value = null
            }
            // The 88 dp bottom padding lifts the toast above the tab bar.
            BasicText(
                toast.message,
                Modifier.align(Alignment.BottomCenter).padding(bottom = 88.dp)
                    .background(colors.text, RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
                style = TextStyle(color = colors.background, fontSize = 14.sp),
            )
        }
    }
}

/**
 * Shows the receiver's status card and the list of received cast items, each matched to its
 * download task.
 */
@Composable
private fun CastContentPage(colors: CastinColors, onToast: (String) -> Unit) {
    val context = LocalContext.current
    val state by CastRepository.serviceState.collectAsState()
    val items = CastRepository.items.collectAsState().value
    val downloads by DownloadRepository.tasks.collectAsState()
    // Read once per time the page enters composition; a name saved on the settings page shows
    // after switching back to this tab.
    val deviceName = remember { SettingsStore.getDeviceName(context) }
    Column {
        Card(colors) {
            Title(colors, state.message)
            Label(colors, deviceName)
            // Address and port appear only while the service state reports it is running.
            if (state.running) Label(colors, "${state.deviceIp}:${state.httpPort}")
        }
        if (items.isEmpty()) Label(colors, "Cast a video from a phone on this network.", Modifier.padding(top = 16.dp))
        val rowContent = CastItemsRowContent(items, colors, downloads, onToast)
        // Items are keyed by the id the key lambda reads, so ids must be unique within the list,
        // as LazyColumn rejects duplicate keys; stable keys keep each row attached to its item
        // when the list changes.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
            items(
                items.size,
                key = CastItemsKey({ (it as CastMediaItem).id }, items),
                contentType = CastItemsContentType(
                    CastItemsDefaultContentType, items,
                ),
            ) { i -> rowContent(this, i) }
        }
    }
}

/** The task of [item] in [downloads], found by the same rule as DownloadRepository.taskFor. */
internal fun downloadTaskFor(item: CastMediaItem, downloads: List<DownloadTask>): DownloadTask? =
    downloads.firstOrNull { it.sourceItemId == item.id }
        ?: downloads.firstOrNull { it.url == item.url && it.status == DownloadStatus.DOWNLOADING }

/**
 * One received item: title, source, stream kind, local receive time, its download state if any,
 * and the Play and Download or Stop actions.
 */
@Composable
internal fun CastItemRow(colors: CastinColors, item: CastMediaItem, task: DownloadTask?, onToast: (String) -> Unit) {
    val context = LocalContext.current
    Card(colors) {
        Title(colors, item.title)
        // SHORT time format in the device's default locale; only the time of day is shown, not the
        // date.
        val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(item.receivedAtMillis))
        Label(colors, "${item.source} · ${item.streamKind.label} · $time")
        // The download line turns to the error colour whenever the task carries an error message,
        // whatever its status.
        if (task != null) Label(colors, downloadStateText(task), color = if (task.error != null) colors.error else colors.subtext)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
            // Play does not open a player here; it posts a playback request that MainActivity
            // collects.
            ActionButton(colors, "Play", IconSlots.playIcon) { CastRepository.requestPlayback(item) }
            // Stop is offered only while the matched task is downloading; for no task or any other
            // status the Download button calls start again with the item.
            if (task?.status == DownloadStatus.DOWNLOADING) {
                ActionButton(colors, "Stop", IconSlots.stopIcon) { DownloadRepository.stop(task.id) }
            } else {
                ActionButton(colors, "Download", IconSlots.downloadIcon) {
                    DownloadRepository.start(context, item)
                    // The toast is shown right after start is called, without waiting for any
                    // result.
                    onToast("Download started")
                }
            }
        }
    }
}

/**
 * Splits all tasks into a downloading group and a group holding every other status, so stopped and
 * failed tasks sit with completed ones.
 */
@Composable
private fun DownloadsPage(colors: CastinColors, onToast: (String) -> Unit) {
    val tasks by DownloadRepository.tasks.collectAsState()
    val downloading = tasks.filter { it.status == DownloadStatus.DOWNLOADING }
    val completed = tasks.filter { it.status != DownloadStatus.DOWNLOADING }
    // Shown only when there are no tasks at all; the LazyColumn then has no items.
    if (tasks.isEmpty()) Label(colors, "No downloads yet.")
    val downloadingTitle = DownloadingGroupHeader(colors)
    val completedTitle = CompletedGroupHeader(colors)
    val downloadingRow = DownloadingItemsRowContent(downloading, colors, onToast)
    val completedRow = CompletedItemsRowContent(completed, colors, onToast)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A group's header and rows are emitted only when that group has at least one task, so an
        // empty group leaves no bare heading.
        if (downloading.isNotEmpty()) {
            item { downloadingTitle(this) }
            items(
                downloading.size,
                key = DownloadingItemsKey({ (it as DownloadTask).id }, downloading),
                contentType = DownloadingItemsContentType(
                    DownloadingItemsDefaultContentType, downloading,
                ),
            ) { i -> downloadingRow(this, i) }
        }
        if (completed.isNotEmpty()) {
            item { completedTitle(this) }
            items(
                completed.size,
                key = CompletedItemsKey({ (it as DownloadTask).id }, completed),
                contentType = CompletedItemsContentType(
                    CompletedItemsDefaultContentType, completed,
                ),
            ) { i -> completedRow(this, i) }
        }
    }
}

@Composable
internal fun DownloadGroupTitle(colors: CastinColors, title: String) {
    BasicText(title, Modifier.padding(top = 8.dp), style = TextStyle(color = colors.subtext, fontSize = 14.sp, fontWeight = FontWeight.Bold))
}

/**
 * One download task: thumbnail, title, state text, a progress bar, byte counts, and actions chosen
 * by status.
 */
@Composable
internal fun DownloadTaskRow(colors: CastinColors, task: DownloadTask, onToast: (String) -> Unit) {
    val context = LocalContext.current
    Card(colors) {
        Row {
            DownloadPreviewThumbnail(colors, task)
            Column(Modifier.padding(start = 12.dp)) {
                Title(colors, task.title)
                Label(colors, downloadStateText(task), color = if (task.error != null) colors.error else colors.subtext)
                Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(4.dp).background(colors.background)) {
                    // progress is used as a width fraction, which fillMaxWidth requires to lie in
                    // 0..1; for example 0.25 fills a quarter of the track.
                    Box(Modifier.fillMaxWidth(task.progress).height(4.dp).background(colors.accent))
                }
                // Example: 1572864 of 3145728 bytes reads "1.5 MB / 3.0 MB"; with no known total
                // only the downloaded amount is shown.
                Label(colors, formatBytes(task.downloadedBytes) + (task.totalBytes?.let { " / " + formatBytes(it) } ?: ""))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
            // Downloading tasks get Stop, stopped or failed ones get Retry, and completed ones get
            // no first button.
            when (task.status) {
                DownloadStatus.DOWNLOADING -> ActionButton(colors, "Stop", IconSlots.stopIcon) { DownloadRepository.stop(task.id) }
                DownloadStatus.STOPPED, DownloadStatus.FAILED -> ActionButton(colors, "Retry", IconSlots.retryIcon) {
                    DownloadRepository.retry(context, task)
                    onToast("Download started")
                }
                DownloadStatus.COMPLETED -> Unit
            }
            // Once saved the button gives way to a label; the save button needs both a completed
            // status and canSaveToGallery.
            if (task.savedToGallery) {
                Label(colors, "Saved to gallery", Modifier.align(Alignment.CenterVertically))
            } else if (task.status == DownloadStatus.COMPLETED && task.canSaveToGallery) {
                ActionButton(colors, "Save to gallery", IconSlots.downloadIcon) { DownloadRepository.saveToGallery(context, task) }
            }
            // Remove is offered for every status, including a running download.
            ActionButton(colors, "Remove", IconSlots.removeIcon) {
                DownloadRepository.remove(task.id)
                onToast("Removed")
            }
        }
    }
}

/**
 * A 96 by 54 dp (16:9) preview of the task's file, or a play-icon placeholder until a frame is
 * available.
 */
@Composable
private fun DownloadPreviewThumbnail(colors: CastinColors, task: DownloadTask) {
    // Keyed on localPath and status, so loading runs again when, for example, the download
    // completes or its file path changes; the initial value is null.
    val bitmap by produceState<Bitmap?>(null, task.localPath, task.status) {
        // Frame decoding reads the file, so it runs on the IO dispatcher rather than the main
        // thread.
        value = withContext(Dispatchers.IO, DownloadThumbnailLoader(task))
    }
    val modifier = Modifier.size(96.dp, 54.dp).background(colors.subtext, RoundedCornerShape(6.dp))
    val current = bitmap
    if (current != null) {
        Image(current.asImageBitmap(), contentDescription = task.title, modifier = modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier, contentAlignment = Alignment.Center) { PlayIcon(colors.surface) }
    }
}

/** A frame of the downloaded video, or null when there is none to read. */
internal fun createVideoThumbnail(path: String?): Bitmap? {
    // A null path or a file not yet on disk returns null before any retriever is created.
    if (path == null || !File(path).exists()) return null
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(path)
        // The no-argument frame lookup, which can itself return null when no frame can be decoded.
        retriever.frameAtTime
    } catch (_: RuntimeException) {
        null
    } finally {
        // Wrapped in runCatching so a failure while releasing cannot replace the returned frame
        // with an exception.
        runCatching { retriever.release() }
    }
}

/**
 * Edits the device name, auto-play and dark-mode settings and runs the update check; local state
 * mirrors SettingsStore and is written back on each change.
 */
@Composable
private fun SettingsPage(colors: CastinColors, onToast: (String) -> Unit, onDarkModeChange: (Boolean) -> Unit) {
    val context = LocalContext.current
    // This scope is cancelled when the page leaves composition, so switching tabs during a check
    // abandons it together with its result.
    val scope = rememberCoroutineScope()
    var deviceName by remember { mutableStateOf(SettingsStore.getDeviceName(context)) }
    var autoPlay by remember { mutableStateOf(SettingsStore.isAutoPlayEnabled(context)) }
    var darkMode by remember { mutableStateOf(SettingsStore.isDarkMode(context)) }
    var update by remember { mutableStateOf<AppUpdateCheckResult?>(null) }
    var checking by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Card(colors) {
            Label(colors, "Device name")
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    deviceName,
                    { deviceName = it },
                    Modifier.weight(1f).padding(end = 8.dp).border(1.dp, colors.subtext, RoundedCornerShape(6.dp)).padding(10.dp),
                    singleLine = true,
                    textStyle = TextStyle(color = colors.text, fontSize = 16.sp),
                    cursorBrush = SolidColor(colors.accent),
                )
                ActionButton(colors, "Save") {
                    // Writes and then reads the name back, so the field shows the value the store
                    // actually kept.
                    SettingsStore.setDeviceName(context, deviceName)
                    deviceName = SettingsStore.getDeviceName(context)
                    // Restarts the receiver service so it picks up the new name.
                    CastReceiverService.start(context, restart = true)
                    onToast("Device name saved")
                }
            }
        }
        Card(colors) {
            SwitchRow(colors, "Auto-play casts", autoPlay) {
                // Local state changes first so the switch redraws at once, then the value is
                // persisted.
                autoPlay = it
                SettingsStore.setAutoPlayEnabled(context, it)
            }
            SwitchRow(colors, "Dark mode", darkMode) {
                darkMode = it
                SettingsStore.setDarkMode(context, it)
                // Also tells the activity, which swaps the palette for the whole screen.
                onDarkModeChange(it)
            }
        }
        Card(colors) {
            Label(colors, "Version ${BuildConfig.VERSION_NAME}")
            ActionButton(colors, if (checking) "Checking…" else "Check for updates", modifier = Modifier.padding(top = 8.dp)) {
                // The flag ignores taps while a check is in flight, so only one check runs at a
                // time.
                if (!checking) {
                    checking = true
                    scope.launch {
                        update = AppUpdateRepository.checkForUpdate()
                        checking = false
                    }
                }
            }
            // No result yet (null) shows nothing; each finished check replaces the previous
            // result.
            when (val result = update) {
                is AppUpdateCheckResult.UpToDate -> Label(colors, "Up to date (${result.versionName})")
                is AppUpdateCheckResult.Failed -> Label(colors, result.message, color = colors.error)
                is AppUpdateCheckResult.UpdateAvailable -> {
                    Title(colors, "Update available: ${result.update.versionName}")
                    result.update.releaseNotes?.let { Label(colors, it) }
                    ActionButton(colors, "Download", IconSlots.retryIcon, Modifier.padding(top = 8.dp)) {
                        // runCatching turns an exception from enqueueing into a toast with its
                        // message, or a fixed fallback when it has none.
                        runCatching { AppUpdateRepository.enqueueDownload(context, result.update) }
                            .onSuccess { onToast("Downloading ${result.update.fileName}") }
                            .onFailure { onToast(it.localizedMessage ?: "Download failed") }
                    }
                }
                null -> Unit
            }
        }
    }
}

/**
 * A non-null error message takes precedence over the status text. Example: progress 0.437 with a
 * known total reads "Downloading 43%", since toInt truncates; without a total no percentage is
 * shown.
 */
private fun downloadStateText(task: DownloadTask): String = task.error ?: when (task.status) {
    DownloadStatus.DOWNLOADING -> if (task.totalBytes != null) "Downloading ${(task.progress * 100).toInt()}%" else "Downloading"
    DownloadStatus.COMPLETED -> "Completed"
    DownloadStatus.FAILED -> "Failed"
    DownloadStatus.STOPPED -> "Stopped"
}

/**
 * Thresholds are 1048576 and 1024 bytes. Examples: 1023 gives "1023 B", 1536 gives "1.5 KB",
 * 5242880 gives "5.0 MB". Locale.US keeps the decimal separator a dot.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1L shl 20 -> String.format(java.util.Locale.US, "%.1f MB", bytes / 1048576.0)
    bytes >= 1L shl 10 -> String.format(java.util.Locale.US, "%.1f KB", bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * Full-width rounded surface block with inner padding that stacks its content vertically.
 */
@Composable
private fun Card(colors: CastinColors, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(colors.surface, RoundedCornerShape(12.dp)).padding(12.dp)) { content() }
}

@Composable
private fun Title(colors: CastinColors, text: String) {
    BasicText(text, style = TextStyle(color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold))
}

@Composable
private fun Label(colors: CastinColors, text: String, modifier: Modifier = Modifier, color: Color = colors.subtext) {
    BasicText(text, modifier, style = TextStyle(color = color, fontSize = 13.sp))
}

/**
 * Accent-coloured pill with an optional leading icon; the caller's modifier is applied first, so
 * its padding sits outside the pill.
 */
@Composable
private fun ActionButton(
    colors: CastinColors,
    label: String,
    icon: (@Composable (Color) -> Unit)? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clipping comes before background and clickable so both the fill and the press feedback keep
    // the rounded shape.
    Row(
        modifier.clip(RoundedCornerShape(18.dp)).background(colors.accent).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            icon(colors.onAccent)
            Spacer(Modifier.width(6.dp))
        }
        BasicText(label, style = TextStyle(color = colors.onAccent, fontSize = 14.sp))
    }
}

/**
 * A full-row toggle: tapping anywhere on the row calls onChange with the inverted value.
 */
@Composable
private fun SwitchRow(colors: CastinColors, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(label, Modifier.weight(1f), style = TextStyle(color = colors.text, fontSize = 15.sp))
        Box(
            Modifier.size(44.dp, 24.dp).background(if (checked) colors.accent else colors.subtext, RoundedCornerShape(12.dp)).padding(3.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            Box(Modifier.size(18.dp).background(colors.surface, RoundedCornerShape(9.dp)))
        }
    }
}
