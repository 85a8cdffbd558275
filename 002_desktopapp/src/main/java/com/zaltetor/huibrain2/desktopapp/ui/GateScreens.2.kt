package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.security.DesktopSecretBox
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private enum class Tab { PHONE, EMAIL }
private enum class Step { LOGIN, REGISTER, FORGOT }

/** 统一登录页：手机号 / 邮箱 + 密码 切换 +「找回密码」。 */
@Composable
fun AuthScreen(
    secrets: DesktopSecretBox,
    startWithEmail: Boolean = true,
    onLoggedIn: () -> Unit,
) {
    var step by remember { mutableStateOf(Step.LOGIN) }
    var tab by remember { mutableStateOf(if (startWithEmail) Tab.EMAIL else Tab.PHONE) }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // 验证码倒计时（秒）。
    var countdown by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed on whether the countdown is running, so the loop restarts only when it goes from 0 to
    // positive. Setting 60 starts about 60 one-second ticks, and the loop stops at 0.
    LaunchedEffect(countdown > 0) { while (countdown > 0) { delay(1000); countdown-- } }

    // The phone form appears only on the login step. Register and forgot always show the email
    // form, even if the phone tab was picked last.
    val phoneTab = step == Step.LOGIN && tab == Tab.PHONE

    // 切换步骤时清空密码与验证码。
    fun go(target: Step) { step = target; pwd = ""; confirm = ""; code = "" }

    // 按当前 Tab 决定发码目标：手机号或邮箱。
    fun sendCode() {
        scope.launch {
            // This check runs inside the coroutine, so repeated taps while sending or counting
            // down do nothing.
            if (busy || countdown > 0) return@launch
            busy = true; notice = null
            runCatching {
                // Register sends 12 and every other case sends 26. The phone path is reached only
                // while logging in.
                if (phoneTab) Gateways.phoneCode(secrets, phone.trim(), 26)
                else Gateways.sendEmailCode(secrets, email.trim(), if (step == Step.REGISTER) 12 else 26)
            }.onSuccess {
                notice = if (phoneTab) "验证码已发送，请注意查收。" else "验证码已发送到 ${email.trim()}。"
                // Starting the countdown changes the effect key above, which begins the ticking.
                countdown = 60
            }.onFailure { notice = it.message ?: "发送失败" }
            busy = false
        }
    }

    // Phone codes are already limited to 6 digits as they are typed. Email codes are not filtered,
    // so only their trimmed length is checked here.
    val canSubmit = !busy && when (step) {
        // 登录：手机号+6 位短信验证码；或邮箱+密码。
        Step.LOGIN -> if (phoneTab) phone.trim().isNotEmpty() && code.trim().length == 6
                      else email.trim().isNotEmpty() && pwd.isNotEmpty()
        Step.REGISTER, Step.FORGOT ->
            email.trim().isNotEmpty() && pwd.length >= 8 && confirm.isNotEmpty() && code.trim().length == 6
    }

    fun submit() = scope.launch {
        busy = true; notice = null
        val result = when (step) {
            Step.LOGIN -> if (phoneTab) runCatching { Gateways.loginPhone(secrets, phone.trim(), code.trim()) }
            else runCatching { Gateways.loginEmail(secrets, email.trim(), pwd) }
            Step.REGISTER -> runCatching {
                // Checked inside runCatching, so a mismatch becomes the notice and no request is
                // sent.
                if (pwd != confirm) error("两次输入的密码不一致。")                // 客户端预检两次输入的密码
                Gateways.register(secrets, email.trim(), pwd, code.trim())
            }
            Step.FORGOT -> runCatching {
                if (pwd != confirm) error("两次输入的密码不一致。")
                Gateways.resetPassword(secrets, email.trim(), pwd, code.trim())
            }
        }
        // A successful register or reset also counts as logged in.
        result.onSuccess { onLoggedIn() }.onFailure { notice = it.message ?: "操作失败" }
        busy = false
    }

    // 布局：品牌 Logo → 标语 → 呼吸脑 → 词条 / 表单 / 提交按钮 → 文字链接。
    val tx1 = hex("#E8EEF5"); val tx3 = hex("#7A8BA0")
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(hex("#0D1B2A"), hex("#08131F")))), contentAlignment = Alignment.Center) {
        Column(Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // 品牌 Logo + 标语
            Image(resourceImage("img_brand_huibrain.png"), contentDescription = "huibrain", modifier = Modifier.height(44.dp))
            HbText("您的专属 AI 伙伴", 14.sp, color = tx3)
            // 大呼吸脑
            BreathingBrain(Modifier.size(150.dp))
            // 登录词条区（词条化 Tab 切换；注册/找回密码为词条标题）
            when (step) {
                // Changing tabs clears the code, since SMS and email codes are separate.
                Step.LOGIN -> LoginTabs(tab, tx1, tx3) { tab = it; code = "" }
                Step.REGISTER -> HbText("注册", 20.sp, color = tx1, fontWeight = FontWeight.Bold)
                Step.FORGOT -> HbText("找回密码", 20.sp, color = tx1, fontWeight = FontWeight.Bold)
            }
            // 表单：Tab 1 手机号+验证码；Tab 2 邮箱+密码（注册/找回另含邮箱验证码）。
            if (phoneTab) {
                // Only digits are kept, up to 11 of them.
                LoginField(phone, { phone = it.filter(Char::isDigit).take(11) }, "手机号")
                CodeRow(code, { code = it.filter(Char::isDigit).take(6) }, "短信验证码", countdown, busy) { sendCode() }
            } else {
                LoginField(email, { email = it }, "邮箱")
                LoginField(pwd, { pwd = it }, if (step == Step.LOGIN) "请输入密码" else "设置密码（至少 8 位）", secret = true)
                if (step != Step.LOGIN) {
                    LoginField(confirm, { confirm = it }, "再输一遍密码", secret = true)
                    CodeRow(code, { code = it }, "邮箱收到的 6 位验证码", countdown, busy) { sendCode() }
                }
            }
            // 实心提交按钮
            Box(
                Modifier.fillMaxWidth().height(52.dp).alpha(if (canSubmit) 1f else 0.45f)
                    .background(hex("#F5A623"), RoundedCornerShape(12.dp))
                    .clickable(enabled = canSubmit) { submit() },
                contentAlignment = Alignment.Center,
            ) {
                HbText(
                    when (step) { Step.LOGIN -> "登录"; Step.REGISTER -> "注册"; Step.FORGOT -> "重设密码" },
                    17.sp, color = hex("#0D1B2A"), fontWeight = FontWeight.Bold,
                )
            }
            if (phoneTab) HbText("未注册的手机号验证后将自动注册。", 13.sp, color = tx3)
            else if (step == Step.LOGIN) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HbLink("忘记密码？") { go(Step.FORGOT) }
                    HbText("｜", 13.sp, color = tx3)
                    HbLink("还没有账号？立即注册") { go(Step.REGISTER) }
                }
            } else HbLink("取消") { go(Step.LOGIN) }
        }
    }
    // 提示条，关闭后清空。
    notice?.let { HbNotice(it) { notice = null } }
}
