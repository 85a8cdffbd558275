/*
 * Turns a list of chart drawing instructions into calls on a PdfCanvas. It makes one canvas call
 * per instruction, in list order, so later shapes paint over earlier ones. Series colors are
 * looked up in a palette built for seriesCount, while other color references map to fixed ARGB
 * values. Text size, weight and color come from PdfChartPens. Sector angles are negated, so
 * positive startDeg and sweepDeg run opposite to Arc2D's convention, and sectors are filled
 * without an alpha argument.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.chart.ChartTheme
import com.zaltetor.huibrain2.core.chart.ColorRef
import com.zaltetor.huibrain2.core.chart.DrawOp
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D

/**
 * 图表绘制指令（`DrawOp`）→ PDF 的渲染器。
 */
internal object PdfChartOps {

    /** 把一段指令按 [seriesCount] 的调色绘到 [canvas]；文字字号/字重/颜色由 [pens] 取。 */
    fun paint(canvas: PdfCanvas, ops: List<DrawOp>, seriesCount: Int, pens: PdfChartPens) {
        // The palette is built once per call, and every ColorRef.Series index is looked up in it.
        val colors = ChartTheme.colors(seriesCount)
        for (op in ops) {
            when (op) {
                is DrawOp.Line ->
                    canvas.line(op.x1, op.y1, op.x2, op.y2, colorOf(colors, op.color), op.width)

                is DrawOp.Rect ->
                    canvas.fill(
                        Rectangle2D.Float(op.left, op.top, op.right - op.left, op.bottom - op.top),
                        colorOf(colors, op.color),
                        op.alpha,
                    )

                is DrawOp.Circle ->
                    canvas.fill(
                        Ellipse2D.Float(op.cx - op.r, op.cy - op.r, op.r * 2, op.r * 2),
                        colorOf(colors, op.color),
                        op.alpha,
                    )

                is DrawOp.Polygon -> {
                    // An empty polygon is skipped. ys is read at every xs index, so ys must be at
                    // least as long as xs.
                    if (op.xs.isEmpty()) continue
                    val p = Path2D.Float()
                    p.moveTo(op.xs[0], op.ys[0])
                    for (i in 1 until op.xs.size) p.lineTo(op.xs[i], op.ys[i])
                    // closePath joins the last point back to the first so the filled region is
                    // closed; the polyline below stays open and is stroked instead.
                    p.closePath()
                    canvas.fill(p, colorOf(colors, op.color), op.alpha)
                }

                is DrawOp.Polyline -> {
                    if (op.xs.isEmpty()) continue
                    val p = Path2D.Float()
                    p.moveTo(op.xs[0], op.ys[0])
                    for (i in 1 until op.xs.size) p.lineTo(op.xs[i], op.ys[i])
                    canvas.stroke(p, colorOf(colors, op.color), op.width)
                }

                is DrawOp.Sector ->
                    canvas.fill(
                        Arc2D.Float(
                            op.left,
                            op.top,
                            op.right - op.left,
                            op.bottom - op.top,
                            (-op.startDeg),
                            (-op.sweepDeg),
                            Arc2D.PIE,
                        ),
                        colorOf(colors, op.color),
                    )

                is DrawOp.Text -> {
                    // The final size is the role's base size times op.scale, so a label size of 10
                    // with scale 1.5 gives 15.
                    val size = pens.sizeOf(op.role) * op.scale
                    // A transform is built only for a non-zero angle. It translates to (pivotX,
                    // pivotY) and then rotates, so the text turns about that pivot. At zero, null
                    // is passed.
                    val rot = if (op.rotateDeg != 0f) {
                        AffineTransform().apply {
                            translate(op.pivotX.toDouble(), op.pivotY.toDouble())
                            rotate(Math.toRadians(op.rotateDeg.toDouble()))
                        }
                    } else {
                        null
                    }
                    canvas.text(op.text, op.x, op.y, pens.faceOf(op.role), size, pens.colorOf(op.role), rot)
                }
            }
        }
    }

    /** 数据色按 [ChartTheme.colors] 取，下标越界时取第一色；其余为固定色。 */
    private fun colorOf(colors: List<Int>, ref: ColorRef): Int = when (ref) {
        is ColorRef.Series -> colors.getOrElse(ref.index) { colors.first() }
        // Non-series references ignore the palette and are parsed from fixed hex strings on each
        // call.
        ColorRef.Axis -> ChartTheme.argb("#E0E0E0")
        ColorRef.Hole -> ChartTheme.argb("#FFFFFF")
        ColorRef.Up -> ChartTheme.argb("#5BA97C")
        ColorRef.Down -> ChartTheme.argb("#D9695E")
        ColorRef.Total -> ChartTheme.argb("#4A8FD4")
    }
}
