/*
 * Compose screens for the desktop app lock: a full-screen overlay that takes a six-digit PIN, a
 * card that confirms identity by SMS code or login password before a new PIN is set, a settings
 * page whose switch opens enable, change or disable dialogs, and a dialog suggesting the lock.
 * Each composable keeps its input, busy flag and notice in remembered MutableState objects and
 * hands those objects to top-level helpers. The helpers launch work on the composable's coroutine
 * scope and write results back into the same states. A busy flag is set before each launch and
 * cleared when the result arrives, and input or submit is ignored or disabled meanwhile. Lock
 * check results are handled the same way in each flow: Ok proceeds, Wipe goes to the caller's
 * onWipe, and the rest become a message through checkMessage.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.security.DesktopSecretBox
import com.zaltetor.huibrain2.ui.AppLockRules
import com.zaltetor.huibrain2.ui.AuthRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Keeps only the digits of an entered passcode, at most six.
private fun digits6(v: String) = v.filter { it in '0'..'9' }.take(AppLockRules.PIN_LENGTH)

// Message to show for a lock check result; null when nothing is to be shown.
fun checkMessage(r: DesktopAppLock.Check): String? = when (r) {
    DesktopAppLock.Check.Wrong -> "解锁密码不对，请重新输入。"
    is DesktopAppLock.Check.Warn -> "解锁密码不对。再错 %d 次，将清除这台设备上的小慧资料。".format(r.left)
    DesktopAppLock.Check.Wait -> "输错次数过多，请 1 分钟后再试。"
    // Wipe and Ok give null because tryPin, setPinDialogSubmit and disableLockDialogSubmit each
    // branch on them before asking for a message. For Warn, the count comes from r.left, so left =
    // 3 reads as three more tries before the data is cleared.
    DesktopAppLock.Check.Wipe -> null
    DesktopAppLock.Check.Ok -> null
}

/**
 * Lock screen drawn over the whole window. The gradient box carries an empty, indication-less
 * clickable so pointer clicks land on the overlay instead of whatever lies behind it. The PIN
 * field feeds handlePinInput. The forgot link opens ForgotCard; its success opens SetPinDialog,
 * and that dialog's completion unlocks through finishPinReset. The card, dialog and notice are
 * emitted after the box.
 */
@Composable
fun LockOverlay(lock: DesktopAppLock, secrets: DesktopSecretBox, account: String?, onWipe: () -> Unit, initialForgot: Boolean = false) {
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Starts from initialForgot, so a caller can open the lock with the forgot-PIN card already
    // showing.
    val forgot = remember { mutableStateOf(initialForgot) }   // 忘记密码
    // True while the new-PIN dialog that follows a passed identity check is open.
    val resetting = remember { mutableStateOf(false) }
    // Focus target for the PIN field. The effect below is keyed on forgot, resetting and notice,
    // so it runs again whenever one of them closes. runCatching keeps a failed focus request from
    // throwing out of the effect.
    val requester = remember { FocusRequester() }
    // 键盘焦点只给锁屏本体：忘记卡/设新密码/提示框打开时别抢
    LaunchedEffect(forgot.value, resetting.value, notice.value) { if (!forgot.value && !resetting.value && notice.value == null) runCatching { requester.requestFocus() } }
    // 全屏遮罩：deepNavy 渐变 + 居中呼吸脑模型 + 解锁框
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(hex("#0D1B2A"), hex("#08131F"))))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            BreathingBrain(Modifier.size(150.dp))
            HbText("小慧已锁定", fontSize = 22.sp, color = hex("#E8EEF5"), fontWeight = FontWeight.Bold)
            // Every keystroke goes through handlePinInput, which filters the text and starts the
            // check once six digits are present; the field then shows whatever pin holds.
            LoginField(
                value = pin.value, onValueChange = { handlePinInput(busy, pin, scope, lock, onWipe, notice, it) },
                placeholder = "请输入 6 位解锁密码", password = true,
                focus = Modifier.focusRequester(requester),
            )
            // Only sets forgot; while it is true the focus effect leaves focus to the card.
            HbLink("忘记解锁密码？", color = hex("#7A8BA0")) { forgot.value = true }
        }
    }

    if (forgot.value) {
        // A null account reaches isPhoneAccount as an empty string; the answer picks the SMS-code
        // or login-password path in the card.
        val phone = AuthRules.isPhoneAccount(account.orEmpty())
        // On success the card closes and the reset dialog opens in the same callback, so the two
        // are not shown together; cancel only closes the card and leaves the lock up.
        ForgotCard(secrets, phone, { forgot.value = false; resetting.value = true }, { forgot.value = false })
    }
    // mustVerifyOld is false because the card has already confirmed identity in place of the old
    // PIN. Finishing unlocks, while cancelling only closes the dialog and the overlay stays.
    if (resetting.value) SetPinDialog(lock, false, "修改解锁密码", onWipe, { finishPinReset(lock, resetting) }, { resetting.value = false })
    // Closing the notice sets it to null, which is one of the focus effect's keys, so focus
    // returns to the PIN field.
    notice.value?.let { HbNotice(it) { notice.value = null } }
}

