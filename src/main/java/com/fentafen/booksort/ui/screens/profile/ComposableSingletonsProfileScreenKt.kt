/*
 * Holds one fixed icon lambda, built once as an object field, so every read returns the same
 * instance and draws the same outlined account icon.
 */
package com.fentafen.booksort.ui.screens.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentafen.booksort.ui.theme.FentafenColors

// Shared composable lambdas used by ProfileScreen.
internal object `ComposableSingletons$ProfileScreenKt` {
  /**
   * A null contentDescription makes accessibility services skip the icon. The padding and tint are
   * passed by position as Icon's modifier and tint parameters, giving 10dp of space on each side
   * and the brandPrimary color.
   */
  internal val lambdaAccountIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.AccountCircle, contentDescription =
        null, Modifier.padding(10.dp), FentafenColors.brandPrimary)
  }
}
