/*
 * Draws one in-progress download row: the entry at the lazy list index goes to DownloadTaskRow
 * with the colors and toast callback.
 */
package com.fenvovel.castin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.fenvovel.castin.download.DownloadTask

class DownloadingItemsRowContent(
    private val items: List<Any?>,
    private val colors: CastinColors,
    private val onToast: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An entry that is not a DownloadTask makes this cast throw.
        val task = items[index] as DownloadTask
        DownloadTaskRow(
            colors,
            task,
            onToast,
        )
    }
}
