/*
 * Lifecycle states a download task moves through after it starts.
 */
package com.fenvovel.castin.download

enum class DownloadStatus {
    DOWNLOADING,
    COMPLETED,
    FAILED,
    STOPPED,
}