// PIN field input: digits only, at most six; the sixth digit starts the check. Ignored while a
// check runs.
private fun handlePinInput(
    busy: MutableState<Boolean>, pin: MutableState<String>, scope: CoroutineScope, lock: DesktopAppLock,
    onWipe: () -> Unit, notice: MutableState<String?>, v: String,
) {
    // While a check runs the keystroke is dropped and pin is left untouched, so the submitted
    // digits stay until tryPin clears them.
    if (busy.value) return
    // Non-digits are dropped and the rest is cut to the PIN length: "12a3" becomes "123", and a
    // pasted "1234567" becomes "123456".
    pin.value = digits6(v)
    // The check fires the moment the sixth digit lands, with no submit button; tryPin sets busy
    // first, so further typing is ignored until it finishes.
    if (pin.value.length == AppLockRules.PIN_LENGTH) tryPin(scope, busy, lock, onWipe, pin, notice, pin.value)
}

// A new PIN was set through "forgot PIN": close the dialog and lift the lock.
private fun finishPinReset(lock: DesktopAppLock, resetting: MutableState<Boolean>) {
    resetting.value = false
    // The lock is lifted without a further PIN check; finishPinReset is reached only from
    // SetPinDialog's onDone in LockOverlay.
    lock.unlock()
}

/**
 * Identity check before a PIN reset. Phone accounts request an SMS code, with a resend countdown,
 * and type it in; other accounts type their login password. ForgotCardContent draws the fields and
 * passes the states on to the send-code and submit actions. Each state is remembered once and
 * exposed both as a MutableState for those helpers and as a local delegate read here. Error text
 * appears in an HbNotice over the card.
 */
