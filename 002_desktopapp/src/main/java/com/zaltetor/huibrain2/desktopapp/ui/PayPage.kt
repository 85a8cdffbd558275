/*
 * Builds the top-up page: the user types a whole-yuan amount, the page places an order in fen,
 * shows the returned code_url as a QR code, and keeps checking the order until the server reports
 * it PAID. The Compose state created in PayPage is passed by hand into the private helpers, which
 * change working, status, pending and qr from coroutines on the remembered scope. The pending
 * order number is kept both in state and through PayPending, so after a restart the page can
 * resume checking it; the QR image itself is not restored. While working is true, typing, every
 * button and the periodic poll hold back.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.model.AuthApi
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.model.PayApi

import java.awt.image.BufferedImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "PayPage"

private val PromoText = Color(0xFF5A6472)
private val CapsuleBg = Color(0xFFC9CDD2)
private val AmountLine = Color(0xFFB9BEC5)
private val AmountHint = Color(0xFF8A94A0)
private val ConfirmBlue = Color(0xFF3B82C4)
private val SubGray = Color(0xFF7A8794)
private val BalanceBg = Color(0xFFEDEFF2)
private val RefreshBg = Color(0xFFEAF2FA)
private val StepsBg = Color(0xFFF0F1F3)
private val CurrencyText = Color(0xFF1A1A1A)

// 有待付款单时每隔 5 秒悄悄问一次，省得用户挨个点「刷新」。
private const val POLL_MS = 5_000L

// 画付款二维码；画不出来记一笔日志并返回 null。
fun renderQr(text: String, size: Int): androidx.compose.ui.graphics.ImageBitmap? {
    return try {
        // The UTF-8 charset lets non-ASCII text be encoded, level M sets the error correction, and
        // the margin hint narrows the white border to one module.
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        // The image below takes the matrix's own width and height, so it never assumes the matrix
        // is exactly size by size.
        val m = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until m.height) {
            for (x in 0 until m.width) {
                // Set modules become black pixels and unset ones white; TYPE_INT_RGB has no alpha,
                // so the background is opaque.
                img.setRGB(x, y, if (m.get(x, y)) 0x000000 else 0xFFFFFF)
            }
        }
        img.toComposeImageBitmap()
    } catch (e: Exception) {
        // Only the exception's class name is logged, not the encoded text; any exception while
        // encoding or drawing ends in null for the caller to handle.
        FileLogger.w(TAG, "二维码没画出来：${e.javaClass.simpleName}")
        null
    }
}

/** 充值：输字过滤数字；金额按「分」下单；待付款跨重启恢复 + 自动查到账 + 手动查余额。 */
@Composable
fun PayPage(g: AppGraph, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val amount = remember { mutableStateOf("") }  // 默认空
    val working = remember { mutableStateOf(false) } // 防重点
    val status = remember { mutableStateOf("") }
    val balanceLine = remember { mutableStateOf<String?>(null) } // 查询余额后展示
    val qr = remember { mutableStateOf<ImageBitmap?>(null) } // 待付款二维码图（非空才亮出整块）
    val lastFen = remember { mutableStateOf(0) }              // 最近一单金额（分），给「重新生成」用
    // Read once when the page enters composition, so an order saved in an earlier session is
    // picked up; later writes go through savePending to keep the stored copy and the state
    // together.
    val pending = remember { mutableStateOf(PayPending.read(g.paths)) }

    // 页面出来后，若有上次没核完的单，先悄悄查一次。
    LaunchedEffect(Unit) {
        // Runs once per page appearance; after a 1.2 second pause it checks the restored order
        // quietly, so a failed or unpaid answer changes nothing on screen.
        pending.value?.let { no ->
            delay(1200)
            checkStatus(g, pending, qr, amount, status, no, quiet = true)
        }
    }
    // 有待核这单就定期悄悄查：用户付完放着不动也能自动到账（pending 一变定时器就跟着起停）。
    LaunchedEffect(pending.value) {
        // Keyed on the order number, so saving a new order or clearing it restarts this loop. With
        // null it breaks at once. Each round waits first, then skips the check while another
        // request holds working, such as a balance query in flight.
        while (true) {
            val no = pending.value ?: break
            delay(POLL_MS)
            if (!working.value) {
                checkStatus(g, pending, qr, amount, status, no, quiet = true)
            }
        }
    }

    PageFrame("充值", null, onClose, 760.dp) {
        Column(Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            // 优惠
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                HbIcon("ic_pay_coupon.png", size = 24.dp)
                Spacer(Modifier.width(10.dp))
                BasicText("限时优惠：单次充50元以上，赠送10%的额度，即充50元，到账55元。",
                    style = TextStyle(color = PromoText, fontSize = 15.sp, lineHeight = 23.sp))
            }

            Spacer(Modifier.height(20.dp))
            // 金额输入胶囊：左「人民币(元)」+ 输入框 + 右确认键
            val canConfirm = amount.value.isNotEmpty() && !working.value
            Row(
                Modifier.fillMaxWidth()
                    .background(CapsuleBg, RoundedCornerShape(23.dp))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(2.8f).height(40.dp), contentAlignment = Alignment.Center) {
                    HbText("人民币(元)", size = 17.sp, color = CurrencyText)
                }
                Box(
                    Modifier.weight(4.4f).height(40.dp).background(Color.White, RoundedCornerShape(6.dp))
                        .border(1.dp, AmountLine, RoundedCornerShape(6.dp))
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The hint is drawn in the same Box underneath the field and disappears as
                    // soon as one digit is entered.
                    if (amount.value.isEmpty()) HbText("请输入金额（5 元起）", size = 15.sp, color = AmountHint)
                    BasicTextField(
                        value = amount.value,
                        onValueChange = { v -> if (!working.value) amount.value = v.filter { it.isDigit() }.take(7) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = HbColors.text, fontSize = 16.sp, textAlign = TextAlign.Center),
                        cursorBrush = SolidColor(HbColors.text),
                        singleLine = true,
                    )
                }
                Box(
                    Modifier.weight(2.8f).height(40.dp)
                        .background(if (canConfirm) ConfirmBlue else Color.Transparent, RoundedCornerShape(0.dp, 20.dp, 20.dp, 0.dp))
                        .clickable(enabled = canConfirm) { orderCustom(amount, g, scope, lastFen, status, working, pending, qr) },
                    contentAlignment = Alignment.Center,
                ) {
                    HbText("确认付款", size = 17.sp, color = if (canConfirm) Color.White else SubGray)
                }
            }

            Spacer(Modifier.height(18.dp))
            // 查询余额
            Box(
                Modifier.background(BalanceBg, RoundedCornerShape(19.dp))
                    .clickable(enabled = !working.value) { askBalance(scope, status, working, g, balanceLine) }
                    .padding(horizontal = 34.dp, vertical = 8.dp),
            ) { HbText("查询余额", size = 17.sp) }
            // 查到余额就直接显在这里
            balanceLine.value?.let {
                Spacer(Modifier.height(12.dp))
                HbText(it, size = 17.sp)
            }

            // 待付款二维码（有码才亮）
            qr.value?.let { bmp ->
                Spacer(Modifier.height(18.dp))
                // The 600-pixel bitmap from order is shown scaled down to 240 dp.
                Image(bmp, contentDescription = null, modifier = Modifier.size(240.dp))
                Spacer(Modifier.height(14.dp))
                Box(
                    Modifier.background(RefreshBg, RoundedCornerShape(18.dp))
                        .clickable(enabled = !working.value && lastFen.value > 0) {
                            order(scope, lastFen, status, working, g, pending, qr, lastFen.value)
                        }
                        .padding(horizontal = 18.dp, vertical = 9.dp),
                ) {
                    HbText("付款码有效期只有2小时，过期后可点这里重新生成", size = 14.sp, color = ConfirmBlue)
                }
            }

            // Busy texts such as "placing order" are replaced with an empty line when a request
            // ends, so this area only stays visible for messages from checkStatus.
            if (status.value.isNotBlank()) {
                BasicText(status.value, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp),
                    style = TextStyle(color = SubGray, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 22.sp))
            }

            // 充值步骤说明
            Spacer(Modifier.height(20.dp))
            BasicText(
                "充值步骤：\n① 先在上面充值输入框中填写您要充值的金额后点击右边的确认键。\n② 完成上面第一步后本页面会出现付款二维码，请用手机微信扫码付款。\n③ 付款完成后本页面会自动查询到账情况，您也可以点击“查询余额”查看。",
                modifier = Modifier.fillMaxWidth().background(StepsBg, RoundedCornerShape(12.dp)).padding(14.dp),
                style = TextStyle(color = PromoText, fontSize = 14.sp, lineHeight = 23.sp),
            )
        }
    }
}

