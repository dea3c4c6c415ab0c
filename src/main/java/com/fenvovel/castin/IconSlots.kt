package com.fenvovel.castin

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Reusable icon slots, each drawing one icon in the given tint.
object IconSlots {
    /**
     * Stop buttons draw the pause square; there is no separate stop shape.
     */
    internal val stopIcon: @Composable (Color) -> Unit = { tint ->
        PauseIcon(tint)
    }

    /**
     * Draws the same icon as retryIcon but is a separate instance, so the two never compare equal
     * as references.
     */
    internal val downloadIcon: @Composable (Color) -> Unit = { tint ->
        DownloadIcon(tint)
    }

    internal val retryIcon: @Composable (Color) -> Unit = { tint ->
        DownloadIcon(tint)
    }

    internal val removeIcon: @Composable (Color) -> Unit = { tint ->
        TrashIcon(tint)
    }

    internal val castTabIcon: @Composable (Color) -> Unit = { tint ->
        CastTabIcon(tint)
    }

    /**
     * This draws DownloadTabIcon, an inset triangle, not the DownloadIcon used on buttons.
     */
    internal val downloadsTabIcon: @Composable (Color) -> Unit = { tint ->
        DownloadTabIcon(tint)
    }

    internal val settingsTabIcon: @Composable (Color) -> Unit = { tint ->
        GearIcon(tint)
    }

    /**
     * Duplicates removeIcon's drawing; each slot is created once with the object and reused on every
     * recomposition.
     */
    internal val trashIcon: @Composable (Color) -> Unit = { tint ->
        TrashIcon(tint)
    }

    internal val playIcon: @Composable (Color) -> Unit = { tint ->
        PlayIcon(tint)
    }
}
