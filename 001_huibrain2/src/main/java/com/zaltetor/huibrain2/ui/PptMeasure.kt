/*
 * Estimates in EMU how much room slide text needs and where each layout's boxes go, so callers can
 * tell whether content fits and how to split it. Text size comes from character counts:
 * charsPerLine, lineH and linesOf turn a width and a font size into wrapped line counts and
 * heights, and bulletsHeight adds them up for a bullet list. Each layout function first checks the
 * slide's kind and returns null if it does not match. It then divides PptLayouts.BODY_W, and the
 * body height from bodyHeightOf, into boxes. The *UsedRatios functions divide measured text height
 * by box height, so a value above 1 means overflow; no mutable state is kept, so calls need no
 * order.
 */
package com.zaltetor.huibrain2.ui

import kotlin.math.max
import kotlin.math.min

/**
 * 文字幅・行数・行高・各レイアウト（カード/表/タイムライン/比較/4象限/ピラミッド/組織図）の幾何を算出する計測ヘルパー。
 * 単位は EMU、字サイズは百分の一 pt。
 */
object PptMeasure {

    /** 1 行に収まる字数（全角 1 字 = 字サイズ pt 幅で近似）。最低 1。 */
    fun charsPerLine(innerW: Long, sz: Int): Int {
        // A full-width character is taken to be as wide as its point size. sz is in hundredths of
        // a point and 914400 / 72 = 12700 EMU per point, so sz 2000 gives 254000 EMU per
        // character.
        val charW = sz / 100.0 * 914400L / 72.0
        // The text inset is removed before dividing and the result is truncated. For example,
        // 2540000 EMU left after the inset at sz 2000 gives 10 characters, and even a tiny width
        // yields 1, so callers never divide by zero.
        return max(1, ((innerW - PptTheme.TEXT_INSET_X) / charW).toInt())
    }

    /** 行高 EMU。字サイズ × 行間 (1/1000 %) × 1.26 で近似。 */
    fun lineH(sz: Int, spacingPct: Int): Long {
        // spacingPct is in thousandths of a percent, so 118000 means 118%. At sz 2000 a line is 20
        // × 1.18 × 1.26 × 12700 ≈ 377647 EMU, truncated to a Long.
        return (sz / 100.0 * (spacingPct / 100000.0) * 1.26 * 914400L / 72.0).toLong()
    }

    /** 折り返し後の行数。空白のみなら 0。 */
    fun linesOf(text: String, perLine: Int): Int =
        if (text.isBlank()) 0 else (text.length + perLine - 1) / perLine

    /** 先頭の数値部（符号・桁区切り・小数・% を含む）と残りの単位部。 */
    private val NUMBER_HEAD = Regex("^([+\\-−]?\\d[\\d,，]*(?:\\.\\d+)?%?)\\s*(.*)$")

    /** PowerPoint の字サイズ段階（百分の一 pt）。 */
    private val PPT_SIZES = listOf(
        800, 900, 1000, 1050, 1100, 1200, 1400, 1600, 1800,
        2000, 2400, 2800, 3200, 3600, 4000, 4400, 4800, 5400
    )

    /** カード表示できる箇条書き数の範囲。 */
    private const val CARD_MIN = 2
    private const val CARD_MAX = 4

    /** 表セル左右の余白合計（EMU）。 */
    private const val TABLE_CELL_MAR_X = 182880L

    /** 半角字の幅（全角比）。 */
    private const val HALF_WIDTH_RATIO = 0.56

    /** 表の列幅比率の下限・上限。 */
    private const val TABLE_COL_MIN = 0.12
    /**
     * tableColWidths loosens these bounds when the column count makes them impossible to keep.
     */
    private const val TABLE_COL_MAX = 0.5

    /** 数値の単位部の字サイズ。 */
    const val NUMBER_UNIT_SZ = 1600

    /** 4 象限内の箇条書き間の空け（百分の一 pt）。 */
    const val QUAD_SPACE_BEFORE = 400

    /** ピラミッド幅の本文幅に対する比。 */
    const val PYRAMID_W_RATIO = 0.45
    /** ピラミッド各層の名前の字サイズ。 */
    const val PYRAMID_NAME_SZ = 1800
    /** ピラミッド頂部の幅の比。 */
    const val PYRAMID_TOP_RATIO = 0.27

    /** 組織図の字サイズ: root。 */
    const val ORG_ROOT_SZ = 1800
    /** 組織図の字サイズ: 部門。 */
    const val ORG_DEPT_SZ = 1600
    /** 組織図の字サイズ: メンバー。 */
    const val ORG_MEMBER_SZ = 1400
    /** 組織図の字サイズ: 補足。 */
    const val ORG_SUPPORT_SZ = 1400

    /** 写真カードの画像縦横比。 */
    private const val PHOTO_W = 848L
    /**
     * Only the ratio is used: image height is card width × 480 / 848.
     */
    private const val PHOTO_H = 480L

    /**
     * Counts every character as full width, so half-width text measures wider here than in
     * mixedWidthOf; rightAreaOf uses it to size its text column.
     */
    fun textWidthOf(text: String, sz: Int): Long =
        (text.length * (sz / 100.0 * 914400L / 72.0)).toLong()

