/*
 * Each test calls AuthApi or PayApi with the shared token store TestServer.secrets and checks the
 * AuthResult that comes back. Codes sent by the server are read back through stub.lastCode, so
 * code-based steps can finish within the test. The tests share one session. Tests that end it
 * clear the tokens, and others rely on an account already being signed in.
 */
package com.zaltetor.huibrain2.model

import com.zaltetor.huibrain2.TestServer
import com.zaltetor.huibrain2.TestServer.stub
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** Sign-in jobs through AuthApi/AuthGate against the stand-in server. */
class AuthApiTest {
    /**
     * This is a getter, so each use reads TestServer.secrets afresh.
     */
    private val box get() = TestServer.secrets

    /**
     * The nanosecond clock gives each call a new address, so registrations do not collide.
     */
    private fun email() = "u${System.nanoTime()}@example.com"

    @Test
    fun `register by code, then log in by email`() = runBlocking<Unit> {
        val email = email()
        assertIs<AuthResult.Ok>(AuthApi.register(box, email))
        // A malformed code is refused before the real one is tried.
        assertIs<AuthResult.Refused>(AuthApi.verify(box, email, "000000x", "secret-1"))
        assertIs<AuthResult.Ok>(AuthApi.verify(box, email, stub.lastCode(email)!!, "secret-1"))
        // A wrong password is a refusal with a message, not an expired session.
        val wrong = AuthApi.login(box, email, "nope")
        assertIs<AuthResult.Refused>(wrong)
        assertTrue(AuthApi.userMessage(wrong).isNotBlank())
        assertIs<AuthResult.Ok>(AuthApi.login(box, email, "secret-1"))
        // A successful login stores the email as the account.
        assertEquals(email, box.accountEmail)
    }

    @Test
    fun `SMS login stores the phone as the account`() = runBlocking<Unit> {
        // The SMS code goes to the number and becomes available through lastCode. The number then
        // becomes the account, and the new session can read the balance.
        assertIs<AuthResult.Ok>(AuthApi.smsSend(box, "13800138000"))
        assertIs<AuthResult.Ok>(AuthApi.smsLogin(box, "13800138000", stub.lastCode("13800138000")!!))
        assertEquals("13800138000", box.accountEmail)
        assertIs<AuthResult.Ok>(PayApi.balance(box))
    }

    @Test
    fun `forgot password, reset by code, log in with the new one`() = runBlocking<Unit> {
        val email = email()
        // register creates the account; the password it returns is not needed here.
        TestServer.register(email)
        assertIs<AuthResult.Ok>(AuthApi.passwordForgot(box, email))
        assertIs<AuthResult.Ok>(AuthApi.passwordReset(box, email, stub.lastCode(email)!!, "new-secret"))
        assertIs<AuthResult.Ok>(AuthApi.login(box, email, "new-secret"))
    }

    @Test
    fun `a 401 refreshes the token pair once and retries`() = runBlocking<Unit> {
        val before = box.accessToken
        // After expiry the next call gets a 401. The balance must still come back, now under a new
        // access token.
        stub.expireAccessTokens()
        assertIs<AuthResult.Ok>(PayApi.balance(box))
        assertNotEquals(before, box.accessToken)
    }

    @Test
    fun `a failed refresh ends the session and tells the program`() = runBlocking<Unit> {
        var expired = false
        // The hook is reset in finally so it cannot fire in other tests.
        AuthGate.onSessionExpired = { expired = true }
        try {
            val b = box
            // Tokens the server does not know make both the call and the refresh fail.
            b.setAuthTokens("gone", "gone-too")
            assertEquals(AuthResult.SessionExpired, PayApi.balance(b))
            assertTrue(expired)
            assertFalse(b.hasSession())
        } finally {
            AuthGate.onSessionExpired = null
        }
    }

    @Test
    fun `logout revokes the refresh token`() = runBlocking<Unit> {
        assertIs<AuthResult.Ok>(AuthApi.logout(box))
        // After logout the old refresh token no longer refreshes.
        assertEquals(AuthResult.SessionExpired, AuthApi.refresh(box))
        box.clearAuthTokens()
    }

    @Test
    fun `delete account by code, and by password`() = runBlocking<Unit> {
        // Runs the same flow twice, deleting once by a code and once by password, each time with a
        // new account.
        for (byCode in listOf(true, false)) {
            val email = email()
            val password = TestServer.register(email)
            assertIs<AuthResult.Ok>(AuthApi.login(box, email, password))
            val result = if (byCode) {
                assertIs<AuthResult.Ok>(AuthApi.deleteCode(box))
                AuthApi.deleteAccountByCode(box, stub.lastCode(email)!!)
            } else AuthApi.deleteAccount(box, password)
            assertIs<AuthResult.Ok>(result)
            // A deleted account can no longer log in.
            assertIs<AuthResult.Refused>(AuthApi.login(box, email, password))
            box.clearAuthTokens()
        }
    }

    @Test
    fun `app-lock code and verify`() = runBlocking<Unit> {
        // Uses the account the shared store already holds; if there is none, the !! fails.
        val account = box.accountEmail!!
        assertIs<AuthResult.Ok>(AuthApi.applockCode(box))
        val code = stub.lastCode(account)!!
        // Prefixing the code makes it wrong.
        assertIs<AuthResult.Refused>(AuthApi.applockVerifyCode(box, "x$code"))
        assertIs<AuthResult.Ok>(AuthApi.applockVerifyCode(box, code))
    }
}
