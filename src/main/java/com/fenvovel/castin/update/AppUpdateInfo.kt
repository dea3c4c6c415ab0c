/*
 * Describes one build published in the update feed, with optional checksum and notes.
 */
package com.fenvovel.castin.update

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val fileName: String,
    val sha256: String?,
    val releaseNotes: String?,
)
