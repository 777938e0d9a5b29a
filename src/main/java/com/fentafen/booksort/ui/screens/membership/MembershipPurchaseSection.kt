/*
 * Renders a Compose purchase panel where the user picks a plan type and a duration from the
 * enabled plans in a catalog. For the enterprise type, the user can also tick add-on seat slots to
 * renew, and a confirm dialog then calls back with the plan id, the "ALIPAY" channel and the
 * ticked slot codes. Plan type, duration and the pending checkout id are kept in saveable state,
 * while the seat ticks are only remembered; plan lookups and totals are recomputed from the
 * catalog on every recomposition. A private helper draws each choice filled when selected and
 * outlined otherwise, and top-level helpers turn fen amounts into yuan text and map channel and
 * order status codes to labels.
 */
package com.fentafen.booksort.ui.screens.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.fentafen.booksort.backend.EnterprisePaidSeatOverview
import com.fentafen.booksort.backend.PaymentPlanCatalog
import com.fentafen.booksort.ui.theme.FentafenColors
import com.fentafen.booksort.ui.theme.FentafenDimens

/**
 * The months value is matched against a plan's durationMonths, and the label is the button text.
 */
private data class DurationOption(val months: Int, val label: String)

private data class PlanTypeOption(val value: String, val label: String)

/**
 * The value is compared with a plan's planType, and list order fixes the left-to-right order of
 * the buttons.
 */
private val PLAN_TYPES = listOf(
    PlanTypeOption("PERSONAL", "个人版"),
    PlanTypeOption("ENTERPRISE", "企业版")
)

/**
 * Only 1, 3 and 12 months get a duration button, so a plan with any other durationMonths never
 * gets its own button.
 */
private val DURATIONS = listOf(
    DurationOption(1, "月付"),
    DurationOption(3, "季付"),
    DurationOption(12, "年付")
)

/**
 * When canPurchase is false, only the heading and a notice are shown. The default
 * onPurchaseWithSeats drops the seat list and forwards the plan id and channel to onPurchase. The
 * modifier is applied only to the outer Column.
 */
