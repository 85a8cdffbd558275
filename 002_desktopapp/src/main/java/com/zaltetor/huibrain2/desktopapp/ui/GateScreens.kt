/*
 * Draws the desktop gate screens: a terms consent card, a sign-in screen and a prompt for when
 * another account's data is on this computer. The consent card builds its text with clickable
 * marks that open a full document over the card. The sign-in screen keeps each input as a Compose
 * state object and hands those objects to top-level submit and sendCode functions. Those functions
 * check the input, then send the AuthApi call through runAuth, which switches busy on and off and
 * reports the outcome as a notice. A code sent successfully starts a countdown that the screen
 * itself ticks down once a second.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.security.DesktopSecretBox
import com.zaltetor.huibrain2.ui.AuthRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Parses "#RRGGBB" (leading '#' optional) into a colour with the given alpha.
fun hex(s: String, alpha: Float = 1f): Color {
    // Only the low 24 bits count, read as red, green and blue bytes; higher hex digits are masked
    // away. Input that is not hex makes toLong throw NumberFormatException. Example: "#2F6FB3"
    // gives v = 0x2F6FB3, so red 47, green 111 and blue 179.
    val v = s.removePrefix("#").toLong(16)
    // Alpha is scaled to 0–255 and truncated. For example, 0.45f gives 114.75, which becomes 114,
    // and the default 1f gives 255.
    return Color(
        ((v shr 16) and 0xFF).toInt(), ((v shr 8) and 0xFF).toInt(),
        (v and 0xFF).toInt(), (alpha * 255).toInt(),
    )
}

/**
 * Shows the consent card with two link marks in its body and reports the user's choice through
 * onAgree or onDisagree. Clicking a mark opens the matching document on top of the card.
 */
@Composable
fun ConsentScreen(onAgree: () -> Unit, onDisagree: () -> Unit) {
    // Holds the title and body of the document being shown. Null means no document overlay is
    // drawn.
    var doc by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Built once for the life of this composition. The link listeners inside capture the doc
    // state, so a click writes to it and not to a copy.
    val body = remember {
        buildAnnotatedString {
            // Both mark strings below must appear literally in this text, or the link for that
            // mark is silently dropped.
            val text = "欢迎使用慧脑智能体！使用前请您仔细阅读《用户协议》和《隐私政策》。" +
                "点击“同意”即表示您已阅读并同意上述内容。"
            val u = "《用户协议》"; val p = "《隐私政策》"
            // Finds where each mark starts and drops any mark not found. It then sorts by position
            // so the loop below always moves forward through the text.
            val marks = listOf(u to Pair("用户协议", USER_AGREEMENT),
                               p to Pair("隐私政策", PRIVACY_POLICY))
                .mapNotNull { (mark, target) ->
                    val s = text.indexOf(mark); if (s >= 0) Triple(s, mark, target) else null
                }.sortedBy { it.first }
            // Tracks the end of the last appended link. Plain text is copied from here up to the
            // next mark.
            var at = 0
            for ((s, mark, target) in marks) {
                // Copies the plain text between the previous link, or the start, and this mark.
                append(text.substring(at, s))
                // The tag is the mark text itself. Clicking sets doc to the (title, body) pair,
                // which makes HbDocument appear below.
                withLink(LinkAnnotation.Clickable(mark,
                    linkInteractionListener = { doc = target },
                    styles = TextLinkStyles(SpanStyle(color = hex("#2F6FB3"))))
                ) { append(mark) }
                // Skips past the mark so it is not also appended as plain text.
                at = s + mark.length
            }
            // Appends the text after the last link. If no mark was found, this is the whole text
            // unchanged.
            append(text.substring(at))
        }
    }
    // Full-window dark gradient with the card centred in it.
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(hex("#0D1B2A"), hex("#08131F")))),
        contentAlignment = Alignment.Center,
    ) {
        // Fixed 520 dp wide white card. Body and buttons are separated by 26 dp.
        Column(
            Modifier.width(520.dp)
                .background(Color.White, RoundedCornerShape(12.dp))
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(26.dp),
        ) {
            // BasicText with an AnnotatedString is what makes the LinkAnnotation spans clickable
            // here.
            BasicText(
                body, style = TextStyle(
                    color = HbColors.text, fontSize = 17.sp, lineHeight = 28.sp),
            )
            // Right-aligns the buttons, with the secondary choice placed before the primary one.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                HbButton("不同意", onClick = onDisagree, primary = false)
                Spacer(Modifier.width(14.dp))
                HbButton("同意", onClick = onAgree)
            }
        }
    }
    // Drawn after the Box so the document sits above the card. Closing it resets doc to null.
    doc?.let { HbDocument(it.first, it.second, onClose = { doc = null }) }
}