/**
 * Warnings go to the shared notice cell with a warning-sign prefix, not to the page's own status
 * line.
 */
private fun alert(g: AppGraph, msg: String) { g.userNotice.cell.set("⚠️ $msg") }

/**
 * Sets the busy flag and the status text together; the line defaults to the current status, so
 * leaving it out keeps the text unchanged.
 */
private fun setWorking(status: MutableState<String>, working: MutableState<Boolean>, on: Boolean, line: String = status.value) {
    working.value = on; status.value = line
}

/**
 * Passing null clears both the state and the stored copy; because the poll is keyed on pending,
 * this also stops or restarts it.
 */
private fun savePending(g: AppGraph, pending: MutableState<String?>, no: String?) {
    pending.value = no; PayPending.write(g.paths, no)
}

/**
 * Gives null for a failed call, missing data, or a total_yuan that is absent or not numeric,
 * because the NaN default is filtered out.
 */
private suspend fun askTotalOrNull(g: AppGraph): Double? =
    (withContext(Dispatchers.IO) { PayApi.balance(g.secrets) } as? AuthResult.Ok)?.data?.optDouble("total_yuan", Double.NaN)?.takeIf { !it.isNaN() }

private suspend fun checkStatus(
    g: AppGraph, pending: MutableState<String?>, qr: MutableState<ImageBitmap?>, amount: MutableState<String>,
    status: MutableState<String>, no: String, quiet: Boolean,
) {
    val r = withContext(Dispatchers.IO) { PayApi.status(g.secrets, no) }
    // A non-Ok result stops here; quiet callers (the startup check and the poll) leave the screen
    // unchanged.
    if (r !is AuthResult.Ok) {
        if (!quiet) status.value = "暂时查不到这一单的状态，稍后再看。"
        return
    }
    // Only an exact PAID status counts; any other status, including a missing one, keeps pending,
    // so polling goes on.
    if (r.data?.optString("status") == "PAID") {
        // 已到账：清掉待付款（停止自动查），隐藏二维码，金额框清空
        savePending(g, pending, null)
        qr.value = null
        amount.value = ""
        // 到账后优先显示「当前额度(total)」；查不到才退回 data.balance_yuan。
        val bal: Double? = r.data?.optDouble("balance_yuan", Double.NaN)?.takeIf { !it.isNaN() }
        // A second request asks for the total, and balance_yuan from the status reply is used only
        // if that fails. A total of 55.0 prints as 55.00; with neither value the line is just the
        // success text.
        val total = askTotalOrNull(g) ?: bal
        val line = if (total != null) "充值成功！您的当前额度为%.2f元。".format(total) else "充值成功！"
        status.value = line
        g.userNotice.cell.set(line)   // 同时写进提示铃
    } else if (!quiet) {
        // Only a manual, non-quiet check reports an unpaid order; quiet checks say nothing.
        status.value = "还没收到付款成功通知，可能是网络延迟，请稍等一会儿"
    }
}

