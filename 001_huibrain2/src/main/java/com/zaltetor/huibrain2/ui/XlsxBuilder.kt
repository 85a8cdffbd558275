/*
 * Converts a JSON text shaped like {sheets:[{name, header, rows}]} into an .xlsx package written
 * under the export directory, returning the file or null. parse turns the JSON into Sheet values
 * holding typed Cell lists, and buildBlocking writes the fixed workbook parts from XlsxSkeleton
 * plus one worksheet per sheet into a ZipOutputStream. sheetXml sizes each column with widthOf and
 * visualLen, then emits header and data rows through cellXml and numText. build only moves
 * buildBlocking onto the IO dispatcher, and any exception is logged and turned into null.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import java.io.File
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把数据表的结构化数据（JSON `{sheets:[{name, header, rows}]}`）生成 xlsx 文件。
 *
 * 每张 sheet 一个 `xl/worksheets/sheetN.xml`，文本用 inline string 写字。
 * 复用 [OoxmlPackage] + [XlsxSkeleton]。
 *
 * 构建失败返回 null。
 */
object XlsxBuilder {

    private const val TAG = "XlsxBuilder"
    private const val DEFAULT_SHEET = "工作表"
    private const val DEFAULT_NAME = "数据表"

    // 样式索引（与 XlsxSkeleton.styles() 里的 xf 顺序一一对应）
    private const val STYLE_NORMAL = 0
    /**
     * cellXml writes no s attribute for STYLE_NORMAL, so index 0 is the cell default and only the
     * header style is named explicitly.
     */
    private const val STYLE_HEADER = 1

    /**
     * 在 IO 线程生成。返回落地文件，失败 null。
     * @param version 版本号，交给 [OoxmlPackage.versionedFile] 决定文件名。
     */
    suspend fun build(exportDir: File, sheetsJson: String, fileName: String, version: Int = 1): File? =
        withContext(Dispatchers.IO) { buildBlocking(exportDir, sheetsJson, fileName, version) }

    /** 清洗后的导出文件名主干。 */
    fun stemOf(fileName: String): String = OoxmlPackage.safeFileName(fileName, DEFAULT_NAME)

    /**
     * 探测 [sheetsJson] 是否能解析成至少一张工作表。仅解析，不写文件。
     */
    fun parses(sheetsJson: String): Boolean =
        try {
            parse(sheetsJson).isNotEmpty()
        } catch (e: Exception) {
            // A malformed JSON text makes the JSONObject constructor throw, and that case lands
            // here as false.
            false
        }