// 用户协议正文
private const val USER_AGREEMENT = "本页内容与官网公示版本一致；如有更新，以官网 https://www.portal.example/ 公示为准。\n\n---\n\n**主体名称**：示例信息服务中心\n\n**客服邮箱**：service@portal.example\n\n**官网地址**：https://www.portal.example/\n\n**页面更新时间**：2026 年 10 月 1 日\n\n**一、服务内容**\n\n慧脑智能体为用户提供智能对话、文档理解、PPT 生成、记忆与知识库、图像理解及相关辅助功能。用户应在法律法规和本协议允许的范围内使用服务。\n\n**二、账号与使用**\n\n1. 用户应提供真实、有效的注册信息，并妥善保管登录凭证。\n\n2. 用户不得利用本服务生成、传播违法违规信息，不得侵犯他人知识产权、隐私权或其他合法权益。\n\n3. 用户不得对服务进行逆向工程、恶意攻击、绕过限额或从事影响服务稳定运行的行为。\n\n4. 用户上传或投喂的材料，应确保其拥有合法使用权。\n\n**三、付费与额度**\n\n1. 部分 AI 能力按实际消耗扣除额度。不同能力的计费标准可能不同，以应用内展示为准。\n\n2. 充值额度仅可用于本应用内服务消耗，不兑换现金。\n\n3. 除法律法规另有规定外，已充值额度不支持退款。\n\n4. 固定充值档位可能包含赠送额度；任意金额充值按实际支付金额等额入账，是否赠送以应用内展示为准。\n\n**四、服务边界**\n\n本服务由人工智能模型生成内容，结果可能存在不准确、不完整或不适用的情形。涉及医疗、法律、财务、投资等重要事项时，请用户自行核实并咨询专业人士。\n\n**五、第三方服务**\n\n为提供完整功能，本应用会接入模型、搜索、图像、支付等第三方服务。第三方服务的可用性、规则和费用可能发生调整，我们会尽力保持服务稳定，但不对第三方原因造成的暂时不可用承担责任。\n\n**六、协议变更与联系方式**\n\n我们可能根据产品调整和法律法规要求更新本协议，并在本页面公示。继续使用服务即表示接受更新后的协议。如不同意更新内容，请停止使用并通过本页联系方式与我们联系。"

