/*
 * Drives the knowledge-feeding page as a small state machine held in one FeedStep state, with an
 * option list on the page and an overlay for each non-Home step. The text option opens the text
 * flow directly; documents go straight to the file picker; images and PDFs first ask for a
 * thinking mode and pick files afterwards. An empty pick always falls back to Home. Confirm passes
 * the files to g.feedFiles and switches to Flow, where FeedFlow renders g.feedState until the user
 * resets or closes. FeedBanner reads the same g.feedState on its own, so progress stays visible
 * after the dialog is sent to the background.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaltetor.huibrain2.data.FeedPipeline
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.DesktopFiles

import java.io.File

/**
 * textMode is checked first, so the text flow gets its own title even though its kind is TEXT.
 * Example: Flow(TEXT, textMode = false), which picked documents produce, falls to the else branch
 * and gets the document title.
 */
private fun titleOf(kind: FeedPipeline.Kind, textMode: Boolean): String =
    when {
        textMode -> "投喂文本"
        kind == FeedPipeline.Kind.IMAGE -> "图片"
        kind == FeedPipeline.Kind.PDF -> "PDF"
        else -> "文档"
    }

/**
 * The when is an expression without else, so it must cover every Kind. Callers treat an empty list
 * from DesktopFiles.pick as a cancelled pick.
 */
private fun pickFeed(kind: FeedPipeline.Kind): List<File> = when (kind) {
    FeedPipeline.Kind.IMAGE -> DesktopFiles.pick("图片", DesktopFiles.IMAGE_EXTS)
    FeedPipeline.Kind.PDF -> DesktopFiles.pick("PDF", DesktopFiles.PDF_EXTS)
    FeedPipeline.Kind.TEXT -> DesktopFiles.pick("文档", DesktopFiles.DOC_EXTS)
}

/**
 * Writes the next step straight into the shared state. It is called from the option rows and also
 * from FeedFlow's onAgain after step has been reset to Home.
 */
private fun start(step: MutableState<FeedStep>, kind: FeedPipeline.Kind) {
    // 文档直接选文件后进入确认（不开思考）；图片、pdf 先选思考再选文件。
    if (kind == FeedPipeline.Kind.TEXT) {
        val f = pickFeed(kind)
        // A cancelled picker yields an empty list, which returns to Home instead of confirming
        // nothing.
        step.value = if (f.isEmpty()) FeedStep.Home else FeedStep.Confirm(kind, f, false)
    } else {
        step.value = FeedStep.AskThinking(kind)
    }
}

