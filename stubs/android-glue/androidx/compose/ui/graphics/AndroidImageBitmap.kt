// Stand-in for Android Compose's Bitmap.asImageBitmap: copies an android.graphics.Bitmap's pixels
// into a Skia image for the desktop Compose runtime.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Unlike Android Compose, which wraps the Bitmap, this copies its pixels once, so later changes to
 * the Bitmap are not seen.
 */
fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteArray(pixels.size * 4)
    pixels.forEachIndexed { i, argb ->
        // ARGB ints become BGRA bytes.
        bytes[4 * i] = argb.toByte()
        bytes[4 * i + 1] = (argb shr 8).toByte()
        bytes[4 * i + 2] = (argb shr 16).toByte()
        bytes[4 * i + 3] = (argb ushr 24).toByte()
    }
    val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    return Image.makeRaster(info, bytes, width * 4).toComposeImageBitmap()
}