// 隐私政策正文
private const val PRIVACY_POLICY = "本页内容与官网公示版本一致；如有更新，以官网 https://www.portal.example/ 公示为准。\n\n---\n\n**主体名称**：示例信息服务中心\n\n**客服邮箱**：service@portal.example\n\n**官网地址**：https://www.portal.example/\n\n**页面更新时间**：2026 年 10 月 5 日\n\n**一、我们收集的信息**\n\n**1. 账号信息**：邮箱或手机号、登录状态及账号相关记录。\n\n**2. 设备信息**：为识别免费额度和保障账号安全而使用的设备编号。\n\n**3. 使用信息**：功能调用、额度消耗、充值订单和必要的故障排查记录。\n\n**4. 安全记录**：登录、验证码、注销及找回解锁密码时的尝试记录（时间、成败、网络地址、设备编号），用于防止他人反复试探用户的账号。\n\n**5. 用户内容**：用户输入的文字、上传的文档、图片及生成结果；在电脑上，还包括小慧读取的项目文件。\n\n**6. 用户来信**：您让小慧代写、并在确认框里亲自点发送的信（问题咨询、故障反馈或意见建议），会经我们的服务器转发到客服邮箱 service@portal.example，内容为信的正文、您填写的回复邮箱、设备类型和软件版本。服务器不保存信的内容；这封信只用于答复您、处理您反映的问题和改进产品，在客服邮箱中于处理完毕后保存不超过一年。\n\n**二、信息使用**\n\n1. 用于完成对话、识图、搜索、文档解析、PPT 生成、记忆与知识库等用户主动发起的功能。\n\n2. 用于账号登录、额度扣减、充值到账、异常排查和服务安全保障。\n\n3. 用于改进产品体验，但不会将用户聊天正文用于与本服务无关的公开展示。\n\n**三、本地与服务器存储**\n\n聊天记录、记忆、知识库，以及生成的图片和文件，都保存在用户自己的手机或电脑上，我们的服务器不保存，也没有云端备份。手机与电脑之间不经服务器同步，资料只能通过用户自己导出的备份文件搬移；备份文件未加密，请妥善保管。为完成账号、托管转发、额度和支付等功能，服务器会处理必要的账号、设备、调用量、费用、订单和安全记录信息。除为完成当次请求所必需外，服务器不将聊天正文写入业务数据库或运行日志。\n\n**四、电脑上的项目文件夹**\n\n电脑版会在“文档”下建立“小慧项目”文件夹，其中每个文件夹就是一个项目。用户进入某个项目后，小慧可以查看、读取该项目文件夹里的文件，把做好的文件存进去，并按用户要求在其中移动文件、修改文件名；小慧不会删除其中的文件，也不会自行读写电脑上的其他文件夹。纯聊天时，小慧不会主动查看项目文件夹；只有在用户明确要求、或完成用户交给的任务需要时，才会查看相关项目里的文件夹、文件及其内容。小慧查看到的文件名称等信息和读取的文件内容，与对话内容一样，会传输给大模型服务处理（见第五节）。\n\n**五、第三方服务**\n\n为实现以下功能，本应用会将完成对应功能所必需的信息传输给相应服务提供方：\n\n1. 对话：深度求索（DeepSeek）；\n\n2. 图像识别、向量处理、文生图：阿里云百炼（通义千问、通义万相）；\n\n3. 联网搜索、网页读取：月之暗面（Kimi）；\n\n4. 短信验证码：阿里云短信服务；邮件验证码：阿里云邮件推送；\n\n5. 充值支付：微信支付。\n\n我们会限制传输范围，并要求第三方按照其规则和安全标准处理信息。\n\n**六、设备编号**\n\n应用首次启动时会生成并安全保存一个设备编号，用于免费额度计算、设备层限频和安全保护。该编号不用于识别用户现实身份。\n\n**七、应用锁**\n\n应用锁由用户自行决定是否开启。开启后：\n\n1. 解锁密码只以不可还原的方式保存在本机，不上传服务器。\n\n2. 手机上的指纹等生物特征比对由手机系统完成，本应用不获取、不保存生物特征信息。\n\n3. 解锁密码连续输错 10 次，将清除这台设备上的小慧资料（电脑上连同“文档\\小慧项目”文件夹），且无法恢复。\n\n4. 忘记解锁密码时：邮箱账号凭登录密码重设，登录密码交服务器核对；手机号账号在电脑上凭短信验证码重设，在手机上只能清除这台手机上的小慧资料后重新登录。服务器只核对是否正确，并按第一节第 4 条留下尝试记录。\n\n**八、信息保存与删除**\n\n手机上的小慧资料会随应用卸载从手机删除。电脑上卸载小慧时，会询问是否一并删除小慧资料；“文档\\小慧项目”文件夹里的文件属于用户自己的文件，卸载时不删除。\n\n一台设备上的小慧资料归属在这台设备上登录的账号；换用另一个账号登录，须先清除这台设备上原有的小慧资料（电脑上连同“文档\\小慧项目”文件夹）。\n\n您可以在“账号管理”中注销账号：注销后，服务器将删除您的邮箱或手机号、登录凭证及相关尝试记录，您操作注销的这台设备上的聊天记录、记忆和知识库一并清空（电脑上“文档\\小慧项目”文件夹保留）；额度与订单等财务记录会按法律要求在必要期限内以无法识别您身份的方式保存。\n\n**九、设备权限**\n\n手机：联网；通知、前台服务（显示投喂等后台任务的进度）；安卓 9 及以下保存图片时的存储权限；指纹等生物识别（仅在开启指纹解锁时使用）。选图、选文件通过系统自带的选择器完成，本应用只获得用户选定的内容。\n\n电脑：读写“文档\\小慧项目”文件夹；读取用户选择、拖入或粘贴的文件；仅在用户复制或粘贴时使用剪贴板；为应用锁感知 Windows 的锁屏、睡眠、休眠和关机。\n\n**十、信息安全**\n\n我们采取访问控制、加密传输、最小化记录和安全存储等措施保护信息。任何互联网服务都无法承诺绝对安全，请用户妥善保管账号和设备。\n\n**十一、政策更新**\n\n我们可能根据产品功能和法律法规要求更新本政策，并在本页面公示。更新后继续使用服务，即表示接受更新后的政策。"