@Composable
fun ForgotCard(secrets: DesktopSecretBox, isPhone: Boolean, onVerified: () -> Unit, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    val valueS = remember { mutableStateOf("") }; var value by valueS
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    val countdownS = remember { mutableIntStateOf(0) }; var countdown by countdownS
    val noticeS = remember { mutableStateOf<String?>(null) }; var notice by noticeS

    // 倒计时：每秒减一，直到归零
    val running = countdown > 0
    // Keyed on running rather than countdown, so the loop starts once when countdown rises above
    // zero and is not restarted on each tick. Setting countdown to 60 gives a loop that lowers it
    // once per second to 0; running then turns false, the effect restarts, and the while test
    // fails at once.
    LaunchedEffect(running) {
        while (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    val needCode = isPhone
    // A phone account needs exactly CODE_LENGTH characters after trim; a password account needs
    // any non-empty text. busy also makes it false, so "下一步" cannot resubmit while a check is in
    // flight.
    val ready = !busy && (if (needCode) value.trim().length == AuthRules.CODE_LENGTH else value.isNotEmpty())

    HbOverlay(max = 520.dp) {
        ForgotCardContent(
            isPhone = isPhone,
            scope = scope,
            secrets = secrets,
            valueState = valueS,
            countdownState = countdownS,
            busyState = busyS,
            noticeState = noticeS,
            onCancel = onCancel,
            onVerified = onVerified,
            ready = ready,
        )
    }

    // Clearing the notice only hides it; the card's field keeps its value.
    notice?.let { n ->
        HbNotice(
            text = n,
            onClose = { notice = null },
        )
    }
}

/**
 * App lock settings page. The switch row picks the set-up or disable flow from the current on
 * value, read from lock.enabled, and the change entry appears only while on. Each choice raises
 * one flag that shows its dialog, and that dialog's done or cancel lowers it again. Turning the
 * lock off happens in DisableLockDialog through lock.disable(), and the switch follows
 * lock.enabled.
 */
@Composable
fun AppLockPage(lock: DesktopAppLock, onWipe: () -> Unit, onClose: () -> Unit) {
    var setting by remember { mutableStateOf(false) }    // 开启应用锁：首次设置密码
    var changing by remember { mutableStateOf(false) }   // 修改密码
    var disabling by remember { mutableStateOf(false) }  // 关闭应用锁
    // lock.enabled 是 MutableState，读取即 Compose 可观察，启停后开关即时联动
    val on by lock.enabled

    PageFrame("应用锁", null, onClose, 720.dp) {
        AppLockContent(
            on = on,
            onSet = { setting = true },
            onChange = { changing = true },
            onDisable = { disabling = true },
        )
    }

    // The same dialog used for the forgot-PIN reset, again without asking for an old PIN.
    if (setting) {
        SetPinDialog(
            lock = lock, mustVerifyOld = false, title = "开启应用锁", onWipe = onWipe,
            onDone = { setting = false }, onCancel = { setting = false },
        )
    }
    if (changing) {
        // This is the same dialog as first-time setup, differing only in mustVerifyOld = true and
        // the title.
        SetPinDialog(
            lock = lock, mustVerifyOld = true, title = "修改解锁密码", onWipe = onWipe,
            onDone = { changing = false }, onCancel = { changing = false },
        )
    }
    // A Wipe result from the dialog's check is passed through to the page's onWipe.
    if (disabling) {
        DisableLockDialog(
            lock = lock, onWipe = onWipe,
            onDone = { disabling = false }, onCancel = { disabling = false },
        )
    }
}

/**
 * Display-only switch: a 46×26 dp pill whose 3 dp padding leaves a 40×20 inner area, so the 20 dp
 * knob fills its height and sits at the end when on and at the start when off. The 13 dp corner
 * radius is half the height, which rounds the ends fully.
 */
@Composable
private fun LockSwitch(on: Boolean) {
    Box(
        Modifier
            .width(46.dp)
            .height(26.dp)
            .background(
                if (on) HbColors.brainReady else HbColors.divider,
                RoundedCornerShape(13.dp)
            )
            .padding(3.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) { Box(Modifier.size(20.dp).background(Color.White, CircleShape)) }
}

// ---- 开启确认：这是机器，沿用这把锁吗？ ----
@Composable
fun SuggestLockDialog(onEnable: () -> Unit, onNotNow: () -> Unit) {
    // Arguments go to SuggestLockDialogContent with onNotNow first, matching that function's
    // parameter order.
    HbOverlay(600.dp) {
        SuggestLockDialogContent(onNotNow, onEnable)
    }
}

// ---- 解锁/重置 ----
private fun tryPin(scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>, lock: DesktopAppLock, onWipe: () -> Unit, pin: MutableState<String>, notice: MutableState<String?>, p: String) {
    // busy is set before the coroutine starts, so handlePinInput drops keystrokes from this point
    // on, not only once the check has begun.
    busy.value = true
    scope.launch {
        val r = lockOverlayTryPin(lock, p)
        // Both are reset whatever the result, so every attempt starts from an empty field and
        // input is accepted again.
        busy.value = false; pin.value = ""
        // Ok lifts the lock, Wipe hands over to onWipe with no message, and Wrong, Warn or Wait
        // show checkMessage's text in the notice.
        when (r) {
            DesktopAppLock.Check.Ok -> lock.unlock()
            DesktopAppLock.Check.Wipe -> onWipe()
            else -> notice.value = checkMessage(r)
        }
    }
}

/**
 * These small lambdas only read or write the state they are given; forgotCardSendCode and
 * forgotCardSubmit go through them rather than touching the values directly.
 */
private val forgotCardCountdown: (countdown: androidx.compose.runtime.MutableIntState) -> Int = { countdown: androidx.compose.runtime.MutableIntState ->
    countdown.intValue
}
private val forgotCardSetCountdown: (countdown: androidx.compose.runtime.MutableIntState, i: Int) -> Unit = { countdown: androidx.compose.runtime.MutableIntState, i: Int ->
    countdown.intValue = i
    Unit
}
private val forgotCardNotice: (notice: androidx.compose.runtime.MutableState<String?>) -> String? = { notice: androidx.compose.runtime.MutableState<String?> ->
    notice.value
}
private val forgotCardSetNotice: (notice: androidx.compose.runtime.MutableState<String?>, s: String) -> Unit = { notice: androidx.compose.runtime.MutableState<String?>, s: String ->
    notice.value = s
    Unit
}

/**
 * The same kind of accessors for the field text and the busy flag.
 */
private val forgotCardSetValue: (value: MutableState<String>, s: String) -> Unit = { value, s -> value.value = s }
private val forgotCardBusy: (busy: MutableState<Boolean>) -> Boolean = { busy -> busy.value }
private val forgotCardSetBusy: (busy: MutableState<Boolean>, z: Boolean) -> Unit = { busy, z -> busy.value = z }

internal fun forgotCardValue(value: MutableState<String>): String = value.value

/** 获取验证码：请求成功后开始 60s 倒计时，请求中或倒计时未结束时再点无效。 */
internal fun forgotCardSendCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    countdown: MutableIntState,
    secrets: DesktopSecretBox,
    notice: MutableState<String?>
) {
    // The same test as the send button's enabled flag, repeated here so a click arriving while
    // busy or counting down does nothing.
    if (forgotCardBusy(busy) || forgotCardCountdown(countdown) > 0) {
        return
    }
    forgotCardSetBusy(busy, true)
    scope.launch {
        // The request runs on Dispatchers.IO; the rest of the coroutine resumes on the scope's
        // dispatcher to update state.
        val r = withContext(Dispatchers.IO) { forgotCardSendCodeRequest(secrets) }
        // Cleared before the result is inspected, so the button re-enables after a failure too.
        forgotCardSetBusy(busy, false)
        when (r) {
            is AuthResult.Ok -> {
                // The countdown starts only on an Ok result; setting it above zero disables the
                // send button and starts ForgotCard's ticking effect.
                forgotCardSetCountdown(countdown, AuthRules.RESEND_SECONDS)
                // A blank Ok message is not shown, so a silent success only starts the countdown.
                if (r.message.isNotBlank()) {
                    forgotCardSetNotice(notice, r.message)
                }
            }
            AuthResult.SessionExpired -> {
                // 会话过期时不显示提示
            }
            else -> {
                // Every other result is turned into user text by AuthApi.userMessage.
                forgotCardSetNotice(notice, AuthApi.userMessage(r))
            }
        }
    }
}

/** 提交核对：核对通过后调用 onVerified，否则显示错误提示。 */
internal fun forgotCardSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onVerified: () -> Unit,
    isPhone: Boolean,
    secrets: DesktopSecretBox,
    value: MutableState<String>,
    notice: MutableState<String?>
) {
    // Unlike forgotCardSendCode there is no busy guard here; repeat submits are blocked only
    // because ready, which enables the button, requires busy to be false.
    forgotCardSetBusy(busy, true)
    scope.launch {
        // The state object itself is handed to the request, not a snapshot of its text.
        val r = withContext(Dispatchers.IO) { forgotCardSubmitRequest(isPhone, secrets, value) }
        forgotCardSetBusy(busy, false)
        when (r) {
            is AuthResult.Ok -> {
                // onVerified runs after busy is cleared; in LockOverlay it closes the card and
                // opens SetPinDialog.
                onVerified()
            }
            AuthResult.SessionExpired -> {
                // 会话过期时不显示提示
            }
            else -> {
                forgotCardSetNotice(notice, AuthApi.userMessage(r))
            }
        }
    }
}

// 验证码输入：只保留数字，最多 6 位
internal fun forgotCardOnCodeChange(value: MutableState<String>, it: String) {
    // Char.isDigit also accepts non-ASCII decimal digits, unlike the '0'..'9' filter in digits6;
    // for example "12 34-5" becomes "12345" before the length cut.
    forgotCardSetValue(value, it.filter { c: Char ->
        c.isDigit()
    }.take(AuthRules.CODE_LENGTH))
}

internal fun forgotCardOnValueChange(value: MutableState<String>, it: String) {
    // Password text is stored as typed, so spaces and any other characters are kept.
    forgotCardSetValue(value, it)
}

// Body of the forgot-password card: the heading, the hint text, the code or password
// field and the action buttons, which differ between phone and non-phone accounts.
@Composable
private fun ForgotCardContent(
  isPhone: Boolean,
  scope: CoroutineScope,
  secrets: DesktopSecretBox,
  valueState: MutableState<String>,
  countdownState: MutableIntState,
  busyState: MutableState<Boolean>,
  noticeState: MutableState<String?>,
  onCancel: () -> Unit,
  onVerified: () -> Unit,
  ready: Boolean,
) {
  Column(
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    HbText(
      text = "忘记解锁密码？",
      fontSize = 19.sp,
      fontWeight = FontWeight.Bold,
    )
    BasicText(
      text = if (isPhone) {
        "验证码将发送到您账号的手机号，验证通过后重设解锁密码。"
      } else {
        "请输入您的账号登录密码，验证通过后重设解锁密码。"
      },
      style = TextStyle(
        color = HbColors.text,
        fontSize = 16.sp,
        lineHeight = 25.sp,
      ),
    )
    // Phone accounts get a code field and a send button side by side; other accounts get one
    // secret password field across the full width.
    if (isPhone) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        HbField(
          value = forgotCardValue(valueState),
          onValueChange = remember { { next: String -> forgotCardOnCodeChange(valueState, next) } },
          placeholder = "短信验证码",
          modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(10.dp))
        // While counting, the label shows the seconds left; for example 42 gives "重新获取（42 秒）".
        HbButton(
          text = if (forgotCardCountdown(countdownState) > 0) {
            "重新获取（${forgotCardCountdown(countdownState)} 秒）"
          } else {
            "获取验证码"
          },
          onClick = remember(scope, secrets) {
            // onClick is whatever forgotCardSendCodeAction returns, computed once and again only
            // when scope or secrets change; the state arguments are fixed remembered objects.
            forgotCardSendCodeAction(scope, busyState, countdownState, secrets, noticeState)
          },
          primary = false,
          enabled = !forgotCardBusy(busyState) && forgotCardCountdown(countdownState) == 0,
        )
      }
    } else {
      HbField(
        value = forgotCardValue(valueState),
        onValueChange = remember { { next: String -> forgotCardOnValueChange(valueState, next) } },
        placeholder = "登录密码",
        secret = true,
        modifier = Modifier.fillMaxWidth(),
      )
    }
    Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
      // Cancel is disabled while a request is in flight, so the card cannot close under a running
      // check.
      HbButton(
        text = "取消",
        onClick = onCancel,
        primary = false,
        enabled = !forgotCardBusy(busyState),
      )
      Spacer(Modifier.width(12.dp))
      HbButton(
        text = "下一步",
        onClick = remember(
          scope,
          isPhone,
          secrets,
          onVerified,
        ) {
          // Same pattern: the handler comes from forgotCardSubmitAction and is rebuilt only when
          // one of the four keys changes.
          forgotCardSubmitAction(scope, busyState, onVerified, isPhone, secrets, valueState, noticeState)
        },
        enabled = ready,
      )
    }
  }
}