    /** 箇条書き全体の高さ EMU（sub・support・段落前の空けを含む）。 */
    fun bulletsHeight(
        s: PptPaginator.Slide,
        w: Long = PptLayouts.BODY_W,
        sz: Int = 2000,
        supportSz: Int? = null,
        withSpaceBefore: Boolean = true,
        subSz: Int = 2600,
        bulletGapPts: Int = 900,
    ): Long {
        // Without an explicit support size, support text shrinks with the body size relative to
        // 2000; for example, sz 1800 gives 1440.
        val supSz = supportSz ?: supportSizeFor(sz, 2000)
        // Main bullets wrap inside the width left after the bullet indent, while sub bullets below
        // use the full w.
        val textW = w - PptTheme.BULLET_INDENT
        val perLine = charsPerLine(textW, sz)
        val lh = lineH(sz, 118000)

        // When withSpaceBefore is false every gap is zero, so only line heights and the top inset
        // are summed.
        val bulletGap = if (withSpaceBefore) ptsToEmu(bulletGapPts) else 0L
        val subGap = if (withSpaceBefore) ptsToEmu(1800) else 0L
        val supportGap = if (withSpaceBefore) ptsToEmu(300) else 0L

        // The top inset is counted once, and only if there is at least one bullet, so an empty
        // list measures 0.
        var h = if (s.bullets.isEmpty()) 0L else PptTheme.TEXT_INSET_Y  // bodyPr の上余白（最初の1回）
        for (b in s.bullets) {
            if (b.sub) {
                h += subGap
                // A sub bullet is measured at subSz across the full width and always reserves at
                // least one line, even with blank text.
                h += lineH(subSz, 118000) * max(1, linesOf(b.text, charsPerLine(w, subSz)))
            } else {
                h += bulletGap
                // A main bullet also reserves at least one line; 25 characters at 10 per line
                // gives 3 lines of lh.
                h += lh * max(1, linesOf(b.text, perLine))
            }
            // Support text adds its gap and lines only when present, since linesOf gives 0 for
            // blank text.
            if (b.support.isNotBlank()) {
                h += supportGap
                h += lineH(supSz, 108000) *
                    linesOf(b.support, charsPerLine(textW, supSz))
            }
        }
        return h
    }

    /** support の字サイズ。本文が base 未満なら比例して縮める。 */
    fun supportSizeFor(sz: Int, base: Int): Int =
        if (sz >= base) 1600 else (sz.toLong() * 1600 / base).toInt()

    /**
     * Converts hundredths of a point to EMU at 12700 per point, so 1800 becomes 228600, with the
     * fraction truncated.
     */
    fun ptsToEmu(hundredthPt: Int): Long =
        (hundredthPt / 100.0 * 914400L / 72.0).toLong()

    /** 本文全幅 1 列で並べた箇条書きの高さ。 */
    fun oneColHeight(bullets: List<PptPaginator.Bullet>, sz: Int = 2000): Long =
        bulletsHeight(fakeSlide(bullets), PptLayouts.BODY_W, sz)

    /** 前半・後半を左右の列に分けた 2 列箇条書きの高さ（高い方）。 */
    fun twoColHeight(bullets: List<PptPaginator.Bullet>, sz: Int = 1800): Long {
        val halfW = (PptLayouts.BODY_W - PptTheme.COLUMN_GAP) / 2
        // The left column takes the extra bullet when the count is odd; 5 bullets split into 3 and
        // 2.
        val half = (bullets.size + 1) / 2
        // Support size is scaled against base 1800, so at the default 1800 support text stays at
        // 1600.
        val l = bulletsHeight(
            fakeSlide(bullets.take(half)), halfW, sz, supportSizeFor(sz, 1800)
        )
        val r = bulletsHeight(
            fakeSlide(bullets.drop(half)), halfW, sz, supportSizeFor(sz, 1800)
        )
        // The taller column decides, because both columns share the same body area.
        return max(l, r)
    }

    /**
     * Wraps a bare list in a BULLETS slide with an empty title so bulletsHeight, which takes a
     * slide, can measure column, dimension and quadrant lists; other fields take the constructor's
     * defaults.
     */
    private fun fakeSlide(bullets: List<PptPaginator.Bullet>): PptPaginator.Slide =
        PptPaginator.Slide(kind = PptLayouts.Kind.BULLETS, title = "", bullets = bullets)

    /** 本文領域の高さ（punchline があればその分を除く）。 */
    fun bodyHeightOf(s: PptPaginator.Slide): Long = bodyHeight(s)

    /**
     * With a punchline, its height plus a further 109728 EMU is taken from the body;
     * tableRowChunks and metricsBulletsFit repeat this subtraction from a flag instead of a slide.
     */
    private fun bodyHeight(s: PptPaginator.Slide): Long =
        if (s.punchline.isBlank()) PptLayouts.BODY_H
        else PptLayouts.BODY_H - PptTheme.PUNCHLINE_H - 109728L

    /** 箇条書きをカード表示できるか（2〜4 件、全件 support あり、sub なし）。 */
    fun fitsCards(bullets: List<PptPaginator.Bullet>): Boolean =
        bullets.size in CARD_MIN..CARD_MAX && bullets.all { b -> b.support.isNotBlank() && !b.sub }

    /** n 枚カードの共通幾何。 */
    fun cardGeometryOf(s: PptPaginator.Slide): CardGeom? {
        // Cards apply only to plain bullet slides; a table or any dimension rules them out.
        if (s.kind != PptLayouts.Kind.BULLETS || (s.table != null || s.dimensions.isNotEmpty())) return null
        if (!fitsCards(s.bullets)) return null
        val n = s.bullets.size
        // n cards share the body width with n − 1 gaps between them; 3 cards split BODY_W − 2 ×
        // CARD_GAP three ways.
        val cardW = (PptLayouts.BODY_W - PptTheme.CARD_GAP * (n - 1)) / n
        val cardH = bodyHeight(s)
        val pad = PptTheme.CARD_PAD
        // Inner sizes remove the padding from both sides of each dimension.
        return CardGeom(n, cardW, cardH, cardW - pad * 2, cardH - pad * 2)
    }

