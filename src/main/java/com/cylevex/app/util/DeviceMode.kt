/*
 * Provides device-mode helpers and a focus highlight for D-pad navigation. Both detection
 * functions return true whatever their input, so every caller takes the TV path. tvFocusHighlight
 * keeps a remembered focus flag and reads it on each recomposition to add a scale and a border.
 */
package com.cylevex.app.util

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Utilidades para adaptar la UI entre móvil/tablet y Android TV.
 * Android TV usa navegación con D-pad: todos los elementos interactivos
 * deben ser focusables y mostrar un foco claro.
 */
fun isTelevisionDevice(
    context: Context,
    config: Configuration = context.resources.configuration,
): Boolean = true

/**
 * Returns true without reading the configuration, matching isTelevisionDevice.
 */
@Composable
fun rememberIsTv(): Boolean = true

/**
 * Modifier que escala y resalta con un borde claro cuando el elemento
 * tiene el foco (D-pad del control remoto).
 */
@Composable
fun Modifier.tvFocusHighlight(
    shape: Shape = RoundedCornerShape(8.dp),
    borderColor: Color = Color.White,
    scaleOnFocus: Float = 1.04f,
): Modifier {
    // Remembered, so it survives recomposition; it starts false, so nothing is scaled or bordered
    // before the first focus event.
    var focused by remember { mutableStateOf(false) }
    // The scale sits outermost, so the border grows too (a 100dp item draws 104dp at 1.04).
    // onFocusChanged precedes focusable so it sees that node's focus. hasFocus also counts focus
    // held by a child.
    return this
        .then(
            if (focused && scaleOnFocus != 1f)
                Modifier.scale(scaleOnFocus)
            else Modifier
        )
        .onFocusChanged { focused = it.isFocused || it.hasFocus }
        .focusable()
        .then(
            if (focused)
                Modifier.border(2.5.dp, borderColor, shape)
            else Modifier
        )
}
