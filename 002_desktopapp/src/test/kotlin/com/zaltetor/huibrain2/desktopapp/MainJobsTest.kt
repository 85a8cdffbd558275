/*
 * Drives account and chat jobs through a real AppGraph and database against StubServer. The
 * companion starts StubServer and sets huibrain.server to its url when it is initialised, before
 * any test body runs. All tests share one secrets box. signedInGraph registers an address,
 * verifies it with the code StubServer recorded, and logs in before building the graph. StubServer
 * keeps its accounts for the whole JVM and refuses to register an address twice, so each test
 * signs up with its own address.
 */
package com.zaltetor.huibrain2.desktopapp

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.zaltetor.huibrain2.data.AppDatabase
import com.zaltetor.huibrain2.data.openDesktop
import com.zaltetor.huibrain2.desktop.DesktopPaths
import com.zaltetor.huibrain2.desktopapp.ui.changePasswordSendCode
import com.zaltetor.huibrain2.desktopapp.ui.changePasswordSubmit
import com.zaltetor.huibrain2.desktopapp.ui.deleteAccountSubmit
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.security.DesktopSecretBox
import com.zaltetor.huibrain2.stubs.StubServer
import com.zaltetor.huibrain2.ui.AuthTexts
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The main window's account and chat jobs through the program's own graph, against the stand-in server. */
class MainJobsTest {
    // One stand-in and one secret box for the JVM: AuthGate keeps the first box it is handed.
    private companion object {
        val stub = StubServer.start().also { System.setProperty("huibrain.server", it.url) }
        val paths = DesktopPaths(Files.createTempDirectory("hb-main").toFile())
        val secrets = DesktopSecretBox(paths.secretsFile)
    }

    private suspend fun signedInGraph(mail: String): AppGraph {
        AuthApi.register(secrets, mail)
        // StubServer.lastCode returns the code it last sent to that address, so the test can read
        // it back.
        AuthApi.verify(secrets, mail, stub.lastCode(mail)!!, "first-pass")
        assertIs<AuthResult.Ok>(AuthApi.login(secrets, mail, "first-pass"))
        return AppGraph(paths, AppDatabase.openDesktop(paths.dbFile), secrets, paths.root, paths.root.resolve("projects"))
    }

    @Test
    fun replyCarriesTheChartItDrew() = runBlocking {
        val g = signedInGraph("eve@example.com")
        withContext(Dispatchers.Main) {
            g.start()
            // StubModel turns a line starting with /tool into a tool call for that round. Only
            // after the tool result comes back does it send a text reply.
            g.engine.sendMessage("/tool render_chart {\"type\":\"column\",\"title\":\"销量\",\"items\":[{\"label\":\"1月\",\"value\":3}]}")
        }
        // Polls every 50 ms, for up to 30 s, until some reply that is not from the user carries a
        // chart spec.
        withTimeout(30_000) { while (g.messages.value.none { !it.isUser && it.chartSpecJson.isNotEmpty() }) delay(50) }
        g.close()
    }

    @Test
    fun changePasswordThenDeleteAccount() = runBlocking {
        val mail = "dora@example.com"
        val g = signedInGraph(mail)
        val email = mutableStateOf(mail)
        val busy = mutableStateOf(false)
        val notice = mutableStateOf("")
        val countdown = mutableIntStateOf(0)
        val code = mutableStateOf("")
        val pwd = mutableStateOf("second-pass")
        val confirm = mutableStateOf("second-typo")
        var done = false
        var lost = false

        // coroutineScope returns only after every job launched inside it has finished, so the
        // countdown can be checked straight away.
        coroutineScope { changePasswordSendCode(this, busy, countdown, email, notice, g) }
        assertEquals(60, countdown.intValue)
        code.value = stub.lastCode(mail)!!
        // Two different entries are refused before any request.
        changePasswordSubmit(this, email, notice, pwd, confirm, busy, { done = true }, g, { lost = true }, code)
        assertEquals(AuthTexts.MSG_PASSWORD_MISMATCH, notice.value)
        confirm.value = "second-pass"
        coroutineScope { changePasswordSubmit(this, email, notice, pwd, confirm, busy, { done = true }, g, { lost = true }, code) }
        // If this fails, the notice text is shown as the failure message. The session must survive
        // the password change.
        assertTrue(done && !lost && secrets.hasSession(), notice.value)

        var deleted = false
        // The old password no longer confirms the owner, so deletion is refused with a notice.
        coroutineScope { deleteAccountSubmit(this, busy, { deleted = true }, g, mutableStateOf("first-pass"), notice) }
        assertFalse(deleted)
        assertTrue(notice.value.isNotEmpty())
        coroutineScope { deleteAccountSubmit(this, busy, { deleted = true }, g, mutableStateOf("second-pass"), notice) }
        assertTrue(deleted)
        // Once the account is removed, StubServer refuses logins for it.
        assertIs<AuthResult.Refused>(AuthApi.login(secrets, mail, "second-pass"))
        g.close()
    }
}
