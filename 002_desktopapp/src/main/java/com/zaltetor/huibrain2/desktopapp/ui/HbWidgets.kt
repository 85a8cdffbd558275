/*
 * Shared Compose widgets for the desktop screens: text, buttons, fields, overlays, full-page
 * frames, a small document renderer, drawn glyphs and classpath image loaders. Overlays stack by
 * composition order. HbOverlay draws a scrim with a centred card, and HbDialog and HbNotice wrap
 * it; PageFrame is a larger card whose scrim swallows clicks. HbDocument reads a light markup line
 * by line and passes inline bold runs to boldRuns. The image helpers read through the thread's
 * context class loader and remember their results per path.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadXmlImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.ui.ThinkingModeTexts
import org.xml.sax.InputSource

// 设计系统小部件：各页共用的文字、按钮、输入框、弹层和页框。

/** 正文文字；size 与 fontSize、weight 与 fontWeight 是同一个参数的两种写法。 */
@Composable
fun HbText(
    text: String,
    size: TextUnit = HbText.chat,
    modifier: Modifier = Modifier,
    color: Color = HbColors.text,
    weight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontSize: TextUnit = size,
    fontWeight: FontWeight? = weight,
) {
    // fontSize and fontWeight default to size and weight, so passing either longer name overrides
    // the shorter one.
    BasicText(text, modifier, TextStyle(color = color, fontSize = fontSize, fontWeight = fontWeight, lineHeight = lineHeight))
}

/** 圆角按钮：primary 实心蓝，否则白底描边；禁用时变淡且不响应。 */
@Composable
fun HbButton(text: String, onClick: () -> Unit, primary: Boolean = true, enabled: Boolean = true, compact: Boolean = false) {
    val shape = RoundedCornerShape(8.dp)
    // A disabled button keeps its colours at lower alpha: the fill at 0.45 and the text at 0.6.
    val fill = if (primary) HbColors.brainBlue else HbColors.page
    Box(
        Modifier.background(if (enabled) fill else fill.copy(alpha = 0.45f), shape)
            .border(1.dp, if (primary) Color.Transparent else HbColors.divider, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (compact) 12.dp else 22.dp, vertical = if (compact) 6.dp else 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        val fg = if (primary) Color.White else HbColors.text
        HbText(text, if (compact) 14.sp else 16.sp, color = if (enabled) fg else fg.copy(alpha = 0.6f))
    }
}

/** 单行输入框；password / secret / masked 都是遮住输入的写法。 */
@Composable
fun HbField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    secret: Boolean = false,
    masked: Boolean = false,
    fontSize: TextUnit = 16.sp,
) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier.background(HbColors.inputFill, shape).border(1.dp, HbColors.inputBorder, shape)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is a sibling drawn under the field and only while value is empty, since
        // BasicTextField has no hint of its own.
        if (value.isEmpty()) HbText(placeholder, fontSize, color = HbColors.hint)
        BasicTextField(
            value, onValueChange, Modifier.fillMaxWidth(), singleLine = true,
            textStyle = TextStyle(color = HbColors.text, fontSize = fontSize),
            cursorBrush = SolidColor(HbColors.text),
            visualTransformation = if (password || secret || masked) PasswordVisualTransformation() else VisualTransformation.None,
        )
    }
}

/** 多行输入框，高度在 minHeight 与 maxHeight 之间，超出时框内滚动。 */
@Composable
fun MultiLineField(value: String, onValueChange: (String) -> Unit, hint: String, minHeight: Dp, maxHeight: Dp) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier.fillMaxWidth().heightIn(minHeight, maxHeight).background(HbColors.inputFill, shape)
            .border(1.dp, HbColors.inputBorder, shape).padding(14.dp),
    ) {
        if (value.isEmpty()) HbText(hint, 16.sp, color = HbColors.hint)
        // 28.dp is the 14.dp padding on each side, so the text area follows the outer bounds; for
        // example, minHeight 120.dp and maxHeight 240.dp give a field of 92 to 212 dp.
        BasicTextField(
            value, onValueChange, Modifier.fillMaxWidth().heightIn(minHeight - 28.dp, maxHeight - 28.dp),
            textStyle = TextStyle(color = HbColors.text, fontSize = 16.sp, lineHeight = 24.sp),
            cursorBrush = SolidColor(HbColors.text),
        )
    }
}

/**
 * 遮罩 + 居中白卡。卡宽取 max（默认等于 width）；点遮罩调 onDismiss（默认 onClose），
 * 两者都为空时点遮罩不关。
 */
