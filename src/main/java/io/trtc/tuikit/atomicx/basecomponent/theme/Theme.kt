/*
 * Holds the picker's colors: LocalTheme defaults to a scheme with one link color, and Colors
 * supplies white.
 */
package io.trtc.tuikit.atomicx.basecomponent.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

class ColorScheme(val textColorLink: Color)

object Colors {
    val white1 = Color(0xFFFFFFFF)
}

class Theme(val colors: ColorScheme)

val LocalTheme = staticCompositionLocalOf {
    Theme(colors = ColorScheme(textColorLink = Color(0xFF1C66E5)))
}
