/*
 * Tests MembershipPurchaseSection with a fixed catalog of personal and enterprise plans priced in
 * fen, one enabled Alipay channel and an enterprise seat overview. Every purchase arrives through
 * onPurchaseWithSeats as a plan id, a channel and the chosen seat ids. The cases cover choosing by
 * duration, pricing seat renewals, blocking sub-accounts, and the price and label helpers.
 */
package com.fentafen.booksort.ui.screens.membership

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fentafen.booksort.backend.EnterprisePaidSeatOverview
import com.fentafen.booksort.backend.PaidSeat
import com.fentafen.booksort.backend.PaidSeatPrice
import com.fentafen.booksort.backend.PaymentChannel
import com.fentafen.booksort.backend.PaymentPlan
import com.fentafen.booksort.backend.PaymentPlanCatalog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class MembershipPurchaseSectionTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Prices are in fen, so 1990 is ¥19.90. The only plan flagged false, e3, appears as a disabled
     * 季付 option.
     */
    private val catalog = PaymentPlanCatalog(
        plans = listOf(
            PaymentPlan("p1", "PERSONAL", 1, 1990, true, "个人版 · 月付"),
            PaymentPlan("p12", "PERSONAL", 12, 16800, true, "个人版 · 年付"),
            PaymentPlan("e1", "ENTERPRISE", 1, 9900, true, "企业版 · 月付"),
            PaymentPlan("e3", "ENTERPRISE", 3, 26900, false, "企业版 · 季付"),
        ),
        channels = listOf(PaymentChannel("ALIPAY", true)),
    )

    /**
     * onPurchase is a no-op, so every test reads its purchase from onPurchaseWithSeats.
     */
    private fun show(planType: String?, canPurchase: Boolean = true, onPurchase: (String, String, List<String>) -> Unit = { _, _, _ -> }) =
        rule.setContent {
            MembershipPurchaseSection(
                catalog = catalog,
                initialPlanType = planType,
                canPurchase = canPurchase,
                isLoading = false,
                errorMessage = null,
                successMessage = null,
                onPurchase = { _, _ -> },
                onPurchaseWithSeats = onPurchase,
                paidSeatOverview = EnterprisePaidSeatOverview(
                    seats = listOf(PaidSeat("S01", "ACTIVE"), PaidSeat("S02", "GRACE"), PaidSeat("S03", "EXPIRED")),
                    prices = listOf(PaidSeatPrice(30, 1500, true), PaidSeatPrice(365, 12800, true)),
                ),
            )
        }

    /**
     * With no initial plan type, 年付 resolves to p12. No seats are chosen, so an empty seat list is
     * sent.
     */
    @Test
    fun chosenDurationIsConfirmedOnAlipay() {
        var bought: Triple<String, String, List<String>>? = null
        show(null) { planId, channel, seats -> bought = Triple(planId, channel, seats) }
        rule.onNodeWithText("年付").performClick()
        rule.onNodeWithText("立即购买").performClick()
        rule.onNodeWithText("个人版 · 年付").assertIsDisplayed()
        rule.onAllNodesWithText("立即购买").onLast().performClick()
        assertEquals(Triple("p12", "ALIPAY", emptyList<String>()), bought)
    }

    /**
     * The monthly plan e1 costs 9900 fen, which is ¥99. Two renewable seats, S01 active and S02 in
     * grace, at the 30-day price of 1500 fen make ¥30, for ¥129 in total. The expired S03 is not
     * listed. Unticking the second toggle (S02) leaves ¥15 and ¥114, and only S01 is sent.
     */
    @Test
    fun enterpriseRenewsOnlyActiveAndGraceSeatsWithCombinedPrice() {
        var bought: Triple<String, String, List<String>>? = null
        show("ENTERPRISE") { planId, channel, seats -> bought = Triple(planId, channel, seats) }
        rule.onNodeWithText("会员 ¥99 + 席位 ¥30 = 合计 ¥129").assertIsDisplayed()
        rule.onAllNodesWithText("子账号 S03").assertCountEquals(0)
        rule.onNodeWithText("季付").assertIsNotEnabled()
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.onNodeWithText("会员 ¥99 + 席位 ¥15 = 合计 ¥114").assertIsDisplayed()
        rule.onNodeWithText("立即购买").performClick()
        rule.onAllNodesWithText("立即购买").onLast().performClick()
        assertEquals(Triple("e1", "ALIPAY", listOf("S01")), bought)
    }

    @Test
    fun subAccountCannotPurchase() {
        show("ENTERPRISE", canPurchase = false)
        rule.onNodeWithText("当前账号不能独立购买会员套餐").assertIsDisplayed()
        rule.onAllNodesWithText("立即购买").assertCountEquals(0)
    }

    @Test
    fun priceAndLabelHelpers() {
        // Whole yuan drop their decimals (2000 gives ¥20). Any other amount keeps two decimals (5
        // gives ¥0.05).
        assertEquals(listOf("¥19.90", "¥19.05", "¥20", "¥0.05"), listOf(1990L, 1905L, 2000L, 5L).map(::formatPriceFen))
        // An unknown channel falls back to 其他方式, and an unknown order status falls back to 状态确认中.
        assertEquals(listOf("支付宝", "微信支付", "其他方式"), listOf("ALIPAY", "WECHAT", "CARD").map(::paymentChannelLabel))
        assertEquals(
            listOf("待支付", "已支付，待开通", "已完成", "已关闭", "处理失败", "状态确认中"),
            listOf("PENDING", "PAID", "FULFILLED", "CLOSED", "FAILED", "NEW").map(::paymentOrderStatusLabel),
        )
    }
}
