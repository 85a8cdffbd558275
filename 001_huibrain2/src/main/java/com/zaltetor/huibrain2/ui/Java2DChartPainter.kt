/*
 * Draws a list of DrawOp shapes and text onto a Graphics2D in list order, so later ops paint over
 * earlier ones. paint fetches the series colours once from ChartTheme.colors(seriesCount). For
 * each op it turns the ColorRef into ARGB with colorOf. withAlpha replaces the alpha for the
 * rectangle, circle and polygon ops, which carry their own alpha. Fonts and colours for text come
 * from the Java2DPens argument. Each branch sets the colour it needs before drawing, and the Line
 * and Polyline branches also set the stroke. The last colour, stroke and font stay set on g after
 * paint returns, but the text rotation is undone.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.chart.ChartTheme
import com.zaltetor.huibrain2.core.chart.ColorRef
import com.zaltetor.huibrain2.core.chart.DrawOp
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D

/**
 * 纯 Java2D 图表渲染器 —— 把 [DrawOp] 列表描到一个 [Graphics2D] 上。配色来自 [ChartTheme]:
 * [ColorRef.Series] 按系列数取 [ChartTheme.colors] 的第 i 色、其余颜色引用取固定色值;
 * 本渲染不做测量,文字按 [DrawOp] 给的 x/y/字号 drawString。
 */
object Java2DChartPainter {

    /** 把 [ops] 描到 [g];每个 op 显式设置颜色 / 线宽 / 字体。
     *  [seriesCount] = 系列数,据此取 [ChartTheme.colors];[pens] 给出文字的字体与颜色。 */
    fun paint(g: Graphics2D, ops: List<DrawOp>, seriesCount: Int, pens: Java2DPens) {
        val colors = ChartTheme.colors(seriesCount)
        for (op in ops) when (op) {
            is DrawOp.Line -> {
                // Color(argb, true) keeps the alpha of the resolved ARGB, whereas withAlpha
                // replaces it.
                g.color = Color(colorOf(colors, op.color), true)
                // CAP_BUTT ends the stroke exactly at the endpoints, with no extension past them.
                g.stroke = BasicStroke(op.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER)
                g.draw(Line2D.Float(op.x1, op.y1, op.x2, op.y2))
            }
            is DrawOp.Rect -> {
                g.color = withAlpha(colorOf(colors, op.color), op.alpha)
                // If right is less than left, the width is negative; Java2D treats that rectangle
                // as empty and paints nothing.
                g.fill(Rectangle2D.Float(op.left, op.top, op.right - op.left, op.bottom - op.top))
            }
            is DrawOp.Circle -> {
                g.color = withAlpha(colorOf(colors, op.color), op.alpha)
                // Turns centre and radius into a bounding box: cx=50, r=10 gives x=40 and width
                // 20.
                g.fill(Ellipse2D.Float(op.cx - op.r, op.cy - op.r, op.r * 2f, op.r * 2f))
            }
            is DrawOp.Polygon -> if (op.xs.isNotEmpty()) {
                val p = Path2D.Float().apply {
                    // Indexes ys with the same indices as xs, so ys must be at least as long as
                    // xs. A single point makes a closed path that fills no area.
                    moveTo(op.xs[0], op.ys[0])
                    for (i in 1 until op.xs.size) lineTo(op.xs[i], op.ys[i])
                    closePath()
                }
                g.color = withAlpha(colorOf(colors, op.color), op.alpha)
                g.fill(p)
            }
            is DrawOp.Polyline -> if (op.xs.isNotEmpty()) {
                val p = Path2D.Float().apply {
                    moveTo(op.xs[0], op.ys[0])
                    for (i in 1 until op.xs.size) lineTo(op.xs[i], op.ys[i])
                }
                g.color = Color(colorOf(colors, op.color), true)
                g.stroke = BasicStroke(op.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER)
                g.draw(p)
            }
            is DrawOp.Sector -> {
                // 起始角与扫角取反后交给 Arc2D,按 PIE 闭合成扇形。
                g.color = Color(colorOf(colors, op.color), true)
                // Java2D measures arc angles counterclockwise on screen, so negating them makes
                // positive DrawOp angles run clockwise. For example, startDeg 0 with sweepDeg 90
                // becomes start 0 and extent -90, filling the quarter from three o'clock to six
                // o'clock.
                g.fill(Arc2D.Float(op.left, op.top, op.right - op.left, op.bottom - op.top,
                    -op.startDeg, -op.sweepDeg, Arc2D.PIE))
            }
            is DrawOp.Text -> {
                // 字体与颜色按 role 取;scale 不为 1 时按比例派生字号;有旋转时绕 pivot 旋转后绘制。
                val base = pens.fontOf(op.role)
                // A 12-point base font with scale 1.5 becomes 18 points.
                g.font = if (op.scale == 1f) base else base.deriveFont(base.size2D * op.scale)
                g.color = Color(pens.colorOf(op.role), true)
                if (op.rotateDeg == 0f) {
                    g.drawString(op.text, op.x, op.y)
                } else {
                    val saved = g.transform
                    // After the translate and rotate, op.x and op.y are measured from the pivot in
                    // the rotated frame. For example, x=y=0 with rotateDeg -90 starts the text at
                    // the pivot, running upward.
                    g.translate(op.pivotX.toDouble(), op.pivotY.toDouble())
                    g.rotate(Math.toRadians(op.rotateDeg.toDouble()))
                    g.drawString(op.text, op.x, op.y)
                    g.transform = saved  // 还原绕 pivot 的旋转,后续 op 不受影响
                }
            }
        }
    }

    /** 把颜色引用查成 ARGB;系列色越界时取第一色。 */
    private fun colorOf(colors: List<Int>, ref: ColorRef): Int = when (ref) {
        is ColorRef.Series -> colors.getOrElse(ref.index) { colors.first() }
        ColorRef.Axis -> ChartTheme.argb("#E0E0E0")
        ColorRef.Hole -> ChartTheme.argb("#FFFFFF")
        ColorRef.Up -> ChartTheme.argb("#5BA97C")
        ColorRef.Down -> ChartTheme.argb("#D9695E")
        ColorRef.Total -> ChartTheme.argb("#4A8FD4")
    }

    /** ARGB 换上给定的 alpha(0..1 → 0..255)。 */
    private fun withAlpha(argb: Int, alpha: Float): Color {
        // Alpha is clamped before scaling: 0.5 gives 127 and 1.5 gives 255.
        val a = (alpha.coerceIn(0f, 1f) * 255).toInt()
        // The mask keeps the RGB bits and puts the new alpha in the top byte.
        return Color((argb and 0x00FFFFFF) or (a shl 24), true)
    }

}