@Composable
fun MembershipPurchaseSection(
    catalog: PaymentPlanCatalog?,
    initialPlanType: String?,
    canPurchase: Boolean,
    isLoading: Boolean,
    errorMessage: String?,
    successMessage: String?,
    onPurchase: (String, String) -> Unit,
    onPurchaseWithSeats: (String, String, List<String>) -> Unit = { planId, channel, _ -> onPurchase(planId, channel) },
    paidSeatOverview: EnterprisePaidSeatOverview? = null,
    modifier: Modifier = Modifier
) {
    // Any value other than exactly "ENTERPRISE", null included, falls back to PERSONAL.
    val defaultPlanType = if (initialPlanType == "ENTERPRISE") "ENTERPRISE" else "PERSONAL"
    // Keyed on defaultPlanType, so the saved choice resets only when initialPlanType moves into or
    // out of "ENTERPRISE"; a change between null and "PERSONAL" keeps the user's choice.
    val selectedPlanType = rememberSaveable(defaultPlanType) { mutableStateOf(defaultPlanType) }
    // Starts at one month for either type; if that type has no one-month plan, selectedPlan stays
    // null and the buy button is disabled until a duration is picked.
    val selectedDurationMonths = rememberSaveable { mutableStateOf(1) }
    // A non-null id opens the dialog. The id is stored rather than the plan, so the dialog closes
    // by itself if a new catalog no longer has that plan enabled.
    val checkoutPlanId = rememberSaveable { mutableStateOf<String?>(null) }

    // Disabled plans are dropped before every lookup, so they can never be selected, priced or
    // checked out.
    val availablePlans = catalog?.plans.orEmpty().filter { it.enabled }
    // If the catalog holds duplicates for a type and duration, the first one wins.
    val selectedPlan = availablePlans.firstOrNull {
        it.planType == selectedPlanType.value && it.durationMonths == selectedDurationMonths.value
    }
    val checkoutPlan = availablePlans.firstOrNull { it.id == checkoutPlanId.value }

    // 附加席位续费
    val renewableSeatSlotCodes = paidSeatOverview?.seats
        ?.filter { it.status == "ACTIVE" || it.status == "GRACE" }
        ?.map { it.slotCode }
        ?.distinct()
        .orEmpty()
    // Plain remember, unlike the selections above, so the ticks are not restored from saved state.
    val selectedSeatSlotCodes = remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on the list's contents: each time the set of renewable slots changes, every one of
    // them is ticked again. This runs after composition, so the user starts from all ticked and
    // unticks.
    LaunchedEffect(renewableSeatSlotCodes) {
        selectedSeatSlotCodes.value = renewableSeatSlotCodes
    }
    // Any month count other than 3 or 12, including 1 or an unlisted one, prices seats for 30
    // days.
    val seatDurationDays = when (selectedDurationMonths.value) {
        3 -> 90
        12 -> 365
        else -> 30
    }
    // With no enabled seat price for that day count, seats cost 0 and add nothing to the total,
    // yet ticked codes are still sent at checkout.
    val seatPriceFen = paidSeatOverview?.prices
        ?.firstOrNull { it.durationDays == seatDurationDays && it.enabled }
        ?.priceFen ?: 0L
    // For example, a 9900-fen plan with two ticked seats at 1500 fen gives 9900 + 2 × 1500 = 12900
    // fen, shown as ¥129.
    val combinedPriceFen = (selectedPlan?.priceFen ?: 0L) + selectedSeatSlotCodes.value.size * seatPriceFen

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(FentafenDimens.space12)
    ) {
        Text(
            text = "购买会员",
            color = FentafenColors.textPrimary,
            style = MaterialTheme.typography.titleMedium
        )

        // return@Column leaves only the Column lambda, so the error and success texts below are
        // skipped as well. The dialog after the Column is still evaluated.
        if (!canPurchase) {
            Text(
                text = "当前账号不能独立购买会员套餐",
                color = FentafenColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            return@Column
        }

        // The loading text shows only before any catalog exists; once one is loaded, isLoading
        // just disables the controls.
        if (catalog == null && isLoading) {
            Text(
                text = "正在加载套餐",
                color = FentafenColors.textSecondary
            )
        } else if (availablePlans.isEmpty()) {
            // This branch also covers a null catalog that is not loading, with any error message
            // shown below it.
            Text(
                text = "暂无可购买套餐",
                color = FentafenColors.textSecondary
            )
        } else {
            Text(
                text = "选择版本",
                color = FentafenColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(FentafenDimens.space8),
                verticalAlignment = Alignment.Top
            ) {
                PLAN_TYPES.forEach { item ->
                    val planTypeEnabled = !isLoading && availablePlans.any { it.planType == item.value }
                    PurchaseChoiceButton(
                        title = item.label,
                        selected = selectedPlanType.value == item.value,
                        enabled = planTypeEnabled,
                        onClick = {
                            selectedPlanType.value = item.value
                            if (availablePlans.none {
                                    it.planType == item.value &&
                                        it.durationMonths == selectedDurationMonths.value
                                }
                            ) {
                                selectedDurationMonths.value =
                                    availablePlans
                                        .filter { it.planType == item.value }
                                        .minByOrNull { it.durationMonths }
                                        ?.durationMonths
                                        ?: selectedDurationMonths.value
                            }
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            Text(
                text = "选择时长",
                color = FentafenColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(FentafenDimens.space8),
                verticalAlignment = Alignment.Top
            ) {
                DURATIONS.forEach { option ->
                    val plan = availablePlans.firstOrNull {
                        it.planType == selectedPlanType.value && it.durationMonths == option.months
                    }
                    PurchaseChoiceButton(
                        title = option.label,
                        selected = selectedDurationMonths.value == option.months,
                        enabled = plan != null && !isLoading,
                        onClick = { selectedDurationMonths.value = option.months },
                        modifier = Modifier.weight(1f),
                        subtitle = plan?.let { formatPriceFen(it.priceFen) } ?: "暂不可用"
                    )
                }
            }

            // The seat list appears only for the enterprise type with at least one ACTIVE or GRACE
            // slot.
            if (selectedPlanType.value == "ENTERPRISE" && renewableSeatSlotCodes.isNotEmpty()) {
                Text(
                    text = "续费附加席位",
                    color = FentafenColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                renewableSeatSlotCodes.forEach { slotCode ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = selectedSeatSlotCodes.value.contains(slotCode),
                            onCheckedChange = { checked ->
                                selectedSeatSlotCodes.value = if (checked) {
                                    (selectedSeatSlotCodes.value + slotCode).distinct()
                                } else {
                                    selectedSeatSlotCodes.value.filter { it != slotCode }
                                }
                            },
                            enabled = !isLoading
                        )
                        Text(
                            text = "子账号 $slotCode",
                            color = FentafenColors.textPrimary
                        )
                    }
                }
                // This breakdown uses the same formula as combinedPriceFen, with 0 for the plan
                // when none is selected.
                Text(
                    text = "会员 ${formatPriceFen(selectedPlan?.priceFen ?: 0L)} + 席位 ${formatPriceFen(selectedSeatSlotCodes.value.size * seatPriceFen)} = 合计 ${formatPriceFen(combinedPriceFen)}",
                    color = FentafenColors.brandPrimary,
                    style = MaterialTheme.typography.titleSmall
                )
            }

            // This button only opens the confirm dialog; nothing is bought until the dialog is
            // confirmed.
            Button(
                onClick = { checkoutPlanId.value = selectedPlan?.id },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedPlan != null && !isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = FentafenColors.brandPrimary)
            ) {
                Text(if (isLoading) "正在创建订单" else "立即购买")
            }
        }

        // These messages show under every catalog state, but they are skipped when canPurchase is
        // false.
        if (!errorMessage.isNullOrBlank()) {
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error
            )
        }
        if (!successMessage.isNullOrBlank()) {
            Text(
                text = successMessage,
                color = FentafenColors.accept
            )
        }
    }

    if (checkoutPlan != null) {
        // This is true only when the catalog lists ALIPAY as enabled. A missing catalog or channel
        // gives false, which disables confirm and shows the hint.
        val alipayEnabled = catalog?.channelEnabled("ALIPAY") == true
        // Dismissing is ignored while isLoading. Confirm first clears the checkout id, which
        // closes the dialog, then calls onPurchaseWithSeats with "ALIPAY"; seat codes are sent
        // only for ENTERPRISE plans, and an empty list otherwise.
        AlertDialog(
            onDismissRequest = {
                if (!isLoading) checkoutPlanId.value = null
            },
            title = { Text("确认购买") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(FentafenDimens.space8)) {
                    Text(
                        text = checkoutPlan.displayName,
                        color = FentafenColors.textPrimary,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The seat breakdown follows the live ticks, so a change made before
                    // confirming is what gets sent.
                    Text(
                        text = if (checkoutPlan.planType == "ENTERPRISE" && renewableSeatSlotCodes.isNotEmpty()) {
                            "会员 ${formatPriceFen(checkoutPlan.priceFen)} + 席位 ${formatPriceFen(selectedSeatSlotCodes.value.size * seatPriceFen)} = ${formatPriceFen(checkoutPlan.priceFen + selectedSeatSlotCodes.value.size * seatPriceFen)}"
                        } else {
                            formatPriceFen(checkoutPlan.priceFen)
                        },
                        color = FentafenColors.brandPrimary,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    if (!alipayEnabled) {
                        Text(
                            text = "支付宝支付暂未开通，可使用卡密兑换",
                            color = FentafenColors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        checkoutPlanId.value = null
                        onPurchaseWithSeats(
                            checkoutPlan.id,
                            "ALIPAY",
                            if (checkoutPlan.planType == "ENTERPRISE") selectedSeatSlotCodes.value else emptyList()
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = alipayEnabled && !isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = FentafenColors.brandPrimary)
                ) {
                    Text("立即购买")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { checkoutPlanId.value = null },
                    enabled = !isLoading
                ) {
                    // Cancel clears the id to close the dialog and is disabled while loading, like
                    // dismissal.
                    Text("取消")
                }
            }
        )
    }
}

/**
 * A selected choice is a filled brand-colour Button and an unselected one is an OutlinedButton;
 * both share the same content and padding, so switching between them does not shift the layout.
 */
@Composable
private fun PurchaseChoiceButton(
    title: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    subtitle: String? = null
) {
    val content: @Composable () -> Unit = {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(FentafenDimens.space4)
        ) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            // The second line is left out when subtitle is null, as with the plan-type buttons.
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.labelLarge)
            }
        }
    }

    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = FentafenColors.brandPrimary),
            contentPadding = PaddingValues(FentafenDimens.space8, FentafenDimens.space8),
            content = { content() }
        )
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            contentPadding = PaddingValues(FentafenDimens.space8, FentafenDimens.space8),
            content = { content() }
        )
    }
}

