/*
 * Produces a thumbnail bitmap for a download by calling createVideoThumbnail on the task's local
 * path; the coroutine scope argument is unused.
 */
package com.fenvovel.castin

import android.graphics.Bitmap

import com.fenvovel.castin.download.DownloadTask

import kotlinx.coroutines.CoroutineScope

internal class DownloadThumbnailLoader(
    private val task: DownloadTask,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        return createVideoThumbnail(task.localPath)
    }
}
