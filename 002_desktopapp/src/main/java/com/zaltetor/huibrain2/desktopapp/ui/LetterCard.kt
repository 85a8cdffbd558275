/*
 * Renders one support-desk letter card in a centered column 80% of the available width. Drafts,
 * and failed letters the user has opened, appear as an editable letter form; every other card
 * appears as a collapsible mail bubble. Which card is open lives in g.openLetters keyed by turnId,
 * while the subject, body and email drafts are held here with rememberSaveable keyed on the card
 * and passed down to the editor. The editor checks the email before calling g.sendLetter, and
 * cancelling either collapses a failed letter or hands the current draft to g.cancelLetter. The
 * bubble combines a clickable collapsed row, a drawn status mark and chevron, and the full letter
 * when expanded.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.sendLetter
import com.zaltetor.huibrain2.ui.SupportDesk

/**
 * 写给开发工程师的信对应的一张卡（[SupportDesk.Card]）：草稿、或已展开的未送达信显示为可编辑信纸；
 * 其余显示为可收起的邮件泡。
 */
@Composable
fun LetterCard(
    g: AppGraph,
    card: SupportDesk.Card,
    modifier: Modifier = Modifier,
) {
    // 这张信是否展开：记在 g.openLetters 里。
    val open = g.openLetters[card.turnId] == card
    // Opening stores this card under its turnId and replaces any other card stored for that turn.
    // Closing removes the turnId entry whichever card it holds. So open is true only while the
    // stored entry equals this card.
    fun setOpen(v: Boolean) {
        if (v) g.openLetters[card.turnId] = card else g.openLetters.remove(card.turnId)
    }
    // 信纸草稿：主题、正文、回复邮箱（默认用含 @ 的账号邮箱）。
    val subjState = rememberSaveable(card) { mutableStateOf(card.letter.subject) }
    val bodyState = rememberSaveable(card) { mutableStateOf(card.letter.body) }
    // The reply email prefers the card's own email. Failing that, it uses the account email only
    // if it contains "@". Otherwise the field starts empty.
    val mailState = rememberSaveable(card) {
        mutableStateOf(card.email ?: g.secrets.accountEmail?.takeIf { "@" in it } ?: "")
    }
    // Keeps the card's text out of any surrounding selection container, so dragging across the
    // card does not select its labels.
    DisableSelection {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // 居中窄列（80%）。
            Box(Modifier.fillMaxWidth(0.8f), contentAlignment = Alignment.TopStart) {
                // 草稿、或展开的未送达信 → 信纸编辑器；取消时未送达信收起，草稿交给 g.cancelLetter。
                if (card.state == SupportDesk.CardState.DRAFT || card.state == SupportDesk.CardState.FAILED && open) {
                    // && binds tighter than ||, so this branch covers any DRAFT card or a FAILED
                    // card that is open. A closed failed card falls through to the bubble below.
                    LetterEditor(
                        g, card, subjState, bodyState, mailState,
                        if (card.state == SupportDesk.CardState.FAILED) {
                            { setOpen(false) }
                        } else {
                            { g.cancelLetter(card.turnId, SupportDesk.letterOf(subjState.value, bodyState.value), mailState.value) }
                        },
                    )
                } else {
                    // A failed bubble is only ever shown closed, and clicking it always opens it,
                    // which switches it to the editor. Other states toggle: a SENT card that is
                    // open closes on click, removing its turnId entry.
                    MailBubble(card, open) {
                        setOpen(if (card.state == SupportDesk.CardState.FAILED) true else !open)
                    }
                }
            }
        }
    }
}

/**
 * 收件行的邮件泡：收起行，展开后再显示原信（未送达信不显示原信）。
 */
@Composable
private fun MailBubble(card: SupportDesk.Card, open: Boolean, onToggle: () -> Unit) {
    // Only SENT and FAILED get a mark. Any other state is drawn in the hint color with a null
    // mark, so the row omits the icon and its spacer.
    val (tint, mark) = when (card.state) {
        SupportDesk.CardState.SENT -> HbColors.brainReady to Mark.CHECK
        SupportDesk.CardState.FAILED -> HbColors.error to Mark.ALERT
        else -> HbColors.hint to null
    }
    val puffShape = RoundedCornerShape(8.dp)
    Column(
        Modifier.fillMaxWidth().background(HbColors.resultFill, puffShape),
    ) {
        CollapsedRow(card, tint, mark, open, onToggle)
        // The original letter is shown only for open cards that have not failed. An open failed
        // card never reaches here because LetterCard renders the editor for it.
        if (open && card.state != SupportDesk.CardState.FAILED) MailDetail(card)
    }
}

