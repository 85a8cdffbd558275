/*
 * ChartSpec.check parses a chart's JSON into an Ok spec, Invalid, or FunnelOrder naming the item
 * out of order. DesktopImagePort.chartPng draws an Ok spec as PNG bytes. The first test draws the
 * same three data points as a column, line and pie chart, then counts the coloured pixels in each.
 */
package com.zaltetor.huibrain2.ui

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class ChartPngTest {
    private val items = """[{"label":"一月","value":12},{"label":"二月","value":30},{"label":"三月","value":21}]"""

    @Test
    fun columnLineAndPieBecomePngsWithTheirDataDrawn() {
        for (type in listOf("column", "line", "pie")) {
            val checked = ChartSpec.check("""{"type":"$type","title":"季度销量","unit":"件","items":$items}""")
            val spec = assertIs<ChartSpec.Checked.Ok>(checked, type).spec
            // narrow = false asks for the wide layout.
            val png = assertNotNull(DesktopImagePort.chartPng(spec, narrow = false), type)
            val img = ImageIO.read(ByteArrayInputStream(png))
            // The wide chart is 830×352 pt drawn at twice the size.
            assertEquals(1660 to 704, img.width to img.height, type)
            // Text and axes are grey; only the data (bars, the line, the slices) is drawn in colour.
            var coloured = 0
            // Sampling every second pixel each way reads a quarter of the image. A pixel counts as
            // coloured only when its channels differ by more than 60, so greys never count.
            for (y in 0 until img.height step 2) for (x in 0 until img.width step 2) {
                val c = img.getRGB(x, y)
                val r = c shr 16 and 0xFF; val g = c shr 8 and 0xFF; val b = c and 0xFF
                if (maxOf(r, g, b) - minOf(r, g, b) > 60) coloured++
            }
            // At least 300 coloured samples show the data was actually drawn.
            assertTrue(coloured > 300, "$type: only $coloured coloured pixels")
        }
    }

    @Test
    fun aPieWithAGapIsRefusedWhileAColumnKeepsIt() {
        val gap = """[{"label":"甲","value":5},{"label":"乙","value":null}]"""
        assertEquals(ChartSpec.Checked.Invalid, ChartSpec.check("""{"type":"pie","title":"t","items":$gap}"""))
        assertIs<ChartSpec.Checked.Ok>(ChartSpec.check("""{"type":"column","title":"t","items":$gap}"""))
        // One series given with categories follows the same rules as items.
        assertEquals(ChartSpec.Checked.FunnelOrder("乙"),
            ChartSpec.check("""{"type":"funnel","title":"t","categories":["甲","乙"],"series":[{"values":[5,9]}]}"""))
    }
}
