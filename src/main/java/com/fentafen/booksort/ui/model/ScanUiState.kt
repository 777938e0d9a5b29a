/*
 * Holds one scan result ready for display. Only the Decision case exists, so every ScanUiState is
 * a decision to accept or reject a book together with the evidence behind it.
 */
package com.fentafen.booksort.ui.model

import com.fentafen.booksort.booklist.BookListDecisionSource
import java.time.Instant

enum class DecisionKind {
    ACCEPT,
    REJECT,
}

enum class MarketQuerySource {
    LIVE,
    CACHE,
}

/**
 * Figures are already formatted for display; a blank one is not known.
 */
data class DecisionMetrics(
    val referencePrice: String = "",
    val soldCount: String = "",
)

data class ListingEvidence(
    val title: String,
    val price: String,
    val condition: String,
)

sealed interface ScanUiState {
    /**
     * Only isbn, bookTitle, kind and reason must be given. The defaults describe a standard
     * decision on live market data with no observation time, no known metrics and no listings.
     */
    data class Decision(
        val isbn: String,
        val bookTitle: String,
        val kind: DecisionKind,
        val reason: String,
        val decisionSource: BookListDecisionSource = BookListDecisionSource.STANDARD,
        val marketQuerySource: MarketQuerySource = MarketQuerySource.LIVE,
        val marketObservedAt: Instant? = null,
        val metrics: DecisionMetrics = DecisionMetrics(),
        val listings: List<ListingEvidence> = emptyList(),
    ) : ScanUiState
}