/**
 * 邮件泡的收起行：[SupportDesk.collapsedLine] 一行；[mark] 非空时行首画完成标记，行尾画箭头；整行可点。
 */
@Composable
private fun CollapsedRow(
    card: SupportDesk.Card,
    tint: Color,
    mark: Mark?,
    open: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (mark != null) {
            MarkIcon(mark, tint)
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) lets the line take all leftover width, which keeps the chevron pinned at the
        // row's end however long the text is.
        HbText(SupportDesk.collapsedLine(card), 15.sp, Modifier.weight(1f), color = tint)
        Chevron(open)
    }
}

/** 展开的原信（主题 + 回复邮箱 + 完整正文）。 */
@Composable
private fun MailDetail(card: SupportDesk.Card) {
    val c = HbColors.resultText
    Column(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row {
            HbText("主题：", 15.sp, color = c, fontWeight = FontWeight.Medium)
            HbText(card.letter.subject, 15.sp, Modifier.weight(1f), color = c)
        }
        // The reply-email row appears only when the card carries an email. A null email leaves
        // just the subject, divider and body.
        card.email?.let { em ->
            Row {
                HbText("回复邮箱：", 15.sp, color = c, fontWeight = FontWeight.Medium)
                HbText(em, 15.sp, Modifier.weight(1f), color = c)
            }
        }
        // A 1dp divider between the header fields and the body. Its vertical padding adds to the
        // column's 4dp spacing.
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(HbColors.resultLine))
        HbText(card.letter.body, 15.sp, color = c, lineHeight = 22.sp)
    }
}

/**
 * 信纸编辑器：主题（≤30）、正文（≤3000，多行，超高内滚）、回复邮箱，加"取消"与"发送"两键。
 * 发送前校验邮箱；发送中两键置灰。
 */
@Composable
private fun LetterEditor(
    g: AppGraph,
    card: SupportDesk.Card,
    subj: MutableState<String>,
    body: MutableState<String>,
    mail: MutableState<String>,
    onCancel: () -> Unit,
) {
    // Both flags use remember, not rememberSaveable, keyed on the card. They start false again
    // whenever the card changes, unlike the text drafts owned by LetterCard.
    val emailErr = remember(card) { mutableStateOf(false) }
    val sending = remember(card) { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)

    Column(
        Modifier.fillMaxWidth().background(Color.White, shape).border(1.dp, HbColors.brainReady, shape)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HbText("写给开发工程师的信", 17.sp, fontWeight = FontWeight.Medium) // 信的标题
        HbText("发送前请看一眼，信里有不想让我们看到的内容可以直接删改。", 14.sp, color = HbColors.textSub)
        // take() truncates instead of rejecting. Pasting text longer than SUBJECT_MAX into the
        // field keeps only its first SUBJECT_MAX characters, and the body below is cut the same
        // way at BODY_MAX.
        HbField(subj.value, { subj.value = it.take(SupportDesk.SUBJECT_MAX) }, "", Modifier.fillMaxWidth(), fontSize = 15.sp)

        // 正文多行，超过 280dp 内滚。
        val paperShape = RoundedCornerShape(8.dp)
        // The box grows with the text from 120dp up to 280dp and then scrolls. Because
        // verticalScroll comes after padding, the padding stays fixed outside the scrolling
        // content.
        Box(
            Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 280.dp)
                .background(Color.White, paperShape).border(1.dp, HbColors.inputBorder, paperShape)
                .padding(horizontal = 14.dp, vertical = 11.dp).verticalScroll(rememberScrollState()),
        ) {
            val st = TextStyle(color = HbColors.text, fontSize = 15.sp, lineHeight = 22.sp)
            BasicTextField(body.value, { body.value = it.take(SupportDesk.BODY_MAX) },
                Modifier.fillMaxWidth(), textStyle = st, cursorBrush = SolidColor(HbColors.text))
        }

        // 回复邮箱：用户可改，一改就清掉错误提示。
        Row(verticalAlignment = Alignment.CenterVertically) {
            HbText("回复邮箱", 15.sp, Modifier.width(80.dp))
            // Any edit to the address clears the error message, so it reappears only after another
            // failed send attempt.
            HbField(mail.value, { mail.value = it; emailErr.value = false },
                "工程师会把回复发到这个邮箱", Modifier.weight(1f), fontSize = 15.sp)
        }
        if (emailErr.value) HbText("请填写正确的邮箱地址。", 14.sp, color = HbColors.error)

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Cancel is disabled while sending, so the draft cannot be cancelled or collapsed
            // mid-send.
            CardButton("取消", HbColors.textSub, enabled = !sending.value, onCancel)
            Spacer(Modifier.width(12.dp))
            // 点了再验邮箱，不合格就显示错误提示。
            CardButton("发送", HbColors.brainReady, enabled = !sending.value) {
                // The address is validated only on click. An invalid one shows the error and
                // nothing is sent.
                if (!SupportDesk.emailOk(mail.value)) {
                    emailErr.value = true
                } else {
                    // sending is set before the call so both buttons grey out at once. The first
                    // lambda lets sendLetter show the email error, and the second clears sending
                    // to re-enable the buttons when sendLetter invokes it.
                    sending.value = true
                    g.sendLetter(card.turnId, SupportDesk.letterOf(subj.value, body.value), mail.value,
                        { emailErr.value = true }, { sending.value = false })
                }
            }
        }
    }
}

