/*
 * Converts Markdown into styled DesktopText, one source line at a time. The shared Builder
 * collects the output. Each line ends in one newline carrying that line's style. Fence lines only
 * toggle the code state and emit nothing.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.ui.PdfInlineRules.Run

/**
 * 正文 Markdown 逐行渲染：行类型由 PdfMarkdownRules.classify 判定；代码围栏用 inCodeBlock 跨行记状态。
 */
internal object DesktopMarkdown {
    fun render(markdown: String): DesktopText {
        val out = DesktopText.Builder()
        // This flag flips on every fence and is passed to classify, so lines between fences come
        // back as code.
        var inCodeBlock = false

        // A run's bold or mono turns that attribute on even when the line style lacks it. A run
        // cannot turn off what the line style already sets.
        fun line(runs: List<Run>, lineStyle: CharStyle) {
            for (r in runs) out.append(r.text, lineStyle.copy(bold = lineStyle.bold || r.bold, mono = lineStyle.mono || r.mono))
            out.append("\n", lineStyle)
        }

        for (raw in markdown.lines()) {
            when (val l = PdfMarkdownRules.classify(raw, inCodeBlock)) {
                PdfMarkdownRules.Line.Fence -> inCodeBlock = !inCodeBlock
                is PdfMarkdownRules.Line.Code -> line(listOf(Run(l.text, bold = false, mono = true)), CharStyle(mono = true, codeBg = true))
                PdfMarkdownRules.Line.Rule -> line(listOf(Run("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", bold = false, mono = false)), CharStyle(scale = PdfMarkdownRules.RULE_SCALE))
                is PdfMarkdownRules.Line.Heading -> {
                    // The extra plain newline sets a heading apart from the text above it.
                    out.append("\n", CharStyle.PLAIN)
                    line(PdfInlineRules.runs(l.text), CharStyle(scale = PdfMarkdownRules.headScale(l.level), bold = true))
                }
                is PdfMarkdownRules.Line.Quote -> line(PdfInlineRules.runs(l.text), CharStyle(para = ParaKind.QUOTE))
                is PdfMarkdownRules.Line.Bullet -> line(listOf(Run("●  ", bold = false, mono = false)) + PdfInlineRules.runs(l.text), CharStyle(para = ParaKind.BULLET))
                is PdfMarkdownRules.Line.Ordered -> line(PdfInlineRules.runs(l.text), CharStyle(para = ParaKind.ORDERED))
                is PdfMarkdownRules.Line.Para -> line(PdfInlineRules.runs(l.text), CharStyle.PLAIN)
            }
        }
        return out.build()
    }
}
