// Stand-in for androidx.activity.ComponentActivity, which only Google's registry serves: a plain
// Activity that keeps the Compose content handed to setContent, for the device stand-in to show.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * Unlike androidx's ComponentActivity, this has no lifecycle owner, saved state or back handling.
 */
open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}
