/*
 * Renders a finished scan decision as a scrolling list: ISBN card, optional cache timestamp, the
 * decision hero, an optional continue-scan button, then reference metrics and listing evidence.
 * Two flags drive what appears. minimalResult hides everything except the ISBN card, hero and
 * button. showRecoveryDetails controls the hero's aggregates and is passed as the compact or
 * minimal flag to the metrics and listings sections. Metrics and listings appear only for STANDARD
 * decision sources that actually carry data.
 */
package com.fentafen.booksort.ui.screens.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import com.fentafen.booksort.booklist.BookListDecisionSource
import com.fentafen.booksort.ui.components.DecisionHero
import com.fentafen.booksort.ui.components.DecisionTone
import com.fentafen.booksort.ui.components.IsbnInfoCard
import com.fentafen.booksort.ui.components.ListingEvidenceSection
import com.fentafen.booksort.ui.components.PrimaryAction
import com.fentafen.booksort.ui.components.ReferenceMetrics
import com.fentafen.booksort.ui.model.DecisionKind
import com.fentafen.booksort.ui.model.MarketQuerySource
import com.fentafen.booksort.ui.model.ScanUiState
import com.fentafen.booksort.ui.theme.FentafenColors
import com.fentafen.booksort.ui.theme.FentafenDimens
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun DecisionResultContent(
    state: ScanUiState.Decision,
    modifier: Modifier = Modifier,
    showRecoveryDetails: Boolean = true,
    minimalResult: Boolean = false,
    onContinueScan: (() -> Unit)? = null,
) {
    // There is no else branch, so ACCEPT and REJECT must cover every DecisionKind, and a new kind
    // needs a branch here.
    val (tone, label) = when (state.kind) {
        DecisionKind.ACCEPT -> DecisionTone.ACCEPT to "收"
        DecisionKind.REJECT -> DecisionTone.REJECT to "不收"
    }
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("decision_result_list"),
        contentPadding = PaddingValues(FentafenDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(FentafenDimens.space12),
    ) {
        // compact is true only for a full result with a non-blank title, so a minimal result or a
        // blank title both give the full-size card.
        item {
            IsbnInfoCard(
                isbn = state.isbn,
                bookTitle = state.bookTitle,
                compact = !minimalResult && state.bookTitle.isNotBlank(),
            )
        }
        // The cached-data line needs all three conditions; live data, or cached data without a
        // timestamp, shows no line.
        if (!minimalResult && state.marketQuerySource == MarketQuerySource.CACHE && state.marketObservedAt != null) {
            item {
                Text(
                    text = "缓存数据 · 采集时间 ${marketTimeFormatter.format(state.marketObservedAt)}",
                    color = FentafenColors.textSecondary,
                )
            }
        }
        // Aggregates show only when showRecoveryDetails is true and minimalResult is false.
        item {
            DecisionHero(
                decisionLabel = label,
                tone = tone,
                reason = state.reason,
                showAggregates = showRecoveryDetails && !minimalResult,
            )
        }
        // The button exists only when a callback is supplied; the preview supplies none.
        if (onContinueScan != null) {
            item {
                PrimaryAction(
                    text = "继续扫码",
                    onClick = onContinueScan,
                )
            }
        }
        // This shows with either value present, for example a blank soldCount but a set
        // referencePrice.
        if (!minimalResult && state.decisionSource == BookListDecisionSource.STANDARD &&
            (state.metrics.referencePrice.isNotBlank() || state.metrics.soldCount.isNotBlank())
        ) {
            item {
                ReferenceMetrics(
                    metrics = state.metrics,
                    minimal = showRecoveryDetails,
                )
            }
        }
        if (!minimalResult && state.decisionSource == BookListDecisionSource.STANDARD && state.listings.isNotEmpty()) {
            item {
                ListingEvidenceSection(
                    state.listings,
                    false,
                    compact = showRecoveryDetails,
                )
            }
        }
    }
}

/**
 * Times are shown to the minute in Asia/Shanghai time, whatever the device's zone is.
 */
private val marketTimeFormatter = DateTimeFormatter
    .ofPattern("yyyy-MM-dd HH:mm")
    .withZone(ZoneId.of("Asia/Shanghai"))

@Preview
@Composable
internal fun DecisionResultPreview(
    @PreviewParameter(DemoScanStateProvider::class) state: ScanUiState,
) {
    // Non-Decision demo states render nothing here.
    if (state is ScanUiState.Decision) DecisionResultContent(state)
}
