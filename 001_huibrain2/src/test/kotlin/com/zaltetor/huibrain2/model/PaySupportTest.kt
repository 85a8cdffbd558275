/*
 * Checks PayApi's order flow and SupportApi's letter rules against the test server, with the
 * shared token store as the session. An order is created and polled as NOTPAY. The test then marks
 * it paid through the server stub, and the payment shows in the balance.
 */
package com.zaltetor.huibrain2.model

import com.zaltetor.huibrain2.TestServer
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Pay (billing stand-in: unpaid unless this test marks it) and support letters. */
class PaySupportTest {
    private val box get() = TestServer.secrets

    @Test
    fun `balance, create order with QR text, status stays unpaid`() = runBlocking<Unit> {
        val balance = assertIs<AuthResult.Ok>(PayApi.balance(box))
        // The account starts with a zero balance.
        assertEquals(0.0, balance.data!!.getDouble("total_yuan"))
        // The amount is in hundredths of a yuan, so 1000 later adds 10.0 to the balance. 100 is
        // refused as BadInput.
        assertEquals(AuthResult.BadInput, PayApi.create(box, PayApi.TIER_CUSTOM, 100))
        val order = assertIs<AuthResult.Ok>(PayApi.create(box, PayApi.TIER_CUSTOM, 1000)).data!!
        assertTrue(order.getString("code_url").isNotBlank())
        assertEquals("qr", order.getString("pay_mode"))
        val no = order.getString("out_trade_no")
        val status = assertIs<AuthResult.Ok>(PayApi.status(box, no)).data!!
        assertEquals("NOTPAY", status.getString("status"))
        TestServer.stub.markPaid(no)
        assertEquals("PAID", assertIs<AuthResult.Ok>(PayApi.status(box, no)).data!!.getString("status"))
        assertEquals(10.0, assertIs<AuthResult.Ok>(PayApi.balance(box)).data!!.getDouble("total_yuan"))
    }

    @Test
    fun `support letter is sent, checked for its email, and limited to three a day`() = runBlocking<Unit> {
        // A local helper that blocks on each send with a fixed subject, body, platform and
        // version.
        fun send(email: String) = runBlocking { SupportApi.send(box, "问题", "正文", email, "desktop", "1.1") }
        assertEquals(SupportApi.Result.BAD_EMAIL, send("not-an-email"))
        // Spaces around the address are accepted. Three sends use up the day, so the fourth gets
        // LIMIT.
        repeat(3) { assertEquals(SupportApi.Result.SENT, send(" me@example.com ")) }
        assertEquals(SupportApi.Result.LIMIT, send("me@example.com"))
    }
}
