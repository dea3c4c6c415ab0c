package com.fenvovel.castin

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Reusable icon slots, each drawing one icon in the given tint.
object `ComposableSingletons$MainActivityKt` {
    internal val lambda_1: @Composable (Color) -> Unit = { tint ->
        PauseIcon(tint)
    }

    /**
     * Draws the same icon as lambda_3 but is a separate instance, so the two never compare equal
     * as references.
     */
    internal val lambda_2: @Composable (Color) -> Unit = { tint ->
        DownloadIcon(tint)
    }

    internal val lambda_3: @Composable (Color) -> Unit = { tint ->
        DownloadIcon(tint)
    }

    internal val lambda_4: @Composable (Color) -> Unit = { tint ->
        TrashIcon(tint)
    }

    internal val lambda_5: @Composable (Color) -> Unit = { tint ->
        CastTabIcon(tint)
    }

    internal val lambda_6: @Composable (Color) -> Unit = { tint ->
        DownloadTabIcon(tint)
    }

    internal val lambda_7: @Composable (Color) -> Unit = { tint ->
        GearIcon(tint)
    }

    /**
     * Duplicates lambda_4's drawing; each slot is created once with the object and reused on every
     * recomposition.
     */
    internal val lambda_8: @Composable (Color) -> Unit = { tint ->
        TrashIcon(tint)
    }

    internal val lambda_9: @Composable (Color) -> Unit = { tint ->
        PlayIcon(tint)
    }
}