    /**
     * This runs on the caller's thread; build is the suspending wrapper that moves it to
     * Dispatchers.IO.
     */
    internal fun buildBlocking(exportDir: File, sheetsJson: String, fileName: String, version: Int): File? {
        return try {
            val sheets = parse(sheetsJson)
            // The list is empty when the sheets array is missing or none of its entries is a JSON
            // object.
            if (sheets.isEmpty()) {
                FileLogger.e(TAG, "Excel 生成失败：一张工作表都没解析出来")
                return null
            }
            val out = OoxmlPackage.versionedFile(exportDir, stemOf(fileName), "xlsx", version)
            ZipOutputStream(out.outputStream()).use { zip ->
                OoxmlPackage.put(zip, "[Content_Types].xml", XlsxSkeleton.contentTypes(sheets.size))
                OoxmlPackage.put(zip, "_rels/.rels", XlsxSkeleton.rootRels())
                OoxmlPackage.put(zip, "xl/workbook.xml", XlsxSkeleton.workbook(sheets.map { it.name }))
                OoxmlPackage.put(zip, "xl/_rels/workbook.xml.rels", XlsxSkeleton.workbookRels(sheets.size))
                OoxmlPackage.put(zip, "xl/styles.xml", XlsxSkeleton.styles())
                sheets.forEachIndexed { i, s ->
                    OoxmlPackage.put(zip, "xl/worksheets/sheet${i + 1}.xml", sheetXml(s))
                }
            }
            // out.length() is read after use has closed the zip, so the logged size covers the
            // finished file.
            FileLogger.d(TAG, "Excel 已生成：${sheets.size} 张表，" +
                "${sheets.sumOf { it.rows.size }} 行数据，${out.length()} 字节")
            out
        } catch (e: Exception) {
            // JSON errors and file or zip write errors all end here.
            FileLogger.e(TAG, "Excel 生成失败｜文件名「$fileName」｜${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    // === 解析 ===

    private sealed class Cell {
        /**
         * Num is written as a numeric value, Str as an inline string, and Empty as a cell with no
         * value.
         */
        data class Num(val v: Double) : Cell()
        data class Str(val v: String) : Cell()
        object Empty : Cell()
    }

    private data class Sheet(val name: String, val header: List<String>, val rows: List<List<Cell>>)

    /** 解析 [json] 成工作表列表。顶层无 `sheets` 数组 → 空列表。 */
    private fun parse(json: String): List<Sheet> {
        val root = JSONObject(json)
        val arr = root.optJSONArray("sheets") ?: return emptyList()
        // 清洗名字 + 去重（Excel 不分大小写）：重名时依次追加 2、3、…
        val used = mutableSetOf<String>()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val name = XlsxSkeleton.safeSheetName(o.optString("name"), "$DEFAULT_SHEET${i + 1}")
            var n = name
            var k = 2
            // For example, the names Data, data, Data give Data, data2 and Data3, since the
            // lowercase forms data and data2 are already taken.
            while (!used.add(n.lowercase())) n = "$name$k".also { k++ }
            Sheet(
                name = n,
                header = o.optJSONArray("header")?.let { h ->
                    (0 until h.length()).map { h.optString(it) }
                } ?: emptyList(),
                rows = o.optJSONArray("rows")?.let { rs ->
                    (0 until rs.length()).mapNotNull { r ->
                        val row = rs.optJSONArray(r) ?: return@mapNotNull null
                        (0 until row.length()).map { c -> cellOf(row, c) }
                    }
                } ?: emptyList(),
            )
        }
    }

    private fun cellOf(row: JSONArray, i: Int): Cell {
        // JSON null becomes an empty cell instead of the text "null".
        if (row.isNull(i)) return Cell.Empty
        return when (val v = row.get(i)) {
            is Int -> Cell.Num(v.toDouble())
            is Long -> Cell.Num(v.toDouble())
            // NaN/Infinity 不是合法数值，降级成字符串。
            is Double -> if (v.isNaN() || v.isInfinite()) Cell.Str(v.toString()) else Cell.Num(v)
            is Float -> Cell.Num(v.toDouble())
            is java.math.BigDecimal -> Cell.Num(v.toDouble())
            is java.math.BigInteger -> Cell.Num(v.toDouble())
            else -> {
                // Strings, booleans and nested objects or arrays are written as their text, and
                // blank text counts as empty.
                val s = v.toString()
                if (s.isBlank()) Cell.Empty else Cell.Str(s)
            }
        }
    }

    // === 写 sheetN.xml ===

    private fun sheetXml(s: Sheet): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8" standalone="yes"?>""")
        append("""<worksheet xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main">""")
        // 列宽：按内容估，有表头就带表头。
        val colCount = maxOf(s.header.size, s.rows.maxOfOrNull { it.size } ?: 0)
        if (colCount > 0) {
            append("<cols>")
            for (c in 1..colCount) {
                append("""<col min="$c" max="$c" width="${widthOf(s, c - 1)}" customWidth="1"/>""")
            }
            append("</cols>")
        }
        append("<sheetData>")
        var row = 1
        // 表头行
        if (s.header.isNotEmpty()) {
            append("""<row r="$row">""")
            // Header cells are always text, whatever the JSON values look like.
            s.header.forEachIndexed { c, h -> append(cellXml(XlsxSkeleton.columnName(c + 1), row, Cell.Str(h), STYLE_HEADER)) }
            append("</row>")
            row++
        }
        // 数据行
        for (r in s.rows) {
            append("""<row r="$row">""")
            // Empty cells are still written, as self-closing elements that carry only their
            // reference.
            r.forEachIndexed { c, cell -> append(cellXml(XlsxSkeleton.columnName(c + 1), row, cell, STYLE_NORMAL)) }
            append("</row>")
            row++
        }
        append("</sheetData></worksheet>")
    }

    private fun cellXml(col: String, row: Int, c: Cell, style: Int): String {
        val s = if (style == STYLE_NORMAL) "" else """ s="$style""""
        return when (c) {
            is Cell.Empty -> """<c r="$col$row"$s/>"""
            is Cell.Num -> """<c r="$col$row"$s><v>${numText(c.v)}</v></c>"""
            is Cell.Str -> """<c r="$col$row"$s t="inlineStr"><is><t xml:space="preserve">${OoxmlPackage.esc(c.v)}</t></is></c>"""
        }
    }

    /** 整数值写成普通整数串，不用科学计数。 */
    private fun numText(v: Double): String =
        // floor 等于自身、非无穷且在 1e15 以内才转整数串；否则用 BigDecimal 取最短的普通格式。
        if (v == kotlin.math.floor(v) && !v.isInfinite() && kotlin.math.abs(v) < 1e15) {
            v.toLong().toString()
        } else {
            java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
        }

    private fun widthOf(s: Sheet, col: Int): Int {
        // Widths are measured in characters of numText output or visualLen, matching what the
        // sheet shows.
        var max = s.header.getOrNull(col)?.let { visualLen(it) } ?: 0
        s.rows.forEach { r ->
            val len = when (val c = r.getOrNull(col)) {
                is Cell.Num -> numText(c.v).length
                is Cell.Str -> visualLen(c.v)
                else -> 0
            }
            if (len > max) max = len
        }
        // For example, a longest value of 10 gives 14, a header "ID" alone gives 6 and is raised
        // to 8, and 70 is capped at 60.
        return (max + 4).coerceIn(8, 60)   // 留点 padding；别太窄或太宽
    }

    /** CJK 与全角字符算宽 2、其余 1。 */
    private fun visualLen(s: String): Int = s.sumOf { if (it.code in 0x2E80..0x9FFF || it.code in 0xFF00..0xFF60) 2 else 1 }
}