    /**
     * innerW and innerH are the text areas left inside the card padding.
     */
    data class CardGeom(val count: Int, val cardW: Long, val cardH: Long, val innerW: Long, val innerH: Long)

    /** 表の最小行高。 */
    fun tableRowH(): Long = 410209L

    /** 表セル上下の余白合計（EMU）。 */
    private val TABLE_CELL_MAR_Y: Long
        get() = 91440L

    /** 全角/半角混在の文字列幅（U+2E80 未満を半角扱い）。 */
    fun mixedWidthOf(text: String, sz: Int): Long {
        // em is the full-width character width in EMU at this size.
        val em = sz / 100.0 * 914400L / 72.0
        var d = 0.0
        // Characters below U+2E80, such as Latin letters and digits, count as 0.56 em, and later
        // code points count as a full em. At sz 2000, "ab漢" is 2 × 142240 + 254000 = 538480 EMU.
        for (c in text) d += if (c.code < 0x2E80) HALF_WIDTH_RATIO * em else em
        return d.toLong()
    }

    /**
     * 表の各列幅。各列の最長セル幅 + 左右余白を比率にし、12%〜50% の範囲に収めてから
     * totalW に配分する。
     */
    fun tableColWidths(t: MarkdownTableParser.Block.Table, totalW: Long = PptLayouts.BODY_W): List<Long> {
        // An empty header still gives one column, so the share math always has a column to work
        // with.
        val cols = max(t.header.size, 1)
        val want = (0 until cols).map { c ->
            val cells = listOf(t.header.getOrElse(c) { "" }) + t.rows.map { it.getOrElse(c) { "" } }
            // Every cell, header included, is measured at size 1700. Missing cells count as empty
            // strings, so rows with fewer cells still measure.
            val widest = cells.maxOf { mixedWidthOf(it, 1700) }
            (widest + TABLE_CELL_MAR_X).coerceAtLeast(1L).toDouble()
        }
        // Each want is at least 1, so sum is positive and the division below is defined.
        val sum = want.sum()
        // 列数が多く下限の合計が 100% を超える場合は等分を下限にする
        val lo = if (cols * TABLE_COL_MIN > 1.0) 1.0 / cols else TABLE_COL_MIN
        // With a single column hi becomes 1.0, letting that column take the whole width.
        val hi = max(TABLE_COL_MAX, 1.0 / cols)
        // Example: raw shares 0.70, 0.20 and 0.10 clamp to 0.50, 0.20 and 0.12. They sum to 0.82
        // and are renormalised next to about 61%, 24% and 15%.
        val shares = want.map { (it / sum).coerceIn(lo, hi) }
        val norm = shares.sum()
        // Each share is scaled by totalW / norm and truncated, so the widths can fall a few EMU
        // short in total.
        val widths = shares.map { (totalW * it / norm).toLong() }.toMutableList()
        val widest = widths.indices.maxByOrNull { widths[it] } ?: 0
        // The truncation remainder goes to the widest column, so the widths add up to exactly
        // totalW.
        widths[widest] += totalW - widths.sum() // EMU 端数合わせ
        return widths
    }

    /** 各行（ヘッダー + 各行）の高さ EMU。セルごとの折り返し行数の最大で決める。 */
    fun tableRowHeights(t: MarkdownTableParser.Block.Table, colW: List<Long>): List<Long> {
        // Table text is measured at size 1700 with single line spacing.
        val lh = lineH(1700, 100000)
        // 215900 equals the full-width character width mixedWidthOf uses at size 1700 (17 ×
        // 12700). Half of it is taken off each cell's width along with the margins.
        val em = 215900L
        fun rowHeight(cells: List<String>): Long {
            val lines = colW.indices.map { c ->
                val text = cells.getOrElse(c) { "" }
                // Available width never drops below 1, so a very narrow column gives many lines
                // instead of a division by zero.
                val avail = (colW[c] - TABLE_CELL_MAR_X - em / 2).coerceAtLeast(1L)
                // Line count is a ceiling division of text width by available width, and a blank
                // cell still counts as one line.
                if (text.isBlank()) 1 else ((mixedWidthOf(text, 1700) + avail - 1) / avail).toInt()
            }.maxOrNull() ?: 1
            // A row is as tall as its tallest cell's lines plus vertical margins, but never less
            // than tableRowH().
            return max(tableRowH(), lh * lines + TABLE_CELL_MAR_Y)
        }
        // Index 0 is the header and index i + 1 is data row i; tableRowChunks relies on this
        // order.
        return listOf(rowHeight(t.header)) + t.rows.map { rowHeight(it) }
    }

    /** 本文領域に収まるよう表の行を分割する（各分割にヘッダー行の高さを含める）。 */
    fun tableRowChunks(
        t: MarkdownTableParser.Block.Table,
        colW: List<Long>,
        hasPunch: Boolean
    ): List<List<List<String>>> {
        val hs = tableRowHeights(t, colW)
        val bodyH = PptLayouts.BODY_H - (if (hasPunch) PptTheme.PUNCHLINE_H + 109728L else 0L)
        val out = mutableListOf<List<List<String>>>()
        var cur = mutableListOf<List<String>>()
        // Each chunk starts with the header height already counted, since the header repeats on
        // every chunk.
        var used = hs[0]
        t.rows.forEachIndexed { i, r ->
            val h = hs[i + 1]
            // A row joins an empty chunk even if it alone overflows. With bodyH 100, header 20 and
            // rows of 40, 40 and 40, the chunks are [r1, r2] and [r3].
            if (cur.isNotEmpty() && used + h > bodyH) {
                out += cur; cur = mutableListOf(); used = hs[0]
            }
            cur.add(r); used += h
        }
        // The last chunk is always appended, so a table without rows yields one empty chunk.
        out += cur
        return out
    }

