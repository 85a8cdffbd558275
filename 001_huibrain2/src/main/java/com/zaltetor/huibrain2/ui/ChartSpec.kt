/*
 * Turns a JSON arguments string into a checked chart description, or refuses it. Both public entry
 * points go through read, which resolves the type and then hands off to one of three readers:
 * grouped points for scatter/bubble, categories × series, or a single items list. In strict mode
 * the readers also apply count limits and per-type value rules; itemRules holds the single-series
 * rules, and the collapsed multi path reuses them. Every outcome is a Checked value, and parse
 * keeps only the Ok spec. Skipped entries and ignored fields are reported through FileLogger
 * warnings rather than thrown.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * 小助手「画图」能力的图表规格。
 *
 * 两种形态：
 * - **单序列**（items）：饼/圆环/条形/漏斗/瀑布/雷达等。
 * - **多序列**（categories × series）：柱/折线/面积/组合等；散点/气泡则按组存点（points）。
 *
 * 解析与校验写在这、Compose 之外；非法的图宁可不画，也不画一张错的。
 */
data class ChartSpec(
    val type: Type,
    val title: String,
    /** 单序列数据；多序列时为各类目跨系列的合计。值可为 NaN = 缺。 */
    val items: List<Item>,
    /** 主单位。 */
    val unit: String = "",
    /** 右轴单位（组合图用）。 */
    val unitRight: String = "",
    /** X 轴单位（散点/气泡用）。 */
    val unitX: String = "",
    /** 多序列口径：grouped（分组，系列并列）/ stacked（堆叠）/ percent（100% 堆叠）。 */
    val mode: Mode = Mode.GROUPED,
    /** 横轴类目（多序列时用）。 */
    val categories: List<String> = emptyList(),
    /** 系列（多序列或散点/气泡时用）。 */
    val series: List<Series> = emptyList(),
) {
    /**
     * Only readSingle reads the total flag from JSON; items built by collapsing a series or by
     * summing categories keep the default false.
     */
    data class Item(
        val label: String,
        val value: Double, // NaN = 缺
        val total: Boolean = false, // 是否为总计项
    )

    /** 多序列的一条系列。`values` 与横轴 `categories` 等长、一一对应；散点/气泡的系列改存 `points`，
     *  此时 `values` 为空。值可为 NaN = 缺一段。`rightAxis` = 挂到右轴。 */
    data class Series(
        val name: String,
        val values: List<Double> = emptyList(),
        val points: List<Point> = emptyList(),
        /** 组合图逐系列：COLUMN=柱、LINE=线。 */
        val kind: Kind = Kind.COLUMN,
        /** 挂右轴（双 Y）。 */
        val rightAxis: Boolean = false,
    )

    /** 组合图一条系列的画法。 */
    enum class Kind { COLUMN, LINE }

    /** 散点/气泡的一个点：X、Y、气泡大小（未给时为 NaN）、可选点标签。 */
    data class Point(
        val x: Double,
        val y: Double,
        val size: Double = Double.NaN,
        val label: String = "",
    )

    /** 多序列如何叠放。GROUPED=分组（并列）；STACKED=堆叠；PERCENT=100% 堆叠。 */
    enum class Mode { GROUPED, STACKED, PERCENT }

    /**
     * parseType maps the accepted names onto these constants, and any unrecognised name makes read
     * return Invalid before any data is parsed.
     */
    enum class Type {
        AREA, COMBO, SCATTER, BUBBLE, RADAR, FUNNEL, WATERFALL,
        COLUMN, BAR, LINE,
        PIE, DONUT,
    }

    /** NaN = 空值。 */
    fun isBlank(v: Double): Boolean = v.isNaN()

    /**
     * Needs two series because readMulti folds a lone non-combo series into items; a one-series
     * COMBO keeps its series but still reports false here.
     */
    val isMulti: Boolean get() = series.size >= 2

    /** 该图按序数给色所需的色数（= 系列数 / 扇区数）。 */
    val colorCount: Int
        get() = when {
            // maxOf keeps the colour count at one or more even when the series list is empty.
            isPointType -> maxOf(series.size, 1)
            // A multi-series pie or donut colours by slice, and every ring shares the same
            // category slices, so 6 categories on 3 rings need 6 colours, not 3.
            isMulti && (type == Type.PIE || type == Type.DONUT) -> categories.size
            isMulti -> series.size
            else -> items.size
        }

    /** 该图是否按组画点（散点/气泡）。 */
    val isPointType: Boolean get() = type == Type.SCATTER || type == Type.BUBBLE

    /**
     * Only Ok carries a spec; each other case states why the chart is refused, for example
     * Mismatch(5, "Sales", 4) for a series with 4 values against 5 categories.
     */
    sealed interface Checked {
        /** 解析成功；`skipped` = 跳过的条数。 */
        data class Ok(val spec: ChartSpec, val skipped: Int) : Checked

        /** 非法，整张不画。 */
        data object Invalid : Checked

        /** 多序列的某条系列值数 ≠ 类目数——拒画。 */
        data class Mismatch(val categories: Int, val seriesName: String, val values: Int) : Checked

        /** 条数、组数或点数超过上限——整张不画。 */
        data object OverLimit : Checked

        /** 漏斗不递减：`layer` 这一层比上一层大。 */
        data class FunnelOrder(val layer: String) : Checked

        /** 雷达轴数不在允许范围内。 */
        data class RadarAxes(val count: Int) : Checked

        /** 饼/圆环的同心组数超过上限。 */
        data class PieCount(val count: Int) : Checked
    }

    companion object {
        /** 上限：≤40 类目、≤8 组、≤200 点。 */
        const val MAX_CATEGORIES = 40
        const val MAX_SERIES = 8
        /**
         * The point limit is checked per group, not in total, so 8 groups of 200 points, 1600
         * points in all, still pass strict mode.
         */
        const val MAX_POINTS = 200

        /** 校验入参并落图表规格；单序列 items 与多序列 categories/series 二选一。非法一律 null。 */
        fun parse(argumentsJson: String): ChartSpec? = (read(argumentsJson, strict = false) as? Checked.Ok)?.spec

        /** 同 [parse]，但走严格校验并返回结果类型：非法 → Invalid、超限 → OverLimit 等；成功时带跳过条数。 */
        fun check(argumentsJson: String): Checked = read(argumentsJson, strict = true)

        /**
         * 校验入参并落图表规格；非法一律 Invalid。[strict] 为 true 时另查上限与各图型的取值规则；
         * false 只做形状校验。
         */
        private fun read(argumentsJson: String, strict: Boolean): Checked = try {
            // A malformed string makes the JSONObject constructor throw, and the catch below turns
            // that into Invalid.
            val o = JSONObject(argumentsJson)
            val type = parseType(o.optString("type"))
            val title = o.optString("title").trim()
            val unit = o.optString("unit").trim()
            val unitRight = o.optString("unitRight").trim()
            val unitX = o.optString("unitX").trim()
            // unitX 只用于散点/气泡，unitRight 只用于组合图；别的图给了就忽略并记日志。
            if (unitX.isNotBlank() && type != Type.SCATTER && type != Type.BUBBLE) {
                FileLogger.w(TAG, "非散点／气泡给了 unitX，已忽略")
            }
            if (unitRight.isNotBlank() && type != Type.COMBO) {
                FileLogger.w(TAG, "非组合图给了 unitRight，已忽略")
            }
            // optJSONArray gives null both when the key is absent and when it holds something
            // other than an array.
            val seriesArr = o.optJSONArray("series")
            if (type == null) {
                Checked.Invalid
            } else if (type == Type.SCATTER || type == Type.BUBBLE) {
                // Scatter and bubble always take the points path, even without a series array;
                // readPoints then refuses the chart.
                readPoints(type, title, unit, unitX, seriesArr, strict)
            } else if (seriesArr != null && seriesArr.length() > 0) {
                // A non-empty series array wins over items, and an empty one falls through to the
                // items form.
                readMulti(o, type, title, unit, unitRight, seriesArr, strict)
            } else {
                readSingle(o, type, title, unit, strict)
            }
        } catch (e: Exception) {
            // Logs only the exception class and message; callers see nothing but Invalid.
            FileLogger.w(TAG, "图表规格读不出来：${e.javaClass.simpleName} / ${e.message}")
            Checked.Invalid
        }

        /** 单序列 items 形态。 */
        private fun readSingle(o: JSONObject, type: Type, title: String, unit: String, strict: Boolean): Checked {
            // A missing items array is refused even in non-strict mode.
            val arr = o.optJSONArray("items") ?: return Checked.Invalid
            val items = mutableListOf<Item>()
            var skipped = 0
            for (i in 0 until arr.length()) {
                val io = arr.optJSONObject(i)
                // An entry that is not an object is counted as skipped rather than refusing the
                // whole chart.
                if (io == null) { skipped++; continue }
                val label = io.optString("label").trim()
                if (label.isEmpty() || !io.has("value")) { skipped++; continue }
                // value 显式为 null = 缺值，记为 NaN。
                if (io.isNull("value")) {
                    // A null value is kept as a gap, but its total flag is not read.
                    items.add(Item(label, Double.NaN))
                    continue
                }
                // A value that cannot be read as a number comes back as NaN and is skipped, unlike
                // an explicit null, which stays as a gap.
                val v = io.optDouble("value", Double.NaN)
                if (v.isNaN()) { skipped++; continue }
                items.add(Item(label, v, total = io.optBoolean("total", false)))
            }
            // all() is true on an empty list, so an empty items array is refused, as is one where
            // every value is a gap.
            if (items.all { it.value.isNaN() }) return Checked.Invalid
            if (strict) {
                // For example, 41 items give OverLimit in strict mode, while parse accepts any
                // count.
                if (items.size > MAX_CATEGORIES) return Checked.OverLimit
                itemRules(type, items)?.let { return it }
            }
            // The warning comes after the strict checks, so a refused chart never logs its skips.
            if (skipped > 0) FileLogger.w(TAG, "图表有 $skipped 项缺名字或数值，已跳过")
            return Checked.Ok(
                ChartSpec(type = type, title = title, items = items, unit = unit),
                skipped = skipped,
            )
        }

        /** 单序列各图型的取值规则（严格校验时用）：不合规返回对应结果，合规返回 null。 */
        private fun itemRules(type: Type, items: List<Item>): Checked? {
            // 漏斗/瀑布：不许有缺值，且至少两项。
            if ((type == Type.FUNNEL || type == Type.WATERFALL) && items.any { it.value.isNaN() }) return Checked.Invalid
            // For example, a single-layer funnel is Invalid even when its value is valid.
            if ((type == Type.FUNNEL || type == Type.WATERFALL) && items.size < 2) return Checked.Invalid
            // 漏斗：非负且逐层不增。
            if (type == Type.FUNNEL) {
                if (items.any { it.value < 0 }) return Checked.Invalid
                for (i in 1 until items.size) {
                    // The 1e-9 slack lets equal layers and tiny floating noise pass: 100 then 100
                    // passes, while 100 then 120 fails on the 120 layer.
                    if (items[i].value > items[i - 1].value + 1e-9) {
                        // Only the first layer that grows is reported.
                        return Checked.FunnelOrder(items[i].label)
                    }
                }
            }
            // 雷达：无缺值、非负，轴数在 [RADAR_MIN_AXES, RADAR_MAX_AXES] 内。
            if (type == Type.RADAR) {
                if (items.any { it.value.isNaN() || it.value < 0 }) return Checked.Invalid
                // Two axes give RadarAxes(2) and thirteen give RadarAxes(13).
                if (items.size < RADAR_MIN_AXES || items.size > RADAR_MAX_AXES) return Checked.RadarAxes(items.size)
            }
            // 条形：不许有负值。
            if (type == Type.BAR) {
                // NaN < 0 is false, so bar gaps are allowed here and only real negatives are
                // refused.
                if (items.any { it.value < 0 }) return Checked.Invalid
            }
            // 饼/圆环：不许有缺值。
            if (type == Type.PIE || type == Type.DONUT) {
                if (items.any { it.value.isNaN() }) return Checked.Invalid
            }
            // Null means no rule failed; LINE, COLUMN, AREA and COMBO have no per-item rules here.
            return null
        }

        /**
         * 多序列形态。系列值必须与类目数等长、一一对应，否则拒画；只有一条系列（非组合图）时收敛成单序列 items。
         */
        private fun readMulti(
            o: JSONObject,
            type: Type,
            title: String,
            unit: String,
            unitRight: String,
            seriesArr: JSONArray,
            strict: Boolean,
        ): Checked {
            val catArr = o.optJSONArray("categories") ?: return Checked.Invalid
            val categories = (0 until catArr.length()).map { catArr.optString(it).trim() }
            // A single blank category name refuses the chart, because categories label the axis
            // one to one.
            if (categories.isEmpty() || categories.any { it.isEmpty() }) return Checked.Invalid
            // This limit is checked before any series is parsed, so an oversized request fails
            // even if its series are also malformed.
            if (strict && (categories.size > MAX_CATEGORIES || seriesArr.length() > MAX_SERIES)) return Checked.OverLimit
            val series = mutableListOf<Series>()
            for (i in 0 until seriesArr.length()) {
                val so = seriesArr.optJSONObject(i) ?: return Checked.Invalid
                // An unnamed series gets an ordinal name, so the third unnamed series is called
                // 第3组.
                val name = so.optString("name").trim().ifEmpty { "第${i + 1}组" }
                // A missing values array is reported as a mismatch with zero values, not as
                // Invalid, so the caller can name the series.
                val va = so.optJSONArray("values") ?: return Checked.Mismatch(categories.size, name, 0)
                // 「as」为线/折线 → 线，其余 → 柱。
                val kind = if (so.optString("as").trim().lowercase() in setOf("line", "折线", "线")) {
                    Kind.LINE
                } else {
                    Kind.COLUMN
                }
                // 「axis」为右/right → 挂右轴。
                val rightAxis = so.optString("axis").trim().lowercase() in setOf("right", "右", "右轴")
                // Series are checked in order and the first wrong length returns at once, for
                // example Mismatch(5, name, 4).
                if (va.length() != categories.size) return Checked.Mismatch(categories.size, name, va.length())
                // null = 该点缺（记 NaN）；非 null 但读不成数字的整张拒。
                val values = ArrayList<Double>(va.length())
                for (k in 0 until va.length()) {
                    if (va.isNull(k)) {
                        values.add(Double.NaN)
                    } else {
                        val v = va.optDouble(k, Double.NaN)
                        // One unreadable number refuses the whole chart, which is stricter than
                        // readSingle, where such an entry is only skipped.
                        if (v.isNaN()) return Checked.Invalid
                        values.add(v)
                    }
                }
                // Points stay empty here; they are used only on the scatter/bubble path.
                series.add(Series(name = name, values = values, kind = kind, rightAxis = rightAxis))
            }
            // Refused when every value of every series is a gap, since nothing could be drawn.
            if (series.all { s -> s.values.all { it.isNaN() } }) return Checked.Invalid
            // A missing or unknown mode falls back to GROUPED.
            var mode = parseMode(o.optString("mode"))
            // 面积图不支持百分比堆叠。
            if (type == Type.AREA && mode == Mode.PERCENT) return Checked.Invalid
            // 组合图只按分组画。
            if (type == Type.COMBO && mode != Mode.GROUPED) {
                FileLogger.w(TAG, "组合图给了 $mode，已当作分组处理")
                mode = Mode.GROUPED
            }
            // 只有一条系列（且非组合图）→ 收敛成单序列 items。
            if (series.size == 1 && type != Type.COMBO) {
                val s0 = series[0]
                // Indexing s0.values by category is in range because the length check above made
                // both lists the same size.
                val items = categories.mapIndexed { i, label -> Item(label, s0.values[i]) }
                if (items.all { it.value.isNaN() }) return Checked.Invalid
                // On the collapsed path strict mode applies the same per-type rules as the items form.
                if (strict) itemRules(type, items)?.let { return it }
                // The collapsed spec drops mode, categories and series, so a stacked single series
                // is drawn as a plain items chart.
                return Checked.Ok(
                    ChartSpec(type = type, title = title, items = items, unit = unit),
                    skipped = 0,
                )
            }
            // These rules run only in strict mode; parse still returns a multi-series funnel or
            // waterfall as Ok.
            if (strict) {
                // 漏斗/瀑布不支持多序列。
                if (type == Type.FUNNEL || type == Type.WATERFALL) return Checked.Invalid
                // 雷达：轴数 = 类目数；值不许缺、不许为负。
                if (type == Type.RADAR) {
                    if (categories.size < RADAR_MIN_AXES || categories.size > RADAR_MAX_AXES) {
                        return Checked.RadarAxes(categories.size)
                    }
                    if (series.any { s -> s.values.any { it.isNaN() || it < 0 } }) return Checked.Invalid
                }
                // 饼/圆环：同心组数有上限，且不许有缺值。
                if ((type == Type.PIE || type == Type.DONUT) && series.size > MAX_PIES) {
                    // For example, a pie with 5 series gives PieCount(5).
                    return Checked.PieCount(series.size)
                }
                if (type == Type.PIE || type == Type.DONUT) {
                    if (series.any { s -> s.values.any { it.isNaN() } }) return Checked.Invalid
                }
                // 条形图与堆叠/百分比柱形图不许有负值。
                val stackLike = (type == Type.COLUMN || type == Type.BAR) && mode != Mode.GROUPED
                // A grouped column chart may hold negatives, but the same data stacked or as
                // percent is refused, and a bar chart refuses negatives in any mode.
                if (stackLike || type == Type.BAR) {
                    if (series.any { s -> s.values.any { it < 0 } }) return Checked.Invalid
                }
            }
            // 每个类目的合计：各系列求和，缺值（NaN）按 0 计。
            val items = categories.mapIndexed { ci, label ->
                Item(label, series.sumOf { s -> s.values[ci].takeUnless { it.isNaN() } ?: 0.0 })
            }
            // items holds the per-category sums with gaps counted as 0: series [3, NaN] and [4, 5]
            // give items 7 and 5; unitX is left empty on this path.
            return Checked.Ok(
                ChartSpec(type, title, items, unit, unitRight, mode = mode, categories = categories, series = series),
                skipped = 0,
            )
        }

        /**
         * 按组散点/气泡形态：缺坐标（气泡另缺有效大小）的点跳过；没有任何点时整张拒。
         */
        private fun readPoints(
            type: Type,
            title: String,
            unit: String,
            unitX: String,
            seriesArr: JSONArray?,
            strict: Boolean,
        ): Checked {
            seriesArr ?: return Checked.Invalid
            // An empty group array is refused just like a missing one.
            if (seriesArr.length() == 0) return Checked.Invalid
            // The group limit is shared with multi-series, but here it is checked before any
            // points are read.
            if (strict && seriesArr.length() > MAX_SERIES) return Checked.OverLimit
            val series = mutableListOf<Series>()
            var skipped = 0
            for (i in 0 until seriesArr.length()) {
                // A group that is not an object refuses the whole chart, whereas a point that is
                // not an object is only skipped.
                val so = seriesArr.optJSONObject(i) ?: return Checked.Invalid
                val name = so.optString("name").trim().ifEmpty { "第${i + 1}组" }
                // Every group must carry a points array, even an empty one.
                val pa = so.optJSONArray("points") ?: return Checked.Invalid
                if (strict && pa.length() > MAX_POINTS) return Checked.OverLimit
                val pts = mutableListOf<Point>()
                for (k in 0 until pa.length()) {
                    val po = pa.optJSONObject(k)
                    if (po == null) { skipped++; continue }
                    // A missing or unreadable coordinate comes back as NaN, so the point is
                    // skipped and counted.
                    val px = po.optDouble("x", Double.NaN)
                    val py = po.optDouble("y", Double.NaN)
                    if (px.isNaN() || py.isNaN()) { skipped++; continue }
                    // Size is read and stored for scatter points too; only bubble requires it.
                    val size = po.optDouble("size", Double.NaN)
                    // 气泡的大小必须给且 > 0。
                    if (type == Type.BUBBLE && (size.isNaN() || size <= 0.0)) { skipped++; continue }
                    pts.add(Point(px, py, size, po.optString("label").trim()))
                }
                // values stays empty for point groups, as the Series contract requires.
                series.add(Series(name = name, points = pts))
            }
            // A single empty group is allowed: with two groups, one holding no valid points, the
            // chart is still Ok.
            if (series.all { it.points.isEmpty() }) return Checked.Invalid
            if (skipped > 0) FileLogger.w(TAG, "图表有 $skipped 个点缺坐标或大小，已跳过")
            // items is empty here, so colorCount for these charts rests on the number of groups.
            return Checked.Ok(
                ChartSpec(type, title, emptyList(), unit, unitX = unitX, series = series),
                skipped = skipped,
            )
        }

        /** 英文/中文图型名都收；认不出返回 null。 */
        private fun parseType(raw: String): Type? = when (raw.trim().lowercase()) {
            "pie", "饼", "饼图" -> Type.PIE
            "donut", "doughnut", "环形", "环形图" -> Type.DONUT
            "column", "bar_vertical", "柱状", "柱状图" -> Type.COLUMN
            "bar", "bar_horizontal", "条形", "条形图" -> Type.BAR
            "line", "折线", "折线图" -> Type.LINE
            "area", "面积", "面积图" -> Type.AREA
            "scatter", "散点", "散点图" -> Type.SCATTER
            "combo", "combined", "组合", "组合图" -> Type.COMBO
            "bubble", "气泡", "气泡图" -> Type.BUBBLE
            "radar", "雷达", "雷达图" -> Type.RADAR
            "funnel", "漏斗", "漏斗图" -> Type.FUNNEL
            "waterfall", "瀑布", "瀑布图" -> Type.WATERFALL
            else -> null
        }

        /**
         * Mode words are matched after trimming and lower-casing, the same way as type names.
         */
        private fun parseMode(raw: String): Mode = when (raw.trim().lowercase()) {
            "stacked", "stack", "堆叠" -> Mode.STACKED
            "percent", "percentage", "百分比", "百分比堆叠" -> Mode.PERCENT
            else -> Mode.GROUPED
        }

        /** 雷达轴数上下限。 */
        const val RADAR_MIN_AXES = 3
        /**
         * The same 3 to 12 range applies to the item count of a single radar and to the category
         * count of a multi-series radar.
         */
        const val RADAR_MAX_AXES = 12

        /** 饼/圆环最多同心几组。 */
        const val MAX_PIES = 4

        private const val TAG = "ChartSpec"
    }
}
