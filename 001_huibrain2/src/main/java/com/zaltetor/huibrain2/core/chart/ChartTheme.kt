/*
 * Supplies chart colors as ARGB integers: a fixed six-color list, hex constants for waterfall and
 * axis roles, and per-series palettes. colors returns the fixed list for up to six series and
 * otherwise spaces hues evenly through hsvToColor. colorAt picks one entry from such a palette,
 * and argb turns hex strings into integers.
 */
package com.zaltetor.huibrain2.core.chart

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * 图表调色板（纯颜色，ARGB 整数）。
 */
object ChartTheme {

    /**
     * 精选色：静蓝、琥珀橙、暖苔绿、丁香紫、智天青、岩石灰。
     */
    val PICKED: List<Int> = listOf(
        argb("#4A8FD4"),
        argb("#E8A33D"),
        argb("#5BA97C"),
        argb("#8C7AC7"),
        argb("#4FB3B8"),
        argb("#9AA5B1"),
    )

    const val WATERFALL_UP    = "#5BA97C"   // 暖苔绿
    const val WATERFALL_DOWN  = "#D9695E"   // 珊瑚
    const val WATERFALL_TOTAL = "#4A8FD4"   // 静蓝

    const val AXIS_LINE = "#E0E0E0"   // 坐标线
    const val AXIS_TEXT  = "#8A8A8A"   // 坐标文字
    /** 数值标签文字色 */
    const val VALUE_TEXT = "#1A1A2E"

    /**
     * 第 [index] 个系列的颜色（在 total 个系列的调色板中取）。越界时落回 [PICKED] 首色。
     */
    fun colorAt(index: Int, total: Int): Int {
        // The palette holds at least index + 1 colors, so index 7 with total 3 takes its color
        // from an 8-color wheel; only a negative index reaches the fallback.
        val cs = colors(max(total, index + 1))
        return cs.getOrElse(index) { PICKED[0] }
    }

    /**
     * [count] 个系列的默认调色板。≤6 用 [PICKED]；7+ 用等间隔色相（饱和 0.58、
     * 明度 0.82、起点 205°）。0→空；1→单蓝。
     */
    fun colors(count: Int): List<Int> {
        if (count <= 0) return emptyList()
        if (count <= PICKED.size) return PICKED.take(count)
        // With 8 series the step is 45°, giving hues 205, 250, 295, 340, 25 and so on.
        val step = 360f / count
        return (0 until count).map { hsvToColor((HUE_START + it * step) % 360f, SATURATION, VALUE) }
    }

    /** 解析 "#RRGGBB" 或 "#AARRGGBB"；6 位写法补为不透明。 */
    fun argb(hex: String): Int {
        require(hex.length == 7 || hex.length == 9) { "颜色写法不对：$hex" }
        require(hex[0] == '#') { "颜色写法不对：$hex" }
        val v = hex.substring(1).toLong(16)
        // Six-digit input gets alpha FF. toInt keeps the low 32 bits, so the result is negative
        // whenever alpha's top bit is set.
        return (if (hex.length == 7) v or 0xFF000000L else v).toInt()
    }

    // 等间隔色相的起点、饱和度、明度
    private const val HUE_START = 205f
    private const val SATURATION = 0.58f
    private const val VALUE = 0.82f

    // 饱和度低于此值视为灰色
    private const val NEARLY_ZERO = 0.00024414062f

    /**
     * HSV（h 0…360、s/v 0…1）→ 不透明 ARGB。
     * h 超出 [0, 360) 时按 0 处理；s≈0 → 灰色（三通道同 v）。
     */
    internal fun hsvToColor(h: Float, s0: Float, v0: Float): Int {
        val s = s0.coerceIn(0f, 1f)
        val v = v0.coerceIn(0f, 1f)
        val vByte = roundToInt(v * 255f)
        if (abs(s) <= NEARLY_ZERO) return opaque(vByte, vByte, vByte)
        // Each 60° sector decides which channel is at maximum, which at minimum, and which ramps;
        // f is the position inside that sector.
        val hx = if (h < 0f || h >= 360f) 0f else h / 60f
        val i = floor(hx).toInt()
        val f = hx - i
        // For h 205, s 0.58 and v 0.82: hx is 3.4167, i is 3, f is 0.4167, p is 88, q is 159 and
        // vByte is 209, giving RGB (88, 159, 209).
        val p = roundToInt((1f - s) * v * 255f)
        val q = roundToInt((1f - s * f) * v * 255f)
        val t = roundToInt((1f - s * (1f - f)) * v * 255f)
        return when (i) {
            0 -> opaque(vByte, t, p)
            1 -> opaque(q, vByte, p)
            2 -> opaque(p, vByte, t)
            3 -> opaque(p, q, vByte)
            4 -> opaque(t, p, vByte)
            else -> opaque(vByte, p, q)
        }
    }

    // 四舍五入，0.5 向上取
    private fun roundToInt(x: Float): Int = floor(x + 0.5f).toInt()

    private fun opaque(r: Int, g: Int, b: Int): Int =
        0xFF000000.toInt() or ((r and 0xFF) shl 16) or ((g and 0xFF) shl 8) or (b and 0xFF)
}
