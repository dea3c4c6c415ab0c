/*
 * Draws the app's icons as single filled shapes on an 18 dp canvas, each in the tint passed in.
 * SolidIcon supplies the canvas and the tint, and each public icon gives the shape as fractions of
 * the canvas size, so the icons scale with that size. IconSlots wraps these functions for the
 * screens.
 */
package com.fenvovel.castin

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Placeholder art: each icon is one solid shape in its tint; the buttons carry their words.

@Composable
private fun SolidIcon(tint: Color, draw: DrawScope.(Color) -> Unit) {
    // Every icon uses the same 18 dp square, so all shape coordinates below are fractions of that
    // square.
    Canvas(Modifier.size(18.dp)) { draw(tint) }
}

/**
 * Closed three-point path filled with the tint, since drawPath fills by default.
 */
private fun DrawScope.triangle(tint: Color, a: Offset, b: Offset, c: Offset) {
    drawPath(Path().apply { moveTo(a.x, a.y); lineTo(b.x, b.y); lineTo(c.x, c.y); close() }, tint)
}

@Composable
fun PlayIcon(tint: Color) = SolidIcon(tint) { triangle(it, Offset(size.width * 0.2f, 0f), Offset(size.width, size.height / 2), Offset(size.width * 0.2f, size.height)) }

@Composable
fun PauseIcon(tint: Color) = SolidIcon(tint) { drawRect(it, Offset(size.width * 0.2f, size.height * 0.2f), Size(size.width * 0.6f, size.height * 0.6f)) }

@Composable
fun DownloadIcon(tint: Color) = SolidIcon(tint) { triangle(it, Offset(0f, size.height * 0.2f), Offset(size.width, size.height * 0.2f), Offset(size.width / 2, size.height)) }

@Composable
fun TrashIcon(tint: Color) = SolidIcon(tint) { drawRect(it, Offset(size.width * 0.25f, size.height * 0.1f), Size(size.width * 0.5f, size.height * 0.8f)) }

@Composable
fun CastTabIcon(tint: Color) = SolidIcon(tint) { drawRoundRect(it, Offset(0f, size.height * 0.15f), Size(size.width, size.height * 0.7f)) }

@Composable
fun DownloadTabIcon(tint: Color) = SolidIcon(tint) { triangle(it, Offset(size.width * 0.1f, size.height * 0.1f), Offset(size.width * 0.9f, size.height * 0.1f), Offset(size.width / 2, size.height * 0.9f)) }

@Composable
fun GearIcon(tint: Color) = SolidIcon(tint) { drawCircle(it) }
