/*
 * Feeds every demo scan state into Compose previews as parameters.
 */
package com.fentafen.booksort.ui.screens.scan

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.fentafen.booksort.ui.demo.DemoScanStates
import com.fentafen.booksort.ui.model.ScanUiState

class DemoScanStateProvider : PreviewParameterProvider<ScanUiState> {
    override val values: Sequence<ScanUiState> = DemoScanStates.all.asSequence()
}
