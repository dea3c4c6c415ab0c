/*
 * Builds a received media item from a URL and optional title, filling in a display title, a source
 * label and a stream kind. create prefers a cleaned caller title, otherwise derives one from the
 * URL, and labels the source by host. The id, receive time and stream kind default at
 * construction.
 */
package com.fenvovel.castin.model

import android.net.Uri
import java.util.UUID

data class CastMediaItem(
    val id: String = UUID.randomUUID().toString(),
    val url: String,
    val title: String,
    val source: String,
    val receivedAtMillis: Long = System.currentTimeMillis(),
    val streamKind: StreamKind = StreamKind.fromUrl(url)
) {
    companion object {
        fun create(url: String, title: String? = null): CastMediaItem {
            return CastMediaItem(
                url = url,
                title = cleanTitle(title) ?: deriveTitle(url),
                source = sourceName(url)
            )
        }

        /**
         * Tries the title query keys in order, then the last path segment without its extension,
         * then the host, else "Cast content"; "/v/my_clip-01.mp4" gives "my clip 01".
         */
        private fun deriveTitle(url: String): String {
            return runCatching { Uri.parse(url) }
                .mapCatching { uri ->
                    listOf("title", "name", "filename", "file_name", "videoName", "albumName")
                        .firstNotNullOfOrNull { key -> cleanTitle(uri.getQueryParameter(key)) }
                        ?: uri.lastPathSegment
                            ?.substringBeforeLast('.', uri.lastPathSegment ?: "")
                            ?.let(::cleanTitle)
                        ?: uri.host
                        ?: "Cast content"
                }
                .getOrDefault("Cast content")
        }

        private fun sourceName(url: String): String {
            val host = runCatching { Uri.parse(url).host.orEmpty() }.getOrDefault("")
            val lower = host.lowercase()
            return when {
                "iqiyi" in lower || "qiyi" in lower -> "iQIYI"
                "bilibili" in lower -> "Bilibili"
                "douyin" in lower || "bytedance" in lower -> "Douyin"
                "xiaohongshu" in lower || "xhscdn" in lower -> "Xiaohongshu"
                // Unmatched hosts are shown as-is, in their original case.
                host.isNotBlank() -> host
                else -> "Cast content"
            }
        }

        /**
         * Returns null for null, blank or ".", letting callers fall through to the next candidate.
         */
        private fun cleanTitle(value: String?): String? {
            return value
                ?.trim()
                ?.replace('_', ' ')
                ?.replace('-', ' ')
                ?.replace(Regex("\\s+"), " ")
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it != "." }
        }
    }
}