/**
 * Dialog that sets a new PIN, optionally after re-entering the current one. All three fields are
 * reduced to digits by digits6. The submit button carries the dialog title and is enabled only
 * when ok holds; the work runs in setPinDialogSubmit through setPinDialogSubmitAction. Unlike the
 * other dialogs, notice here is a String in which empty means nothing to show.
 */
@Composable
fun SetPinDialog(
    lock: DesktopAppLock,
    mustVerifyOld: Boolean,
    title: String,
    onWipe: () -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val oldS = remember { mutableStateOf("") }; val old by oldS
    val p1S = remember { mutableStateOf("") }; val p1 by p1S
    val p2S = remember { mutableStateOf("") }; val p2 by p2S
    val busyS = remember { mutableStateOf(false) }; val busy by busyS
    val noticeS = remember { mutableStateOf("") }; val notice by noticeS
    // Example: with p1 = "123456", p2 = "123456" and busy false, ok is true when mustVerifyOld is
    // false. With mustVerifyOld true, old also needs six digits, and p2 = "12345" makes ok false.
    // Simple PINs are not caught here; the check runs on submit.
    val ok = !busy && p1.length == AppLockRules.PIN_LENGTH && p1 == p2 && (!mustVerifyOld || old.length == AppLockRules.PIN_LENGTH)

    // Dismissing the dialog counts as cancel.
    HbDialog(onDismiss = onCancel) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            HbText(title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            if (mustVerifyOld) {
                HbField(old, { oldS.value = digits6(it) }, "请输入 6 位解锁密码", Modifier.fillMaxWidth(), password = true)
            }
            HbField(p1, { p1S.value = digits6(it) }, "设置 6 位解锁密码", Modifier.fillMaxWidth(), password = true)
            HbField(p2, { p2S.value = digits6(it) }, "再输一遍", Modifier.fillMaxWidth(), password = true)
            HbText("请不要与手机锁屏密码或电脑开机密码相同。", fontSize = 14.sp, color = HbColors.textSub)
            if (notice.isNotEmpty()) HbText(notice, 14.sp, color = HbColors.error)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                HbButton("取消", onClick = onCancel, compact = false, enabled = !busy)
                Spacer(Modifier.width(12.dp))
                // The click handler is rebuilt on every recomposition from the current state
                // objects.
                HbButton(title, setPinDialogSubmitAction(scope, p1S, noticeS, p2S, busyS, mustVerifyOld, onWipe, onDone, lock, oldS), enabled = ok)
            }
        }
    }
}