    /** スライドの列幅。列数が合う保存済みの列幅があればそれを使う。 */
    fun tableColWidthsOf(s: PptPaginator.Slide): List<Long> {
        val t = s.table ?: return emptyList()
        // Saved widths are reused only when their count equals max(header size, 1); otherwise the
        // widths are recomputed from the content.
        return if (s.tableColW.size == max(t.header.size, 1)) s.tableColW
        else tableColWidths(t)
    }

    /** このスライドの表の総高さ。表でなければ null。 */
    fun tableHeightOf(s: PptPaginator.Slide): Long? {
        val t = s.table ?: return null
        // Sums the header and all row heights without any page split.
        return tableRowHeights(t, tableColWidthsOf(s)).sum()
    }

    /** 大きな数値の字サイズ候補（大きい順）。 */
    private val BIG_NUMBER_SIZES = listOf(4000, 3600, 3200, 2800, 2400, 2000)

    /** 数値の表示幅。単位部は [NUMBER_UNIT_SZ] で測る。 */
    fun bigNumberWidth(v: String, sz: Int): Long {
        // The number part is measured at sz, and the unit, with a leading space, at
        // NUMBER_UNIT_SZ. For "12.5% 増", "12.5%" is measured at sz and " 増" at 1600.
        val p = splitNumber(v)
        return if (p.unit.isEmpty()) mixedWidthOf(p.num, sz)
        else mixedWidthOf(p.num, sz) + mixedWidthOf(" " + p.unit, NUMBER_UNIT_SZ)
    }

    /** 複数チャートのセル幅。2 つ以下は本文幅の 34%、3 つ以上は 3 等分。 */
    fun multiChartCellW(n: Int): Long =
        if (n <= 2) (PptLayouts.BODY_W * 0.34).toLong()
        else (PptLayouts.BODY_W - PptTheme.CARD_GAP * 2) / 3

    /** 数値カード内の数値の表示幅。 */
    fun metricsNumberW(s: PptPaginator.Slide): Long {
        val geom = metricsGeomOf(s)
        // Padding is removed from both sides of the card width that metricsGeomOf gives.
        return geom.cardW - PptTheme.CARD_PAD * 2
    }

    /** n 枚横並びのときの 1 枚の幅。 */
    fun summaryNumberW(n: Int): Long {
        // A count of zero or less is treated as one card.
        val k = n.coerceAtLeast(1)
        return (PptLayouts.BODY_W - PptTheme.CARD_GAP * (k - 1)) / k
    }

    data class CompareGeom(val colW: Long, val cardH: Long, val headerH: Long, val listTop: Long, val listH: Long)

    /** 左右比較（COMPARE）の幾何。 */
    fun compareGeomOf(s: PptPaginator.Slide): CompareGeom? {
        if (s.kind != PptLayouts.Kind.COMPARE) return null
        val colW = (PptLayouts.BODY_W - PptTheme.COLUMN_GAP) / 2
        val cardH = bodyHeightOf(s)
        val pad = PptTheme.CARD_PAD
        val headerH = 457200L
        val gap = 109728L
        /**
         * The list area starts below the top padding, the header and a gap. Its height removes
         * those and the bottom padding from the card height, and listTop is measured from
         * BODY_TOP.
         */
        return CompareGeom(colW, cardH, headerH, PptLayouts.BODY_TOP + pad + headerH + gap, cardH - pad - headerH - gap - pad)
    }

    /** 比較の各列で、箇条書きが使うリスト領域の比率。 */
    fun compareUsedRatios(s: PptPaginator.Slide): List<Float> {
        val g = compareGeomOf(s) ?: return emptyList()
        val w = g.colW - PptTheme.CARD_PAD * 2
        // Gives one ratio per dimension, measured at 1800 with 1600 support inside the padded
        // column; a value over 1 means that list overflows.
        return s.dimensions.map { d ->
            bulletsHeight(fakeSlide(d.bullets), w, 1800, 1600).toFloat() / g.listH
        }
    }

    data class MetricsGeom(
        val n: Int, val cardW: Long, val cardH: Long,
        val cardTop: Long, val bulletsTop: Long, val bulletsH: Long,
    )

    /** 数値カードの幾何。箇条書きが無ければカードを縦中央に置く。 */
    fun metricsGeomOf(s: PptPaginator.Slide): MetricsGeom {
        /**
         * With no numbers, one full-width card is still assumed.
         */
        val n = s.numbers.size.coerceAtLeast(1)
        val cardW = (PptLayouts.BODY_W - PptTheme.CARD_GAP * (n - 1)) / n
        val bodyH = bodyHeightOf(s)
        /**
         * Without bullets, the cards take the alone height and are centred vertically, and the
         * bullet area is zero.
         */
        if (s.bullets.isEmpty()) {
            val h = PptTheme.METRICS_CARD_H_ALONE
            return MetricsGeom(n, cardW, h, PptLayouts.BODY_TOP + (bodyH - h) / 2, 0L, 0L)
        }
        val h = PptTheme.METRICS_CARD_H_WITH
        /**
         * With bullets, the cards sit at the body top, and the bullets start one card gap below
         * them and fill the rest.
         */
        val bTop = PptLayouts.BODY_TOP + h + PptTheme.CARD_GAP
        return MetricsGeom(n, cardW, h, PptLayouts.BODY_TOP, bTop, bodyH - h - PptTheme.CARD_GAP)
    }