// Single-line input row with a hint; password fields get an eye icon that toggles visibility.
@Composable
fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    password: Boolean = false,
    focus: Modifier = Modifier,
) {
    // Kept per field instance, so each password field toggles its own visibility.
    var reveal by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Fixed 50 dp height with a translucent fill and a faint border. The modifier passed in sets
    // the width, which defaults to full width.
    Row(
        modifier = modifier
            .height(50.dp)
            .background(Color.White.copy(alpha = 0.06f), shape)
            .border(1.dp, hex("#7A8BA0", 0.45f), shape)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hint and the text field share one Box. The hint is composed first, so it sits
        // underneath, and it shows only while value is empty.
        Box(Modifier.weight(1f)) {
            if (value.isEmpty()) HbText(placeholder, 15.sp, color = hex("#7A8BA0"))
            // Masking applies only to password fields while reveal is off. It changes the display
            // only, so onValueChange still receives the plain text.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(color = hex("#E8EEF5"), fontSize = 15.sp),
                cursorBrush = SolidColor(hex("#4FC3F7")),
                visualTransformation = if (password && !reveal) PasswordVisualTransformation()
                                       else VisualTransformation.None,
                modifier = Modifier.fillMaxWidth().then(focus),
            )
        }
        // The eye icon appears only for password fields. Its tint is brighter while the text is
        // revealed.
        if (password) {
            Image(
                resourceVector("ic_eye.xml"), null, Modifier.padding(start = 8.dp).size(20.dp).clickable { reveal = !reveal },
                colorFilter = ColorFilter.tint(if (reveal) hex("#E8EEF5") else hex("#7A8BA0"))
            )
        }
    }
}

// Verification-code input with a "send code" button that is disabled while the countdown runs.
@Composable
private fun CodeRow(code: String, onCode: (String) -> Unit, hint: String, countdown: Int, busy: Boolean, onSend: () -> Unit) {
    // The code field takes all the width the send button does not use.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Input is forwarded as typed. Callers do their own filtering; the SMS row keeps digits
        // only, while the email row stores the text raw.
        LoginField(code, { onCode(it) }, hint, Modifier.weight(1f))
        Spacer(Modifier.width(10.dp))
        // Clickable only when the countdown is zero and no request is running. The button is
        // dimmed only by the countdown, not by busy.
        Box(
            Modifier.height(50.dp).border(1.dp, hex("#F5A623"), RoundedCornerShape(12.dp)).alpha(if (countdown > 0) 0.5f else 1f).clickable(enabled = countdown == 0 && !busy) { onSend() }.padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the seconds left during the countdown, for example "重新获取（42 秒）".
            HbText(if (countdown > 0) "重新获取（${countdown} 秒）" else "获取验证码", 15.sp, color = hex("#F5A623"))
        }
    }
}

/**
 * Warning text plus cancel and wipe buttons. Both buttons are disabled while busy so the wipe
 * cannot be started twice.
 */
@Composable private fun OwnerConflictAskContent(onCancel: () -> Unit, busy: Boolean, onWipe: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
        BasicText(
            "这台电脑上存有另一个账号的小慧资料（聊天记录、记忆、知识库和项目资料等）。" +
                "继续登录，这些资料将被全部清除，无法恢复。如需保留，请取消，改用原账号登录。清除后请再登录一次。",
            style = TextStyle(color = HbColors.text, fontSize = 17.sp, lineHeight = 26.sp),
        )
        // Buttons are right-aligned, with the destructive action last.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            HbButton(text = "取消", onClick = onCancel, primary = false, enabled = !busy)
            Spacer(Modifier.width(12.dp))
            HbButton(text = "清除并继续", onClick = onWipe, enabled = !busy)
        }
    }
}

/**
 * Writes one input value into its state holder.
 */
private fun authScreenCodeInput(codeState: MutableState<String>, it: String) { codeState.value = it }

private fun authScreenEmailInput(emailState: MutableState<String>, it: String) { emailState.value = it }

private fun authScreenPasswordInput(pwdState: MutableState<String>, it: String) { pwdState.value = it }

private fun authScreenConfirmInput(confirmState: MutableState<String>, it: String) { confirmState.value = it }

private fun authScreenCodeInput2(codeState: MutableState<String>, it: String) { codeState.value = it }

// Keeps only digits and at most six of them.
private fun codeRowInput(onCode: (String) -> Unit, v: String) { onCode(v.filter { Character.isDigit(it) }.take(AuthRules.CODE_LENGTH)) }

/**
 * Reads the reveal flag held in the given state.
 */
private fun loginFieldReveal(revealState: MutableState<Boolean>): Boolean = revealState.value

private fun loginFieldSetReveal(revealState: MutableState<Boolean>, reveal: Boolean) { revealState.value = reveal }

private fun breathingBrainAlpha(alphaState: State<Float>): Float = alphaState.value

/**
 * Chooses which login form is shown, but only on the LOGIN step. Register and forgot always use
 * the email form.
 */
private enum class Tab { PHONE, EMAIL }
/**
 * LOGIN is the start step. Register and forgot both return to LOGIN on success or cancel.
 */
private enum class Step { LOGIN, REGISTER, FORGOT }

