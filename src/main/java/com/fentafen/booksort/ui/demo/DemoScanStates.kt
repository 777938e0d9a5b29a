/*
 * Provides a fixed set of scan results for showing the decision screens without a scanner or
 * network. The first entry accepts with four listings, so the listing section hides one of them.
 * The second rejects and passes no listings. The third accepts from cached market data and carries
 * its observed time. The last is decided by a loaded book list rather than the standard rules.
 */
package com.fentafen.booksort.ui.demo

import com.fentafen.booksort.booklist.BookListDecisionSource
import com.fentafen.booksort.ui.model.DecisionKind
import com.fentafen.booksort.ui.model.DecisionMetrics
import com.fentafen.booksort.ui.model.ListingEvidence
import com.fentafen.booksort.ui.model.MarketQuerySource
import com.fentafen.booksort.ui.model.ScanUiState
import java.time.Instant

object DemoScanStates {
    /**
     * Prices and counts are already formatted strings, matching the text fields of DecisionMetrics
     * and ListingEvidence.
     */
    val all: List<ScanUiState> = listOf(
        ScanUiState.Decision(
            isbn = "9787020002207",
            bookTitle = "红楼梦",
            kind = DecisionKind.ACCEPT,
            reason = "近30天售出 46 本，参考价高于收购线",
            metrics = DecisionMetrics(referencePrice = "¥18.50", soldCount = "46"),
            listings = listOf(
                ListingEvidence("红楼梦 人民文学出版社", "¥19.90", "九成新"),
                ListingEvidence("红楼梦（上下册）", "¥17.00", "八五品"),
                ListingEvidence("红楼梦 2008年版", "¥21.50", "全新"),
                ListingEvidence("红楼梦 旧版", "¥12.00", "七品"),
            ),
        ),
        ScanUiState.Decision(
            isbn = "9787115428028",
            bookTitle = "Python编程：从入门到实践",
            kind = DecisionKind.REJECT,
            reason = "在售数量过多，参考价低于收购线",
            metrics = DecisionMetrics(referencePrice = "¥6.00", soldCount = "3"),
        ),
        ScanUiState.Decision(
            isbn = "9787544253994",
            bookTitle = "百年孤独",
            kind = DecisionKind.ACCEPT,
            reason = "缓存行情显示近期成交稳定",
            marketQuerySource = MarketQuerySource.CACHE,
            marketObservedAt = Instant.parse("2026-12-01T00:30:00Z"),
            metrics = DecisionMetrics(referencePrice = "¥15.00", soldCount = "21"),
        ),
        ScanUiState.Decision(
            isbn = "9787536692930",
            bookTitle = "三体",
            kind = DecisionKind.ACCEPT,
            reason = "命中书单「热门科幻」",
            decisionSource = BookListDecisionSource.BOOK_LIST,
            metrics = DecisionMetrics(referencePrice = "¥22.00", soldCount = "88"),
        ),
    )
}
