/*
 * Classifies a media URL as live or on-demand using case-insensitive scheme and substring checks.
 */
package com.fenvovel.castin.model

enum class StreamKind(val label: String) {
    LIVE("Live"),
    VOD("VOD"),
    UNKNOWN("Unknown");

    companion object {
        fun fromUrl(url: String): StreamKind {
            val lower = url.lowercase()
            // The first matching branch wins, so "a.m3u8" is LIVE even in a VOD folder; unmatched
            // URLs become VOD, so UNKNOWN is never returned.
            return when {
                lower.startsWith("rtmp://") -> LIVE
                lower.startsWith("rtsp://") -> LIVE
                ".flv" in lower -> LIVE
                "/live/" in lower -> LIVE
                ".m3u8" in lower -> LIVE
                "realtime" in lower || "broadcast" in lower -> LIVE
                ".mp4" in lower || ".mkv" in lower || ".mov" in lower -> VOD
                else -> VOD
            }
        }
    }
}
