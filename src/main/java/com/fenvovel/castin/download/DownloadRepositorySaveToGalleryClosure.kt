/*
 * Copies a finished download from a local file into the shared video collection under
 * Movies/Castin through MediaStore. It inserts a pending entry, streams the file into it, then
 * clears the pending flag and marks the task as saved to the gallery. Any failure deletes the
 * partly written entry and records the error message on the task.
 */
package com.fenvovel.castin.download

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope

internal class DownloadRepositorySaveToGalleryClosure(
    private val appContext: Context,
    private val task: DownloadTask,
    private val source: File,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Declared outside the try so the catch can remove the entry. If the insert itself failed,
        // it stays null and nothing is deleted.
        var uri: Uri? = null
        try {
            val resolver = appContext.contentResolver
            val values =
                ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, task.fileName)
                    put(MediaStore.Video.Media.MIME_TYPE, DownloadRepository.mimeType(task.fileName))
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Castin")
                    // While pending, the entry is hidden from other apps, so a half-copied video
                    // never shows up in the gallery.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
            val inserted =
                resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("Cannot create media entry")
            uri = inserted
            val output =
                resolver.openOutputStream(inserted)
                    ?: throw IOException("Cannot open media output stream")
            // Both streams are closed by use, even when the copy throws, before control reaches
            // the catch.
            output.use { out ->
                FileInputStream(source).use { input ->
                    input.copyTo(out)
                }
            }
            // Clearing the pending flag makes the entry visible to other apps.
            val done =
                ContentValues().apply {
                    put(MediaStore.Video.Media.IS_PENDING, 0)
                }
            resolver.update(inserted, done, null, null)
            DownloadRepository.updateTask(task.id) { current -> current.copy(error = null, savedToGallery = true) }
            DownloadRepository.notify("Save complete")
        } catch (t: Throwable) {
            // Catching Throwable means any failure after the insert removes the orphaned media
            // row.
            uri?.let { appContext.contentResolver.delete(it, null, null) }
            DownloadRepository.setTaskError(task.id, t.localizedMessage ?: "Save to gallery failed")
        }
    }
}
