/*
 * Provides four fixed text bodies for row-scoped slots, each built once as an object field. None
 * takes arguments, so their labels never change with state.
 */
package com.fentafen.booksort.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by AppUpdateScreen.
internal object `ComposableSingletons$AppUpdateScreenKt` {
  /**
   * The RowScope receiver fits slots typed RowScope.() -> Unit; the text uses nothing from the
   * scope.
   */
  internal val lambdaInstallButton: @Composable RowScope.() -> Unit = {
    Text(text = "安装更新")
  }

  internal val lambdaBackButton: @Composable RowScope.() -> Unit = {
    Text(text = "返回")
  }

  internal val lambdaDownloadButton: @Composable RowScope.() -> Unit = {
    Text(text = "下载更新")
  }

  internal val lambdaCheckButton: @Composable RowScope.() -> Unit = {
    Text(text = "检查更新")
  }
}
