/*
 * Keeps a process-wide list of video download tasks, persists it as JSON in shared preferences,
 * and runs each download on a background IO scope. Callers call initialize (start and
 * saveToGallery do it themselves) so saved tasks are restored and later changes get written back.
 * start records a DOWNLOADING task and launches a job kept in jobs under the task id.
 * downloadToFile first probes the total size, then streams the body to disk and reports progress
 * through updateTask. Every change to the task list goes through _tasks, and each change rewrites
 * the whole persisted array.
 */
package com.fenvovel.castin.download

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.fenvovel.castin.model.CastMediaItem
import com.fenvovel.castin.model.StreamKind
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

object DownloadRepository {
    private const val PREFS_NAME = "castin_downloads"
    private const val KEY_TASKS = "download_tasks_v1"

    /**
     * A SupervisorJob means one download or gallery job failing does not cancel the scope or its
     * sibling jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var initialized = false

    /**
     * Keyed by task id; downloadToFile polls the entry's cancelled flag because its blocking reads
     * do not see coroutine cancellation by themselves.
     */
    internal val jobs = ConcurrentHashMap<String, Job>()
    private val _tasks = MutableStateFlow<List<DownloadTask>>(emptyList())
    /**
     * There is no replay, so an event emitted while nobody is collecting is lost; the 8-slot
     * buffer lets tryEmit succeed without suspending while collectors catch up.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)

    val tasks: StateFlow<List<DownloadTask>> = _tasks.asStateFlow()
    val events: SharedFlow<String> = _events.asSharedFlow()

    /**
     * Prefers the task recorded for this item's id; otherwise it falls back to any in-progress
     * download of the same URL, so a different item pointing at that URL still shows that
     * download's progress.
     */
    fun taskFor(item: CastMediaItem): DownloadTask? {
        val list = _tasks.value
        return list.firstOrNull { it.sourceItemId == item.id }
            ?: list.firstOrNull { it.url == item.url && it.status == DownloadStatus.DOWNLOADING }
    }

    /**
     * Tasks are prepended by upsert, so the first id match is the most recent task for the item.
     */
    fun hasTerminalTaskFor(item: CastMediaItem): Boolean {
        val task = _tasks.value.firstOrNull { it.sourceItemId == item.id } ?: return false
        return task.status != DownloadStatus.DOWNLOADING
    }

    /**
     * Uses double-checked locking: appContext is refreshed on every call, but the persisted list
     * is loaded only once.
     */
    fun initialize(context: Context) {
        val app = context.applicationContext
        if (initialized) {
            appContext = app
            return
        }
        synchronized(this) {
            if (initialized) {
                appContext = app
                return
            }
            appContext = app
            _tasks.value = loadPersistedTasks(app)
            initialized = true
        }
    }

    fun start(context: Context, item: CastMediaItem) {
        val app = context.applicationContext
        initialize(app)
        // Only one active download per URL; a second start for a URL that is already downloading
        // is ignored.
        if (_tasks.value.any { it.url == item.url && it.status == DownloadStatus.DOWNLOADING }) return

        // The random UUID suffix gives every start its own task id, so restarting the same item
        // never collides with an older task.
        val taskId = taskIdFor(item)
        val fileName = outputFileName(item)
        val file = downloadFile(app, item, fileName)
        val task = DownloadTask(
            id = taskId,
            url = item.url,
            sourceItemId = item.id,
            title = item.title,
            fileName = fileName,
            status = DownloadStatus.DOWNLOADING,
            isLiveStream = item.streamKind == StreamKind.LIVE,
            localPath = file.absolutePath,
            error = null,
        )
        upsert(task)
        // The job is registered under the same id that downloadToFile later looks up to detect
        // stop().
        jobs[taskId] = scope.launch(block = DownloadRepositoryStartClosure(item, file, taskId))
    }

    fun stop(id: String) {
        // cancel only flags the job; the copy loop notices it after its next read, and the task is
        // shown as STOPPED right away.
        jobs[id]?.cancel()
        updateTask(id) {
            it.copy(
                status = DownloadStatus.STOPPED,
                error = null,
            )
        }
    }

