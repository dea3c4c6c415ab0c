/*
 * Checks a fixed JSON feed for a newer build and hands a chosen build to the system
 * DownloadManager. checkForUpdate runs fetchUpdateJson and then parseUpdateInfo on the IO
 * dispatcher, then compares the feed's versionCode with the running build's. enqueueDownload takes
 * an AppUpdateInfo, such as the one inside UpdateAvailable, and checks its URL and file name again
 * before queueing it.
 */
package com.fenvovel.castin.update

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.fenvovel.castin.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdateRepository {
    private const val UPDATE_FEED_URL =
        "https://updates.castin-host.example/castin/android/stable/update.json"
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    suspend fun checkForUpdate(): AppUpdateCheckResult = withContext(Dispatchers.IO) {
        // Outcomes are returned, not thrown. An exception from fetching, parsing or validation
        // becomes Failed with its localized message, or with a generic message when that is null.
        runCatching {
            val info = parseUpdateInfo(fetchUpdateJson())
            // Only a strictly greater code counts as an update. A feed code of 42 against build 41
            // gives UpdateAvailable, while 41 or 40 gives UpToDate with the running build's own
            // name and code.
            if (info.versionCode > BuildConfig.VERSION_CODE) {
                AppUpdateCheckResult.UpdateAvailable(info)
            } else {
                AppUpdateCheckResult.UpToDate(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
            }
        }.getOrElse { error ->
            AppUpdateCheckResult.Failed(error.localizedMessage ?: "Unable to check for updates")
        }
    }

    /**
     * Returns the DownloadManager id of the queued request. It throws IOException for a non-https
     * URL, an unsafe file name or a missing manager, because the info passed in need not have come
     * from parseUpdateInfo.
     */
    fun enqueueDownload(context: Context, update: AppUpdateInfo): Long {
        val url = requireHttpsUri(update.apkUrl)
        val request = DownloadManager.Request(url)
            .setTitle("Castin ${update.versionName}")
            .setDescription("Downloading Castin update")
            .setMimeType(APK_MIME_TYPE)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                requirePlainFileName(update.fileName),
            )
            .addRequestHeader("User-Agent", userAgent())

        val manager = context.applicationContext.getSystemService(DownloadManager::class.java)
            ?: throw IOException("Download manager is unavailable")
        return manager.enqueue(request)
    }

    private fun fetchUpdateJson(): String {
        // Timeouts are in milliseconds, so connecting may take up to 8 s and each read up to 10 s.
        val connection = (URL(UPDATE_FEED_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 10_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", userAgent())
        }

        try {
            val status = connection.responseCode
            // Any status outside 200 to 299 throws, and checkForUpdate turns that into Failed.
            if (status !in 200..299) {
                throw IOException("Update check failed: HTTP $status")
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseUpdateInfo(body: String): AppUpdateInfo {
        val json = JSONObject(body)
        // A missing or non-numeric versionCode yields -1, and zero or negative values are rejected
        // as well.
        val versionCode = json.optInt("versionCode", -1)
        if (versionCode <= 0) {
            throw IOException("Invalid update version")
        }
        val apkUrl = json.optString("apkUrl").trim()
        // Validating here makes a bad URL fail the check instead of the later download; an absent
        // apkUrl fails the scheme test too.
        requireHttpsUri(apkUrl)
        // A missing versionName falls back to the code as text, and so does a blank one. With
        // versionCode 42 and versionName "  ", the name becomes "42".
        val versionName = json.optString("versionName", versionCode.toString())
            .trim()
            .ifBlank { versionCode.toString() }
        // An explicit fileName is validated as given; only a blank or absent one is derived from
        // the URL and version.
        val fileName = requirePlainFileName(
            json.optString("fileName")
                .trim()
                .ifBlank { defaultFileName(apkUrl, versionName, versionCode) },
        )
        // Blank or absent optional fields are stored as null.
        val sha256 = json.optString("sha256").trim().ifBlank { null }
        val releaseNotes = json.optString("releaseNotes").trim().ifBlank { null }
        return AppUpdateInfo(
            versionCode = versionCode,
            versionName = versionName,
            apkUrl = apkUrl,
            fileName = fileName,
            sha256 = sha256,
            releaseNotes = releaseNotes,
        )
    }

    private fun requireHttpsUri(value: String): Uri {
        val uri = Uri.parse(value)
        if (uri.scheme != "https" || uri.host.isNullOrBlank()) {
            throw IOException("Invalid update download URL")
        }
        return uri
    }

    /**
     * Accepts only a single path segment, so the file stays inside the app's Downloads directory.
     * Names containing a slash, a backslash or NUL, or equal to . or .., throw.
     */
    private fun requirePlainFileName(value: String): String {
        if (value.isBlank() || value == "." || value == ".." ||
            value.contains('/') || value.contains('\\') || value.contains('\u0000')
        ) {
            throw IOException("Invalid update file name")
        }
        return value
    }

    private fun defaultFileName(apkUrl: String, versionName: String, versionCode: Int): String {
        // The URL's last segment is reused only when it ends in .apk, ignoring case.
        // .../Castin-1.2.APK keeps Castin-1.2.APK, while .../download?id=3 gives
        // Castin-Android-1.2-42.apk for version 1.2 and code 42.
        val lastSegment = Uri.parse(apkUrl).lastPathSegment
            ?.takeIf { it.endsWith(".apk", ignoreCase = true) }
        return lastSegment ?: "Castin-Android-$versionName-$versionCode.apk"
    }

    /**
     * Sent on both the feed request and the APK download, for example Castin/1.2 (42) Android.
     */
    private fun userAgent(): String =
        "Castin/${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) Android"
}