/** 统一登录页：手机号 / 邮箱 + 密码 切换 +「找回密码」。 */
@Composable
fun AuthScreen(
    secrets: DesktopSecretBox,
    startWithEmail: Boolean = true,
    onLoggedIn: () -> Unit,
) {
    // Each field is held both as a MutableState object, which is passed to the top-level helpers
    // that write through it, and as a delegated var for reads inside this composable.
    val stepS = remember { mutableStateOf(Step.LOGIN) }; var step by stepS
    // startWithEmail only picks the first tab. After that, the user's choice wins for the life of
    // the composition.
    val tabS = remember { mutableStateOf(if (startWithEmail) Tab.EMAIL else Tab.PHONE) }; var tab by tabS
    val phoneS = remember { mutableStateOf("") }; var phone by phoneS
    val emailS = remember { mutableStateOf("") }; var email by emailS
    val pwdS = remember { mutableStateOf("") }; var pwd by pwdS
    val confirmS = remember { mutableStateOf("") }; var confirm by confirmS
    val codeS = remember { mutableStateOf("") }; var code by codeS
    // Turned on by runAuth for the length of a request. It blocks both submitting and sending a
    // code.
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    // Message shown by HbNotice. Null hides it.
    val noticeS = remember { mutableStateOf<String?>(null) }; var notice by noticeS
    // 验证码倒计时（秒）。
    val countdownS = remember { mutableIntStateOf(0) }; var countdown by countdownS
    // The scope is tied to this composition, so pending auth coroutines are cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // Keyed on the Boolean, not the number, so it restarts only when countdown crosses zero. For
    // example, a send sets N seconds, the key flips to true, and the loop takes N one-second steps
    // down to 0.
    LaunchedEffect(countdown > 0) { while (countdown > 0) { delay(1000); countdown-- } }

    // True only on LOGIN with the phone tab. A stale PHONE tab therefore has no effect on the
    // register and forgot forms.
    val phoneTab = step == Step.LOGIN && tab == Tab.PHONE

    // 切换步骤时清空密码与验证码。
    fun go(target: Step) { step = target; pwd = ""; confirm = ""; code = "" }

    // 按当前 Tab 决定发码目标：手机号或邮箱。
    fun sendCode() {
        // The nine-argument call cannot match this local zero-argument function, so it resolves to
        // the top-level sendCode below.
        sendCode(phoneTab, busyS, countdownS, phoneS, noticeS, secrets, scope, emailS, stepS)
    }

    // Recomputed on each recomposition. It only gates the button; format checks happen in submit
    // and sendCode.
    val canSubmit = !busy && when (step) {
        // 登录：手机号+6 位短信验证码；或邮箱+密码。
        Step.LOGIN -> if (phoneTab) phone.trim().isNotEmpty() && code.trim().length == AuthRules.CODE_LENGTH
                      else email.trim().isNotEmpty() && pwd.isNotEmpty()
        // Register and reset need a minimum password length, a non-empty confirmation and a code
        // of exactly CODE_LENGTH characters after trimming. Whether the two passwords match is
        // checked later, in submit.
        Step.REGISTER, Step.FORGOT ->
            email.trim().isNotEmpty() && pwd.length >= AuthRules.MIN_PASSWORD && confirm.isNotEmpty() && code.trim().length == AuthRules.CODE_LENGTH
    }

    fun submit() {
        // Delegates to the top-level submit, passing the state objects so it can read the current
        // values and write the outcome.
        submit(phoneTab, phoneS, noticeS, secrets, codeS, onLoggedIn, scope, busyS, emailS, stepS, pwdS, confirmS)
    }

    // 布局：品牌 Logo → 标语 → 呼吸脑 → 词条 / 表单 / 提交按钮 → 文字链接。
    val textMain = hex("#E8EEF5"); val textSub = hex("#7A8BA0")
    // Same dark gradient as the consent screen. The content column is a fixed 420 dp wide and
    // centred.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(hex("#0D1B2A"), hex("#08131F")))), contentAlignment = Alignment.Center) {
        // All rows are spaced 14 dp apart and centred horizontally.
        Column(Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // 品牌 Logo + 标语
            Image(resourceImage("img_brand_huibrain.png"), contentDescription = "huibrain", modifier = Modifier.height(44.dp))
            // Subtitle under the brand logo.
            HbText("您的专属 AI 伙伴", 14.sp, color = textSub)
            // 大呼吸脑
            BreathingBrain(Modifier.size(150.dp))
            // 登录词条区（词条化 Tab 切换；注册/找回密码为词条标题）
            when (step) {
                // Switching tabs clears the code, so an SMS code is not left behind in the shared
                // code field.
                Step.LOGIN -> LoginTabs(tab, textMain, textSub) { tab = it; code = "" }
                // Register and forgot show a heading in place of the tabs.
                Step.REGISTER -> HbText("注册", 20.sp, color = textMain, fontWeight = FontWeight.Bold)
                // The forgot step uses the same email form as register.
                Step.FORGOT -> HbText("找回密码", 20.sp, color = textMain, fontWeight = FontWeight.Bold)
            }
            // 表单：Tab 1 手机号+验证码；Tab 2 邮箱+密码（注册/找回另含邮箱验证码）。
            if (phoneTab) {
                // Digits only, at most 11. Separators are dropped here, unlike in
                // filterPhoneInput.
                LoginField(phone, { phone = it.filter(Char::isDigit).take(11) }, "手机号")
                // The SMS code is cut to CODE_LENGTH digits, so canSubmit turns true exactly when
                // the last digit is typed.
                CodeRow(code, { code = it.filter(Char::isDigit).take(AuthRules.CODE_LENGTH) }, "短信验证码", countdown, busy) { sendCode() }
            } else {
                // Stored as typed. Whitespace is trimmed only when checking and submitting.
                LoginField(email, { email = it }, "邮箱")
                // The password is never trimmed, so surrounding spaces count toward its length and
                // are sent as part of it.
                LoginField(pwd, { pwd = it }, if (step == Step.LOGIN) "请输入密码" else "设置密码（至少 8 位）", password = true)
                // The confirmation field and email code row appear only on register and forgot,
                // which are the steps that need a code.
                if (step != Step.LOGIN) {
                    LoginField(confirm, { confirm = it }, "再输一遍密码", password = true)
                    // Unlike the SMS row, this code is not filtered. canSubmit needs the trimmed
                    // length to equal CODE_LENGTH exactly.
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
                // The label follows the step. The action it triggers is chosen in submit.
                HbText(
                    when (step) { Step.LOGIN -> "登录"; Step.REGISTER -> "注册"; Step.FORGOT -> "重设密码" },
                    17.sp, color = hex("#0D1B2A"), fontWeight = FontWeight.Bold,
                )
            }
            // The phone tab shows a note in place of links.
            if (phoneTab) HbText("未注册的手机号验证后将自动注册。", 13.sp, color = textSub)
            else if (step == Step.LOGIN) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // go clears the password, confirmation and code but keeps the email already
                    // typed.
                    HbLink("忘记密码？") { go(Step.FORGOT) }
                    HbText("｜", 13.sp, color = textSub)
                    // Opens the register form through the same go helper.
                    HbLink("还没有账号？立即注册") { go(Step.REGISTER) }
                }
            } else HbLink("取消") { go(Step.LOGIN) }
        }
    }
    // 提示条，关闭后清空。
    notice?.let { HbNotice(it) { notice = null } }
}