private fun order(
    scope: CoroutineScope, lastFen: MutableState<Int>, status: MutableState<String>, working: MutableState<Boolean>,
    g: AppGraph, pending: MutableState<String?>, qr: MutableState<ImageBitmap?>, fen: Int,
) {
    // Stored before the request, so the regenerate button can reuse this amount even if the order
    // fails.
    lastFen.value = fen
    setWorking(status, working, true, "正在下单…")
    scope.launch {
        val r = withContext(Dispatchers.IO) { createCustomOrder(g, fen) }
        // The busy flag and the "placing order" text are cleared before the result is examined, so
        // every path below leaves the page usable again.
        setWorking(status, working, false, "")
        if (r !is AuthResult.Ok) { alert(g, AuthApi.userMessage(r)); return@launch }
        // 没有付款码或单号就当下单失败，不留 pending。
        val code = r.data?.optString("code_url").orEmpty()
        val no = r.data?.optString("out_trade_no").orEmpty()
        // Both a code to draw and an order number to poll are required; missing either one counts
        // as a failed order, and nothing is saved.
        if (code.isBlank() || no.isBlank()) { alert(g, "下单没能完成，请稍后再试。"); return@launch }
        val mode = r.data?.optString("pay_mode").orEmpty()
        // A pay mode other than qr is only logged; the code_url is still drawn as a QR code.
        if (mode.isNotBlank() && mode != "qr") FileLogger.w(TAG, "收款方式不是扫码：$mode")
        savePending(g, pending, no) // 先落盘再出码，关电脑重开也能接到这单
        // Drawing runs on the Default dispatcher at 600 pixels, which keeps the pixel loop off the
        // UI thread.
        val bmp = withContext(Dispatchers.Default) { renderQr(code, 600) }
        // If drawing fails, the order number stays saved, so polling can still notice a payment
        // for it.
        if (bmp == null) {
            alert(g, "二维码没能生成，请退出后重试。")
        } else qr.value = bmp
    }
}

