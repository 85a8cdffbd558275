/*
 * Turns a ChartSpec into an ordered list of DrawOp primitives in pixel coordinates, measuring text
 * through a TextMeasurer and sizing everything from ChartStyle. heightFor and extraHeight predict
 * vertical space by calling the same planners that layout uses (planTitle, planLegend,
 * planBarLabels, planBottom) with the same available width, so the predicted and drawn heights
 * agree only while all three keep those calls matched. layout stacks title and legend from the
 * top, then hands the remaining box to one routine per chart type, which appends shapes and then
 * text. NaN values mark missing data throughout: lines break into runs, bars are skipped, and sums
 * treat them as zero.
 */
package com.zaltetor.huibrain2.core.chart

import com.zaltetor.huibrain2.ui.ChartSpec
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

object ChartLayout {

    /**
     * Category counts at or above this always rotate the bottom labels in planBottom, even when
     * flat labels would fit their slots.
     */
    const val ROTATE_FROM = 8

    /**
     * Rotation in degrees given to rotated bottom labels; planBottom's overflow and band-height
     * estimates use SIN45, so they only hold while this stays at 45.
     */
    const val LABEL_ANGLE = 45f

    /**
     * Sine of 45 degrees, used to project a rotated label's width and line height onto the
     * horizontal and vertical axes.
     */
    private const val SIN45 = 0.7071f

    /**
     * Radius of the donut hole as a fraction of the pie radius; donut labels sit at 0.78 of the
     * radius, outside the hole.
     */
    private const val DONUT_HOLE = 0.55f

    /**
     * Slices narrower than this many degrees get no label; for example a 3% share sweeps 10.8
     * degrees and is left bare.
     */
    private const val MIN_LABEL_SWEEP = 12f

    /**
     * For rotated labels indexesToShow asks for this many font spacings per slot, because rotated
     * text crowds by line height rather than by width.
     */
    private const val ROTATED_NEED_BY_HEIGHT = 1.45f

    /**
     * Spacing factor on text width for flat labels; it also serves as the minimum segment height,
     * in label sizes, for text inside stacked columns.
     */
    private const val FLAT_GAP = 1.15f

    /**
     * In indexesToShow, when n / step is at most this, only the must-show indexes are kept and the
     * evenly stepped ones are dropped.
     */
    private const val MIN_KEEP = 4

    private const val SIDE_PAD_CHARS = 2f

    /**
     * Flat bottom labels put their baseline this fraction of bottomLabelH below the plot bottom;
     * point charts use it for their axis labels too.
     */
    private const val LABEL_Y_RATIO = 0.55f

    /**
     * Smallest scale planTitle will shrink a title to before it wraps the title onto more lines
     * instead.
     */
    private const val TITLE_MIN_SCALE = 0.8f

    /**
     * Pitch between wrapped title lines as a multiple of the scaled title size; layout and
     * titleBlockHeight both use it, so the drawn lines and the reserved height agree.
     */
    private const val TITLE_LINE = 1.3f

    /**
     * When any value is negative, the bar baseline rises by this many label sizes so value text
     * under negative bars stays clear of the bottom labels.
     */
    private const val NEG_LABEL_ROOM = 1.3f

    // Characters that may not start a wrapped line; wrapText pulls one character down from the previous line
    private const val NO_LINE_START = "）)」』”’，。、：；！？%》〉】,.:;!?"

    /**
     * Fill opacity for area-chart and radar polygons, so overlapping series stay visible through
     * each other.
     */
    private const val AREA_ALPHA = 0.3f

    /**
     * Fill opacity for bubbles, so overlapping bubbles stay visible.
     */
    private const val BUBBLE_ALPHA = 0.45f

    /**
     * A scatter or bubble series with more points than this draws no point labels at all.
     */
    private const val POINT_LABEL_MAX = 12

    /**
     * Number of concentric guide polygons on a radar; ring r sits at radius * r / RADAR_RINGS.
     */
    private const val RADAR_RINGS = 4

    /**
     * Radar value text is drawn only for a single series with at most this many axes.
     */
    private const val RADAR_VALUE_MAX_AXES = 6

    /**
     * Drops NaN entries, which stand for missing values; infinities are kept. Callers take max and
     * min of the result.
     */
    private fun finiteValues(list: List<Double>): List<Double> = list.filter { !it.isNaN() }

    /**
     * Clamps to zero or above and maps NaN to zero, so negatives and gaps add nothing wherever
     * values are summed into stacks or pie totals; for example pos(-3.0) is 0.0.
     */
    private fun pos(v: Double): Double = if (v.isNaN()) 0.0 else max(v, 0.0)

    /**
     * Whole-pixel height for a chart of this width: title block, legend and padding, plus a body
     * that depends on the type. Bar bodies are the sum of planned label rows, pie, donut and radar
     * use squareBodyH, funnels give each item 1.2 barRow, point charts add bottomLabelH, and other
     * axis charts add planBottom's growth over the default label band.
     */
    fun heightFor(spec: ChartSpec, style: ChartStyle, m: TextMeasurer, width: Float): Int {
        // Twice the label size on each side; layout and extraHeight use the same padding, so title
        // wrapping and legend rows come out the same in all three.
        val sidePad = style.labelSize * 2f
        val avail = width - sidePad * 2
        // A title takes precedence; a unit-only chart still reserves unitOnlyTopH above the plot.
        val titleH = when {
            spec.title.isNotBlank() -> titleBlockHeight(planTitle(spec.title, avail, m), style)
            spec.unit.isNotBlank() -> style.unitOnlyTopH
            else -> 0f
        }
        val legendH = legendHeight(planLegend(spec, avail, style, m).rows, style)
        return when {
            spec.type == ChartSpec.Type.BAR -> {
                val barH = (titleH + legendH + style.pad * 2 +
                    (if (spec.unit.isNotBlank() || percent(spec)) style.barUnitRow else 0f)).toInt()
                // Each row height is truncated before summing, so rows of 30.6 and 30.6 contribute
                // 60, not 61.
                barH + planBarLabels(spec, avail, style, m).rowHs.sumOf { it.toInt() }
            }
            spec.type == ChartSpec.Type.PIE || spec.type == ChartSpec.Type.DONUT -> {
                val pieH = titleH + legendH + style.squareBodyH + style.pad * 2
                pieH.toInt()
            }
            spec.type == ChartSpec.Type.RADAR -> {
                val radarH = titleH + legendH + style.squareBodyH + style.pad * 2
                radarH.toInt()
            }
            spec.type == ChartSpec.Type.FUNNEL -> {
                val fH = (titleH + legendH + style.pad * 2).toInt() +
                    spec.items.size * (style.barRow * 1.2f).toInt()
                fH
            }
            spec.isPointType -> {
                val pointH = titleH + legendH + style.squareBodyH + style.pad * 2 +
                    style.bottomLabelH
                pointH.toInt()
            }
            else -> {
                // Passes the same plot edges layout gives its body box (side pad to width minus
                // side pad, measured from zero), so the band height matches the one drawn.
                // Subtracting bottomLabelH leaves only the growth from rotated labels, zero when
                // labels stay flat.
                val bodyH = planBottom(spec, 0f, sidePad, width - sidePad, style, m).height -
                    style.bottomLabelH
                val h = titleH + legendH + style.squareBodyH + style.pad * 2 + bodyH
                h.toInt()
            }
        }
    }

    /**
     * Space the chart needs beyond its fixed parts: title lines past the first, the whole legend,
     * and body growth for the type. Unlike heightFor, a unit-only chart adds nothing here for its
     * top row.
     */
    fun extraHeight(spec: ChartSpec, style: ChartStyle, m: TextMeasurer, width: Float): Float {
        val sidePad = style.labelSize * 2f
        val avail = width - sidePad * 2
        val titleExtra = if (spec.title.isNotBlank()) {
            // titleBlockHeight equals titleBlockH for a one-line title, so only extra wrapped
            // lines count here.
            titleBlockHeight(planTitle(spec.title, avail, m), style) - style.titleBlockH
        } else 0f
        val legendH = legendHeight(planLegend(spec, avail, style, m).rows, style)
        val bodyExtra = when (spec.type) {
            ChartSpec.Type.BAR ->
                planBarLabels(spec, avail, style, m).total - spec.items.size * style.barRow +
                    (if (spec.unit.isNotBlank() || percent(spec)) style.barUnitRow else 0f)
            ChartSpec.Type.PIE, ChartSpec.Type.DONUT -> 0f
            ChartSpec.Type.SCATTER, ChartSpec.Type.BUBBLE -> style.bottomLabelH
            ChartSpec.Type.RADAR -> 0f
            // Funnel rows are 1.2 barRow tall, so each item adds 0.2 barRow.
            ChartSpec.Type.FUNNEL -> spec.items.size * style.barRow * 0.2f
            else -> planBottom(spec, 0f, sidePad, width - sidePad, style, m).height -
                style.bottomLabelH
        }
        // Negative body growth is clamped to zero before adding.
        return titleExtra + legendH + max(0f, bodyExtra)
    }

