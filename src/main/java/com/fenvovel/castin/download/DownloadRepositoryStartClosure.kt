/*
 * Runs one download of the item's URL into outputFile and records the result on the task with the
 * given id. Success gives COMPLETED. Cancellation, or an error whose message counts as a user
 * stop, gives STOPPED with no error. Any other error gives FAILED with its message. The outer
 * finally removes the id from DownloadRepository.jobs on every exit, including each early return.
 */
package com.fenvovel.castin.download

import com.fenvovel.castin.model.CastMediaItem
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class DownloadRepositoryStartClosure(
    private val item: CastMediaItem,
    private val outputFile: File,
    private val id: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            try {
                // Suspends until the whole body is written or an exception ends the transfer.
                DownloadRepository.downloadToFile(item.url, outputFile, id)
                DownloadRepository.updateTask(id) { current ->
                    current.copy(
                        status = DownloadStatus.COMPLETED,
                        localPath = outputFile.absolutePath,
                        downloadedBytes = outputFile.length(),
                        error = null,
                    )
                }
                DownloadRepository.notify("Download complete")
                return
            } catch (_: CancellationException) {
                DownloadRepository.updateTask(id) { current ->
                    current.copy(
                        status = DownloadStatus.STOPPED,
                        downloadedBytes = maxOf(current.downloadedBytes, outputFile.length()),
                        localPath = outputFile.takeIf { it.exists() && it.length() > 0L }?.absolutePath,
                        error = null,
                    )
                }
                return
            } catch (t: Throwable) {
                // Partial files under 100 KiB are discarded.
                if (outputFile.exists() && outputFile.length() < 100 * 1024L) {
                    outputFile.delete()
                }
                val message = t.localizedMessage ?: "Download failed"
                // Some stops arrive as ordinary exceptions carrying a stop message rather than as
                // cancellation. Those are recorded as STOPPED, not FAILED.
                if (DownloadRepository.isUserStopMessage(message)) {
                    DownloadRepository.updateTask(id) { current ->
                        current.copy(
                            status = DownloadStatus.STOPPED,
                            downloadedBytes = maxOf(current.downloadedBytes, outputFile.length()),
                            localPath = outputFile.takeIf { it.exists() && it.length() > 0L }?.absolutePath,
                            error = null,
                        )
                    }
                } else {
                    DownloadRepository.updateTask(id) { current ->
                        current.copy(
                            status = DownloadStatus.FAILED,
                            downloadedBytes = maxOf(current.downloadedBytes, outputFile.length()),
                            localPath = outputFile.takeIf { it.exists() && it.length() > 0L }?.absolutePath,
                            error = message,
                        )
                    }
                }
                return
            }
        } finally {
            // Runs after every return above, so the job entry never outlives its download.
            DownloadRepository.jobs.remove(id)
        }
    }
}
