/*
 * Immutable snapshot of one download, replaced by copy on each update. Progress and gallery
 * eligibility are derived from the stored fields.
 */
package com.fenvovel.castin.download

import java.io.File

data class DownloadTask(
    val id: String,
    val url: String,
    val sourceItemId: String? = null,
    val title: String,
    val fileName: String,
    val status: DownloadStatus,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
    val localPath: String? = null,
    val error: String? = null,
    val savedToGallery: Boolean = false,
    val isLiveStream: Boolean = false,
) {
    val progress: Float
        get() {
            // An unknown or non-positive total gives 0. For example, 250 of 1000 bytes gives 0.25,
            // and coercion caps the result at 1 when downloaded exceeds total.
            val total = totalBytes ?: return 0f
            if (total <= 0L) return 0f
            return (downloadedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        }

    val canSaveToGallery: Boolean
        get() = !localPath.isNullOrBlank() && downloadedBytes > 0L && File(localPath).exists()
}