@Composable
fun FeedPage(g: AppGraph, onClose: () -> Unit) {
    // step alone decides which overlay is shown. remember keeps it across recompositions, but it
    // starts again at Home when FeedPage leaves the composition.
    val step = remember { mutableStateOf<FeedStep>(FeedStep.Home) }

    PageFrame(title = "知识投喂", onClose = onClose) {
        Column {
            // 选项与提醒同一面板，只用细线分隔。
            val items = listOf(
                Triple("ic_edit.png", "投喂文本") {
                    // The text option skips picking and confirmation. textMode = true makes
                    // FeedFlow open on the input field instead of showing g.feedState.
                    step.value = FeedStep.Flow(FeedPipeline.Kind.TEXT, textMode = true)
                },
                Triple("ic_image.png", "图片") { start(step, FeedPipeline.Kind.IMAGE) },
                Triple("ic_pdf.png", "PDF") { start(step, FeedPipeline.Kind.PDF) },
                Triple("ic_doc.png", "文档") { start(step, FeedPipeline.Kind.TEXT) },
            )
            // Each Triple is destructured into icon, label and click handler. A 1dp divider is
            // drawn before every row except the first, so four rows get three dividers.
            items.forEachIndexed { i, (icon, label, onClick) ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HbIcon(icon, 26.dp, tint = HbColors.text)
                    Spacer(Modifier.width(14.dp))
                    HbText(label, 18.sp, Modifier.weight(1f))
                    HbText("＞", 16.sp, color = HbColors.textSub)
                }
            }

            Spacer(Modifier.height(18.dp))
            BasicText(
                """
                您好！欢迎来到知识投喂入口界面，这里投喂图片一次最大限度为100张，PDF是按内含页数计算，一次最大投喂限量也是100页。另外，如果文档质量较高，这里支持“混合投喂”方式，所谓“混合投喂”是指一次投喂中可以连续不间断地投喂图片、PDF和文本内容，但如果文档质量不高尽量不要选择混合投喂模式，因为一旦内容识别不全或整页漏失处理起来比较麻烦；除了混合投喂模式，这里还支持投喂进程后台运行的方式，您可以离开界面进行其他操作。

                另外，当系统告诉您所投内容存在识别不全或页数缺失时，您可以前往聊天框找小慧帮忙处理，只要将投喂内容具体来源、所缺内容全文及页码等信息告诉小慧她便会帮您进行完整补库，这点您不必担心。
                """.trimIndent(),
                Modifier.padding(horizontal = 8.dp),
                TextStyle(color = HbColors.textSub, fontSize = 15.sp, lineHeight = 24.sp),
            )
        }
    }

    // Home 之外，投喂流程以弹窗呈现。
    when (val s = step.value) {
        // Because step holds one value, each branch replaces the previous overlay. AskThinking
        // runs the picker only after a mode is chosen and carries that flag into Confirm.
        FeedStep.Home -> {}
        is FeedStep.AskThinking -> ThinkingModeAsk(
            onPick = { thinking ->
                val f = pickFeed(s.kind)
                step.value = if (f.isEmpty()) FeedStep.Home else FeedStep.Confirm(s.kind, f, thinking)
            },
            onClose = { step.value = FeedStep.Home },
        )
        is FeedStep.Confirm -> HbOverlay(onClose = { step.value = FeedStep.Home }) {
            // maxLines = 16 cuts off the displayed list for larger picks, but every file in
            // s.files is still passed to feedFiles.
            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                HbText("投喂这份资料？", 19.sp, weight = FontWeight.Bold)
                // 逐行列出文件名，空名显示为「这份文件」。
                BasicText(
                    s.files.joinToString("\n") { it.name.ifBlank { "这份文件" } },
                    style = TextStyle(color = HbColors.text, fontSize = 16.sp, lineHeight = 25.sp),
                    maxLines = 16,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // 取消在左、投喂在右。
                    HbButton("取消", { step.value = FeedStep.Home }, primary = false)
                    Spacer(Modifier.width(12.dp))
                    HbButton("投喂", {
                        // feedFiles is called before the step changes. The Flow is built with
                        // textMode = false, so startedHere starts true and FeedFlow shows
                        // g.feedState at once.
                        g.feedFiles(s.files, s.kind, s.thinking)
                        step.value = FeedStep.Flow(s.kind, textMode = false)
                    })
                }
            }
        }
        is FeedStep.Flow -> FeedFlow(g, s, onClose = { step.value = FeedStep.Home }, onAgain = {
            // 非文本流结束后的「继续投喂」：回到选项再选一份。
            step.value = FeedStep.Home
            start(step, s.kind)
        })
    }
}

/**
 * 投喂流程弹窗：输入（仅文本流）→ 投喂 → 投喂中 →
 * 成功(续投/结束) / 失败(退出/重试)。
 */