// Draws the phone and email tab row and reports the picked tab.
@Composable
private fun LoginTabs(tab: Tab, main: Color, sub: Color, onPick: (Tab) -> Unit) {
    // Two labels centred 28 dp apart.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) {
        // Tab order is fixed: phone first, then email.
        listOf(Tab.PHONE to "手机号登录", Tab.EMAIL to "邮箱登录").forEach { (t, label) ->
            val on = tab == t
            // The whole column is clickable, so the label or the underline area selects the tab.
            Column(Modifier.clickable { onPick(t) }.padding(horizontal = 0.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                HbText(label, 17.sp, color = if (on) main else sub, weight = if (on) FontWeight.Bold else FontWeight.Normal)
                Spacer(Modifier.height(6.dp))
                // The unselected tab keeps a transparent underline so both labels stay at the same
                // height.
                Box(Modifier.width(36.dp).height(2.dp).background(if (on) hex("#F5A623") else Color.Transparent))
            }
        }
    }
}

/** 呼吸大脑：alpha 0.55↔1 各 1.8 秒往复。 */
@Composable
fun BreathingBrain(modifier: Modifier) {
    // An infinite transition that runs while the image is on screen.
    val t = rememberInfiniteTransition()
    // Alpha moves 0.55 → 1 over 1800 ms, then back, forever.
    val a by t.animateFloat(0.55f, 1f, infiniteRepeatable(tween(1800), RepeatMode.Reverse))
    Image(bitmap = resourceImage("img_brain_hero.webp"), contentDescription = null,
        modifier = modifier.alpha(a))
}

/**
 * Shows the owner-conflict prompt in a 600 dp wide overlay. It passes busy and both callbacks
 * through unchanged.
 */
@Composable
fun OwnerConflictAsk(busy: Boolean, onWipe: () -> Unit, onCancel: () -> Unit) {
    HbOverlay(width = 600.dp) {
        OwnerConflictAskContent(onCancel, busy, onWipe)
    }
}

// ═══════════════════════════════ 服务条款同意 ═══════════════════════════════
private fun consentDoc(doc: MutableState<Pair<String, String>>): Pair<String, String> = doc.value

/**
 * Replaces the shown document pair in the given state.
 */
private fun setConsentDoc(doc: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    doc.value = pair
}

