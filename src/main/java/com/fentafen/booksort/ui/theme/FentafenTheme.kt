/*
 * Holds the app's fixed colors as opaque ARGB values and its spacing steps in dp. Screens read
 * these objects directly rather than through a Material color scheme.
 */
package com.fentafen.booksort.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object FentafenColors {
    val brandPrimary = Color(0xFF1E6FD9)
    val textPrimary = Color(0xFF1B1F24)
    val textSecondary = Color(0xFF5F6B7A)
    val border = Color(0xFFD5DBE3)
    val cardBackground = Color(0xFFFFFFFF)
    val appBackground = Color(0xFFF3F5F8)
    val accept = Color(0xFF1F9D55)
    val reject = Color(0xFFD64545)
}

object FentafenDimens {
    val space4 = 4.dp
    val space8 = 8.dp
    val space12 = 12.dp
    val space16 = 16.dp
    val screenPadding = 20.dp
}