    /** 数値カードの下に箇条書きが収まるか。 */
    fun metricsBulletsFit(bullets: List<PptPaginator.Bullet>, hasPunch: Boolean): Boolean {
        val bodyH = PptLayouts.BODY_H - (if (hasPunch) PptTheme.PUNCHLINE_H + 109728L else 0L)
        // This room equals the bulletsH that metricsGeomOf gives to a slide with bullets.
        val room = bodyH - PptTheme.METRICS_CARD_H_WITH - PptTheme.CARD_GAP
        // Measured at the default size 2000 across the full body width.
        return bulletsHeight(fakeSlide(bullets), PptLayouts.BODY_W) <= room
    }

    data class PhotoGeom(val card: CardGeom, val imgH: Long)

    /** 写真カード（PHOTO_CARDS）の幾何。 */
    fun photoGeomOf(s: PptPaginator.Slide): PhotoGeom? {
        if (s.kind != PptLayouts.Kind.PHOTO_CARDS) return null
        val n = s.bullets.size.coerceAtLeast(1)
        val cardW = (PptLayouts.BODY_W - PptTheme.CARD_GAP * (n - 1)) / n
        val cardH = bodyHeightOf(s)
        // 画像は縦横比を保ち、カード高さの半分まで
        val imgH = min(cardW * PHOTO_H / PHOTO_W, cardH / 2)
        val pad = PptTheme.CARD_PAD
        /**
         * innerH also subtracts the image height, leaving the text area below the image.
         */
        return PhotoGeom(CardGeom(n, cardW, cardH, cardW - pad * 2, cardH - imgH - pad * 2), imgH)
    }

    data class TimelineGeom(
        val n: Int, val spacing: Long, val boxW: Long, val axisY: Long,
        val dot: Long, val timeTop: Long, val timeH: Long,
        val textTop: Long, val textH: Long
    )

    /** タイムラインの幾何。軸は本文領域の 45% の高さ。 */
    fun timelineGeomOf(s: PptPaginator.Slide): TimelineGeom? {
        if (s.kind != PptLayouts.Kind.TIMELINE) return null
        val n = s.bullets.size.coerceAtLeast(1)
        val bodyH = bodyHeightOf(s)
        /**
         * The axis sits 45% of the way down the body; time labels go above it and descriptions
         * below.
         */
        val axisY = PptLayouts.BODY_TOP + bodyH * 45 / 100
        val dot = 256032L
        val timeH = lineH(NUMBER_UNIT_SZ, 100000) + PptTheme.TEXT_INSET_Y
        /**
         * The label box ends 73152 EMU above the dot's top edge.
         */
        val timeTop = axisY - dot / 2 - 73152L - timeH
        /**
         * Descriptions start 109728 EMU below the dot's bottom edge and run to the body bottom.
         */
        val textTop = axisY + dot / 2 + 109728L
        /**
         * Slots divide the body width evenly, and each box is one slot minus a card gap.
         */
        val spacing = PptLayouts.BODY_W / n
        return TimelineGeom(n, spacing, spacing - PptTheme.CARD_GAP, axisY, dot, timeTop, timeH,
            textTop, PptLayouts.BODY_TOP + bodyH - textTop)
    }

    /** タイムライン各項目の使用率（見出しの字数比と説明の高さ比の大きい方）。 */
    fun timelineUsedRatios(s: PptPaginator.Slide): List<Float> {
        val g = timelineGeomOf(s) ?: return emptyList()
        // The same characters per line also wrap the support text below.
        val per = charsPerLine(g.boxW, NUMBER_UNIT_SZ)
        return s.bullets.map { b ->
            val tR = b.text.length.toFloat() / per
            val dH = lineH(NUMBER_UNIT_SZ, 100000) *
                linesOf(b.support, per) + PptTheme.TEXT_INSET_Y
            // The larger ratio is reported, so either part overflowing pushes the value above 1.
            max(tR, dH.toFloat() / g.textH)
        }
    }

    /** プロセスの矢印の幅・高さ・前後の空け。 */
    val PROCESS_ARROW_W: Long
        get() = 292608L

    val PROCESS_ARROW_H: Long
        get() = 384048L

    val PROCESS_ARROW_GAP: Long
        get() = 73152L

    /** プロセス（PROCESS）のカード幾何。カード間に矢印の枠を取る。 */
    fun processGeomOf(s: PptPaginator.Slide): CardGeom? {
        if (s.kind != PptLayouts.Kind.PROCESS) return null
        val n = s.bullets.size.coerceAtLeast(1)
        // Each gap between cards holds an arrow with a margin on both sides; 4 steps split BODY_W
        // minus 3 slots four ways.
        val slot = PROCESS_ARROW_W + PROCESS_ARROW_GAP * 2
        val cardW = (PptLayouts.BODY_W - slot * (n - 1)) / n
        val cardH = bodyHeightOf(s)
        val pad = PptTheme.CARD_PAD
        return CardGeom(n, cardW, cardH, cardW - pad * 2, cardH - pad * 2)
    }

    /** 4 象限の間隔・内余白・見出し高さ・見出し下の空け。 */
    val QUAD_GAP: Long
        get() = 219456L

    val QUAD_PAD: Long
        get() = 109728L

    val QUAD_HEAD_H: Long
        get() = 310896L

    val QUAD_HEAD_GAP: Long
        get() = 36576L

    data class QuadGeom(val cellW: Long, val cellH: Long, val listW: Long, val listH: Long)