    /**
     * Lays out title, legend and chart body top-down from top + pad and returns the ops in drawing
     * order. The body box is whatever remains down to top + height - pad, so height should come
     * from heightFor for the same width. With no items only title and legend are drawn, except for
     * point charts, which read series points instead.
     */
    fun layout(
        spec: ChartSpec, left: Float, top: Float, width: Float, height: Float,
        style: ChartStyle, m: TextMeasurer,
    ): List<DrawOp> {
        val ops = ArrayList<DrawOp>()
        val sidePad = style.labelSize * 2f
        val avail = width - sidePad * 2
        // Running cursor: each block advances it by the same amount heightFor counts for that
        // block.
        var y = top + style.pad

        if (spec.title.isNotBlank()) {
            val plan = planTitle(spec.title, avail, m)
            val lineH = style.titleSize * plan.scale
            plan.lines.forEachIndexed { i, line ->
                ops += DrawOp.Text(line, left + sidePad, y + lineH + i * lineH * TITLE_LINE,
                    TextRole.TITLE, scale = plan.scale)
            }
            y += titleBlockHeight(plan, style)
        } else if (spec.unit.isNotBlank()) {
            y += style.unitOnlyTopH
        }

        val legend = planLegend(spec, avail, style, m)
        if (legend.rows > 0) {
            drawLegend(ops, legend, left + sidePad, y, style)
            y += legendHeight(legend.rows, style)
        }

        // The bottom edge comes from the given height, not from content, so each chart routine
        // fits itself into this box.
        val area = Box(left + sidePad, y, left + width - sidePad, top + height - style.pad)
        if (spec.items.isEmpty() && !spec.isPointType) return ops

        // Exhaustive over the chart types; a new type also needs a branch in heightFor and
        // extraHeight.
        when (spec.type) {
            ChartSpec.Type.BAR -> bars(ops, spec, area, style, m)
            ChartSpec.Type.COLUMN -> columns(ops, spec, area, left, style, m)
            ChartSpec.Type.LINE -> line(ops, spec, area, left, style, m)
            ChartSpec.Type.AREA -> area(ops, spec, area, left, style, m)
            ChartSpec.Type.COMBO -> combo(ops, spec, area, left, style, m)
            ChartSpec.Type.SCATTER, ChartSpec.Type.BUBBLE -> points(ops, spec, area, style, m)
            ChartSpec.Type.RADAR -> radar(ops, spec, area, style, m)
            ChartSpec.Type.FUNNEL -> funnel(ops, spec, area, style, m)
            ChartSpec.Type.WATERFALL -> waterfall(ops, spec, area, left, style, m)
            ChartSpec.Type.PIE -> pie(ops, spec, area, style, m, false)
            ChartSpec.Type.DONUT -> pie(ops, spec, area, style, m, true)
        }
        return ops
    }

    /**
     * Percent mode counts only for multi-series specs; a single series ignores the mode here.
     */
    private fun percent(spec: ChartSpec) = spec.isMulti && spec.mode == ChartSpec.Mode.PERCENT

    /**
     * Either one line at a scale between TITLE_MIN_SCALE and 1, or several wrapped lines at
     * exactly TITLE_MIN_SCALE.
     */
    private class TitlePlan(val lines: List<String>, val scale: Float)

    /**
     * Three outcomes: the title fits at full size; it fits once shrunk to no less than
     * TITLE_MIN_SCALE, at scale avail / full; or it wraps at TITLE_MIN_SCALE against avail /
     * TITLE_MIN_SCALE unscaled width, so the scaled lines still fit. With avail 400, a 450-wide
     * title gets scale 0.889, and a 600-wide one wraps at 500.
     */
    private fun planTitle(title: String, avail: Float, m: TextMeasurer): TitlePlan {
        val full = m.width(title, TextRole.TITLE)
        /**
         * A non-positive width keeps the title whole, rather than wrapping against zero room.
         */
        if (full <= avail || avail <= 0f) return TitlePlan(listOf(title), 1f)
        if (full * TITLE_MIN_SCALE <= avail) return TitlePlan(listOf(title), avail / full)
        return TitlePlan(wrapText(title, avail / TITLE_MIN_SCALE, TextRole.TITLE, m), TITLE_MIN_SCALE)
    }

    /**
     * The first line is inside titleBlockH; each further line adds one scaled line pitch.
     */
    private fun titleBlockHeight(plan: TitlePlan, st: ChartStyle): Float =
        st.titleBlockH + (plan.lines.size - 1) * st.titleSize * plan.scale * TITLE_LINE

    /**
     * Each entry is (index into names, x offset within its row, row number); rows of 0 means no
     * legend is drawn or reserved.
     */
    private class LegendPlan(
        val entries: List<Triple<Int, Float, Int>>,
        val names: List<String>,
        val rows: Int,
    )

    /**
     * Greedy left-to-right flow: each entry is swatch, gap and measured name, and wraps to a new
     * row when it would pass avail. Pie and donut use category names, because their slices are
     * coloured by category index; other types use series names. Single-series specs get no legend.
     */
    private fun planLegend(spec: ChartSpec, avail: Float, st: ChartStyle, m: TextMeasurer): LegendPlan {
        if (!spec.isMulti) return LegendPlan(emptyList(), emptyList(), 0)
        val names = when (spec.type) {
            ChartSpec.Type.PIE, ChartSpec.Type.DONUT -> spec.categories
            else -> spec.series.map { it.name }
        }
        val sw = st.labelSize * 0.8f
        val inner = st.labelSize * 0.4f
        val between = st.labelSize * 1.2f
        val entries = ArrayList<Triple<Int, Float, Int>>()
        var x = 0f
        var row = 0
        names.forEachIndexed { j, nm ->
            val w = sw + inner + m.width(nm, TextRole.LABEL)
            // Requiring x > 0 keeps an entry wider than avail alone on its own row instead of
            // leaving an empty row before it.
            if (x > 0f && x + w > avail) {
                row++
                x = 0f
            }
            entries += Triple(j, x, row)
            x += w + between
        }
        return LegendPlan(entries, names, row + 1)
    }

    /**
     * Rows of 1.7 label sizes plus 1.5 label sizes of spacing; with labelSize 12 and two rows that
     * is 40.8 + 18 = 58.8.
     */
    private fun legendHeight(rows: Int, st: ChartStyle): Float =
        if (rows == 0) 0f else rows * st.labelSize * 1.7f + st.labelSize * 1.5f

    /**
     * Uses the same swatch and inner-gap sizes as planLegend, so the planned x offsets still
     * separate the entries; the swatch colour is the entry's index, matching the series or slice
     * colours.
     */
    private fun drawLegend(ops: MutableList<DrawOp>, plan: LegendPlan, x0: Float, y0: Float, st: ChartStyle) {
        val rowH = st.labelSize * 1.7f
        val sw = st.labelSize * 0.8f
        val inner = st.labelSize * 0.4f
        for ((j, x, row) in plan.entries) {
            val rowTop = y0 + row * rowH
            // Centres the swatch vertically in its row.
            val sy = rowTop + (rowH - sw) / 2
            ops += DrawOp.Rect(x0 + x, sy, x0 + x + sw, sy + sw, ColorRef.Series(j))
            ops += DrawOp.Text(plan.names[j], x0 + x + sw + inner,
                rowTop + rowH / 2 + st.labelSize * 0.35f, TextRole.LABEL)
        }
    }