internal fun setPinDialogPin(p1: MutableState<String>): String = p1.value

// Verifies the old PIN when required, then stores the new one. An all-same or counting PIN is
// refused before anything runs.
internal fun setPinDialogSubmit(
    scope: CoroutineScope, p1: MutableState<String>, notice: MutableState<String>, p2: MutableState<String>,
    busy: MutableState<Boolean>, mustVerifyOld: Boolean, onWipe: () -> Unit,
    onDone: () -> Unit, lock: DesktopAppLock, old: MutableState<String>,
) {
    // The simplicity check runs on the calling thread before anything else, so a rejected PIN
    // leaves busy and the old-PIN field untouched and launches nothing.
    if (AppLockRules.tooSimple(p1.value)) {
        // Replaces any earlier notice; the user must change the new PIN and press again.
        notice.value = "\u89e3\u9501\u5bc6\u7801\u592a\u7b80\u5355\uff0c\u8bf7\u4e0d\u8981\u7528\u76f8\u540c\u6216\u8fde\u7eed\u7684\u6570\u5b57\u3002"
        return
    }
    // Clearing notice removes an earlier error while the check runs.
    busy.value = true
    notice.value = ""
    scope.launch {
        try {
            // Without mustVerifyOld there is nothing to verify, so the result is taken as Ok and
            // the new PIN is stored directly.
            val r = if (mustVerifyOld) setPinDialogSubmitCheck(lock, old) else DesktopAppLock.Check.Ok
            if (r != DesktopAppLock.Check.Ok) {
                // A Wipe result hands over to onWipe instead of showing the wrong-PIN notice,
                // and setPin is never reached.
                old.value = ""
                if (r == DesktopAppLock.Check.Wipe) onWipe() else notice.value = checkMessage(r).orEmpty()
                return@launch
            }
            // If storing throws, onDone is skipped and the catch below shows the exception text.
            setPinDialogSubmitPin(lock, p1)
            onDone()
        } catch (e: Throwable) {
            // An exception without a message leaves notice empty, which shows nothing.
            notice.value = e.message.orEmpty()
        } finally {
            // Runs on every exit, so busy is cleared after the wrong-PIN return as well as after
            // success and failure.
            busy.value = false
        }
    }
}