    /** 4 象限（QUADRANT）の幾何。 */
    fun quadGeomOf(s: PptPaginator.Slide): QuadGeom? {
        if (s.kind != PptLayouts.Kind.QUADRANT) return null
        val cellW = (PptLayouts.BODY_W - QUAD_GAP) / 2
        val cellH = (bodyHeightOf(s) - QUAD_GAP) / 2
        /**
         * The list area removes padding on both sides, the heading and the space under the
         * heading.
         */
        return QuadGeom(cellW, cellH, cellW - QUAD_PAD * 2, cellH - QUAD_PAD * 2 - QUAD_HEAD_H - QUAD_HEAD_GAP)
    }

    /** 各象限で、箇条書きが使うリスト領域の比率。 */
    fun quadUsedRatios(s: PptPaginator.Slide): List<Float> {
        val g = quadGeomOf(s) ?: return emptyList()
        // Gives one ratio per dimension, measured at 1600 with 1400 support and QUAD_SPACE_BEFORE
        // between bullets.
        return s.dimensions.map { d ->
            bulletsHeight(fakeSlide(d.bullets), g.listW, 1600, 1400, bulletGapPts = QUAD_SPACE_BEFORE)
                .toFloat() / g.listH
        }
    }

    /** ピラミッドの層間の空けと、説明文までの間隔。 */
    val PYRAMID_LAYER_GAP: Long
        get() = 54864L

    val PYRAMID_TEXT_GAP: Long
        get() = 365760L

    data class PyramidGeom(
        val n: Int, val w: Long, val h: Long,
        val layerH: Long, val descX: Long, val descW: Long,
    )

    /** ピラミッド（PYRAMID）の幾何。説明文はピラミッドの右側。 */
    fun pyramidGeomOf(s: PptPaginator.Slide): PyramidGeom? {
        if (s.kind != PptLayouts.Kind.PYRAMID) return null
        val n = s.bullets.size.coerceAtLeast(1)
        val w = (PptLayouts.BODY_W * PYRAMID_W_RATIO).toLong()
        val h = bodyHeightOf(s)
        /**
         * n layers share the body height minus n − 1 gaps.
         */
        val layerH = (h - PYRAMID_LAYER_GAP * (n - 1)) / n
        /**
         * Descriptions start one text gap to the right of the pyramid and reach the right edge of
         * the body.
         */
        val descX = PptLayouts.LEFT + w + PYRAMID_TEXT_GAP
        return PyramidGeom(n, w, h, layerH, descX, PptLayouts.LEFT + PptLayouts.BODY_W - descX)
    }

    /** i 層目の上端（ピラミッド上端からの距離）。 */
    fun pyramidLayerTop(g: PyramidGeom, i: Int): Long =
        (g.layerH + PYRAMID_LAYER_GAP) * i

    /** 上端から depth 下がった位置のピラミッド幅。 */
    fun pyramidWidthAt(g: PyramidGeom, depth: Long): Long {
        val top = (g.w * PYRAMID_TOP_RATIO).toLong()
        // Width grows linearly from the top width to w at depth h. With w 1000, top 270 and depth
        // h/2, it is 270 + 730 / 2 = 635, and integer division truncates.
        return top + (g.w - top) * depth / g.h
    }

    /** 層名 1 行分の高さ。 */
    val pyramidNameH: Long
        get() = lineH(PYRAMID_NAME_SZ, 100000) + PptTheme.TEXT_INSET_Y

    /** i 層目の名前枠（上端, 使える幅）。 */
    fun pyramidNameBox(g: PyramidGeom, i: Int): Pair<Long, Long> {
        val top = pyramidLayerTop(g, i)
        val center = top + g.layerH / 2
        val y = center - pyramidNameH / 2
        val margin = 54864L
        // Width is taken at the name's top edge, the narrower side, minus a margin on each side,
        // and is never negative.
        return y to (pyramidWidthAt(g, y) - margin * 2).coerceAtLeast(0L)
    }

    /** 層の説明文の高さ。説明が無ければ 0。 */
    fun pyramidDescH(g: PyramidGeom, b: PptPaginator.Bullet): Long {
        val lines = linesOf(b.support, charsPerLine(g.descW, 1600))
        return if (lines == 0) 0L else lineH(1600, 100000) * lines + PptTheme.TEXT_INSET_Y
    }

    /** 各層の使用率（名前の字数比と説明の高さ比の大きい方）。名前枠が無ければ最大値。 */
    fun pyramidUsedRatios(s: PptPaginator.Slide): List<Float> {
        val g = pyramidGeomOf(s) ?: return emptyList()
        return s.bullets.mapIndexed { i, b ->
            val w = pyramidNameBox(g, i).second
            // A name box no wider than the text inset gets 0 characters instead of the minimum of
            // 1 that charsPerLine would give.
            val per = if (w <= PptTheme.TEXT_INSET_X) 0 else charsPerLine(w, PYRAMID_NAME_SZ)
            // Such layers report Float.MAX_VALUE, so they always count as overflowing.
            val nameR = if (per <= 0) Float.MAX_VALUE else b.text.length.toFloat() / per
            max(nameR, pyramidDescH(g, b).toFloat() / g.layerH)
        }
    }

    /** 組織図の寸法。 */
    val ORG_ROOT_W: Long
        get() = 2926080L

    val ORG_PAD_V: Long
        get() = 36576L

    val ORG_LINK: Long
        get() = 182880L

    val ORG_DEPT_GAP: Long
        get() = 146304L

    val ORG_MEMBER_INSET: Long
        get() = 146304L

    val ORG_MEMBER_GAP: Long
        get() = 73152L

    val ORG_MEMBER_TOP: Long
        get() = 146304L