private fun orderCustom(
    amount: MutableState<String>, g: AppGraph, scope: CoroutineScope, lastFen: MutableState<Int>,
    status: MutableState<String>, working: MutableState<Boolean>, pending: MutableState<String?>, qr: MutableState<ImageBitmap?>,
) {
    // Because the field already holds only digits, empty text is the usual null case; seven digits
    // cannot overflow an Int.
    val yuan = amount.value.trim().toIntOrNull()
    if (yuan == null) { alert(g, "请先填写充值金额。"); return }
    // For example, 4 or 1001 is rejected with a notice, while 50 goes on as 5000 fen; the maximum
    // of 1000 yuan gives 100000 fen.
    if (yuan !in 5..1000) { alert(g, "充值金额需要在 5 元到 1000 元之间。"); return }
    order(scope, lastFen, status, working, g, pending, qr, yuan * 100)   // 元→分
}

private fun askBalance(scope: CoroutineScope, status: MutableState<String>, working: MutableState<Boolean>, g: AppGraph, balanceLine: MutableState<String?>) {
    // Shares the working flag with ordering, so a balance query blocks confirm and regenerate and
    // makes the poll skip its rounds.
    setWorking(status, working, true, "正在查询…")
    scope.launch {
        val r = withContext(Dispatchers.IO) { PayApi.balance(g.secrets) }
        setWorking(status, working, false, "")
        if (r is AuthResult.Ok) {
            // The elvis operator covers a null data object, so missing data and a missing or
            // non-numeric total are handled the same way: the line is hidden and a notice is
            // shown.
            val t = r.data?.optDouble("total_yuan", Double.NaN) ?: Double.NaN
            if (t.isNaN()) { balanceLine.value = null; alert(g, "暂时查不到余额，请稍后再试。") }
            else balanceLine.value = "您的当前额度为%.2f元".format(t)
        } else { balanceLine.value = null; alert(g, AuthApi.userMessage(r)) }
    }
}