/** 关闭应用锁对话框 —— 输入 PIN 校验通过后关闭 */
@Composable
fun DisableLockDialog(lock: DesktopAppLock, onWipe: () -> Unit, onDone: () -> Unit, onCancel: () -> Unit) {
  val pin = remember { mutableStateOf("") }
  val notice = remember { mutableStateOf<String?>(null) }
  val busy = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()

  HbDialog(onDismiss = onCancel) {
    // A Wipe result from the check reaches the caller's onWipe through onWipeRequest.
    DisableLockDialogContent(
      pin = pin,
      onCancel = onCancel,
      scope = scope,
      lock = lock,
      onDone = onDone,
      onWipeRequest = onWipe,
      busy = busy,
      notice = notice,
    )
  }
}

/**
 * Body of the disable dialog: one masked PIN field, an error line shown only when notice is
 * non-null, and cancel and submit buttons. Submit is enabled by AppLockRules.pinLooksRight rather
 * than a length test. The handler from disableLockSubmitAction is rebuilt on every recomposition.
 */
@Composable
private fun DisableLockDialogContent(
  pin: MutableState<String>,
  onDone: () -> Unit,
  onCancel: () -> Unit,
  scope: CoroutineScope,
  lock: DesktopAppLock,
  busy: MutableState<Boolean>,
  notice: MutableState<String?>,
  onWipeRequest: () -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
    HbText("关闭应用锁", fontSize = 19.sp, fontWeight = FontWeight.Bold)
    // Input goes through digits6, like the other PIN fields.
    HbField(
      value = pin.value,
      onValueChange = { pin.value = digits6(it) },
      placeholder = "请输入 6 位解锁密码",
      modifier = Modifier.fillMaxWidth(),
      masked = true,
    )
    notice.value?.let { HbText(it, 14.sp, color = HbColors.error) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
      // Cancel is disabled while a check is running.
      HbButton("取消", onCancel, enabled = !busy.value)
      Spacer(Modifier.width(12.dp))
      val canSubmit = !busy.value && AppLockRules.pinLooksRight(pin.value)
      HbButton("关闭应用锁", disableLockSubmitAction(scope, busy, lock, onDone, onWipeRequest, pin, notice), enabled = canSubmit)
    }
  }
}

