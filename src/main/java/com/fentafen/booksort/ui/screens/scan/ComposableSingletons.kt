/*
 * Holds reusable composable lambdas for the scan screen: a camera button label, a brand-coloured
 * progress spinner and a secondary-coloured hint line. Because they are vals on an object, each
 * lambda is created once and shared across recompositions.
 */
package com.fentafen.booksort.ui.screens.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fentafen.booksort.ui.theme.FentafenColors

internal object ComposableSingletons {
    /**
     * The RowScope receiver means this is used as a button's content slot.
     */
    val lambdaTextButton: @Composable RowScope.() -> Unit = {
        Text("开启摄像头")
    }

    val lambdaProgress: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(color = FentafenColors.brandPrimary)
    }

    /**
     * The LazyItemScope receiver means this and the spinner above can be passed directly as
     * LazyColumn item content.
     */
    val lambdaHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "可继续扫描，最新有效 ISBN 将优先查询",
            color = FentafenColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
