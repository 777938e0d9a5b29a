// Stand-in for the IDE's preview pane: shows every DemoScanStateProvider state side by side through
// the @Preview function DecisionResultPreview.
package com.fentafen.booksort.stubs

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.fentafen.booksort.ui.screens.scan.DecisionResultPreview
import com.fentafen.booksort.ui.screens.scan.DemoScanStateProvider
import com.fentafen.booksort.ui.theme.FentafenColors

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "书筛 预览", state = rememberWindowState(width = 1280.dp, height = 900.dp)) {
        MaterialTheme {
            Row(Modifier.background(FentafenColors.appBackground).horizontalScroll(rememberScrollState())) {
                // Each state gets a fixed 320 dp, full-height column in one scrolling window,
                // whereas the IDE renders each provider value as its own preview.
                DemoScanStateProvider().values.forEach { state ->
                    Box(Modifier.width(320.dp).fillMaxHeight()) { DecisionResultPreview(state) }
                }
            }
        }
    }
}