/**
 * Integer division splits fen into yuan and remainder. For example, 12900 gives ¥129, 1205 gives
 * ¥12.05, and 1250 gives ¥12.50, since padStart keeps two digits only when the remainder is
 * nonzero.
 */
fun formatPriceFen(priceFen: Long): String {
    val yuan = priceFen / 100
    val fen = priceFen % 100
    return if (fen == 0L) {
        "¥$yuan"
    } else {
        "¥$yuan.${fen.toString().padStart(2, '0')}"
    }
}

/**
 * Any code not listed gets the generic other-method label.
 */
fun paymentChannelLabel(channel: String): String =
    when (channel) {
        "WECHAT" -> "微信支付"
        "ALIPAY" -> "支付宝"
        else -> "其他方式"
    }

/**
 * Unknown status codes fall back to the still-confirming label.
 */
fun paymentOrderStatusLabel(status: String): String =
    when (status) {
        "PENDING" -> "待支付"
        "PAID" -> "已支付，待开通"
        "FULFILLED" -> "已完成"
        "CLOSED" -> "已关闭"
        "FAILED" -> "处理失败"
        else -> "状态确认中"
    }

/**
 * The first entry with that channel code decides; if there is none, the result is false.
 */
private fun PaymentPlanCatalog.channelEnabled(channelCode: String): Boolean =
    channels.firstOrNull { it.channel == channelCode }?.enabled == true