    /** root の本文（名前 + 補足）の高さ。 */
    fun orgRootTextH(b: PptPaginator.Bullet, w: Long): Long =
        lineH(ORG_ROOT_SZ, 100000) * max(1, linesOf(b.text, charsPerLine(w, ORG_ROOT_SZ))) +
            lineH(ORG_SUPPORT_SZ, 100000) * linesOf(b.support, charsPerLine(w, ORG_SUPPORT_SZ)) +
            PptTheme.TEXT_INSET_Y

    /** メンバー 1 行の表示文字列（補足は全角空白で連結）。 */
    fun orgMemberLine(b: PptPaginator.Bullet): String =
        if (b.support.isBlank()) b.text else b.text + "\u3000" + b.support

    fun orgMemberTextH(b: PptPaginator.Bullet, w: Long): Long =
        lineH(ORG_MEMBER_SZ, 100000) * max(1, linesOf(orgMemberLine(b), charsPerLine(w, ORG_MEMBER_SZ))) +
            PptTheme.TEXT_INSET_Y

    data class OrgBox(val no: Int, val x: Long, val y: Long, val w: Long, val h: Long)

    data class OrgGeom(
        val root: OrgBox,
        val depts: List<OrgBox>,
        val members: List<List<OrgBox>>,
        val busY: Long,
        val bottom: Long,
    )

    /**
     * 組織図（ORG_CHART）の幾何。最初の箇条書きを root、各 dimension を部門とし、
     * 部門の箇条書きをその下に縦に並べる。no は root から順の通し番号。
     */
    fun orgGeomOf(s: PptPaginator.Slide): OrgGeom? {
        if (s.kind != PptLayouts.Kind.ORG_CHART) return null
        /**
         * The first bullet is the root, so a slide without bullets gets no chart.
         */
        val rootB = s.bullets.firstOrNull() ?: return null
        val top = PptLayouts.BODY_TOP
        /**
         * With no dimensions, deptW spans one column, but no department boxes are made and deptH
         * is 0.
         */
        val n = s.dimensions.size.coerceAtLeast(1)
        var no = 1
        val rootH = orgRootTextH(rootB, ORG_ROOT_W) + ORG_PAD_V * 2
        /**
         * The root is centred horizontally over the body and numbered 1.
         */
        val root = OrgBox(no++, PptLayouts.LEFT + (PptLayouts.BODY_W - ORG_ROOT_W) / 2, top, ORG_ROOT_W, rootH)
        /**
         * busY is the connector line, one ORG_LINK below the root and one above the departments.
         */
        val busY = top + rootH + ORG_LINK
        val deptTop = busY + ORG_LINK
        val deptW = (PptLayouts.BODY_W - ORG_DEPT_GAP * (n - 1)) / n
        // 部門枠の高さは最も行数の多い部門名に揃える
        val deptH = s.dimensions.maxOfOrNull {
            lineH(ORG_DEPT_SZ, 100000) * max(1, linesOf(it.name, charsPerLine(deptW, ORG_DEPT_SZ))) +
                PptTheme.TEXT_INSET_Y
        }?.let { it + ORG_PAD_V * 2 + ORG_DEPT_BAR } ?: 0L
        val depts = mutableListOf<OrgBox>()
        val members = mutableListOf<List<OrgBox>>()
        /**
         * Numbering goes department by department: each department takes the next number, then its
         * members do. Two departments with 2 and 1 members give root 1, dept 2, members 3 and 4,
         * dept 5, member 6.
         */
        s.dimensions.forEachIndexed { di, d ->
            val x = PptLayouts.LEFT + (deptW + ORG_DEPT_GAP) * di
            depts.add(OrgBox(no++, x, deptTop, deptW, deptH))
            // Members are ORG_MEMBER_INSET narrower than their department and centred under it.
            val mw = deptW - ORG_MEMBER_INSET
            var y = deptTop + deptH + ORG_MEMBER_TOP
            members.add(d.bullets.map { b ->
                val h = orgMemberTextH(b, mw) + ORG_PAD_V * 2
                // Each member's height follows its own wrapped text, and y moves down by that
                // height plus ORG_MEMBER_GAP.
                OrgBox(no++, x + ORG_MEMBER_INSET / 2, y, mw, h).also { y += h + ORG_MEMBER_GAP }
            })
        }
        /**
         * bottom is the body's lower edge, which orgColumnRatios measures against.
         */
        return OrgGeom(root, depts, members, busY, top + bodyHeightOf(s))
    }

    /** 部門枠上部の色帯の高さ。 */
    val ORG_DEPT_BAR: Long
        get() = 57150L

    /**
     * 部門列ごとの（最初に 98% 以上へ達した枠の no、使用率）。
     * 該当する枠が無ければ no は 0。
     */
    fun orgColumnRatios(s: PptPaginator.Slide): List<Pair<Int, Float>> {
        val g = orgGeomOf(s) ?: return emptyList()
        return g.depts.mapIndexed { di, d ->
            val boxes = listOf(d) + g.members[di]
            // Room runs from the department's top edge to the body bottom, and is at least 1.
            val room = (g.bottom - d.y).coerceAtLeast(1L)
            // Used height reaches the bottom of the column's last box, which is the department
            // itself when it has no members.
            val used = boxes.last().let { it.y + it.h - d.y }
            val r = used.toFloat() / room
            // With room 1000 and box bottoms at 300, 700 and 985, the third box's no is returned.
            val first = boxes.firstOrNull { (it.y + it.h - d.y).toFloat() / room >= 0.98f }?.no ?: 0
            first to r
        }
    }

    /**
     * A fill area must be at least 30% of the body width.
     */
    private fun fillMinW(): Long = (PptLayouts.BODY_W * 0.3).toLong()