    /**
     * Cancels the job, drops its map entry and removes the task from the list and from storage;
     * the downloaded file is left where it is.
     */
    fun remove(id: String) {
        jobs[id]?.cancel()
        jobs.remove(id)
        _tasks.update { list -> list.filterNot { it.id == id } }
        persistTasks()
    }

    fun retry(context: Context, task: DownloadTask) {
        start(context, CastMediaItem.create(task.url, task.title))
    }

    fun saveToGallery(context: Context, task: DownloadTask) {
        initialize(context)
        val path = task.localPath
        // Precondition checks run synchronously and record a message on the task without changing
        // its status; only the copy itself is launched on the IO scope.
        if (path.isNullOrBlank()) {
            setTaskError(task.id, "Downloaded file is missing")
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            setTaskError(task.id, "Save to gallery requires Android 10 or later")
            return
        }
        val source = File(path)
        if (!source.exists()) {
            setTaskError(task.id, "Downloaded file is missing")
            return
        }
        val app = context.applicationContext
        scope.launch(block = DownloadRepositorySaveToGalleryClosure(app, task, source))
    }


    internal fun downloadToFile(url: String, outputFile: File, id: String) {
        // The probe runs before the real GET so the UI can show a total size before the first
        // bytes arrive.
        val totalBytes = resolveContentLength(url)
        updateTask(id) { it.copy(totalBytes = totalBytes) }

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Castin/Android DLNA Receiver")
            setRequestProperty("Accept", "*/*")
            // Asking for identity encoding keeps the server from compressing the body, so
            // Content-Length matches the number of bytes written to disk.
            setRequestProperty("Accept-Encoding", "identity")
        }

        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                // For example a 404 gives "HTTP 404 Not Found"; trim removes the trailing space
                // when the response message is null.
                throw IOException("HTTP $code ${connection.responseMessage.orEmpty()}".trim())
            }
            // The GET's own length wins; when it is missing or non-positive, the probed value
            // (possibly null) is used.
            val contentLength = connection.contentLengthLong.takeIf { it > 0 } ?: totalBytes
            updateTask(id) { it.copy(totalBytes = contentLength) }
            // The directory from downloadFile is not created in advance, so it is created here
            // just before writing.
            outputFile.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                outputFile.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        // stop() cancels the job; this blocking loop ends before writing more.
                        if (jobs[id]?.isCancelled == true) throw CancellationException("Download stopped by user")
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Progress is published after every 64 KiB chunk, and each update also
                        // rewrites the persisted task list.
                        updateTask(id) { it.copy(downloadedBytes = downloaded, totalBytes = contentLength) }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }


    private fun resolveContentLength(url: String): Long? {
        // Try to get content length with HEAD
        resolveContentLengthWithHead(url)?.let { return it }
        // Fall back to range request if HEAD gives no length
        return resolveContentLengthWithRange(url)
    }

    /**
     * Any exception or non-2xx response becomes null, so a server that rejects HEAD just moves on
     * to the range probe.
     */
    private fun resolveContentLengthWithHead(url: String): Long? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "HEAD"
            connectTimeout = 8_000
            readTimeout = 8_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Castin/Android DLNA Receiver")
            setRequestProperty("Accept", "*/*")
            setRequestProperty("Accept-Encoding", "identity")
        }
        return runCatching {
            try {
                val code = connection.responseCode
                if (code !in 200..299) return null
                connection.contentLengthLong.takeIf { it > 0 }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    private fun resolveContentLengthWithRange(url: String): Long? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8_000
            readTimeout = 8_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Castin/Android DLNA Receiver")
            setRequestProperty("Accept", "*/*")
            setRequestProperty("Accept-Encoding", "identity")
            // Requesting only the first byte keeps the probe cheap while the server still reports
            // the full size.
            setRequestProperty("Range", "bytes=0-0")
        }
        return runCatching {
            try {
                val code = connection.responseCode
                when {
                    // A 206 carries the size after the slash, for example "bytes 0-0/1048576"
                    // gives 1048576; a "*" total fails toLongOrNull and gives null.
                    code == 206 -> connection.getHeaderField("Content-Range").orEmpty()
                        .substringAfterLast("/", "")
                        .toLongOrNull()
                        ?.takeIf { it > 0 }
                    // A plain 2xx means the server ignored the Range header, so Content-Length
                    // describes the whole file.
                    code in 200..299 -> connection.contentLengthLong.takeIf { it > 0 }
                    else -> null
                }
            } finally {
                // The stream is closed separately and quietly, because reading it can throw on
                // error responses.
                runCatching { connection.inputStream?.close() }
                connection.disconnect()
            }
        }.getOrNull()
    }

    private fun downloadFile(context: Context, item: CastMediaItem, fileName: String): File {
        // getExternalFilesDir returns null when external storage is unavailable, in which case the
        // file goes to a Movies folder under internal storage.
        val moviesDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: File(context.filesDir, "Movies")
        val dir = File(moviesDir, "CastinDownloads")
        return File(dir, fileName)
    }

    private fun upsert(task: DownloadTask) {
        // Any task with the same id is replaced, and the new one goes to the head so the list
        // stays newest first.
        _tasks.update { list -> listOf(task) + list.filterNot { it.id == task.id } }
        persistTasks()
    }

    /**
     * MutableStateFlow.update may retry its lambda under contention, so transform should be a pure
     * copy; an unknown id leaves the list unchanged but still persists it.
     */
    internal fun updateTask(id: String, transform: (DownloadTask) -> DownloadTask) {
        _tasks.update { list -> list.map { if (it.id == id) transform(it) else it } }
        persistTasks()
    }

    private fun persistTasks() {
        // Before initialize there is no context, so changes then stay in memory only.
        val context = appContext ?: return
        val array = JSONArray()
        _tasks.value.forEach { task -> array.put(taskToJson(task)) }
        // apply writes asynchronously; each call stores a full snapshot of the current list.
        prefs(context).edit().putString(KEY_TASKS, array.toString()).apply()
    }

    private fun loadPersistedTasks(context: Context): List<DownloadTask> {
        val raw = prefs(context).getString(KEY_TASKS, null) ?: return emptyList()
        // An unparseable stored array yields an empty list. The loop below skips individual bad
        // entries instead, so one corrupt task does not lose the rest.
        val array = runCatching { JSONArray(raw) }.getOrElse { return emptyList() }
        val tasks = mutableListOf<DownloadTask>()
        for (index in 0 until array.length()) {
            val task = runCatching { taskFromJson(array.getJSONObject(index)) }.getOrNull() ?: continue
            tasks.add(normalizedTaskForRestore(task))
        }
        return tasks
    }

    private fun taskToJson(task: DownloadTask): JSONObject {
        return JSONObject()
            .put("id", task.id)
            .put("url", task.url)
            .put("sourceItemId", task.sourceItemId ?: JSONObject.NULL)
            .put("title", task.title)
            .put("fileName", task.fileName)
            .put("status", task.status.name)
            .put("downloadedBytes", task.downloadedBytes)
            .put("totalBytes", task.totalBytes ?: JSONObject.NULL)
            .put("localPath", task.localPath ?: JSONObject.NULL)
            .put("error", task.error ?: JSONObject.NULL)
            .put("savedToGallery", task.savedToGallery)
            .put("isLiveStream", task.isLiveStream)
    }

    /**
     * Missing fields get defaults: the id falls back to the URL, and an unknown status name
     * becomes STOPPED.
     */
    private fun taskFromJson(json: JSONObject): DownloadTask {
        val url = json.optString("url").trim()
        return DownloadTask(
            id = json.optString("id", url).trim().ifBlank { url },
            url = url,
            sourceItemId = json.optStringOrNull("sourceItemId"),
            title = json.optString("title", "Video").ifBlank { "Video" },
            fileName = json.optString("fileName", "Castin_video.mp4").ifBlank { "Castin_video.mp4" },
            status = runCatching { DownloadStatus.valueOf(json.optString("status", DownloadStatus.STOPPED.name)) }
                .getOrDefault(DownloadStatus.STOPPED),
            downloadedBytes = json.optLong("downloadedBytes", 0L),
            totalBytes = json.optLongOrNull("totalBytes"),
            localPath = json.optStringOrNull("localPath"),
            error = json.optStringOrNull("error"),
            savedToGallery = json.optBoolean("savedToGallery", false),
            isLiveStream = json.optBoolean("isLiveStream", false),
        )
    }

    /**
     * A task saved as DOWNLOADING cannot still be running after a restore, so it becomes STOPPED
     * with its error cleared. The byte count takes the larger of the recorded value and the file
     * size; for example, 5 MB recorded and a 7 MB file on disk gives 7 MB.
     */
    private fun normalizedTaskForRestore(task: DownloadTask): DownloadTask {
        val status = if (task.status == DownloadStatus.DOWNLOADING) DownloadStatus.STOPPED else task.status
        val localFile = task.localPath?.let(::File)?.takeIf { it.exists() }
        val fileBytes = localFile?.length()?.takeIf { it > 0L } ?: 0L
        val downloadedBytes = maxOf(task.downloadedBytes, fileBytes)
        return task.copy(
            status = status,
            downloadedBytes = downloadedBytes,
            error = if (task.status == DownloadStatus.DOWNLOADING) null else task.error,
        )
    }

    private fun fail(id: String, message: String) {
        updateTask(id) { it.copy(status = DownloadStatus.FAILED, error = message) }
    }

    /**
     * Unlike fail, this keeps the current status and only attaches the message.
     */
    internal fun setTaskError(id: String, message: String) {
        updateTask(id) { it.copy(error = message) }
    }

    internal fun notify(message: String) {
        _events.tryEmit(message)
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun JSONObject.optStringOrNull(name: String): String? {
        // A blank string counts as absent.
        return if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null
    }

    private fun JSONObject.optLongOrNull(name: String): Long? {
        // Zero or negative values count as absent, so a stored total of 0 comes back as an unknown
        // size.
        return if (has(name) && !isNull(name)) optLong(name).takeIf { it > 0L } else null
    }

    /**
     * Lowercasing covers the English phrases in any case, so the "Download stopped by user"
     * message thrown in downloadToFile matches; the non-Latin check needs both of its phrases to
     * appear together.
     */
    internal fun isUserStopMessage(message: String): Boolean {
        val normalized = message.lowercase(Locale.US)
        return normalized.contains("stopped by user") ||
            normalized.contains("user stopped") ||
            normalized.contains("cancelled") ||
            normalized.contains("canceled") ||
            (message.contains("用户") && (message.contains("停止") || message.contains("取消")))
    }

    /**
     * For an item id "abc" this gives "abc-" followed by a fresh random UUID.
     */
    private fun taskIdFor(item: CastMediaItem): String = item.id + "-" + UUID.randomUUID().toString()

    /**
     * Characters outside letters, digits, CJK ideographs, dot and hyphen become underscores. For
     * example, the title "My Clip: Part 1?" with a URL ending "video.MOV" gives
     * "Castin_<stamp>_My_Clip__Part_1.mov", and a title with nothing left falls back to "video".
     */
    private fun outputFileName(item: CastMediaItem): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val baseName = item.title
            .replace(Regex("[^a-zA-Z0-9\\u4e00-\\u9fff.-]"), "_")
            .trim('.', '_', '-')
            .take(40)
        val name = baseName.ifBlank { "video" }
        val ext = fileExtension(item.url)
        return "Castin_${stamp}_$name.$ext"
    }

    private fun fileExtension(url: String): String {
        // lastPathSegment leaves out the query string, so "…/a.flv?token=x" still yields "flv".
        val path = runCatching { Uri.parse(url).lastPathSegment.orEmpty() }.getOrDefault("")
        val ext = path.substringAfterLast('.', "")
        // Only the four known container extensions are kept; anything else, such as m3u8 or no
        // extension, becomes mp4.
        return ext.lowercase(Locale.US).takeIf { it in setOf("mp4", "mov", "m4v", "flv") } ?: "mp4"
    }

    /**
     * Maps the same four extensions that fileExtension allows; any other name is treated as MP4.
     */
    internal fun mimeType(fileName: String): String {
        return when (fileName.substringAfterLast('.', "").lowercase(Locale.US)) {
            "mov" -> "video/quicktime"
            "m4v" -> "video/x-m4v"
            "flv" -> "video/x-flv"
            else -> "video/mp4"
        }
    }
}
