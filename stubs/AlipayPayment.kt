// Stand-in for the Alipay payment SDK (a billing service). No payment can be made here, so every
// payment answers unpaid and the order stays as the server created it.
package com.fentafen.booksort.stubs

object AlipayPayment {
    /**
     * Returns whether the order was paid.
     */
    fun pay(orderNo: String, amountFen: Long): Boolean {
        println("[支付宝] 订单 $orderNo，金额 $amountFen 分：未支付")
        return false
    }
}
