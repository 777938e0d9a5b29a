/*
 * Walks DecisionResultContent through the first four decision states from DemoScanStateProvider.
 * It swaps both the state and the continue callback through Compose state, so one composition is
 * reused. The checks cover the accept and reject labels, the continue button appearing only when a
 * callback is given, the cache timestamp line, and a state without a reference price.
 */
package com.fentafen.booksort.ui.screens.scan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentafen.booksort.ui.model.ScanUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class DecisionResultContentTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun demoStatesShowLabelCacheTimeContinueAndMetricsRules() {
        // This relies on the provider yielding at least four Decision states in this order.
        val states = DemoScanStateProvider().values.filterIsInstance<ScanUiState.Decision>().toList()
        var state by mutableStateOf(states[0])
        var continued = 0
        var onContinue: (() -> Unit)? by mutableStateOf({ continued++ })
        rule.setContent { DecisionResultContent(state, onContinueScan = onContinue) }

        rule.onNodeWithText("收").assertIsDisplayed()
        rule.onNodeWithText("ISBN ${states[0].isbn}").assertIsDisplayed()
        rule.onNodeWithText("参考价 ¥", substring = true).assertIsDisplayed()
        rule.onNodeWithText("继续扫码").performClick()
        assertEquals(1, continued)

        state = states[1]
        // Setting the callback to null removes the continue button entirely.
        onContinue = null
        rule.onNodeWithText("不收").assertIsDisplayed()
        rule.onNodeWithText(states[1].reason).assertIsDisplayed()
        rule.onAllNodesWithText("继续扫码").assertCountEquals(0)

        state = states[2]
        rule.onNodeWithText("缓存数据 · 采集时间 2026-12-01 08:30").assertIsDisplayed()

        // This fourth state's metrics lack a reference price, so no reference price line is drawn
        // at all.
        state = states[3]
        rule.onNodeWithText(states[3].reason).assertIsDisplayed()
        rule.onAllNodesWithText("参考价 ¥", substring = true).assertCountEquals(0)
    }
}