/** 信纸上的描边按钮：不可点时描边与文字降到 0.45 透明度。 */
@Composable
private fun CardButton(label: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // Border and label share one alpha, so a disabled button fades as a whole. clickable(enabled =
    // false) also ignores clicks.
    Box(
        Modifier.border(1.dp, color.copy(alpha = if (enabled) 1f else 0.45f), shape)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 18.dp, vertical = 6.dp),
    ) { HbText(label, 15.sp, color = color.copy(alpha = if (enabled) 1f else 0.45f)) }
}

/** 完成标记：16dp 圆圈内画 ✓（已发）或 !（未送达），与泡同色。 */
@Composable
private fun MarkIcon(mark: Mark, color: Color) {
    Canvas(Modifier.size(16.dp)) {
        val s = size.width
        val sw = s * 0.12f
        // The radius subtracts half the stroke so the ring stays inside the canvas. At 16dp, sw is
        // 1.92dp and the radius is 7.04dp, putting the stroke's outer edge exactly at 8dp.
        drawCircle(color, radius = s / 2 - sw / 2, style = Stroke(sw))
        when (mark) {
            Mark.CHECK -> {
                // The check is two strokes meeting at (0.44, 0.68) of the side: a short one down
                // from the left and a longer one up to the right.
                drawLine(color, Offset(s * 0.28f, s * 0.52f), Offset(s * 0.44f, s * 0.68f), sw, StrokeCap.Round)
                drawLine(color, Offset(s * 0.44f, s * 0.68f), Offset(s * 0.73f, s * 0.36f), sw, StrokeCap.Round)
            }
            Mark.ALERT -> {
                // The alert is a vertical bar from 27% to 58% of the height, plus a filled dot
                // centered at 74% with radius 0.65 times the stroke width.
                drawLine(color, Offset(s / 2, s * 0.27f), Offset(s / 2, s * 0.58f), sw, StrokeCap.Round)
                drawCircle(color, radius = sw * 0.65f, center = Offset(s / 2, s * 0.74f))
            }
        }
    }
}

/** 泡尾的小箭头：展开朝上、收起朝下。 */
@Composable
private fun Chevron(expanded: Boolean) {
    Canvas(Modifier.size(14.dp)) {
        val s = size.width
        val sw = s * 0.12f
        // Canvas y grows downward, so this swaps where the ends and the tip sit. When expanded,
        // the ends are at 0.62 and the tip at 0.38, pointing up. At 14dp that puts the ends at y =
        // 8.68dp and the tip at 5.32dp.
        val (a, b) = if (expanded) s * 0.62f to s * 0.38f else s * 0.38f to s * 0.62f
        drawLine(HbColors.hint, Offset(s * 0.20f, a), Offset(s * 0.50f, b), sw, StrokeCap.Round)
        drawLine(HbColors.hint, Offset(s * 0.50f, b), Offset(s * 0.80f, a), sw, StrokeCap.Round)
    }
}