/**
 * The LinkAnnotation argument is ignored. Only the target pair is stored.
 */
private fun consentLinkClick(
    target: Pair<String, String>,
    doc: MutableState<Pair<String, String>>,
    it: LinkAnnotation,
) {
    setConsentDoc(doc, target)
}

/**
 * The accessors from here on each read or write one state holder and nothing else.
 */
private fun readStep(step: MutableState<Step>): Step = step.value

private fun setAuthStep(step: MutableState<Step>, s: Step) {
    step.value = s
}

private fun authTab(tab: MutableState<Tab>): Tab = tab.value

private fun setTab(tab: MutableState<Tab>, t: Tab) {
    tab.value = t
}

/**
 * Returns the raw phone text, before any normalising.
 */
private fun readPhone(phone: MutableState<String>): String = phone.value

private fun writePhone(phone: MutableState<String>, s: String) {
    phone.value = s
}

private fun readEmail(email: MutableState<String>): String = email.value

private fun setAuthEmail(email: MutableState<String>, s: String) {
    email.value = s
}

private fun readPassword(pwd: MutableState<String>): String = pwd.value

private fun setAuthPwd(pwd: MutableState<String>, s: String) {
    pwd.value = s
}

private fun readConfirm(confirm: MutableState<String>): String = confirm.value

private fun setAuthConfirm(confirm: MutableState<String>, s: String) {
    confirm.value = s
}

private fun readCode(code: MutableState<String>): String = code.value

private fun writeCode(code: MutableState<String>, s: String) {
    code.value = s
}

private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setAuthBusy(busy: MutableState<Boolean>, z: Boolean) {
    busy.value = z
}

private fun authNotice(notice: MutableState<String>): String = notice.value

private fun showNotice(notice: MutableState<String?>, s: String) {
    notice.value = s
}

/**
 * Reads the seconds left as an Int.
 */
private fun countdownValue(countdown: MutableIntState): Int = countdown.intValue

private fun setCountdown(countdown: MutableIntState, i: Int) {
    countdown.intValue = i
}

// Switches to another step and clears the password, confirmation and code fields.
private fun goToStep(
    step: MutableState<Step>,
    pwd: MutableState<String>,
    confirm: MutableState<String>,
    code: MutableState<String>,
    s: Step,
) {
    // The step is switched first, then the three secret or one-time fields are cleared. Email is
    // left untouched.
    setAuthStep(step, s)
    setAuthPwd(pwd, "")
    setAuthConfirm(confirm, "")
    writeCode(code, "")
}

// Runs an auth request on the IO dispatcher and reports its outcome through the notice.
private fun runAuth(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    work: suspend () -> AuthResult,
    done: () -> Unit,
) {
    // Busy is set before launch, so the buttons disable on this frame and not only when the
    // coroutine starts.
    setAuthBusy(busy, true)
    // The coroutine runs in the screen's scope and is cancelled if the screen leaves composition.
    scope.launch {
        // The network work runs on the IO dispatcher. Execution then resumes on the scope's
        // dispatcher for the state writes below.
        val r = withContext(Dispatchers.IO) { work() }
        // Busy is cleared before done runs, so a step switch made in done shows enabled buttons.
        setAuthBusy(busy, false)
        // On success, done runs first, and a server message is shown only if it is not blank.
        if (r is AuthResult.Ok) {
            done()
            if (r.message.isNotBlank()) showNotice(notice, r.message)
        } else {
            // Any result other than Ok is turned into user text by AuthApi.userMessage.
            showNotice(notice, AuthApi.userMessage(r))
        }
    }
}

/** 提交当前页：登录 / 注册验证 / 重置密码。手机号、邮箱和两次密码
 *  是否一致在这里校验。 */
