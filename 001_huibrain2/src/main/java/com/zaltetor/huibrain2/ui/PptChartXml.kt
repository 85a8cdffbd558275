package com.zaltetor.huibrain2.ui

import java.io.ByteArrayOutputStream
import java.util.zip.ZipOutputStream

/**
 * 原生（可在 PowerPoint 里改数据的）图表：chartN.xml、它的关系和内嵌工作簿。
 * 柱、条、折线、面积、饼、环形走原生；其余类型与组合图仍由 [com.zaltetor.huibrain2.core.platform.ImagePort] 出 PNG。
 */
object PptChartXml {

    private const val HEAD = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>"""
    private const val REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    private val NATIVE = setOf(ChartSpec.Type.COLUMN, ChartSpec.Type.BAR, ChartSpec.Type.LINE,
        ChartSpec.Type.AREA, ChartSpec.Type.PIE, ChartSpec.Type.DONUT)

    /** 类别名与各系列（名, 值）；单系列图的数据在 items 里。 */
    private class Table(val cats: List<String>, val series: List<Pair<String, List<Double>>>)

    private fun tableOf(spec: ChartSpec): Table =
        if (spec.series.isNotEmpty()) Table(spec.categories, spec.series.map { it.name to it.values })
        else Table(spec.items.map { it.label }, listOf(spec.title.ifBlank { "数值" } to spec.items.map { it.value }))

    fun nativeOk(spec: ChartSpec): Boolean {
        if (spec.type !in NATIVE) return false
        val pie = spec.type == ChartSpec.Type.PIE || spec.type == ChartSpec.Type.DONUT
        if (pie && spec.isMulti) return false
        val t = tableOf(spec)
        return t.cats.isNotEmpty() && t.series.isNotEmpty() && t.series.all { it.second.size == t.cats.size }
    }

    fun workbookFileOf(part: String): String = part.removeSuffix(".xml") + ".xlsx"

    fun chartRels(book: String): String = HEAD +
        """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">""" +
        """<Relationship Id="rId1" Type="$REL/package" Target="../embeddings/$book"/></Relationships>"""

    private fun esc(s: String) = OoxmlPackage.esc(s)
    private fun col(i: Int) = XlsxSkeleton.columnName(i + 1)
    private fun fill(hex: String) = """<c:spPr><a:solidFill><a:srgbClr val="$hex"/></a:solidFill></c:spPr>"""
    private fun num(v: Double) = if (v == Math.floor(v) && Math.abs(v) < 1e15) v.toLong().toString() else v.toString()

    private fun strCache(ref: String, values: List<String>) = buildString {
        append("<c:strRef><c:f>$ref</c:f><c:strCache><c:ptCount val=\"${values.size}\"/>")
        values.forEachIndexed { i, v -> append("<c:pt idx=\"$i\"><c:v>${esc(v)}</c:v></c:pt>") }
        append("</c:strCache></c:strRef>")
    }

    private fun numCache(ref: String, values: List<Double>) = buildString {
        append("<c:numRef><c:f>$ref</c:f><c:numCache><c:formatCode>General</c:formatCode><c:ptCount val=\"${values.size}\"/>")
        values.forEachIndexed { i, v -> if (!v.isNaN()) append("<c:pt idx=\"$i\"><c:v>${num(v)}</c:v></c:pt>") }
        append("</c:numCache></c:numRef>")
    }

