// Stand-in for androidx.activity.compose.setContent: stores the content, with LocalContext set to
// the activity, on the stand-in ComponentActivity; the desktop Compose runtime renders it.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    val activity = this
    // parent is ignored here, and no content view is set. androidx's setContent sets a ComposeView
    // using parent.
    this.content = { CompositionLocalProvider(LocalContext provides activity, content = content) }
}