private fun submit(
    phoneTab: Boolean,
    phoneState: MutableState<String>,
    noticeState: MutableState<String?>,
    secrets: DesktopSecretBox,
    codeState: MutableState<String>,
    onLoggedIn: () -> Unit,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    emailState: MutableState<String>,
    stepState: MutableState<Step>,
    pwdState: MutableState<String>,
    confirmState: MutableState<String>,
) {
    // The phone path is used only for LOGIN with the phone tab.
    if (phoneTab) {
        // normPhone returns null for a number it rejects. showNotice returns Unit, which is
        // exactly what return needs here.
        val phone = AuthRules.normPhone(readPhone(phoneState))
            ?: return showNotice(noticeState, "请输入正确的手机号。")
        // The code is read inside the work lambda, so it takes the value when the request runs on
        // IO, not at click time.
        runAuth(scope, busyState, noticeState, {
            AuthApi.smsLogin(secrets, phone, readCode(codeState).trim())
        }, onLoggedIn)
        return
    }
    // The email is trimmed once here, and that trimmed value is used both for the check and for
    // the request.
    val email = readEmail(emailState).trim()
    // The format check is left to AuthRules.emailLooksRight.
    if (!AuthRules.emailLooksRight(email)) {
        showNotice(noticeState, "请输入正确的邮箱地址。")
        return
    }
    // The step picks between plain login, register verification and password reset.
    when (readStep(stepState)) {
        // Email login sends the password exactly as typed and signs in on success.
        Step.LOGIN -> runAuth(scope, busyState, noticeState, {
            AuthApi.login(secrets, email, readPassword(pwdState))
        }, onLoggedIn)
        // Register never signs in by itself. On success it returns to LOGIN with the password
        // fields cleared, so the user logs in again.
        Step.REGISTER -> {
            // This mismatch check is not part of canSubmit, so it only shows up here as a notice.
            if (readPassword(pwdState) != readConfirm(confirmState)) {
                showNotice(noticeState, "两次输入的密码不一样。")
                return
            }
            // The code and new password are sent together to finish registration.
            runAuth(scope, busyState, noticeState, {
                AuthApi.verify(secrets, email, readCode(codeState).trim(), readPassword(pwdState))
            }) { goToStep(stepState, pwdState, confirmState, codeState, Step.LOGIN) }
        }
        // Password reset follows the same flow as register but calls passwordReset.
        Step.FORGOT -> {
            // Both passwords must match exactly, with no trimming.
            if (readPassword(pwdState) != readConfirm(confirmState)) {
                showNotice(noticeState, "两次输入的密码不一样。")
                return
            }
            // On success the screen goes back to LOGIN with the password fields cleared.
            runAuth(scope, busyState, noticeState, {
                AuthApi.passwordReset(secrets, email, readCode(codeState).trim(), readPassword(pwdState))
            }) { goToStep(stepState, pwdState, confirmState, codeState, Step.LOGIN) }
        }
    }
}

/** 发验证码（注册 / 重置密码 / 短信登录发码）。忙碌中或倒计时未结束
 *  时不发；发送成功后倒计时 60 秒。 */
private fun sendCode(
    phoneTab: Boolean,
    busyState: MutableState<Boolean>,
    countdownState: MutableIntState,
    phoneState: MutableState<String>,
    noticeState: MutableState<String?>,
    secrets: DesktopSecretBox,
    scope: CoroutineScope,
    emailState: MutableState<String>,
    stepState: MutableState<Step>,
) {
    // Repeats the button's own enabled check so a second call during a request or countdown does
    // nothing.
    if (isBusy(busyState) || countdownValue(countdownState) > 0) return
    // The SMS code is sent only from LOGIN with the phone tab.
    if (phoneTab) {
        // An invalid phone number shows a notice and sends nothing.
        val phone = AuthRules.normPhone(readPhone(phoneState))
            ?: return showNotice(noticeState, "请输入正确的手机号。")
        // Only a successful send starts the countdown, which in turn starts the LaunchedEffect
        // ticker in AuthScreen.
        runAuth(scope, busyState, noticeState, { AuthApi.smsSend(secrets, phone) }) {
            setCountdown(countdownState, AuthRules.RESEND_SECONDS)
        }
        return
    }
    // Email codes come only from the register and forgot forms, since email login has no code row.
    val email = readEmail(emailState).trim()
    // An invalid email shows a notice and sends no code.
    if (!AuthRules.emailLooksRight(email)) {
        showNotice(noticeState, "请输入正确的邮箱地址。")
        return
    }
    // The step is read at click time. Any step other than REGISTER sends a password-forgot code.
    val isReg = readStep(stepState) == Step.REGISTER
    // Both email calls share one runAuth, so busy and the countdown behave the same for both.
    runAuth(scope, busyState, noticeState, {
        if (isReg) {
            AuthApi.register(secrets, email)
        } else {
            AuthApi.passwordForgot(secrets, email)
        }
    }) { setCountdown(countdownState, AuthRules.RESEND_SECONDS) }
}

// 切换标签时清空已输入的验证码。
private fun onTabSelected(tabState: MutableState<Tab>, codeState: MutableState<String>, tab: Tab) {
    // Same effect as the tab lambda in AuthScreen: switch the tab, then clear the shared code.
    setTab(tabState, tab)
    writeCode(codeState, "")
}
// 只保留数字、'+'、空格和 '-'，最多 20 个字符。
private fun filterPhoneInput(phoneState: MutableState<String>, v: String) {
    // Characters are filtered before cutting to 20. For example, "12a-3 4x" becomes "12-3 4".
    writePhone(phoneState, v.filter { it.isDigit() || it == '+' || it == ' ' || it == '-' }.take(20))
}