internal fun disableLockDialogPin(pin: MutableState<String>): String = pin.value

// Checks the entered PIN and turns the lock off on success.
internal fun disableLockDialogSubmit(
  scope: CoroutineScope, busy: MutableState<Boolean>, lock: DesktopAppLock,
  onDone: () -> Unit, onWipe: () -> Unit,
  pin: MutableState<String>, notice: MutableState<String?>,
) {
  // busy is set before launch, which disables both buttons at once.
  busy.value = true
  scope.launch {
    // PIN verification runs off the UI thread
    val result = withContext(Dispatchers.Default) { disableLockCheck(lock, pin) }
    // Both are reset whatever the result, so a wrong PIN leaves an empty field and an enabled
    // cancel button.
    busy.value = false
    pin.value = ""
    when (result) {
      // The lock is disabled before onDone closes the dialog, and AppLockPage's switch follows
      // through lock.enabled.
      DesktopAppLock.Check.Ok -> { lock.disable(); onDone() }
      // Wipe goes to onWipe and leaves the notice unchanged.
      DesktopAppLock.Check.Wipe -> onWipe()
      else -> notice.value = checkMessage(result)
    }
  }
}

/**
 * 应用锁设置区：说明文字、开关行（点击开启或关闭），开启时再显示“修改解锁密码”入口。
 */