    private class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        val width get() = right - left
    }

    /**
     * Result of planBottom: whether labels rotate, the height of the label band, the plot edges
     * (the right one may move in), and which label indexes get drawn.
     */
    private class Bottom(val rotate: Boolean, val height: Float, val areaLeft: Float,
                         val areaRight: Float, val show: Set<Int>)

    /**
     * Line and area charts put points on slot edges, first at the left edge and last at the right;
     * other types centre each item in its slot.
     */
    private fun isLine(spec: ChartSpec) = spec.type == ChartSpec.Type.LINE || spec.type == ChartSpec.Type.AREA

    /**
     * With a width of 300 and four items, line charts get slots of 100 and others 75. A single
     * line point gives 0, which the callers treat as fitting.
     */
    private fun slotOf(spec: ChartSpec, areaLeft: Float, areaRight: Float): Float {
        val n = spec.items.size
        return if (isLine(spec)) {
            if (n > 1) (areaRight - areaLeft) / (n - 1) else 0f
        } else {
            (areaRight - areaLeft) / n
        }
    }

    private fun centerX(spec: ChartSpec, areaLeft: Float, slot: Float, i: Int): Float =
        if (isLine(spec)) areaLeft + slot * i else areaLeft + slot * i + slot / 2

    /**
     * Chooses flat or 45-degree bottom labels. Labels stay flat with fewer than ROTATE_FROM items
     * when the widest one, with spacing, fits a slot. Rotated labels run down and to the right
     * from each slot centre, so the plot's right edge is pulled in until they end before
     * canvasRight, and the band grows to hold the widest label's drop.
     */
    private fun planBottom(spec: ChartSpec, left: Float, areaLeft: Float, areaRight: Float,
                           st: ChartStyle, m: TextMeasurer,
                           canvasRight: Float = areaRight + st.labelSize * 1.7f): Bottom {
        val labels = spec.items.map { it.label }
        val n = labels.size
        val widths = labels.map { m.width(it, TextRole.LABEL) }
        val maxW = widths.maxOrNull() ?: 0f
        val slot0 = slotOf(spec, areaLeft, areaRight)
        // A zero slot (a single-point line chart) cannot force rotation; labels 50 wide in 40-wide
        // slots need 57.5 and rotate.
        val rotate = n >= ROTATE_FROM || (slot0 > 0f && maxW * FLAT_GAP > slot0)
        if (!rotate) {
            return Bottom(false, st.bottomLabelH, areaLeft, areaRight,
                indexesToShow(spec, slot0, TextRole.LABEL, labels, false, m))
        }
        // Line height of the label font; a rotated line projects half of it sideways and all of it
        // downward.
        val fs = m.fontSpacing(TextRole.LABEL)
        var ar = areaRight
        // Shrink the plot on the right until the rotated labels end inside the canvas
        repeat(2) {
            // Shrinking the plot also shrinks every slot and moves the labels left, so a second
            // pass measures again with the new slots; no further pass follows.
            val slot = slotOf(spec, areaLeft, ar)
            var extra = 0f
            for (i in 0 until n) {
                // Right end of rotated label i: its pivot plus the horizontal projection of its
                // width and half its line height; a 60-wide label with spacing 16 ends 48.1 right
                // of its centre.
                val end = centerX(spec, areaLeft, slot, i) +
                    SIN45 * widths[i] + SIN45 * fs * 0.5f
                extra = max(extra, end - canvasRight)
            }
            // Only the right edge moves; the left edge and hence the first label stay put.
            if (extra > 0f) ar -= extra
        }
        val slot = slotOf(spec, areaLeft, ar)
        // Band height: the pivot offset of 0.8 label size, the vertical drop of the widest rotated
        // label and its line, and a small margin, but never less than the flat band.
        val h = max(st.bottomLabelH, st.labelSize * 0.8f + SIN45 * maxW + SIN45 * fs + st.labelSize * 0.3f)
        return Bottom(true, h, areaLeft, ar,
            indexesToShow(spec, slot, TextRole.LABEL, labels, true, m))
    }

    /**
     * Draws the labels planBottom chose; the caller must pass the slot it derived from b.areaLeft
     * and b.areaRight so the labels line up with the data. Rotated labels are emitted at (0,0)
     * with rotateDeg and a pivot at the slot centre 0.8 label sizes below the plot, so their
     * position comes from the pivot.
     */
    private fun drawBottomLabels(ops: MutableList<DrawOp>, spec: ChartSpec, b: Bottom,
                                 slot: Float, plotBottom: Float, st: ChartStyle, m: TextMeasurer) {
        spec.items.forEachIndexed { i, item ->
            if (i !in b.show) return@forEachIndexed
            val cx = centerX(spec, b.areaLeft, slot, i)
            val w = m.width(item.label, TextRole.LABEL)
            if (b.rotate) {
                ops += DrawOp.Text(item.label, 0f, 0f, TextRole.LABEL,
                    rotateDeg = LABEL_ANGLE, pivotX = cx, pivotY = plotBottom + st.labelSize * 0.8f)
            } else {
                // Flat labels are centred on the slot by their measured width.
                ops += DrawOp.Text(item.label, cx - w / 2, plotBottom + st.bottomLabelH * LABEL_Y_RATIO,
                    TextRole.LABEL)
            }
        }
    }

    /**
     * Vertical columns. The plot takes planBottom's possibly narrowed width and ends above the
     * label band. A single series draws one bar per item, coloured by item index, from a zero
     * line. Multi-series specs either place series side by side in each slot or stack them, and in
     * percent mode each stack is scaled to 100.
     */
    private fun columns(ops: MutableList<DrawOp>, s: ChartSpec, area0: Box, left: Float,
                        st: ChartStyle, m: TextMeasurer) {
        val b = planBottom(s, left, area0.left, area0.right, st, m)
        val area = Box(b.areaLeft, area0.top, b.areaRight, area0.bottom)
        // The plot ends above the label band, so every bar and the zero line stay clear of the
        // category labels.
        val plotBottom = area.bottom - b.height
        val plotTop = area.top
        val n = s.items.size
        val slot = area.width / n

        if (!s.isMulti) {
            val values = s.items.map { it.value }
            // The maximum is clamped to zero or above and the minimum to zero or below, so zero is
            // always inside the range; values 5 to 20 map onto 0 to 20.
            val maxV = max(finiteValues(values).max(), 0.0)
            val minV = min(0.0, finiteValues(values).min())
            // All-equal ranges would divide by zero, so a span of 1 stands in.
            val span = (maxV - minV).takeIf { abs(it) > 1e-9 } ?: 1.0
            val barBottom = if (minV < 0.0) plotBottom - st.labelSize * NEG_LABEL_ROOM else plotBottom
            // Zero line: with min -10, max 30 and 200 px between barBottom and plotTop, zero sits
            // 50 px above barBottom.
            val zeroY = barBottom - ((0.0 - minV) / span * (barBottom - plotTop)).toFloat()
            ops += DrawOp.Line(area.left, zeroY, area.right, zeroY, ColorRef.Axis, st.axisWidth)
            topGuide(ops, area.left, area.right, plotTop, fmt(maxV), unitText(s), st, m)
            // If every value label fits a slot at scale 1 or 0.85, all are shown at that scale;
            // otherwise indexesToShow thins them at full size.
            val vScale = valueScaleFor(slot, finiteValues(values).map(::fmt), m)
            val probed = (if (vScale > 0f) values.indices.toSet()
                          else indexesToShow(s, slot, TextRole.VALUE, values.map(::fmt), false, m)) -
                maxIndexes(values, maxV)
            val vs = if (vScale > 0f) vScale else 1f
            val barW = slot * st.fillRatio
            val tops = FloatArray(n)
            val bottoms = FloatArray(n)
            s.items.forEachIndexed { i, item ->
                if (item.value.isNaN()) return@forEachIndexed
                val cx = area.left + slot * i + slot / 2
                // Height is measured from zero, so a negative value gives a negative h and the bar
                // hangs below the zero line; min and max put top and bottom in order.
                val h = ((item.value - 0.0) / span * (barBottom - plotTop)).toFloat()
                tops[i] = min(zeroY, zeroY - h)
                bottoms[i] = max(zeroY, zeroY - h)
                ops += DrawOp.Rect(cx - barW / 2, tops[i], cx + barW / 2, bottoms[i],
                    ColorRef.Series(i))
            }
            drawBottomLabels(ops, s, b, slot, plotBottom, st, m)
            s.items.forEachIndexed { i, item ->
                if (!(i in probed) || item.value.isNaN()) return@forEachIndexed
                val cx = area.left + slot * i + slot / 2
                val vt = fmt(item.value)
                val ty = if (item.value >= 0.0) tops[i] - st.valueGap
                         else bottoms[i] + st.labelSize * vs
                ops += DrawOp.Text(vt, cx - m.width(vt, TextRole.VALUE) * vs / 2, ty,
                    TextRole.VALUE, scale = vs)
            }
            return
        }

        // Every series must have at least n values; they are read by item index.
        val k = s.series.size
        val groupW = slot * st.fillRatio
        when (s.mode) {
            ChartSpec.Mode.GROUPED -> {
                val all = finiteValues(s.series.flatMap { it.values })
                val maxV = max(all.max(), 0.0)
                val minV = min(0.0, all.min())
                val span = (maxV - minV).takeIf { abs(it) > 1e-9 } ?: 1.0
                val barBottom = if (minV < 0.0) plotBottom - st.labelSize * NEG_LABEL_ROOM else plotBottom
                val zeroY = barBottom - ((0.0 - minV) / span * (barBottom - plotTop)).toFloat()
                ops += DrawOp.Line(area.left, zeroY, area.right, zeroY, ColorRef.Axis, st.axisWidth)
                topGuide(ops, area.left, area.right, plotTop, fmt(maxV), unitText(s), st, m)
                // Each of the k bars gets an equal share of the group width and is drawn at 0.92
                // of it, leaving a small gap between neighbours.
                val barW = groupW / k
                val texts = ArrayList<DrawOp.Text>()
                val widest = all.maxOf { m.width(fmt(it), TextRole.VALUE) }
                // Measured against the single-bar width without spacing: 1 if the widest value
                // fits, 0.85 if it fits shrunk, otherwise 0, which hides every grouped value.
                val vScale = when { widest <= barW -> 1f; widest * 0.85f <= barW -> 0.85f; else -> 0f }
                for (i in 0 until n) {
                    val gx = area.left + slot * i + (slot - groupW) / 2
                    for (j in 0 until k) {
                        val v = s.series[j].values[i]
                        if (v.isNaN()) continue
                        val x0 = gx + barW * j
                        val h = ((v - 0.0) / span * (barBottom - plotTop)).toFloat()
                        val t = min(zeroY, zeroY - h)
                        val bt = max(zeroY, zeroY - h)
                        ops += DrawOp.Rect(x0, t, x0 + barW * 0.92f, bt, ColorRef.Series(j))
                        val vt = fmt(v)
                        val w = m.width(vt, TextRole.VALUE) * vScale
                        // Skips values equal to the overall maximum, which the top guide already
                        // shows.
                        if (vScale > 0f && abs(v - maxV) > 1e-9) {
                            val ty = if (v >= 0.0) t - st.valueGap else bt + st.labelSize * vScale
                            texts += DrawOp.Text(vt, x0 + barW * 0.46f - w / 2, ty,
                                TextRole.VALUE, scale = vScale)
                        }
                    }
                }
                drawBottomLabels(ops, s, b, slot, plotBottom, st, m)
                // Value texts are queued and appended after the bottom labels so they draw on top.
                ops += texts
            }
            ChartSpec.Mode.STACKED, ChartSpec.Mode.PERCENT -> {
                val pct = s.mode == ChartSpec.Mode.PERCENT
                // Per-column totals sum only positive parts; gap marks a column where any series
                // has a missing value.
                val totals = (0 until n).map { i -> s.series.sumOf { pos(it.values[i]) } }
                val gap = (0 until n).map { i -> s.series.any { it.values[i].isNaN() } }
                // Percent stacks always reach 100; stacked mode scales to the tallest total.
                val maxT = if (pct) 100.0 else (totals.maxOrNull() ?: 0.0)
                val span = if (maxT > 1e-9) maxT else 1.0
                ops += DrawOp.Line(area.left, plotBottom, area.right, plotBottom, ColorRef.Axis, st.axisWidth)
                topGuide(ops, area.left, area.right, plotTop, if (pct) "100%" else fmt(maxT), unitText(s), st, m)
                val barW = groupW
                val texts = ArrayList<DrawOp.Text>()
                // Totals are labelled only for stacked mode, never on the tallest column or a column with gaps
                val totalTexts = if (pct) emptySet() else
                    indexesToShowTexts(slot, totals.map(::fmt), TextRole.VALUE, m) - maxIndexes(totals, maxT) -
                        ((0 until n).filter { gap[it] }.toSet())
                for (i in 0 until n) {
                    // In percent mode a column with any missing part is not drawn at all; stacked
                    // mode still draws the parts it has.
                    if (pct && gap[i]) continue
                    val x0 = area.left + slot * i + (slot - barW) / 2
                    var acc = 0.0
                    val t = totals[i]
                    for (j in 0 until k) {
                        val sv = s.series[j].values[i]
                        if (sv.isNaN()) continue
                        val raw = pos(sv)
                        // Percent mode turns each part into its share of the column; parts 30 and
                        // 10 become 75 and 25.
                        val v = if (pct) if (t > 1e-9) raw / t * 100 else 0.0 else raw
                        // Each segment spans from the running sum before it to the running sum
                        // after it.
                        val yBottom = plotBottom - (acc / span * (plotBottom - plotTop)).toFloat()
                        acc += v
                        val yTop = plotBottom - (acc / span * (plotBottom - plotTop)).toFloat()
                        // Zero-height segments, from zero or clamped values, are skipped.
                        if (yBottom - yTop > 0f) ops += DrawOp.Rect(x0, yTop, x0 + barW, yBottom, ColorRef.Series(j))
                        val vt = if (pct) "${v.roundToLong()}%" else fmt(raw)
                        val w = m.width(vt, TextRole.VALUE)
                        // Segment text only for a positive part whose segment is at least FLAT_GAP
                        // label sizes tall and at least as wide as the text.
                        if (raw > 0.0 && yBottom - yTop >= st.labelSize * FLAT_GAP && w <= barW) {
                            texts += DrawOp.Text(vt, x0 + barW / 2 - w / 2,
                                (yTop + yBottom) / 2 + st.labelSize * 0.35f, TextRole.VALUE)
                        }
                    }
                    if (i in totalTexts) {
                        val tt = fmt(t)
                        // Total text sits valueGap above the top of the stack.
                        val yTop = plotBottom - (t / span * (plotBottom - plotTop)).toFloat()
                        texts += DrawOp.Text(tt, x0 + barW / 2 - m.width(tt, TextRole.VALUE) / 2,
                            yTop - st.valueGap, TextRole.VALUE)
                    }
                }
                drawBottomLabels(ops, s, b, slot, plotBottom, st, m)
                ops += texts
            }
        }
    }

    /**
     * labelW is the label column reserved left of the bars, scale is 1 or 0.85 for every label,
     * lines holds each item's wrapped lines, and rowHs each item's row height.
     */
    private class BarLabels(
        val labelW: Float,
        val scale: Float,
        val lines: List<List<String>>,
        val rowHs: List<Float>,
    ) {
        val total get() = rowHs.sum()
    }

    /**
     * The label column is the widest label plus barLabelExtra, capped at barLabelMaxRatio of the
     * width. If the widest label does not fit, all labels drop to 0.85 scale, and any still too
     * wide wrap at room / scale. Rows grow to fit wrapped lines. With room 100 and a widest label
     * of 110, the scaled width 93.5 fits and nothing wraps.
     */
    private fun planBarLabels(spec: ChartSpec, areaWidth: Float, st: ChartStyle,
                              m: TextMeasurer): BarLabels {
        val labels = spec.items.map { it.label }
        val widths = labels.map { m.width(it, TextRole.LABEL) }
        val maxW = widths.maxOrNull() ?: 0f
        val labelW = min(maxW + st.barLabelExtra, areaWidth * st.barLabelMaxRatio)
        val room = labelW - st.barLabelExtra
        // With no room at all, labels stay full size and unwrapped.
        val scale = when { maxW <= room -> 1f; room <= 0f -> 1f; else -> 0.85f }
        val lines = labels.mapIndexed { i, l ->
            if (widths[i] * scale <= room || room <= 0f) listOf(l)
            else wrapText(l, room / scale, TextRole.LABEL, m)
        }
        val base = barRowH(spec, st)
        val lineH = st.labelSize * scale * 1.2f
        val rowHs = lines.map { ls ->
            if (ls.size <= 1) base else max(base, ls.size * lineH + st.labelSize * 0.5f)
        }
        return BarLabels(labelW, scale, lines, rowHs)
    }

    /**
     * Greedy wrap by measured width, one character at a time with no regard to word boundaries; a
     * character wider than maxW still gets a line of its own. A final pass moves one character
     * down onto any line that would start with a NO_LINE_START character.
     */
    private fun wrapText(text: String, maxW: Float, role: TextRole, m: TextMeasurer): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        var i = 0
        while (i < text.length) {
            // A high surrogate followed by another char is taken as a pair, so a supplementary
            // character is never split across lines.
            val step = if (text[i].isHighSurrogate() && i + 1 < text.length) 2 else 1
            val piece = text.substring(i, i + step)
            // Breaks only when the line already holds something, so each line gets at least one
            // piece and the loop always advances.
            if (sb.isNotEmpty() && m.width(sb.toString() + piece, role) > maxW) {
                out += sb.toString()
                sb.setLength(0)
            }
            sb.append(piece)
            i += step
        }
        if (sb.isNotEmpty()) out += sb.toString()
        // Lines "ABC" and "，D" become "AB" and "C，D"; only one character moves, and only when the
        // previous line keeps at least one.
        for (k in 1 until out.size) {
            if (out[k].isNotEmpty() && out[k][0] in NO_LINE_START && out[k - 1].length > 1) {
                out[k] = out[k - 1].last() + out[k]
                out[k - 1] = out[k - 1].dropLast(1)
            }
        }
        return out
    }

    /**
     * A single line sits with its baseline a third of the scaled label size below cy; several
     * lines are centred as a block on cy.
     */
    private fun drawBarLabel(ops: MutableList<DrawOp>, bl: BarLabels, i: Int, x: Float,
                             cy: Float, st: ChartStyle) {
        val ls = bl.lines[i]
        if (ls.size <= 1) {
            ops += DrawOp.Text(ls.firstOrNull() ?: "", x, cy + st.labelSize * bl.scale / 3,
                TextRole.LABEL, scale = bl.scale)
            return
        }
        val lineH = st.labelSize * bl.scale * 1.2f
        // First baseline: the block's top (cy minus half the block height) plus 0.8 of a line.
        val first = cy - ls.size * lineH / 2 + lineH * 0.8f
        ls.forEachIndexed { k, t ->
            ops += DrawOp.Text(t, x, first + k * lineH, TextRole.LABEL, scale = bl.scale)
        }
    }

    /**
     * Grouped multi-series rows hold k sub-bars of barRow * fillRatio * 0.62 plus the usual gap;
     * with barRow 30, fillRatio 0.6 and three series that is 33.48 + 12 = 45.48, above 30.
     */
    private fun barRowH(spec: ChartSpec, st: ChartStyle): Float =
        if (spec.isMulti && spec.mode == ChartSpec.Mode.GROUPED)
            max(st.barRow, spec.series.size * st.barRow * st.fillRatio * 0.62f + st.barRow * (1 - st.fillRatio))
        else st.barRow

    /**
     * Horizontal bars. Each row is the label column, a track scaled to the largest value, and
     * barValueW kept free on the right for value text. Row centres are accumulated from
     * planBarLabels' row heights, so a wrapped label pushes every later row down. A unit line,
     * when present, comes first.
     */
    private fun bars(ops: MutableList<DrawOp>, s: ChartSpec, area: Box, st: ChartStyle,
                     m: TextMeasurer) {
        val pct = percent(s)
        val bl = planBarLabels(s, area.width, st, m)
        val labelW = bl.labelW
        val rowH = barRowH(s, st)
        val trackLeft = area.left + labelW
        val trackW = area.right - trackLeft - st.barValueW
        var top = area.top
        val ut = unitText(s)
        if (ut.isNotBlank()) {
            // The unit row is barUnitRow tall, matching what heightFor and extraHeight add.
            ops += DrawOp.Text("单位：$ut", trackLeft, top + st.labelSize, TextRole.LABEL)
            top += st.barUnitRow
        }

        val centers = FloatArray(s.items.size)
        var y = top
        for (i in centers.indices) {
            centers[i] = y + bl.rowHs[i] / 2
            y += bl.rowHs[i]
        }

        if (!s.isMulti) {
            val maxV = max(finiteValues(s.items.map { it.value }).max(), 0.0)
            // Bars scale from the maximum only; a negative value gives a width clamped to zero but
            // its value text is still drawn.
            val span = maxV.takeIf { abs(it) > 1e-9 } ?: 1.0
            s.items.forEachIndexed { i, item ->
                val cy = centers[i]
                drawBarLabel(ops, bl, i, area.left, cy, st)
                if (item.value.isNaN()) return@forEachIndexed
                val w = (item.value / span * trackW).toFloat().coerceAtLeast(0f)
                ops += DrawOp.Rect(trackLeft, cy - rowH * st.fillRatio / 2, trackLeft + w,
                    cy + rowH * st.fillRatio / 2, ColorRef.Series(i))
                ops += DrawOp.Text(fmt(item.value), trackLeft + w + st.valueGap,
                    cy + st.labelSize / 3, TextRole.VALUE)
            }
            return
        }

        val k = s.series.size
        val n = s.items.size
        when (s.mode) {
            ChartSpec.Mode.GROUPED -> {
                val all = s.series.flatMap { it.values }
                val maxV = max(finiteValues(all).max(), 0.0)
                val span = maxV.takeIf { abs(it) > 1e-9 } ?: 1.0
                // Same 0.62 factor as barRowH, so k sub-bars fit the row height it planned.
                val sub = st.barRow * st.fillRatio * 0.62f
                for (i in 0 until n) {
                    val cy = centers[i]
                    drawBarLabel(ops, bl, i, area.left, cy, st)
                    // The block of k sub-bars is centred on the row.
                    val blockTop = cy - k * sub / 2
                    for (j in 0 until k) {
                        val sv = s.series[j].values[i]
                        if (sv.isNaN()) continue
                        // Negative values draw as zero-width bars, but the label shows the raw
                        // value.
                        val v = pos(sv)
                        val w = (v / span * trackW).toFloat()
                        val y0 = blockTop + sub * j
                        ops += DrawOp.Rect(trackLeft, y0 + sub * 0.06f, trackLeft + w,
                            y0 + sub * 0.94f, ColorRef.Series(j))
                        // Value text only when a sub-bar is nearly a label size tall.
                        if (sub >= st.labelSize * 0.95f) {
                            ops += DrawOp.Text(fmt(sv), trackLeft + w + st.valueGap,
                                y0 + sub / 2 + st.labelSize / 3, TextRole.VALUE)
                        }
                    }
                }
            }
            ChartSpec.Mode.STACKED, ChartSpec.Mode.PERCENT -> {
                val totals = (0 until n).map { i -> s.series.sumOf { pos(it.values[i]) } }
                val gap = (0 until n).map { i -> s.series.any { it.values[i].isNaN() } }
                val maxT = if (pct) 100.0 else (totals.maxOrNull() ?: 0.0)
                val span = if (maxT > 1e-9) maxT else 1.0
                for (i in 0 until n) {
                    val cy = centers[i]
                    val h = rowH * st.fillRatio
                    drawBarLabel(ops, bl, i, area.left, cy, st)
                    // The label is drawn before this check, so a skipped percent row still shows
                    // its category.
                    if (pct && gap[i]) continue
                    var acc = 0.0
                    val t = totals[i]
                    for (j in 0 until k) {
                        val sv = s.series[j].values[i]
                        if (sv.isNaN()) continue
                        val raw = pos(sv)
                        val v = if (pct) if (t > 1e-9) raw / t * 100 else 0.0 else raw
                        val x0 = trackLeft + (acc / span * trackW).toFloat()
                        acc += v
                        val x1 = trackLeft + (acc / span * trackW).toFloat()
                        if (x1 - x0 > 0f) ops += DrawOp.Rect(x0, cy - h / 2, x1, cy + h / 2, ColorRef.Series(j))
                        val vt = if (pct) "${v.roundToLong()}%" else fmt(raw)
                        val w = m.width(vt, TextRole.VALUE)
                        // Segment text needs a positive part, a segment wide enough for text plus
                        // gap, and a bar nearly a label size tall.
                        if (raw > 0.0 && (x1 - x0) >= w + st.valueGap && h >= st.labelSize * 0.95f) {
                            ops += DrawOp.Text(vt, (x0 + x1) / 2 - w / 2,
                                cy + st.labelSize / 3, TextRole.VALUE)
                        }
                    }
                    // The total follows the bar only in stacked mode and only for rows without
                    // missing parts.
                    if (!pct && !gap[i]) {
                        val end = trackLeft + (t / span * trackW).toFloat()
                        ops += DrawOp.Text(fmt(t), end + st.valueGap, cy + st.labelSize / 3, TextRole.VALUE)
                    }
                }
            }
        }
    }

    /**
     * Line chart with points on slot edges. Its y range runs from the smallest to the largest
     * finite value and, unlike columns, is not forced to include zero. Each series is drawn as
     * polylines broken at NaN plus a dot per value; value labels are thinned, then placed top-down
     * per x so they do not overlap.
     */
    private fun line(ops: MutableList<DrawOp>, s: ChartSpec, area0: Box, left: Float,
                     st: ChartStyle, m: TextMeasurer) {
        val b = planBottom(s, left, area0.left, area0.right, st, m)
        val area = Box(b.areaLeft, area0.top, b.areaRight, area0.bottom)
        val plotBottom = area.bottom - b.height
        val plotTop = area.top
        val n = s.items.size
        // A single item gets a step of 0 and sits at the left edge.
        val stepX = if (n > 1) area.width / (n - 1) else 0f

        val groups: List<List<Double>> = if (s.isMulti) s.series.map { it.values }
                                         else listOf(s.items.map { it.value })
        val all = finiteValues(groups.flatten())
        val maxV = all.max()
        val minV = all.min()
        val span = (maxV - minV).takeIf { abs(it) > 1e-9 } ?: 1.0

        ops += DrawOp.Line(area.left, plotBottom, area.right, plotBottom, ColorRef.Axis, st.axisWidth)
        topGuide(ops, area.left, area.right, plotTop, fmt(maxV), unitText(s), st, m)

        val xs = FloatArray(n) { area.left + stepX * it }
        val ysAll = groups.map { vals ->
            FloatArray(n) { plotBottom - ((vals[it] - minV) / span * (plotBottom - plotTop)).toFloat() }
        }
        for (j in groups.indices) {
            // Draw each run of consecutive non-NaN values as its own polyline
            var i0 = 0
            while (i0 < n) {
                while (i0 < n && groups[j][i0].isNaN()) i0++
                var i1 = i0
                while (i1 < n && !groups[j][i1].isNaN()) i1++
                if (i1 - i0 >= 2) {
                    ops += DrawOp.Polyline(xs.copyOfRange(i0, i1), ysAll[j].copyOfRange(i0, i1),
                        ColorRef.Series(j), st.lineWidth)
                }
                i0 = i1
            }
            for (i in xs.indices) {
                if (!groups[j][i].isNaN()) ops += DrawOp.Circle(xs[i], ysAll[j][i], st.dotRadius, ColorRef.Series(j))
            }
        }
        drawBottomLabels(ops, s, b, stepX, plotBottom, st, m)

        // A single point may use the whole plot width for its label.
        val slotV = if (n > 1) stepX else area.width
        // Only a single series may shrink its value labels; multi-series labels stay full size and
        // are thinned instead.
        val lScale = if (!s.isMulti)
            valueScaleFor(slotV, finiteValues(s.items.map { it.value }).map(::fmt), m) else 0f
        val vs = if (lScale > 0f) lScale else 1f
        val showIdx = when {
            !s.isMulti -> if (lScale > 0f) (0 until n).toSet()
                          else indexesToShow(s, slotV, TextRole.VALUE, s.items.map { fmt(it.value) }, false, m)
            else -> {
                val widest = all.maxOf { m.width(fmt(it), TextRole.VALUE) }
                val maxW = widest * FLAT_GAP
                if (slotV <= 0f || maxW <= slotV) (0 until n).toSet()
                else {
                    val step = ceil(maxW / slotV).toInt().coerceAtLeast(2)
                    // The widest value 40 becomes 46 with spacing; against slots of 20 the step is
                    // 3, giving 0, 3, 6, and so on, plus the last index.
                    setOf(0, n - 1) + (0 until n).filter { it % step == 0 }
                }
            }
        }
        val fs = m.fontSpacing(TextRole.VALUE)
        for (i in 0 until n) {
            if (i !in showIdx) continue
            // Values at the same x are labelled top-down, skipping any that would overlap the previous one
            var lastY = Float.NEGATIVE_INFINITY
            // Series at this x sorted by y, topmost on screen first.
            for (j in groups.indices.sortedBy { ysAll[it][i] }) {
                if (groups[j][i].isNaN()) continue
                // The maximum is not labelled, since the top guide shows it, but its position
                // still blocks labels just under it.
                if (abs(groups[j][i] - maxV) < 1e-9) {
                    lastY = ysAll[j][i] - st.valueGap * 1.5f
                    continue
                }
                val ty = ysAll[j][i] - st.valueGap * 1.5f
                // Skips a label less than one font spacing below the last one placed.
                if (ty - lastY < fs) continue
                val vt = fmt(groups[j][i])
                val w = m.width(vt, TextRole.VALUE) * vs
                val sidePad = st.labelSize * 2f
                // Keeps the label inside the outer box, allowing it 0.85 of the side padding
                // beyond each edge.
                val x = (xs[i] - w / 2).coerceIn(area0.left - sidePad * 0.85f,
                    area0.right + sidePad * 0.85f - w)
                ops += DrawOp.Text(vt, x, ty, TextRole.VALUE, scale = vs)
                lastY = ty
            }
        }
    }

    /**
     * Filled area chart. With STACKED mode and at least two groups each series sits on the running
     * sum of those before it and the range is 0 to the tallest total; otherwise series overlap on
     * a range that includes zero. Series values are used whenever any series exist, otherwise item
     * values. Each run of non-NaN points gets a translucent fill and an outline.
     */
    private fun area(ops: MutableList<DrawOp>, s: ChartSpec, area0: Box, left: Float,
                     st: ChartStyle, m: TextMeasurer) {
        val b = planBottom(s, left, area0.left, area0.right, st, m)
        val area = Box(b.areaLeft, area0.top, b.areaRight, area0.bottom)
        val plotBottom = area.bottom - b.height
        val plotTop = area.top
        val n = s.items.size
        val stepX = if (n > 1) area.width / (n - 1) else 0f
        val groups = if (s.series.isNotEmpty()) s.series.map { it.values }
                     else listOf(s.items.map { it.value })

        val stacked = s.mode == ChartSpec.Mode.STACKED && groups.size >= 2
        val maxV: Double
        val minV: Double
        if (stacked) {
            // Stacked totals add only positive parts, so negatives and gaps add nothing.
            val totals = (0 until n).map { i -> groups.sumOf { pos(it[i]) } }
            maxV = totals.maxOrNull() ?: 0.0
            minV = 0.0
        } else {
            val all = finiteValues(groups.flatten())
            maxV = max(all.max(), 0.0)
            minV = min(0.0, all.min())
        }
        val span = (maxV - minV).takeIf { abs(it) > 1e-9 } ?: 1.0
        fun areaYOf(v: Double) = plotBottom - ((v - minV) / span * (plotBottom - plotTop)).toFloat()
        // The lower fill edge for unstacked or first series is the bottom of the range, which is
        // the plot bottom.
        val baseY = FloatArray(n) { areaYOf(minV) }

        ops += DrawOp.Line(area.left, plotBottom, area.right, plotBottom, ColorRef.Axis, st.axisWidth)
        topGuide(ops, area.left, area.right, plotTop, fmt(maxV), unitText(s), st, m)

        val xs = FloatArray(n) { area.left + stepX * it }
        groups.forEachIndexed { j, vals ->
            val topY = FloatArray(n) { i ->
                when {
                    vals[i].isNaN() -> Float.NaN
                    // The top of series j is the sum of series 0 to j; a NaN in this series still
                    // breaks its run even though the sum exists.
                    stacked -> areaYOf((0..j).sumOf { pos(groups[it][i]) })
                    else -> areaYOf(vals[i])
                }
            }
            var i0 = 0
            while (i0 < n) {
                while (i0 < n && topY[i0].isNaN()) i0++
                var i1 = i0
                while (i1 < n && !topY[i1].isNaN()) i1++
                if (i1 - i0 >= 2) {
                    // Outline: along the top left to right, then back along the lower edge
                    val px = ArrayList<Float>()
                    val py = ArrayList<Float>()
                    for (i in i0 until i1) { px += xs[i]; py += topY[i] }
                    for (i in i1 - 1 downTo i0) {
                        px += xs[i]
                        // A stacked layer's lower edge is the top of the layers below it, so fills
                        // meet without overlapping.
                        py += if (stacked && j > 0) areaYOf((0 until j).sumOf { pos(groups[it][i]) }) else baseY[i]
                    }
                    // The fill is added before its outline, so the outline draws over it.
                    ops += DrawOp.Polygon(px.toFloatArray(), py.toFloatArray(), ColorRef.Series(j), AREA_ALPHA)
                    ops += DrawOp.Polyline(xs.copyOfRange(i0, i1), topY.copyOfRange(i0, i1),
                        ColorRef.Series(j), st.lineWidth)
                }
                i0 = i1
            }
            for (i in xs.indices) if (!topY[i].isNaN()) ops += DrawOp.Circle(xs[i], topY[i], st.dotRadius, ColorRef.Series(j))
        }
        drawBottomLabels(ops, s, b, stepX, plotBottom, st, m)
    }

    /**
     * Mixes column and line series, each on a left or right axis with its own range that includes
     * zero, both sharing one baseline. Columns are grouped per slot; lines run through slot
     * centres so they line up with the columns. Column and line value labels are queued together
     * so a line label can step below its point to avoid earlier text.
     */
    private fun combo(ops: MutableList<DrawOp>, s: ChartSpec, area0: Box, left: Float,
                      st: ChartStyle, m: TextMeasurer) {
        val b = planBottom(s, left, area0.left, area0.right, st, m)
        val area = Box(b.areaLeft, area0.top, b.areaRight, area0.bottom)
        val plotBottom = area.bottom - b.height
        val plotTop = area.top
        val n = s.items.size
        val slot = area.width / n

        val leftVals = finiteValues(s.series.filter { !it.rightAxis }.flatMap { it.values })
        val rightVals = finiteValues(s.series.filter { it.rightAxis }.flatMap { it.values })
        val leftMax = max(leftVals.maxOrNull() ?: 0.0, 0.0)
        val leftMin = min(0.0, leftVals.minOrNull() ?: 0.0)
        val rightMax = max(rightVals.maxOrNull() ?: 0.0, 0.0)
        val rightMin = min(0.0, rightVals.minOrNull() ?: 0.0)
        val leftSpan = (leftMax - leftMin).takeIf { abs(it) > 1e-9 } ?: 1.0
        val rightSpan = (rightMax - rightMin).takeIf { abs(it) > 1e-9 } ?: 1.0

        // Negative values on either axis leave room below the plot for their labels
        val barBottom = if (leftMin < 0.0 || rightMin < 0.0) plotBottom - st.labelSize * NEG_LABEL_ROOM else plotBottom
        fun leftY(v: Double) = barBottom - ((v - leftMin) / leftSpan * (barBottom - plotTop)).toFloat()
        fun rightY(v: Double) = barBottom - ((v - rightMin) / rightSpan * (barBottom - plotTop)).toFloat()

        // The zero line follows the left axis; the right axis's zero may sit at another height.
        ops += DrawOp.Line(area.left, leftY(0.0), area.right, leftY(0.0), ColorRef.Axis, st.axisWidth)
        ops += DrawOp.Line(area.left, plotTop, area.right, plotTop, ColorRef.Axis, st.axisWidth)
        if (leftVals.isNotEmpty()) {
            // The left axis maximum is printed at the left end of the top line, the right maximum
            // at the right end.
            val t = fmt(leftMax) + if (s.unit.isNotBlank()) " ${s.unit}" else ""
            ops += DrawOp.Text(t, area.left, plotTop - st.guideGap, TextRole.LABEL)
        }
        if (rightVals.isNotEmpty()) {
            val t = fmt(rightMax) + if (s.unitRight.isNotBlank()) " ${s.unitRight}" else ""
            ops += DrawOp.Text(t, area.right - m.width(t, TextRole.LABEL), plotTop - st.guideGap, TextRole.LABEL)
        }

        val cols = s.series.filter { it.kind == ChartSpec.Kind.COLUMN }
        val lines = s.series.filter { it.kind == ChartSpec.Kind.LINE }
        // At least 1, so the width division still works when no series is a column.
        val k = max(cols.size, 1)
        val groupW = slot * st.fillRatio
        val barW = groupW / k
        val texts = ArrayList<DrawOp.Text>()
        val allColVals = finiteValues(cols.flatMap { it.values })
        val widest = if (allColVals.isEmpty()) 0f else allColVals.maxOf { m.width(fmt(it), TextRole.VALUE) }
        // Same rule as grouped columns: 1, 0.85, or 0 to hide all column values.
        val colScale = when { widest <= barW -> 1f; widest * 0.85f <= barW -> 0.85f; else -> 0f }

        for (i in 0 until n) {
            val gx = area.left + slot * i + (slot - groupW) / 2
            cols.forEachIndexed { j, sr ->
                val v = sr.values[i]
                if (v.isNaN()) return@forEachIndexed
                val x0 = gx + barW * j
                val ya = if (sr.rightAxis) rightY(0.0) else leftY(0.0)
                val yv = if (sr.rightAxis) rightY(v) else leftY(v)
                // Colour comes from the series' index in the full list, so it matches the legend.
                ops += DrawOp.Rect(x0, min(ya, yv), x0 + barW * 0.92f, max(ya, yv),
                    ColorRef.Series(s.series.indexOf(sr)))
                val axisMax = if (sr.rightAxis) rightMax else leftMax
                if (colScale > 0f && abs(v - axisMax) > 1e-9) {
                    val vt = fmt(v)
                    val w = m.width(vt, TextRole.VALUE) * colScale
                    // Above a positive column, or one scaled label size below a negative one.
                    val ty = if (v >= 0.0) min(ya, yv) - st.valueGap else max(ya, yv) + st.labelSize * colScale
                    texts += DrawOp.Text(vt, x0 + barW * 0.46f - w / 2, ty, TextRole.VALUE, scale = colScale)
                }
            }
        }

        // Points sit at slot centres over the columns, unlike line(), which uses slot edges.
        val xs = FloatArray(n) { area.left + slot * it + slot / 2 }
        for (sr in lines) {
            val idx = s.series.indexOf(sr)
            val ys = FloatArray(n) { i ->
                if (sr.values[i].isNaN()) Float.NaN
                else if (sr.rightAxis) rightY(sr.values[i]) else leftY(sr.values[i])
            }
            var i0 = 0
            while (i0 < n) {
                while (i0 < n && ys[i0].isNaN()) i0++
                var i1 = i0
                while (i1 < n && !ys[i1].isNaN()) i1++
                if (i1 - i0 >= 2) {
                    ops += DrawOp.Polyline(xs.copyOfRange(i0, i1), ys.copyOfRange(i0, i1),
                        ColorRef.Series(idx), st.lineWidth)
                }
                i0 = i1
            }
            for (i in xs.indices) {
                if (ys[i].isNaN()) continue
                ops += DrawOp.Circle(xs[i], ys[i], st.dotRadius, ColorRef.Series(idx))
                val axisMax = if (sr.rightAxis) rightMax else leftMax
                if (abs(sr.values[i] - axisMax) < 1e-9) continue
                val vt = fmt(sr.values[i])
                val w = m.width(vt, TextRole.VALUE)
                val fs = m.fontSpacing(TextRole.VALUE)
                // A spot is taken when any queued label lies within half a slot horizontally and
                // one font spacing vertically.
                fun busy(y: Float) = texts.any {
                    abs(it.x - (xs[i] - w / 2)) < slot / 2 && abs(it.y - y) < fs
                }
                val up = ys[i] - st.valueGap * 1.5f
                val down = ys[i] + fs
                // Above the point if free, else below, else no label
                val ty = when {
                    !busy(up) -> up
                    !busy(down) -> down
                    else -> Float.NaN
                }
                // The label also needs to fit its slot with spacing; otherwise the point is left
                // unlabelled.
                if (w * FLAT_GAP <= slot && !ty.isNaN())
                    texts += DrawOp.Text(vt, xs[i] - w / 2, ty, TextRole.VALUE)
            }
        }
        drawBottomLabels(ops, s, b, slot, plotBottom, st, m)
        ops += texts
    }

    /**
     * Scatter and bubble charts over all series' points. x and y each map from their own minimum
     * to maximum, inset by the largest marker radius so markers stay inside; only the extremes are
     * printed at the plot corners. Bubble radius grows with the square root of size, with a floor,
     * and labels sit beside points when the series is short enough.
     */
    private fun points(ops: MutableList<DrawOp>, s: ChartSpec, area: Box, st: ChartStyle,
                       m: TextMeasurer) {
        val all = s.series.flatMap { it.points }
        if (all.isEmpty()) return
        val plotBottom = area.bottom - st.bottomLabelH
        val plotTop = area.top
        val xMin = all.minOf { it.x }
        val xMax = all.maxOf { it.x }
        val yMin = all.minOf { it.y }
        val yMax = all.maxOf { it.y }
        val xSpan = (xMax - xMin).takeIf { abs(it) > 1e-9 } ?: 1.0
        val ySpan = (yMax - yMin).takeIf { abs(it) > 1e-9 } ?: 1.0
        val rMax = if (s.type == ChartSpec.Type.BUBBLE)
            // Bubbles may reach an eighth of the smaller plot side; plain dots use a fixed radius.
            min(area.width, plotBottom - plotTop) / 8f else st.dotRadius * 1.6f
        val padX = rMax
        val padY = rMax
        fun px(x: Double) = area.left + padX + ((x - xMin) / xSpan * (area.width - padX * 2)).toFloat()
        // Screen y grows downward, so the largest y maps nearest plotTop.
        fun py(y: Double) = plotBottom - padY - ((y - yMin) / ySpan * (plotBottom - plotTop - padY * 2)).toFloat()

        ops += DrawOp.Line(area.left, plotBottom, area.right, plotBottom, ColorRef.Axis, st.axisWidth)
        ops += DrawOp.Line(area.left, plotTop, area.right, plotTop, ColorRef.Axis, st.axisWidth)
        val yBase = plotBottom + st.bottomLabelH * LABEL_Y_RATIO
        ops += DrawOp.Text(fmt(xMin), area.left, yBase, TextRole.LABEL)
        val xMaxT = fmt(xMax) + if (s.unitX.isNotBlank()) " ${s.unitX}" else ""
        ops += DrawOp.Text(xMaxT, area.right - m.width(xMaxT, TextRole.LABEL), yBase, TextRole.LABEL)
        val yMaxT = fmt(yMax) + if (s.unit.isNotBlank()) " ${s.unit}" else ""
        ops += DrawOp.Text(yMaxT, area.right - m.width(yMaxT, TextRole.LABEL),
            plotTop - st.guideGap, TextRole.LABEL)
        val yMinT = fmt(yMin)
        ops += DrawOp.Text(yMinT, area.left - m.width(yMinT, TextRole.LABEL) - st.labelSize * 0.2f,
            plotBottom - st.guideGap, TextRole.LABEL)

        val sizes = all.map { it.size }.filter { !it.isNaN() }
        // Largest non-NaN size, or 1 when no size is known.
        val sizeMax = sizes.maxOrNull() ?: 1.0
        s.series.forEachIndexed { j, sr ->
            val labelable = sr.points.size <= POINT_LABEL_MAX
            var lastX = Float.NEGATIVE_INFINITY
            var lastY = Float.NEGATIVE_INFINITY
            for (p in sr.points) {
                val cx = px(p.x)
                val cy = py(p.y)
                if (s.type == ChartSpec.Type.BUBBLE) {
                    // The square root makes bubble area follow size: a quarter of the largest size
                    // gives half of rMax.
                    val r = max(st.dotRadius * 1.2f, (sqrt(p.size / sizeMax) * rMax).toFloat())
                    ops += DrawOp.Circle(cx, cy, r, ColorRef.Series(j), BUBBLE_ALPHA)
                } else {
                    ops += DrawOp.Circle(cx, cy, st.dotRadius * 1.6f, ColorRef.Series(j))
                }
                if (labelable && !p.label.isBlank()) {
                    val w = m.width(p.label, TextRole.LABEL)
                    val fs = m.fontSpacing(TextRole.LABEL)
                    val r = if (s.type == ChartSpec.Type.BUBBLE)
                        max(st.dotRadius * 1.2f, (sqrt(p.size / sizeMax) * rMax).toFloat())
                    else st.dotRadius * 1.6f
                    // Label to the right of the point, or to the left if it would leave the area
                    val right = cx + r + st.labelSize * 0.35f
                    // Right of the marker if it fits the area, otherwise left of it; the drawn x
                    // is then held at the area's left edge.
                    val tx = if (right + w <= area.right) right else cx - r - st.labelSize * 0.35f - w
                    val ty = cy + st.labelSize / 3
                    // Skips a label close in both x and y to the previous label of this series;
                    // lastX is that label's right end.
                    if (abs(ty - lastY) < fs && abs(tx - lastX) < w) continue
                    ops += DrawOp.Text(p.label, max(area.left, tx), ty, TextRole.LABEL)
                    lastX = tx + w
                    lastY = ty
                }
            }
        }
    }

    /**
     * Radar chart needing at least three axes, from categories for multi-series or item labels
     * otherwise. Every group is scaled by one shared maximum so the outer ring equals it. The
     * radius leaves room for axis names; each group becomes a closed translucent polygon with an
     * outline, NaN drawn as zero but without a dot.
     */
    private fun radar(ops: MutableList<DrawOp>, s: ChartSpec, area: Box, st: ChartStyle,
                      m: TextMeasurer) {
        val axes = if (s.isMulti) s.categories else s.items.map { it.label }
        val groups = if (s.isMulti) s.series.map { it.values } else listOf(s.items.map { it.value })
        val n = axes.size
        if (n < 3) return
        // A shared positive maximum; values at or below zero fall back to 1.
        val maxV = finiteValues(groups.flatten()).maxOrNull()?.takeIf { it > 1e-9 } ?: 1.0
        // Half the widest axis name plus a label size is kept free around the rings.
        val nameRoom = axes.maxOf { m.width(it, TextRole.LABEL) } / 2 + st.labelSize
        val cx = (area.left + area.right) / 2
        val cy = (area.top + area.bottom) / 2
        val radius = min(area.width / 2, (area.bottom - area.top) / 2) - nameRoom.toFloat()
        if (radius <= 0f) return

        for (ring in 1..RADAR_RINGS) {
            val r = radius * ring / RADAR_RINGS
            // n + 1 points, with it % n repeating the first, so each ring closes.
            ops += DrawOp.Polyline(FloatArray(n + 1) { radarPx(cx, n, it % n, r) },
                FloatArray(n + 1) { radarPy(cy, n, it % n, r) }, ColorRef.Axis, st.axisWidth)
        }
        for (i in 0 until n) {
            ops += DrawOp.Line(cx, cy, radarPx(cx, n, i, radius), radarPy(cy, n, i, radius), ColorRef.Axis, st.axisWidth)
            val w = m.width(axes[i], TextRole.LABEL)
            val lx = radarPx(cx, n, i, radius + st.labelSize * 0.6f)
            val ly = radarPy(cy, n, i, radius + st.labelSize * 0.6f)
            // Names near the vertical centre line are centred, right-side names start at their
            // point, left-side names end at it.
            val tx = when { abs(lx - cx) < st.labelSize -> lx - w / 2; lx > cx -> lx; else -> lx - w }
            ops += DrawOp.Text(axes[i], tx, ly + st.labelSize / 3, TextRole.LABEL)
        }
        // Value of the outermost ring
        val topT = "最外圈 ${fmt(maxV)}" + if (s.unit.isNotBlank()) " ${s.unit}" else ""
        ops += DrawOp.Text(topT, area.left, area.top + st.labelSize, TextRole.LABEL)

        groups.forEachIndexed { j, vals ->
            val xs = FloatArray(n + 1)
            val ys = FloatArray(n + 1)
            for (i in 0..n) {
                val v = vals[i % n].let { if (it.isNaN()) 0.0 else it }
                val r = (v / maxV * radius).toFloat()
                xs[i] = radarPx(cx, n, i % n, r)
                ys[i] = radarPy(cy, n, i % n, r)
            }
            ops += DrawOp.Polygon(xs, ys, ColorRef.Series(j), AREA_ALPHA)
            ops += DrawOp.Polyline(xs, ys, ColorRef.Series(j), st.lineWidth)
            for (i in 0 until n) if (!vals[i].isNaN()) ops += DrawOp.Circle(xs[i], ys[i], st.dotRadius, ColorRef.Series(j))
            if (groups.size == 1 && n <= RADAR_VALUE_MAX_AXES) for (i in 0 until n) {
                if (vals[i].isNaN()) continue
                val vt = fmt(vals[i])
                val w = m.width(vt, TextRole.VALUE)
                // Value text sits 0.9 label size inward from its point, clamped so it never passes
                // the centre.
                val rr = max(0f, (vals[i] / maxV * radius).toFloat() - st.labelSize * 0.9f)
                val lx = radarPx(cx, n, i, rr)
                val ly = radarPy(cy, n, i, rr)
                ops += DrawOp.Text(vt, lx - w / 2, ly + st.labelSize / 3, TextRole.VALUE)
            }
        }
    }

    // Axis i of n in radians, starting straight up
    private fun radarAngle(n: Int, i: Int): Double = (-90.0 + 360.0 * i / n) * PI / 180.0
    /**
     * Screen y grows downward, so -90 degrees points up and axes follow clockwise on screen.
     */
    private fun radarPx(cx: Float, n: Int, i: Int, r: Float) = cx + (r * cos(radarAngle(n, i))).toFloat()
    private fun radarPy(cy: Float, n: Int, i: Int, r: Float) = cy + (r * sin(radarAngle(n, i))).toFloat()

    /**
     * Funnel of trapezoids: row i narrows from the previous value's share of the first item at its
     * top to its own share at its bottom, all centred on one axis. The first row is full width at
     * the top. Each row after the first shows its value as a percentage of the previous one in the
     * column on the right. Nothing is drawn unless the first value is positive.
     */
    private fun funnel(ops: MutableList<DrawOp>, s: ChartSpec, area: Box, st: ChartStyle,
                       m: TextMeasurer) {
        val n = s.items.size
        val first = s.items.first().value.takeIf { it > 1e-9 } ?: return
        val rowH = st.barRow * 1.2f
        val rightRoom = st.barValueW
        val fullW = area.width - rightRoom
        for (i in 0 until n) {
            val v = s.items[i].value
            // With first 200, previous 100 and this value 50, the top is half the full width and
            // the bottom a quarter.
            val topW = (fullW * (if (i == 0) 1.0 else s.items[i - 1].value / first)).toFloat()
            val botW = (fullW * (v / first)).toFloat()
            val top = area.top + rowH * i
            // Rows are 1.2 barRow apart and drawn 0.88 of that tall, leaving a gap.
            val bottom = top + rowH * 0.88f
            val midX = area.left + fullW / 2
            ops += DrawOp.Polygon(
                floatArrayOf(midX - topW / 2, midX + topW / 2, midX + botW / 2, midX - botW / 2),
                floatArrayOf(top, top, bottom, bottom), ColorRef.Series(i), 1f)
            val t = "${s.items[i].label} ${fmt(v)}"
            val w = m.width(t, TextRole.VALUE)
            // Centred, then held inside the funnel's width; the left bound is applied last, so it
            // wins for text wider than the funnel.
            val x = (midX - w / 2).coerceAtMost(area.left + fullW - w).coerceAtLeast(area.left)
            ops += DrawOp.Text(t, x, (top + bottom) / 2 + st.labelSize / 3, TextRole.VALUE)
            if (i > 0) {
                val prev = s.items[i - 1].value
                if (prev > 1e-9) {
                    // 50 after 200 shows "25.0%"; String.format follows the default locale, so the
                    // decimal mark may differ.
                    val keep = "%.1f%%".format(v / prev * 100)
                    ops += DrawOp.Text(keep, area.left + fullW + st.valueGap,
                        (top + bottom) / 2 + st.labelSize / 3, TextRole.LABEL)
                }
            }
        }
    }

    /**
     * Waterfall with a running total. The first item and items marked total start from zero and
     * reset the running value; every other item floats from the running value to the running value
     * plus itself. Totals and the first item share one colour, rises and falls get their own, and
     * each floating bar gets a connector from the previous bar at its starting level.
     */
    private fun waterfall(ops: MutableList<DrawOp>, s: ChartSpec, area0: Box, left: Float,
                          st: ChartStyle, m: TextMeasurer) {
        val b = planBottom(s, left, area0.left, area0.right, st, m)
        val area = Box(b.areaLeft, area0.top, b.areaRight, area0.bottom)
        val plotBottom = area.bottom - b.height
        val plotTop = area.top
        val n = s.items.size
        val slot = area.width / n

        val starts = DoubleArray(n)
        val ends = DoubleArray(n)
        var running = 0.0
        for (i in 0 until n) {
            val item = s.items[i]
            // Missing values count as zero for the running total.
            val v = if (item.value.isNaN()) 0.0 else item.value
            // Values 100, +20, -30 and a total of 90 give starts 0, 100, 120, 0 and ends 100, 120,
            // 90, 90.
            if (item.total || i == 0) {
                starts[i] = 0.0
                ends[i] = v
                running = v
            } else {
                starts[i] = running
                ends[i] = running + v
                running = ends[i]
            }
        }
        // The range covers every start and end and always includes zero.
        val hi = max(max(starts.maxOrNull() ?: 0.0, ends.maxOrNull() ?: 0.0), 0.0)
        val lo = min(min(starts.minOrNull() ?: 0.0, ends.minOrNull() ?: 0.0), 0.0)
        val span = (hi - lo).takeIf { abs(it) > 1e-9 } ?: 1.0
        fun yOf(v: Double) = plotBottom - ((v - lo) / span * (plotBottom - plotTop)).toFloat()

        ops += DrawOp.Line(area.left, yOf(0.0), area.right, yOf(0.0), ColorRef.Axis, st.axisWidth)
        topGuide(ops, area.left, area.right, plotTop, fmt(hi), unitText(s), st, m)

        val barW = slot * st.fillRatio
        val texts = ArrayList<DrawOp.Text>()
        for (i in 0 until n) {
            val item = s.items[i]
            val cx = area.left + slot * i + slot / 2
            val y1 = yOf(starts[i])
            val y2 = yOf(ends[i])
            val color = when {
                item.total || i == 0 -> ColorRef.Total
                item.value >= 0.0 -> ColorRef.Up
                else -> ColorRef.Down
            }
            ops += DrawOp.Rect(cx - barW / 2, min(y1, y2), cx + barW / 2, max(y1, y2), color)
            if (i > 0 && !item.total) {
                // The connector runs from the previous bar's right edge to this bar's left edge at
                // this bar's starting level, which equals the previous bar's end.
                val prevX = area.left + slot * (i - 1) + slot / 2 + barW / 2
                ops += DrawOp.Line(prevX, y1, cx - barW / 2, y1, ColorRef.Axis, st.axisWidth)
            }
            val vt = when {
                item.total || i == 0 -> fmt(item.value)
                item.value >= 0.0 -> "+${fmt(item.value)}"
                else -> fmt(item.value)
            }
            val w = m.width(vt, TextRole.VALUE)
            if (w <= slot) {
                // A rising bar is labelled above its top, a falling one below its bottom.
                val ty = if (ends[i] >= starts[i]) min(y1, y2) - st.valueGap else max(y1, y2) + st.labelSize
                texts += DrawOp.Text(vt, cx - w / 2, ty, TextRole.VALUE)
            }
        }
        drawBottomLabels(ops, s, b, slot, plotBottom, st, m)
        ops += texts
    }

    /**
     * Multi-series specs draw one pie per series in equal cells side by side, with slices named by
     * category and the series name beneath; a single series fills the whole area.
     */
    private fun pie(ops: MutableList<DrawOp>, s: ChartSpec, area: Box, st: ChartStyle,
                    m: TextMeasurer, donut: Boolean) {
        if (s.isMulti) {
            val k = s.series.size
            val cellW = area.width / k
            s.series.forEachIndexed { j, sr ->
                val cell = Box(area.left + cellW * j + st.labelSize * 0.3f, area.top,
                    area.left + cellW * (j + 1) - st.labelSize * 0.3f, area.bottom - st.labelSize * 1.6f)
                onePie(ops, s.categories, sr.values, cell, st, m, donut)
                ops += DrawOp.Text(sr.name, (cell.left + cell.right) / 2 - m.width(sr.name, TextRole.LABEL) / 2,
                    area.bottom - st.labelSize * 0.4f, TextRole.LABEL)
            }
            return
        }
        val labels = s.items.map { it.label }
        val values = s.items.map { it.value }
        onePie(ops, labels, values, area, st, m, donut)
    }

    /**
     * Negative and missing values count as zero; if nothing is left, nothing is drawn. The pie is
     * a square as large as the smaller side, centred horizontally and set at the top of the area.
     * Sectors are drawn in one pass, the donut hole over them, then labels in a second pass, so
     * labels land on top of the hole.
     */
    private fun onePie(ops: MutableList<DrawOp>, labels: List<String>, rawValues: List<Double>,
                       area: Box, st: ChartStyle, m: TextMeasurer, donut: Boolean) {
        val values = rawValues.map { pos(it) }
        val total = values.sum()
        if (total <= 1e-9) return
        val diameter = min(area.width, area.bottom - area.top)
        val cx = area.left + area.width / 2
        val cy = area.top + diameter / 2
        // Starts at -90 degrees; the label pass repeats the same start and sweeps, so each label's
        // mid-angle matches its slice.
        var start = -90f
        values.forEachIndexed { i, v ->
            val sweep = (v / total * 360.0).toFloat()
            ops += DrawOp.Sector(cx - diameter / 2, cy - diameter / 2, cx + diameter / 2, cy + diameter / 2,
                start, sweep, ColorRef.Series(i))
            start += sweep
        }
        if (donut) ops += DrawOp.Circle(cx, cy, diameter / 2 * DONUT_HOLE, ColorRef.Hole)
        start = -90f
        values.forEachIndexed { i, v ->
            val sweep = (v / total * 360.0).toFloat()
            if (sweep >= MIN_LABEL_SWEEP) {
                val mid = Math.toRadians((start + sweep / 2).toDouble())
                // Labels sit at 0.78 of the radius in a donut, out in the ring, and at 0.62 in a
                // pie.
                val rr = diameter / 2 * (if (donut) 0.78f else 0.62f)
                val lx = cx + (rr * cos(mid)).toFloat()
                val ly = cy + (rr * sin(mid)).toFloat()
                val l = labels.getOrElse(i) { "" }
                // Each slice rounds on its own, so shown percents may not add to 100; three equal
                // slices each show 33%.
                val pct = "${Math.round(v / total * 100)}%"
                ops += DrawOp.Text("$l $pct", lx - m.width("$l $pct", TextRole.VALUE) / 2, ly,
                    TextRole.VALUE)
            }
            start += sweep
        }
    }

    /**
     * Percent mode always shows "%" in place of the spec's unit.
     */
    private fun unitText(s: ChartSpec) = if (percent(s)) "%" else s.unit

    /**
     * Draws the top line of the plot, the unit text centred above it when there is one, and the
     * maximum value right-aligned above its right end; both texts share one baseline.
     */
    private fun topGuide(ops: MutableList<DrawOp>, left: Float, right: Float, top: Float,
                         maxText: String, unit: String, st: ChartStyle, m: TextMeasurer) {
        ops += DrawOp.Line(left, top, right, top, ColorRef.Axis, st.axisWidth)
        if (unit.isNotBlank()) {
            val u = "单位：$unit"
            ops += DrawOp.Text(u, (left + right) / 2 - m.width(u, TextRole.LABEL) / 2,
                top - st.guideGap, TextRole.LABEL)
        }
        ops += DrawOp.Text(maxText, right - m.width(maxText, TextRole.LABEL), top - st.guideGap, TextRole.LABEL)
    }

    /**
     * Whole numbers print without decimals and others with one: 3.0 gives "3" and 2.26 gives
     * "2.3", with the decimal mark of the default locale.
     */
    fun fmt(v: Double): String =
        if (abs(v - v.toLong()) < 1e-9) v.toLong().toString() else "%.1f".format(v)

    /**
     * Chooses which labels to draw when they do not all fit. Each label needs its widest width
     * with spacing when flat, or a scaled line height when rotated. If that fits a slot, all are
     * shown; otherwise step = ceil(need / slot), at least 2. First, last, largest and smallest
     * items (by item value) are kept, plus every step-th index unless few would remain. With 20
     * items, need 50 and slot 20, step is 3 and 0, 3 ... 18 join the must set; with 10 items, 10 /
     * 3 = 3 keeps only the must set.
     */
    private fun indexesToShow(spec: ChartSpec, slot: Float, role: TextRole, texts: List<String>,
                              rotated: Boolean, m: TextMeasurer): Set<Int> {
        val values = spec.items.map { it.value }
        val n = values.size
        if (n == 0) return emptySet()
        val finite = finiteValues(values)
        val need = if (rotated) m.fontSpacing(role) * ROTATED_NEED_BY_HEIGHT
                   else texts.maxOf { m.width(it, role) } * FLAT_GAP
        if (slot <= 0f || need <= slot) return (0 until n).toSet()
        val step = ceil(need / slot).toInt().coerceAtLeast(2)
        // First, last, largest and smallest are always shown
        val must = mutableSetOf(0, n - 1)
        if (finite.isNotEmpty()) {
            // indexOfFirst keeps only the first of several equal maxima or minima.
            values.indexOfFirst { it == finite.max() }.takeIf { it >= 0 }?.let { must += it }
            values.indexOfFirst { it == finite.min() }.takeIf { it >= 0 }?.let { must += it }
        }
        return if (n / step <= MIN_KEEP) must else must + (0 until n).filter { it % step == 0 }
    }

    /**
     * Same thinning as indexesToShow for a plain list of texts, keeping first, last and every
     * step-th index, with no extremes and no MIN_KEEP cut.
     */
    private fun indexesToShowTexts(slot: Float, texts: List<String>, role: TextRole,
                                   m: TextMeasurer): Set<Int> {
        val n = texts.size
        if (n == 0) return emptySet()
        val need = texts.maxOf { m.width(it, role) } * FLAT_GAP
        if (slot <= 0f || need <= slot) return (0 until n).toSet()
        val step = ceil(need / slot).toInt().coerceAtLeast(2)
        return setOf(0, n - 1) + (0 until n).filter { it % step == 0 }
    }

    /**
     * Returns 1 when the widest text with spacing fits the slot, 0.85 when it fits shrunk, else 0,
     * meaning the caller should thin labels instead; need 100 in a slot of 90 gives 0.85.
     */
    private fun valueScaleFor(slot: Float, texts: List<String>, m: TextMeasurer): Float {
        if (texts.isEmpty() || slot <= 0f) return 0f
        val need = texts.maxOf { m.width(it, TextRole.VALUE) } * FLAT_GAP
        return when { need <= slot -> 1f; need * 0.85f <= slot -> 0.85f; else -> 0f }
    }

    /**
     * All indexes within 1e-9 of maxV, so tied maxima are all excluded from labelling.
     */
    private fun maxIndexes(values: List<Double>, maxV: Double): Set<Int> =
        values.indices.filter { abs(values[it] - maxV) < 1e-9 }.toSet()
}