    fun chartXml(spec: ChartSpec, palette: PptPalette): String {
        val t = tableOf(spec)
        val colors = palette.themeAccents
        val n = t.cats.size
        val pie = spec.type == ChartSpec.Type.PIE || spec.type == ChartSpec.Type.DONUT
        val grouping = when (spec.mode) {
            ChartSpec.Mode.GROUPED -> if (spec.type == ChartSpec.Type.LINE || spec.type == ChartSpec.Type.AREA) "standard" else "clustered"
            ChartSpec.Mode.STACKED -> "stacked"
            ChartSpec.Mode.PERCENT -> "percentStacked"
        }
        val sers = buildString {
            t.series.forEachIndexed { si, (name, values) ->
                val c = col(si + 1)
                append("<c:ser><c:idx val=\"$si\"/><c:order val=\"$si\"/><c:tx>${strCache("Sheet1!\$$c\$1", listOf(name))}</c:tx>")
                val color = colors[si % colors.size]
                when (spec.type) {
                    ChartSpec.Type.LINE -> append("""<c:spPr><a:ln w="28575"><a:solidFill><a:srgbClr val="$color"/></a:solidFill></a:ln></c:spPr><c:marker><c:symbol val="circle"/><c:size val="6"/></c:marker>""")
                    ChartSpec.Type.COLUMN, ChartSpec.Type.BAR -> append(fill(color)).append("<c:invertIfNegative val=\"0\"/>")
                    else -> if (!pie) append(fill(color))
                }
                if (pie) for (i in 0 until n) {
                    append("<c:dPt><c:idx val=\"$i\"/><c:bubble3D val=\"0\"/>").append(fill(colors[i % colors.size])).append("</c:dPt>")
                }
                if (pie) append("<c:dLbls><c:showLegendKey val=\"0\"/><c:showVal val=\"0\"/><c:showCatName val=\"0\"/>" +
                    "<c:showSerName val=\"0\"/><c:showPercent val=\"1\"/><c:showBubbleSize val=\"0\"/><c:showLeaderLines val=\"1\"/></c:dLbls>")
                append("<c:cat>").append(strCache("Sheet1!\$A\$2:\$A\$${n + 1}", t.cats)).append("</c:cat>")
                append("<c:val>").append(numCache("Sheet1!\$$c\$2:\$$c\$${n + 1}", values)).append("</c:val>")
                if (spec.type == ChartSpec.Type.LINE) append("<c:smooth val=\"0\"/>")
                append("</c:ser>")
            }
        }
        val axIds = "<c:axId val=\"111\"/><c:axId val=\"222\"/>"
        val plot = when (spec.type) {
            ChartSpec.Type.PIE -> "<c:pieChart><c:varyColors val=\"1\"/>$sers<c:firstSliceAng val=\"0\"/></c:pieChart>"
            ChartSpec.Type.DONUT -> "<c:doughnutChart><c:varyColors val=\"1\"/>$sers<c:firstSliceAng val=\"0\"/><c:holeSize val=\"55\"/></c:doughnutChart>"
            ChartSpec.Type.LINE -> "<c:lineChart><c:grouping val=\"$grouping\"/><c:varyColors val=\"0\"/>$sers<c:marker val=\"1\"/>$axIds</c:lineChart>"
            ChartSpec.Type.AREA -> "<c:areaChart><c:grouping val=\"$grouping\"/><c:varyColors val=\"0\"/>$sers$axIds</c:areaChart>"
            else -> "<c:barChart><c:barDir val=\"${if (spec.type == ChartSpec.Type.BAR) "bar" else "col"}\"/><c:grouping val=\"$grouping\"/>" +
                "<c:varyColors val=\"0\"/>$sers<c:gapWidth val=\"80\"/>" +
                (if (grouping == "clustered") "" else "<c:overlap val=\"100\"/>") + "$axIds</c:barChart>"
        }
        val bar = spec.type == ChartSpec.Type.BAR
        val axes = if (pie) "" else
            "<c:catAx><c:axId val=\"111\"/><c:scaling><c:orientation val=\"${if (bar) "maxMin" else "minMax"}\"/></c:scaling>" +
                "<c:delete val=\"0\"/><c:axPos val=\"${if (bar) "l" else "b"}\"/><c:numFmt formatCode=\"General\" sourceLinked=\"0\"/>" +
                "<c:majorTickMark val=\"none\"/><c:minorTickMark val=\"none\"/><c:tickLblPos val=\"nextTo\"/>" +
                "<c:crossAx val=\"222\"/><c:crosses val=\"autoZero\"/><c:auto val=\"1\"/><c:lblAlgn val=\"ctr\"/><c:lblOffset val=\"100\"/></c:catAx>" +
                "<c:valAx><c:axId val=\"222\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:delete val=\"0\"/>" +
                "<c:axPos val=\"${if (bar) "b" else "l"}\"/><c:majorGridlines><c:spPr><a:ln w=\"6350\"><a:solidFill><a:srgbClr val=\"E0E0E0\"/></a:solidFill></a:ln></c:spPr></c:majorGridlines>" +
                "<c:numFmt formatCode=\"General\" sourceLinked=\"1\"/><c:majorTickMark val=\"none\"/><c:minorTickMark val=\"none\"/>" +
                "<c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"111\"/><c:crosses val=\"${if (bar) "max" else "autoZero"}\"/><c:crossBetween val=\"between\"/></c:valAx>"
        val title = spec.title + if (spec.unit.isNotBlank()) "（单位：${spec.unit}）" else ""
        val legend = if (pie || t.series.size > 1) "<c:legend><c:legendPos val=\"b\"/><c:overlay val=\"0\"/></c:legend>" else ""
        return HEAD + """<c:chartSpace xmlns:c="http://schemas.openxmlformats.org/drawingml/2006/chart" """ +
            """xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" xmlns:r="$REL">""" +
            "<c:roundedCorners val=\"0\"/><c:chart>" +
            "<c:title><c:tx><c:rich><a:bodyPr/><a:p><a:pPr><a:defRPr sz=\"1400\" b=\"1\"/></a:pPr><a:r><a:rPr lang=\"zh-CN\" sz=\"1400\" b=\"1\"/>" +
            "<a:t>${esc(title)}</a:t></a:r></a:p></c:rich></c:tx><c:overlay val=\"0\"/></c:title><c:autoTitleDeleted val=\"0\"/>" +
            "<c:plotArea><c:layout/>$plot$axes</c:plotArea>$legend<c:plotVisOnly val=\"1\"/><c:dispBlanksAs val=\"gap\"/></c:chart>" +
            "<c:txPr><a:bodyPr/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"1200\"><a:solidFill><a:srgbClr val=\"444444\"/></a:solidFill>" +
            "<a:latin typeface=\"+mn-lt\"/><a:ea typeface=\"+mn-ea\"/></a:defRPr></a:pPr><a:endParaRPr lang=\"zh-CN\"/></a:p></c:txPr>" +
            "<c:externalData r:id=\"rId1\"><c:autoUpdate val=\"0\"/></c:externalData></c:chartSpace>"
    }