    data class Rect(val x: Long, val y: Long, val cx: Long, val cy: Long)

    /** 本文の下（または右）に空いた塗り領域。字サイズ 20pt 未満や空きが小さい場合は null。 */
    fun fillAreaOf(s: PptPaginator.Slide): Rect? {
        // fontSize is in hundredths of a point, so slides below 20 pt get no fill area.
        if (s.fontSize < 2000) return null
        if (s.kind == PptLayouts.Kind.TEXT_PIC) {
            // For TEXT_PIC the text fills the left 46%, measured at 1800 with 1600 support, and
            // the strip below it is offered.
            val textW = (PptLayouts.BODY_W * 0.46).toLong()
            val h = bodyHeightOf(s)
            val usedH = bulletsHeight(s, textW, 1800, 1600)
            val restH = h - usedH - PptTheme.CARD_GAP
            if (restH >= PptTheme.FILL_MIN_H && textW >= fillMinW()) {
                return Rect(PptLayouts.LEFT, PptLayouts.BODY_TOP + h - restH, textW, restH)
            }
            return null
        }
        if (s.kind != PptLayouts.Kind.BULLETS) return null
        val bodyH = bodyHeightOf(s)
        val w = PptLayouts.BODY_W
        val used = if (s.table != null) {
            tableHeightOf(s) ?: return null
        } else {
            // Dimensions or a card layout take the whole body, so no area is offered.
            if (s.dimensions.isNotEmpty()) return null
            if (cardGeometryOf(s) != null) return null
            if (s.kind == PptLayouts.Kind.TWO_COL) twoColHeight(s.bullets)
            else bulletsHeight(s)
        }
        // Without a table, the right-side area from rightAreaOf is preferred over a strip below.
        if (s.table == null && s.kind != PptLayouts.Kind.TWO_COL) {
            val right = rightAreaOf(s)
            if (right != null) return right
        }
        // Otherwise a strip below the content, after a card gap, is offered if it is tall enough.
        val rest = bodyH - used - PptTheme.CARD_GAP
        if (rest >= PptTheme.FILL_MIN_H && w >= fillMinW()) {
            return Rect(PptLayouts.LEFT, PptLayouts.BODY_TOP + bodyH - rest, w, rest)
        }
        return null
    }

    /** 箇条書きを最長行の幅に詰めたとき、右側に空く領域。 */
    fun rightAreaOf(s: PptPaginator.Slide): Rect? {
        if (s.fontSize < 2000) return null
        if (s.table != null || s.dimensions.isNotEmpty()) return null
        if (cardGeometryOf(s) != null) return null
        if (s.bullets.isEmpty()) return null
        // The longest line is the wider of the text at 2000 and the support at 1600, both measured
        // as full width.
        val longest = s.bullets.maxOfOrNull { b ->
            max(textWidthOf(b.text, 2000), textWidthOf(b.support, 1600))
        } ?: 0L
        // The text column is that width plus indent and padding, capped at BODY_W.
        val textW = min(longest + PptTheme.BULLET_INDENT + PptTheme.FILL_TEXT_PAD, PptLayouts.BODY_W)
        val rightW = PptLayouts.BODY_W - textW - PptTheme.COLUMN_GAP
        val bodyH = bodyHeightOf(s)
        if (rightW >= fillMinW() && bodyH >= PptTheme.FILL_MIN_H) {
            // The bullets must still fit when rewrapped into this narrower column; otherwise there
            // is no right area.
            if (bulletsHeight(s, textW) > bodyH) return null
            return Rect(PptLayouts.LEFT + textW + PptTheme.COLUMN_GAP, PptLayouts.BODY_TOP, rightW, bodyH)
        }
        return null
    }

    /** 全ての値が折り返さずに収まる最大の字サイズ。無ければ最小の候補。 */
    fun bigNumberSize(values: List<String>, cellW: Long): Int {
        val avail = cellW - PptTheme.TEXT_INSET_X
        for (sz in BIG_NUMBER_SIZES) {
            // Sizes are tried from 4000 down, and the first size at which every value fits wins.
            if (values.all { bigNumberWidth(it, sz) <= avail }) return sz
        }
        // If no size fits, 2000 is returned, and bigNumberOverflows reports which values still
        // overflow.
        return BIG_NUMBER_SIZES.last()
    }

    /** 最小の字サイズでも収まらない値の添字。 */
    fun bigNumberOverflows(values: List<String>, cellW: Long): List<Int> {
        val avail = cellW - PptTheme.TEXT_INSET_X
        val min = BIG_NUMBER_SIZES.last()
        return values.indices.filter { bigNumberWidth(values[it], min) > avail }
    }

    data class NumberParts(val num: String, val unit: String)

    /** 値を数値部と単位部に分ける。数値で始まらなければ全体を数値部とする。 */
    fun splitNumber(v: String): NumberParts {
        val t = v.trim()
        /**
         * "−1,200 円" splits into "−1,200" and "円". "約100" does not start with a number, so it
         * stays whole as the number part.
         */
        val m = NUMBER_HEAD.find(t) ?: return NumberParts(t, "")
        return NumberParts(m.groupValues[1], m.groupValues[2].trim())
    }

    /** sz 以下で最大の PPT サイズから 2 段下のサイズ（単位部用）。 */
    fun unitSizeOf(sz: Int): Int {
        // Example: sz 3000 matches 2800 at index 11, so the unit size is index 9, which is 2000.
        val i = PPT_SIZES.indexOfLast { it <= sz }
        // The index is floored at 0, so sz 800 or below (where indexOfLast gives −1) returns 800.
        return PPT_SIZES[(i - 2).coerceAtLeast(0)]
    }
}