@Composable
fun HbOverlay(
    width: Dp = 560.dp,
    onClose: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = onClose,
    max: Dp = width,
    content: @Composable () -> Unit,
) {
    // A null onDismiss makes the scrim click do nothing; indication is null, so no press effect
    // shows on the scrim.
    Box(
        Modifier.fillMaxSize().background(HbColors.scrim)
            .clickable(remember { MutableInteractionSource() }, null) { onDismiss?.invoke() },
        contentAlignment = Alignment.Center,
    ) {
        // The width comes from max, which defaults to width. The empty clickable swallows clicks
        // on the card, so they never reach the scrim's dismiss handler.
        Box(
            Modifier.width(max).background(HbColors.page, RoundedCornerShape(12.dp))
                .clickable(remember { MutableInteractionSource() }, null) { }
                .padding(28.dp),
        ) { content() }
    }
}

/** 通知弹窗：一段话 + 「知道了」。 */
@Composable
fun HbNotice(text: String, onClose: () -> Unit) {
    // The card is fixed at 480 dp wide; a scrim click closes the notice the same way as the
    // button.
    HbOverlay(480.dp, onDismiss = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
            BasicText(text, style = TextStyle(color = HbColors.text, fontSize = 17.sp, lineHeight = 26.sp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { HbButton("知道了", onClose) }
        }
    }
}

/** 一般对话框：内容自备，点遮罩调 onDismiss。 */
@Composable
fun HbDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Uses HbOverlay's default card width of 560 dp.
    HbOverlay(onDismiss = onDismiss, content = content)
}

/** 设置里打开的整页：遮罩上的白色大卡，顶栏「‹ 返回」+ 标题。 */
@Composable
fun PageFrame(
    title: String,
    sub: String? = null,
    onClose: () -> Unit = {},
    width: Dp = 880.dp,
    onBack: () -> Unit = onClose,
    content: @Composable () -> Unit,
) {
    // The scrim's empty click handler blocks clicks to the screen beneath. Unlike HbOverlay, it
    // never closes the page, so only the back link leaves it.
    Box(
        Modifier.fillMaxSize().background(HbColors.scrim)
            .clickable(remember { MutableInteractionSource() }, null) { },
        contentAlignment = Alignment.Center,
    ) {
        // The card takes 88% of the available height whatever its content.
        Column(
            Modifier.width(width).fillMaxHeight(0.88f).background(HbColors.page, RoundedCornerShape(12.dp))
                .padding(horizontal = 28.dp, vertical = 20.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                HbText("‹ 返回", 16.sp, Modifier.clickable(onClick = onBack).padding(end = 18.dp), color = HbColors.textSub)
                HbText(title, 20.sp, weight = FontWeight.Bold)
                sub?.let { HbText(it, 14.sp, Modifier.padding(start = 12.dp), color = HbColors.hint) }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
            // The content box takes the height left under the header and divider, so content that
            // can overflow must scroll itself.
            Box(Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp)) { content() }
        }
    }
}

/** 文档页：### 小标题、--- 分隔线、**粗体**，其余按段落显示。 */
@Composable
fun HbDocument(title: String, body: String, onClose: () -> Unit) {
    PageFrame(title, null, onClose, 760.dp) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Lines are trimmed and blank ones dropped, so each non-blank line becomes its own
            // block and indentation is lost.
            for (line in body.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
                when {
                    // Only an exact "---" after trimming draws a divider.
                    line == "---" -> Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
                    // Any number of leading '#' marks a heading: "### Title" and "# Title" both
                    // render as "Title".
                    line.startsWith("#") -> HbText(line.trimStart('#').trim(), 18.sp, weight = FontWeight.Bold)
                    else -> BasicText(boldRuns(line), style = TextStyle(color = HbColors.text, fontSize = 16.sp, lineHeight = 26.sp))
                }
            }
        }
    }
}

// "**粗**细" → 粗体段与普通段交替（以 ** 切开，奇数段为粗体）。
private fun boldRuns(line: String): AnnotatedString = buildAnnotatedString {
    // Splitting on "**" puts the marked text at odd indexes: "a **b** c" gives ["a ", "b", " c"]
    // with "b" bold. An unclosed marker bolds the rest of the line: "a **b" gives ["a ", "b"].
    line.split("**").forEachIndexed { i, part ->
        if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) } else append(part)
    }
}

/** 类路径上的图片；size 见方，tint 给单色图着色。 */
@Composable
fun HbIcon(path: String, size: Dp, tint: Color? = null) {
    // The bitmap is remembered per path, so each resource is read and decoded once while this
    // widget stays composed.
    val bmp = remember(path) { resourceImage(path) }
    // Without a tint the image keeps its own colours; it has no content description.
    Image(bmp, null, Modifier.size(size), colorFilter = tint?.let { ColorFilter.tint(it) })
}

