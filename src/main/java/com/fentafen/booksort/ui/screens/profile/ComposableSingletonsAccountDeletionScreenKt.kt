/*
 * Keeps two fixed text lambdas as object fields, built once, so every read returns the same
 * instance.
 */
package com.fentafen.booksort.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by AccountDeletionScreen.
internal object `ComposableSingletons$AccountDeletionScreenKt` {
  /**
   * Takes no receiver, so it fits a slot typed () -> Unit, unlike the RowScope lambda below.
   */
  internal val lambdaSmsCodeLabel: @Composable () -> Unit = {
    Text(text = "短信验证码")
  }

  internal val lambdaBackButton: @Composable RowScope.() -> Unit = {
    Text(text = "返回")
  }
}
