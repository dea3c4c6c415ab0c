/*
 * Draws the cast list row for one lazy list index by passing CastItemRow the colors, the item,
 * whatever downloadTaskFor returns for that item from downloads, and the toast callback.
 */
package com.fenvovel.castin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.fenvovel.castin.download.DownloadTask
import com.fenvovel.castin.model.CastMediaItem

class CastItemsRowContent(
    private val items: List<Any?>,
    private val colors: CastinColors,
    private val downloads: List<DownloadTask>,
    private val onToast: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every entry must be a CastMediaItem, or this cast throws.
        val item = items[index] as CastMediaItem
        CastItemRow(
            colors,
            item,
            downloadTaskFor(item, downloads),
            onToast,
        )
    }
}