@Composable
private fun FeedFlow(g: AppGraph, s: FeedStep.Flow, onClose: () -> Unit, onAgain: () -> Unit) {
    // The same feedState is read by FeedBanner and by every FeedFlow, which is why a value left
    // from an earlier run has to be masked below.
    val feedState = g.feedState
    // 文本流只有在本弹窗内点击过「投喂」（startedHere）才呈现状态；否则即便 g.feedState
    // 还是旧的 Working/Succeeded，也按 Idle 渲染，避免显示上一轮的残留状态。
    val startedHere = remember { mutableStateOf(s.textMode.not()) }
    // The typed text survives recomposition: Retry after a failure keeps it, and Continue after a
    // success clears it.
    val text = remember { mutableStateOf("") }
    // Example: opening the text flow while an earlier run left Succeeded gives startedHere =
    // false, so shown is Idle and the input field appears.
    val shown = if (startedHere.value) feedState.value else AppGraph.FeedState.Idle

    HbOverlay(width = 640.dp, onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            HbText(titleOf(s.kind, s.textMode), 19.sp, weight = FontWeight.Bold)

            when (val st = shown) {
                AppGraph.FeedState.Idle -> {
                    // In a file flow, Idle shows only the buttons, and 投喂 does nothing there
                    // because text stays empty.
                    if (s.textMode) {
                        MultiLineField(
                            value = text.value,
                            onValueChange = { text.value = it },
                            hint = "把要长期保存的文字贴在这里",
                            minHeight = 160.dp,
                            maxHeight = 320.dp,
                        )
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        // 取消在左、投喂在右。
                        HbButton("取消", { g.resetFeedState(); onClose() }, primary = false)
                        Spacer(Modifier.width(12.dp))
                        // 投喂在「重试」同一层级（右侧、紧跟取消之后）。
                        HbButton("投喂", {
                            // Input that is blank or only whitespace is ignored. startedHere is
                            // set before feedText so that the state feedText produces is displayed
                            // rather than masked.
                            val t = text.value.trim()
                            if (t.isNotEmpty()) { startedHere.value = true; g.feedText(t) }
                        })
                    }
                }
                is AppGraph.FeedState.Working -> {
                    // Closing from Working neither resets the state nor stops the job, so
                    // FeedBanner takes over the display.
                    StatusLine(st.label)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        // 后台进行：直接关闭弹窗，进度由 FeedBanner 提示条呈现。
                        HbButton("后台处理", onClose)
                    }
                }
                is AppGraph.FeedState.Succeeded -> {
                    // The success text is a fixed heading followed by the summary that AppGraph
                    // supplies.
                    StatusLine("知识投喂成功\n\n${st.summary}")
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        // 成功后：结束退出 / 继续投喂；文本流「继续投喂」清空输入回到本流（复用同一窗口），非文本回选项再选一份。
                        HbButton("结束投喂", { g.resetFeedState(); onClose() }, primary = false)
                        Spacer(Modifier.width(12.dp))
                        HbButton("继续投喂", {
                            g.resetFeedState()
                            // resetFeedState runs first in both branches. The text flow then
                            // clears its input and masks the state again in the same dialog, while
                            // file flows go back through onAgain to pick another set.
                            if (s.textMode) { text.value = ""; startedHere.value = false } else onAgain()
                        })
                    }
                }
                is AppGraph.FeedState.Failed -> {
                    StatusLine(st.reason)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        // 失败后：退出投喂 / 重试（文本流保留输入回编辑；非文本回选项重新选）。
                        HbButton("退出投喂", { g.resetFeedState(); onClose() }, primary = false)
                        Spacer(Modifier.width(12.dp))
                        HbButton("重试", {
                            g.resetFeedState()
                            // Unlike Continue, Retry in the text flow keeps text, so the user can
                            // edit and resend it.
                            if (s.textMode) startedHere.value = false else onAgain()
                        })
                    }
                }
            }
        }
    }
}

@Composable
private fun StatusLine(text: String) {
    // Centred, full-width status text shared by the Working, Succeeded and Failed branches.
    BasicText(
        text,
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        TextStyle(color = HbColors.textSub, fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 25.sp),
    )
}

/** 投喂进行中时的非模态进度提示（「后台任务进行中」）。 */
@Composable
fun FeedBanner(g: AppGraph) {
    // Composes nothing unless the state is Working, so the banner disappears as soon as the state
    // moves on.
    val working = (g.feedState.value as? AppGraph.FeedState.Working)?.label ?: return
    Row(
        Modifier
            .fillMaxWidth()
            .background(HbColors.brainReady.copy(alpha = 0.23529412f), RoundedCornerShape(6.dp))
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 粗体标签 + 跑马灯状态文字。
        HbText("后台任务进行中", 16.sp, weight = FontWeight.Bold)
        // 固定间距：状态文字紧跟标签。
        Spacer(Modifier.width(18.dp))
        // 状态文字从右循环移动到左（跑马灯）：
        // 测出文字宽度，按 barW - p*(barW+textW) 平移实现循环。
        val textStyle = TextStyle(color = HbColors.text, fontSize = 16.sp)
        val measurer = rememberTextMeasurer()
        // The label's width is measured once per label and measured again only when the label
        // changes.
        val textW = remember(working) { measurer.measure(working, textStyle, maxLines = 1).size.width.toFloat() }
        val inf = rememberInfiniteTransition()
        // p rises linearly from 0 to 1 over 9000 ms, then jumps back to 0.
        val p by inf.animateFloat(
            0f, 1f,
            infiniteRepeatable(animation = tween(9000, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        )
        // weight(1f) gives the box the row's remaining width, and clipToBounds hides the text
        // while it is outside that box.
        BoxWithConstraints(Modifier.weight(1f).clipToBounds()) {
            val barW = constraints.maxWidth.toFloat()
            BasicText(
                working,
                Modifier.wrapContentWidth(Alignment.Start, unbounded = true).graphicsLayer {
                    // Example with barW = 300 and textW = 200: at p = 0 the offset is 300, just
                    // past the right edge; at p = 1 it is 300 − 500 = −200, just past the left
                    // edge. The loop then restarts.
                    translationX = barW - p * (barW + textW)
                },
                textStyle,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
