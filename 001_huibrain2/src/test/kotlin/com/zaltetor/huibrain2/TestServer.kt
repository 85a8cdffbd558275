package com.zaltetor.huibrain2

import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.model.impl.ModelGatewayImpl
import com.zaltetor.huibrain2.security.DesktopSecretBox
import com.zaltetor.huibrain2.stubs.StubServer
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.util.UUID

/**
 * Shared test fixture: the stand-in server (stubs/), started once per test JVM on a free 127.0.0.1
 * port, with `huibrain.server` pointing the program at it.
 *
 * - [stub]: the server itself (`lastCode(target)`, `markPaid(no)`, `expireAccessTokens()`).
 * - [secrets]: the JVM's one [DesktopSecretBox] (AuthGate binds the first box it sees), in a temp
 *   dir, logged in through the program's own [AuthApi]; after a test logs out, the next read signs
 *   a fresh account in.
 * - [gateway]: `ModelGatewayImpl.createDefault(secrets)`; use it for every model call in tests.
 * - [register]: registers a new email account by its code, returns the password.
 */
object TestServer {
    val stub: StubServer = StubServer.start().also { System.setProperty("huibrain.server", it.url) }

    private val box = DesktopSecretBox(Files.createTempDirectory("huibrain-test").resolve("secrets.bin").toFile())

    val secrets: DesktopSecretBox
        get() = box.also {
            if (!it.hasSession()) runBlocking {
                val email = "t${UUID.randomUUID().toString().take(8)}@example.com"
                check(AuthApi.login(it, email, register(email)) is AuthResult.Ok)
            }
        }

    private val gate by lazy { ModelGatewayImpl.createDefault(box) }
    val gateway: ModelGatewayImpl get() = secrets.let { gate }

    suspend fun register(email: String): String {
        check(AuthApi.register(box, email) is AuthResult.Ok)
        val password = "pw-" + email.hashCode()
        check(AuthApi.verify(box, email, stub.lastCode(email)!!, password) is AuthResult.Ok)
        return password
    }
}