    /** 内嵌工作簿：A 列类别、B 列起各系列，首行为系列名。 */
    fun workbook(spec: ChartSpec): ByteArray {
        val t = tableOf(spec)
        fun str(ref: String, v: String) = """<c r="$ref" t="inlineStr"><is><t>${esc(v)}</t></is></c>"""
        val sheet = buildString {
            append("""<?xml version="1.0" encoding="UTF-8" standalone="yes"?><worksheet xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main"><sheetData>""")
            append("<row r=\"1\">")
            t.series.forEachIndexed { si, s -> append(str("${col(si + 1)}1", s.first)) }
            append("</row>")
            t.cats.forEachIndexed { ri, cat ->
                val r = ri + 2
                append("<row r=\"$r\">").append(str("A$r", cat))
                t.series.forEachIndexed { si, s ->
                    val v = s.second.getOrNull(ri)
                    if (v != null && !v.isNaN()) append("<c r=\"${col(si + 1)}$r\"><v>${num(v)}</v></c>")
                }
                append("</row>")
            }
            append("</sheetData></worksheet>")
        }
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            OoxmlPackage.put(zip, "[Content_Types].xml", XlsxSkeleton.contentTypes(1))
            OoxmlPackage.put(zip, "_rels/.rels", XlsxSkeleton.rootRels())
            OoxmlPackage.put(zip, "xl/workbook.xml", XlsxSkeleton.workbook(listOf("Sheet1")))
            OoxmlPackage.put(zip, "xl/_rels/workbook.xml.rels", XlsxSkeleton.workbookRels(1))
            OoxmlPackage.put(zip, "xl/styles.xml", XlsxSkeleton.styles())
            OoxmlPackage.put(zip, "xl/worksheets/sheet1.xml", sheet)
        }
        return bytes.toByteArray()
    }
}
