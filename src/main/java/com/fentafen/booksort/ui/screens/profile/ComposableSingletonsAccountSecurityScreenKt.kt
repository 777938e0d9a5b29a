/*
 * Keeps two fixed composable lambdas as object fields, built once when the object is first used,
 * so every read returns the same instance.
 */
package com.fentafen.booksort.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by AccountSecurityScreen.
internal object `ComposableSingletons$AccountSecurityScreenKt` {
  /**
   * The color comes from MaterialTheme during composition, so it follows the error color of the
   * theme around the caller.
   */
  internal val lambdaDeleteAccountButton: @Composable RowScope.() -> Unit = {
    Text(text = "注销账号",
        color = MaterialTheme.colorScheme.error)
  }

  internal val lambdaBackButton: @Composable RowScope.() -> Unit = {
    Text(text = "返回")
  }
}
