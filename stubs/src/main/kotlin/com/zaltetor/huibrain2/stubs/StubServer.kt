// Stand-in for the program's own server (sign-in, pay, support letters, hosted model), which can't
// be reached here. It keeps codes and letters in memory, and accounts, tokens and orders in memory or,
// given a state file, in that file too (loaded at start, written on each change); it prints every
// code it "sends" on its console. Pay is a billing stand-in: orders stay unpaid unless the caller's
// own Kotlin code calls markPaid.
package com.zaltetor.huibrain2.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.random.Random

/** `java … StubServer [port [state file]]`: serves on 127.0.0.1 (port 8787 unless given) until killed. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toInt() ?: 8787, args.getOrNull(1)?.let(::File))
    println("stand-in server at ${server.url}")
    Thread.currentThread().join()
}

class StubServer private constructor(private val http: HttpServer, private val stateFile: File?) {

    /** Base address to give the program as `-Dhuibrain.server`. */
    val url: String = "http://127.0.0.1:${http.address.port}"

    private class Account(var password: String?)
    private class Order(val account: String, val fen: Int, var paid: Boolean = false)

    private val accounts = HashMap<String, Account>()
    private val codes = HashMap<String, String>()
    private val access = ConcurrentHashMap<String, String>()
    private val refresh = HashMap<String, String>()
    private val orders = HashMap<String, Order>()
    private val letters = ArrayList<Triple<String, LocalDate, JSONObject>>()
    private val model = StubModel()
    /** The state last written to the state file. */
    private var saved: String? = null

    /** The code last sent to an email or phone, as its owner would read it off the console. */
    @Synchronized fun lastCode(target: String): String? = codes[target]

    /** Billing stand-in: only a caller's own call marks an order paid. */
    @Synchronized fun markPaid(outTradeNo: String) {
        orders.getValue(outTradeNo).paid = true
    }

    /** Every access token stops being valid (as when they time out); refresh tokens stay. */
    fun expireAccessTokens() = access.clear()

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val call = StubCall(ex)
        try {
            val path = ex.requestURI.path
            if (path in TOKEN_FREE) return synchronized(this) { auth(call, path, "").also { save() } }
            val account = call.bearer?.let { access[it] } ?: return call.send(401, JSONObject().put("message", "登录已过期"))
            when {
                path.startsWith("/hosted/") -> model.handle(call, path.removePrefix("/hosted/"))
                else -> synchronized(this) {
                    when {
                        path.startsWith("/auth/") -> auth(call, path, account)
                        path.startsWith("/pay/") -> pay(call, path, account)
                        path == "/support/letter" -> letter(call, account)
                        else -> call.send(404, JSONObject().put("message", "没有这个接口"))
                    }
                    save()
                }
            }
        } catch (e: Exception) {
            System.err.println("stand-in: ${ex.requestURI.path} failed: $e")
            runCatching { call.send(500, JSONObject().put("message", "替身服务出错")) }
        } finally {
            ex.close()
        }
    }

    private fun auth(c: StubCall, path: String, account: String) {
        val email = c.body.optString("email")
        val phone = c.body.optString("phone")
        when (path.removePrefix("/auth")) {
            "/register" -> if (email in accounts) c.refuse("这个邮箱已经注册过了，请直接登录") else sendCode(c, email)
            "/verify" -> if (!takeCode(email, c.body.optString("code"))) c.refuse("验证码不对") else {
                accounts[email] = Account(c.body.optString("password"))
                c.ok("注册成功，请登录")
            }
            "/login" -> if (accounts[email]?.password != c.body.optString("password") || email.isBlank()) {
                c.refuse("邮箱或密码不对")
            } else tokens(c, email)
            "/sms/send" -> sendCode(c, phone)
            "/sms/login" -> if (!takeCode(phone, c.body.optString("code"))) c.refuse("验证码不对") else {
                accounts.getOrPut(phone) { Account(null) }
                tokens(c, phone)
            }
            "/refresh" -> refresh.remove(c.body.optString("refresh_token"))
                ?.let { tokens(c, it) } ?: c.send(401, JSONObject().put("message", "登录已过期"))
            "/logout" -> {
                refresh.remove(c.body.optString("refresh_token"))
                access.remove(c.bearer)
                c.ok("已退出登录")
            }
            "/password/forgot" -> if (email !in accounts) c.refuse("这个邮箱还没有注册") else sendCode(c, email)
            "/password/reset" -> if (email !in accounts || !takeCode(email, c.body.optString("code"))) c.refuse("验证码不对") else {
                accounts.getValue(email).password = c.body.optString("password")
                c.ok("密码已重设，请登录")
            }
            "/delete/code", "/applock/code" -> sendCode(c, account)
            "/delete" -> if (!confirms(c, account)) c.refuse("密码或验证码不对") else {
                accounts.remove(account)
                access.values.removeIf { it == account }
                refresh.values.removeIf { it == account }
                c.ok("账号已注销")
            }
            "/applock/verify" -> if (confirms(c, account)) c.ok("") else c.refuse("密码或验证码不对")
            else -> c.send(404, JSONObject().put("message", "没有这个接口"))
        }
    }

    /** A request that proves the account's owner: its password, or the code last sent to it. */
    private fun confirms(c: StubCall, account: String): Boolean =
        if (c.body.has("password")) accounts[account]?.password == c.body.optString("password")
        else takeCode(account, c.body.optString("code"))

    private fun sendCode(c: StubCall, target: String) {
        if (target.isBlank()) return c.refuse("请填写邮箱或手机号")
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[target] = code
        println("stand-in: code for $target is $code")
        c.ok("验证码已发送")
    }

    private fun takeCode(target: String, code: String): Boolean =
        code.isNotBlank() && codes[target] == code && codes.remove(target) != null

    private fun tokens(c: StubCall, account: String) {
        val a = UUID.randomUUID().toString()
        val r = UUID.randomUUID().toString()
        access[a] = account
        refresh[r] = account
        c.ok("", JSONObject().put("access_token", a).put("refresh_token", r).put("token_type", "Bearer"))
    }

    /** Writes accounts, tokens and orders to the state file when they changed. */
    private fun save() {
        val file = stateFile ?: return
        val state = JSONObject()
            .put("accounts", JSONObject().apply { accounts.forEach { (k, v) -> put(k, v.password ?: JSONObject.NULL) } })
            .put("access", JSONObject(access))
            .put("refresh", JSONObject(refresh))
            .put("orders", JSONObject().apply {
                orders.forEach { (no, o) -> put(no, JSONObject().put("account", o.account).put("fen", o.fen).put("paid", o.paid)) }
            }).toString()
        if (state != saved) file.writeText(state).also { saved = state }
    }

    private fun load(file: File) {
        if (!file.isFile) return
        val state = JSONObject(file.readText())
        state.getJSONObject("accounts").let { a -> a.keySet().forEach { accounts[it] = Account(if (a.isNull(it)) null else a.getString(it)) } }
        state.getJSONObject("access").toMap().forEach { (k, v) -> access[k] = v as String }
        state.getJSONObject("refresh").toMap().forEach { (k, v) -> refresh[k] = v as String }
        state.getJSONObject("orders").let { o ->
            o.keySet().forEach { no -> o.getJSONObject(no).let { orders[no] = Order(it.getString("account"), it.getInt("fen"), it.getBoolean("paid")) } }
        }
    }

    private fun pay(c: StubCall, path: String, account: String) {
        val balance = orders.values.filter { it.account == account && it.paid }.sumOf { it.fen } / 100.0
        when (path) {
            "/pay/create" -> {
                val fen = c.body.optInt("amount_fen", 0)
                if (fen !in 500..100_000) return c.send(422, JSONObject().put("message", "金额要在 5 到 1000 元之间"))
                val no = "HB" + System.currentTimeMillis() + orders.size
                orders[no] = Order(account, fen)
                c.ok("", JSONObject().put("code_url", "$url/pay/qr/$no").put("out_trade_no", no).put("pay_mode", "qr"))
            }
            "/pay/status" -> {
                val order = orders[c.query("out_trade_no")]?.takeIf { it.account == account }
                    ?: return c.send(404, JSONObject().put("message", "没有这笔订单"))
                c.ok("", JSONObject().put("status", if (order.paid) "PAID" else "NOTPAY").put("balance_yuan", balance))
            }
            "/pay/balance" -> c.ok("", JSONObject().put("total_yuan", balance).put("balance_yuan", balance))
            else -> c.send(404, JSONObject().put("message", "没有这个接口"))
        }
    }

    private fun letter(c: StubCall, account: String) {
        val email = c.body.optString("contact_email")
        if (!EMAIL.matches(email)) return c.send(422, JSONObject().put("message", "邮箱格式不对"))
        val today = LocalDate.now()
        if (letters.count { it.first == account && it.second == today } >= 3) {
            return c.send(429, JSONObject().put("message", "每天最多三封"))
        }
        letters += Triple(account, today, c.body)
        println("stand-in: letter from $account <$email>: ${c.body.optString("subject")}")
        c.ok("")
    }

    companion object {
        private val TOKEN_FREE = setOf("register", "verify", "login", "refresh", "password/forgot",
            "password/reset", "sms/send", "sms/login").map { "/auth/$it" }.toSet()
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        /** Starts serving on 127.0.0.1:[port]; port 0 takes a free one (see [url]). With a [stateFile],
         *  accounts, tokens and orders are read from it and kept in it. */
        fun start(port: Int = 0, stateFile: File? = null): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = StubServer(http, stateFile)
            stateFile?.let(server::load)
            http.createContext("/") { server.handle(it) }
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
            http.start()
            return server
        }
    }
}

/** One request: its JSON body, query and Bearer token, and the envelope replies `{ok, message, data}`. */
internal class StubCall(val ex: HttpExchange) {
    val body: JSONObject by lazy {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }
    val bearer: String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    fun query(name: String): String? = ex.requestURI.rawQuery?.split('&')
        ?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == name }
        ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }

    fun ok(message: String, data: JSONObject? = null) =
        send(200, JSONObject().put("ok", true).put("message", message).put("data", data ?: JSONObject()))

    /** A refusal the program shows as is: 400 with a message, never 401. */
    fun refuse(message: String) = send(400, JSONObject().put("ok", false).put("message", message))

    fun send(code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
