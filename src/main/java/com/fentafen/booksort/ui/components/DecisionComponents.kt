/*
 * Draws the building blocks of a scan result: the ISBN and title, the accept or reject verdict,
 * reference price and sales, listing evidence, and a main action button. All cards share one
 * rounded shape and the card modifier, so they line up at full width with matching corners.
 * Boolean flags switch each block between a roomier and a denser layout without changing the data
 * it takes.
 */
package com.fentafen.booksort.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.fentafen.booksort.ui.model.DecisionMetrics
import com.fentafen.booksort.ui.model.ListingEvidence
import com.fentafen.booksort.ui.theme.FentafenColors
import com.fentafen.booksort.ui.theme.FentafenDimens

/**
 * Each tone carries its theme colour, which DecisionHero paints behind white text.
 */
enum class DecisionTone(val color: Color) {
    ACCEPT(FentafenColors.accept),
    REJECT(FentafenColors.reject),
}

/**
 * Shared by the card modifier and DecisionHero so every block has the same corners.
 */
private val cardShape = RoundedCornerShape(FentafenDimens.space12)

/**
 * Padding comes after the background, so the space falls inside the coloured card rather than
 * around it.
 */
private fun Modifier.card(padding: Dp = FentafenDimens.space16): Modifier =
    fillMaxWidth().background(FentafenColors.cardBackground, cardShape).padding(padding)

/**
 * compact puts the title first with the ISBN small below it; otherwise the ISBN leads.
 */
@Composable
fun IsbnInfoCard(isbn: String, bookTitle: String, compact: Boolean, modifier: Modifier = Modifier) {
    // Compact mode also tightens the padding to space12.
    Column(modifier.card(if (compact) FentafenDimens.space12 else FentafenDimens.space16)) {
        if (compact) {
            // Compact mode shows the title even when it is blank, while the full layout below
            // leaves a blank title out.
            Text(bookTitle, color = FentafenColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text("ISBN $isbn", color = FentafenColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        } else {
            Text("ISBN $isbn", color = FentafenColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
            if (bookTitle.isNotBlank()) Text(bookTitle, color = FentafenColors.textSecondary)
        }
    }
}

/**
 * The label is drawn in the tone's colour; the reason, which sums up the market figures, shows only
 * with showAggregates.
 */
@Composable
fun DecisionHero(
    decisionLabel: String,
    tone: DecisionTone,
    reason: String,
    showAggregates: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().background(tone.color, cardShape).padding(FentafenDimens.space16),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(FentafenDimens.space8),
    ) {
        Text(decisionLabel, color = Color.White, style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Bold)
        if (showAggregates && reason.isNotBlank()) {
            Text(reason, color = Color.White, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
fun PrimaryAction(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Always fills the width in the brand colour. The caller's modifier is applied before the
    // width.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = FentafenColors.brandPrimary),
    ) {
        Text(text)
    }
}

/**
 * minimal shows the figures on one line; otherwise each figure stands large over its label.
 */
@Composable
fun ReferenceMetrics(metrics: DecisionMetrics, minimal: Boolean, modifier: Modifier = Modifier) {
    // Blank figures show as a dash, so a missing price or count never leaves an empty slot.
    val price = metrics.referencePrice.ifBlank { "—" }
    val sold = metrics.soldCount.ifBlank { "—" }
    if (minimal) {
        // The return below keeps the large layout from being drawn as well.
        Text("参考价 $price · 已售 $sold", modifier.card(FentafenDimens.space12), color = FentafenColors.textPrimary)
        return
    }
    // The two figures share the row evenly, with price first.
    Row(modifier.card(), horizontalArrangement = Arrangement.SpaceEvenly) {
        listOf("参考价" to price, "已售" to sold).forEach { (label, value) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(value, color = FentafenColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
                Text(label, color = FentafenColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Unless expanded, only the first three listings show, with a count of the rest; compact lists
 * each listing on one line.
 */
@Composable
fun ListingEvidenceSection(
    listings: List<ListingEvidence>,
    expanded: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // With four listings and expanded false, three are shown and the footer counts one more. When
    // expanded, all four are shown and there is no footer.
    val shown = if (expanded) listings else listings.take(3)
    // Compact rows sit closer together.
    Column(modifier.card(), verticalArrangement = Arrangement.spacedBy(if (compact) FentafenDimens.space4 else FentafenDimens.space8)) {
        Text("在售参考", color = FentafenColors.textPrimary, style = MaterialTheme.typography.titleSmall)
        shown.forEach { listing ->
            if (compact) {
                Text("${listing.price} · ${listing.condition} · ${listing.title}", color = FentafenColors.textPrimary)
            } else {
                Column {
                    Text(listing.title, color = FentafenColors.textPrimary)
                    Text("${listing.price} · ${listing.condition}", color = FentafenColors.textSecondary)
                }
            }
        }
        // True only when take(3) has cut something off.
        if (listings.size > shown.size) {
            Text("另有 ${listings.size - shown.size} 条在售", color = FentafenColors.textSecondary)
        }
    }
}
