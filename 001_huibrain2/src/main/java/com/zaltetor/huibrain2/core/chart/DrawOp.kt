/*
 * Describes drawing instructions as immutable data; each variant holds coordinates plus a ColorRef
 * or TextRole. Because the interface is sealed, a `when` over DrawOp can cover every variant
 * without an else branch.
 */
package com.zaltetor.huibrain2.core.chart

/**
 * 一条绘制指令。
 */
sealed interface DrawOp {
    /**
     * Straight segment from (x1, y1) to (x2, y2) drawn with the given width; unlike Rect and
     * Circle it has no alpha field.
     */
    data class Line(
        val x1: Float, val y1: Float, val x2: Float, val y2: Float,
        val color: ColorRef, val width: Float
    ) : DrawOp

    /**
     * Nothing here checks that left is below right or that alpha stays within 0 to 1; alpha
     * defaults to 1f.
     */
    data class Rect(
        val left: Float, val top: Float, val right: Float, val bottom: Float,
        val color: ColorRef, val alpha: Float = 1f
    ) : DrawOp

    /**
     * Circle centred at (cx, cy) with radius r; alpha defaults to 1f.
     */
    data class Circle(
        val cx: Float, val cy: Float, val r: Float,
        val color: ColorRef, val alpha: Float = 1f
    ) : DrawOp

    /** 任意多边形，顶点坐标分别存于 xs / ys。 */
    data class Polygon(
        val xs: FloatArray, val ys: FloatArray,
        val color: ColorRef, val alpha: Float = 1f
    ) : DrawOp

    /** 折线，顶点坐标分别存于 xs / ys。 */
    data class Polyline(
        val xs: FloatArray, val ys: FloatArray,
        val color: ColorRef, val width: Float
    ) : DrawOp

    /**
     * 扇形：外接区域 (left,top)~(right,bottom)，从 startDeg 起扫过 sweepDeg。
     */
    data class Sector(
        val left: Float, val top: Float, val right: Float, val bottom: Float,
        val startDeg: Float, val sweepDeg: Float, val color: ColorRef
    ) : DrawOp

    /**
     * The pivot is separate from (x, y); with the defaults rotateDeg 0 and scale 1, the text is
     * neither rotated nor scaled.
     */
    data class Text(
        val text: String,
        val x: Float, val y: Float,           // 文本位置
        val role: TextRole,
        val rotateDeg: Float = 0f,            // 绕 (pivotX,pivotY) 的旋转角度
        val pivotX: Float = 0f, val pivotY: Float = 0f,
        val scale: Float = 1f                 // 文字缩放因子
    ) : DrawOp
}