@Composable
private fun AppLockContent(
    on: Boolean,
    onSet: () -> Unit,
    onChange: () -> Unit,
    onDisable: () -> Unit,
) {
    // Explanation text, then the switch row, then the change-PIN entry only while on.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(
            "开启后，电脑锁屏、休眠、关机之后再次进入小慧，须输入解锁密码；" +
                "手机上点了输入框下方的\u201c锁定退出\u201d，下次进入小慧须用解锁密码或指纹解锁。" +
                "锁屏期间，正在进行的对话和投喂不受影响。" +
                "解锁密码连续输错 10 次，这台设备上的小慧资料都将被清除。",
            style = TextStyle(fontSize = 16.sp, color = HbColors.text, lineHeight = 26.sp),
        )
        Spacer(Modifier.height(8.dp))
        // Tapping anywhere on the row never writes on; it only calls onDisable or onSet,
        // so the switch keeps showing the current state.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // 已开启时点击进入关闭流程，否则进入设置密码流程
                    if (on) onDisable() else onSet()
                }
                .padding(horizontal = 8.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the remaining width, so the switch sits at the row's end.
            HbText("开启应用锁", size = 18.sp, modifier = Modifier.weight(1f))
            // The switch only displays on; taps reach it through the row's clickable.
            LockSwitch(on)
        }
        if (on) {
            // A 1 dp line separates the switch row from the change entry.
            Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
            EntryRow(null, "修改解锁密码") { onChange() }
        }
    }
}

// Body of the dialog that suggests turning on the app lock: title,
// explanation text, and a row with the two choice buttons.
@Composable
internal fun SuggestLockDialogContent(
    onNotNow: () -> Unit,
    onEnable: () -> Unit,
) {
    // "暂不开启" is a secondary button (primary = false), while "现在开启" uses HbButton's default style.
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        HbText("建议开启应用锁", fontSize = 19.sp, weight = FontWeight.Bold)
        BasicText(
            "与许多 App 把数据存在云端不同，在小慧上，您的聊天记录、记忆、知识库和项目资料都存在本地。如不设置应用锁，一旦设备遗失或被他人获得，您的以上数据很容易被泄露。设置应用锁后，电脑锁屏、休眠或关机之后，再次进入小慧须输入解锁密码进行解锁，以最大限度保护您的隐私及数据安全。",
            style = TextStyle(color = HbColors.text, fontSize = 16.sp, lineHeight = 26.sp),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            HbButton("暂不开启", onNotNow, primary = false)
            Spacer(Modifier.width(12.dp))
            HbButton("现在开启", onEnable)
        }
    }
}
