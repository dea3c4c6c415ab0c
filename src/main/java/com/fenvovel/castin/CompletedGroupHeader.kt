/*
 * Draws the "Completed" group title in the given colors as a lazy list header; the scope is
 * unused.
 */
package com.fenvovel.castin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CompletedGroupHeader(
    private val colors: CastinColors,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        DownloadGroupTitle(colors, "Completed")
    }
}