/** 文字链接。 */
@Composable
fun HbLink(text: String, color: Color = hex("#4FC3F7"), onClick: () -> Unit) {
    HbText(text, 14.sp, Modifier.clickable(onClick = onClick), color = color)
}

/** 设置页的一行入口：可选图标、名称、右侧箭头。 */
@Composable
fun EntryRow(icon: String?, label: String, onClick: () -> Unit) {
    // The whole row is the click target, padded 8 dp horizontally and 16 dp vertically.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp, 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its gap appear only when icon is non-null, so text-only rows start flush.
        icon?.let { HbIcon(it, 24.dp); Spacer(Modifier.width(14.dp)) }
        HbText(label, 18.sp, Modifier.weight(1f))
        HbText("›", 22.sp, color = HbColors.hint)
    }
}

/** 行尾的小文字操作（修改、删除…）。 */
@Composable
fun ActionText(text: String, color: Color, onClick: () -> Unit) {
    HbText(text, 15.sp, Modifier.clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 4.dp), color = color)
}

/** 下载图形：竖线 + 向下箭头 + 底线。 */
@Composable
fun DownloadGlyph(color: Color) {
    Canvas(Modifier.size(20.dp)) {
        val w = size.width; val s = 2.dp.toPx()
        drawLine(color, Offset(w / 2, w * 0.1f), Offset(w / 2, w * 0.68f), s)
        drawLine(color, Offset(w * 0.25f, w * 0.45f), Offset(w / 2, w * 0.7f), s)
        drawLine(color, Offset(w * 0.75f, w * 0.45f), Offset(w / 2, w * 0.7f), s)
        // The base line spans 12% to 88% of the width at 90% of the height.
        drawLine(color, Offset(w * 0.12f, w * 0.9f), Offset(w * 0.88f, w * 0.9f), s)
    }
}

/** 关闭图形：×。 */
@Composable
fun CloseGlyph(color: Color) {
    Canvas(Modifier.size(20.dp)) {
        val w = size.width; val s = 2.dp.toPx()
        // Two diagonals running from 18% to 82% on both axes form the cross.
        drawLine(color, Offset(w * 0.18f, w * 0.18f), Offset(w * 0.82f, w * 0.82f), s)
        drawLine(color, Offset(w * 0.82f, w * 0.18f), Offset(w * 0.18f, w * 0.82f), s)
    }
}

/** 识别方式小窗：快速识别 → onPick(false)，深度理解 → onPick(true)。 */
@Composable
fun ThinkingModeAsk(onPick: (Boolean) -> Unit, onClose: () -> Unit) {
    // Dismissing through the scrim calls onClose, the same as Cancel; only the two mode buttons
    // call onPick.
    HbOverlay(onDismiss = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            HbText(ThinkingModeTexts.TITLE, 19.sp, weight = FontWeight.Bold)
            BasicText(ThinkingModeTexts.MESSAGE, style = TextStyle(color = HbColors.text, fontSize = 16.sp, lineHeight = 25.sp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                HbButton("取消", onClose, primary = false)
                Spacer(Modifier.width(12.dp))
                HbButton(ThinkingModeTexts.LABEL_FAST, { onPick(false) }, primary = false)
                Spacer(Modifier.width(12.dp))
                // Deep is the only primary, filled button in the row.
                HbButton(ThinkingModeTexts.LABEL_DEEP, { onPick(true) })
            }
        }
    }
}

/** 类路径图片（png / webp…）；缺了就给 1×1 的空图，不让界面崩。 */
fun resourceImage(path: String): ImageBitmap =
    Thread.currentThread().contextClassLoader.getResourceAsStream(path)?.use { decodeScaled(it.readBytes(), Int.MAX_VALUE) }
        ?: ImageBitmap(1, 1)

/** 类路径上的 Android 矢量 XML。 */
@Composable
fun resourceVector(path: String): Painter {
    val density = LocalDensity.current
    val vector = remember(path, density) {
        // Keyed on path and density, so the XML is parsed again when density changes. The !!
        // throws when the resource is missing, unlike resourceImage, which falls back to a 1×1
        // bitmap.
        Thread.currentThread().contextClassLoader.getResourceAsStream(path)!!.use { loadXmlImageVector(InputSource(it), density) }
    }
    // rememberVectorPainter turns the parsed vector into a painter that is kept across
    // recompositions.
    return rememberVectorPainter(vector)
}
