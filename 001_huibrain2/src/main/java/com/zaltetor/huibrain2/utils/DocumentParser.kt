/*
 * Turns an uploaded file into plain text for the model, returning either the text or a Chinese
 * user-facing problem message. extract picks a reader from the file extension and then the MIME
 * type. docx and xlsx are zip archives: readEntry reopens the source for each zip entry it needs,
 * while xlsx cell values come from fastexcel. For each xlsx sheet, rows are read, merge ranges are
 * counted from the sheet XML, and renderRows chooses between header-keyed lines and a raw row dump
 * with a warning. Every path returns an Extracted value instead of throwing, except for coroutine
 * cancellation.
 */
package com.zaltetor.huibrain2.utils

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.SourceReader
import com.zaltetor.huibrain2.core.platform.SourceRef
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dhatim.fastexcel.reader.Cell
import org.dhatim.fastexcel.reader.CellType
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.dhatim.fastexcel.reader.ReadingOptions
import org.dhatim.fastexcel.reader.Row
import org.dhatim.fastexcel.reader.Sheet

/**
 * 从文件里提取能交给模型的文本：docx、xlsx 和纯文本。
 *
 * xlsx 用 fastexcel 读单元格，合并区另从工作表 XML 里读：
 *  - 无合并 + 单块 + 找得到表头 → 逐行输出「列名：值」；
 *  - 其余 → 整页原样逐行「第N行：…」，前面加一行结构提示。
 */
object DocumentParser {

    private const val TAG = "DocumentTextExtractor"

    /** 提取结果：text 为提取出的文本；problem 为读不出时的提示文案，成功时为 null。 */
    data class Extracted(val text: String, val problem: String?)

    /** 按扩展名和 MIME 类型分流，在 IO 线程执行。 */
    suspend fun extract(
        source: SourceReader,
        ref: SourceRef,
        mimeType: String?,
        fileName: String? = null,
    ): Extracted = withContext(Dispatchers.IO) {
        /**
         * CancellationException is rethrown so coroutine cancellation still propagates. Any other
         * failure is logged by class name only and becomes EXTRACT_FAILED.
         */
        try {
            // The extension comes only from fileName, e.g. "Report.XLSX" gives "xlsx". A null name
            // or a name without a dot gives "", so only the MIME check can match.
            val ext = (fileName ?: "").substringAfterLast('.', "").lowercase()
            when {
                ext == "docx" -> extractDocx(source, ref)
                ext == "xlsx" -> extractXlsx(source, ref)
                ext == "doc" || ext == "xls" -> Extracted("", OLD_OFFICE_FORMAT)
                // The MIME type is consulted only after the extension, so a text/plain upload
                // named "a.docx" still goes through the docx reader.
                mimeType?.startsWith("text/") == true -> extractPlainText(source, ref)
                else -> Extracted("", UNSUPPORTED_TYPE)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "文件解析失败：${e.javaClass.simpleName}")
            Extracted("", EXTRACT_FAILED)
        }
    }

    // ---- 纯文本 ----

    internal fun extractPlainText(source: SourceReader, ref: SourceRef): Extracted {
        // The whole stream is decoded as UTF-8 into memory. A null stream means the source could
        // not be opened.
        val text = source.openStream(ref)?.use { stream ->
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).readText()
        } ?: return Extracted("", EXTRACT_FAILED)
        return if (text.isBlank()) Extracted("", EMPTY_FILE) else Extracted(text, null)
    }

    // ---- docx 只读 word/document.xml ----
    //
    // 用正则逐段抽 <w:p> 内的 <w:t>，段落间以换行分隔。
    // 读不到该条目时返回读取失败提示。
    internal fun extractDocx(source: SourceReader, ref: SourceRef): Extracted {
        // readEntry opens the source again, independently of any other read.
        val xml = readEntry(source, ref, "word/document.xml") ?: return Extracted("", EXTRACT_FAILED)
        val sb = StringBuilder()
        // PARA requires a space or '>' after "<w:p", so elements such as <w:pPr> are not taken as
        // paragraph starts. Runs within one paragraph are joined with no separator, and paragraphs
        // that are blank after trimming are dropped.
        PARA.findAll(xml).forEach { para ->
            val line = StringBuilder()
            TEXT_RUN.findAll(para.value).forEach { line.append(unescapeXml(it.groupValues[1])) }
            val s = line.toString().trim()
            if (s.isNotEmpty()) sb.append(s).append('\n')
        }
        val text = sb.toString().trim()
        return if (text.isBlank()) Extracted("", EMPTY_FILE) else Extracted(text, null)
    }

    // ---- xlsx ----

    /** 一张表的非空行（带行号），以及是否被截断。 */
    private data class SheetRow(val rowNum: Int, val cells: List<String>)
    private data class SheetData(val rows: List<SheetRow>, val truncated: Boolean)

    /**
     * 读每个工作表（最多 MAX_SHEETS 张），拼成带 【工作表：xxx】 标头的文本。
     *
     * 单元格内容用 fastexcel 读；合并区单独从工作表 XML 获取。
     * sheet id 用来在 xl/_rels/workbook.xml.rels 里找到工作表 XML 的路径。
     */
    internal fun extractXlsx(source: SourceReader, ref: SourceRef): Extracted {
        val sb = StringBuilder()
        var sheetIdx = 0
        try {
            // A null stream throws NullPointerException here, which the catch below turns into
            // EXTRACT_FAILED.
            source.openStream(ref)!!.use { stream ->
                val options = ReadingOptions(true, false)
                ReadableWorkbook(stream, options).use { wb ->
                    wb.sheets.forEach { sheet ->
                        sheetIdx += 1
                        if (sheetIdx > MAX_SHEETS) return@forEach
                        val data = readSheetRows(sheet)
                        if (data.rows.isEmpty()) return@forEach
                        val title = sheet.name.ifBlank { "工作表$sheetIdx" }
                        sb.append("【工作表：").append(title).append("】\n")
                        // Each sheet costs two more opens of the source: one for the workbook rels
                        // and one for the sheet XML.
                        val merged = mergedOf(source, ref, sheet.id)
                        sb.append(renderRows(data, merged))
                        sb.append('\n')
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "读 xlsx 失败：${e.javaClass.simpleName}")
            return Extracted("", EXTRACT_FAILED)
        }
        /**
         * The trim removes the newline appended after the last sheet.
         */
        val text = sb.toString().trim()
        return if (text.isBlank()) Extracted("", EMPTY_FILE) else Extracted(text, null)
    }

    /**
     * 读一张表的全部非空行，单元格一律转成文字（见 cellText）。
     * 超过 MAX_ROWS 行后截断并标记。
     */
    private fun readSheetRows(sheet: Sheet): SheetData {
        val rows = ArrayList<SheetRow>()
        var truncated = false
        // n counts every row the stream yields, including rows with no cells or only empty cells.
        // MAX_ROWS therefore limits rows read, not rows kept.
        var n = 0
        sheet.openStream().use { rowStream ->
            rowStream.forEach { row ->
                if (n >= MAX_ROWS) {
                    // Rows past the limit are still consumed only to set the flag, so truncated is
                    // true only when more than MAX_ROWS rows exist.
                    truncated = true
                } else {
                    n += 1
                    val cc = row.cellCount
                    if (cc <= 0) return@forEach
                    val cells = ArrayList<String>(cc)
                    var any = false
                    for (c in 0 until cc) {
                        val v = cellText(row, c)
                        if (v.isNotEmpty()) any = true
                        cells.add(v)
                    }
                    // The sheet's own rowNum is kept, and countBlocks relies on the gaps it leaves
                    // where rows were dropped.
                    if (any) rows.add(SheetRow(row.rowNum, cells))
                }
            }
        }
        return SheetData(rows, truncated)
    }

    /**
     * 取单元格文字：缺失单元格为空串；按类型转成可读文本，读值出错时退回原始值。
     */
    private fun cellText(row: Row, index: Int): String {
        val cell = row.getCell(index) ?: return ""
        return try {
            when (cell.type) {
                CellType.STRING -> (cell.asString() ?: "").trim()
                CellType.NUMBER -> {
                    // 日期：格式像日期才转，取日期部分的字符串（只有时间的格式取时间部分）；转失败按数字处理。
                    // 非日期数字：去掉多余的小数零。
                    val fmt = runCatching { cell.dataFormatString }.getOrNull()
                    if (fmt != null && isDateFormat(fmt)) {
                        // A date format without y or d is treated as time only. For example,
                        // "h:mm" yields "09:30", while "yyyy-mm-dd hh:mm" yields only the date
                        // part.
                        val timeOnly = formatCore(fmt).none { it == 'y' || it == 'Y' || it == 'd' || it == 'D' }
                        runCatching {
                            // If date conversion fails, runCatching yields null and the value
                            // falls back to the plain number text.
                            val dt = cell.asDate()
                            if (timeOnly) dt.toLocalTime().toString() else dt.toLocalDate().toString()
                        }.getOrNull() ?: trimNumber(cell)
                    } else trimNumber(cell)
                }
                CellType.BOOLEAN -> if (cell.asBoolean()) "是" else "否"
                // A formula cell tries the numeric value first, then the string value, and finally
                // the formula text itself.
                CellType.FORMULA -> runCatching { trimNumber(cell) }.getOrNull()
                    ?: runCatching { cell.asString() ?: "" }.getOrNull()
                    ?: cell.formula ?: ""
                // ERROR / EMPTY / 其它 type：取 rawValue，拿不到就空串
                else -> (cell.rawValue ?: "").trim()
            }
        } catch (e: Exception) {
            // 坏值单元格不让整行丢：兜底取 rawValue，拿不到就空
            runCatching { (cell.rawValue ?: "").trim() }.getOrNull() ?: ""
        }
    }

    /**
     * 数字转成不带多余小数零、不用科学计数法的文本；取不到数字时用原始值。
     */
    private fun trimNumber(cell: Cell): String {
        // stripTrailingZeros turns 100 into 1E+2, and toPlainString restores "100". Likewise 3.50
        // gives "3.5".
        val bd = cell.asNumber() ?: return (cell.rawValue ?: "").trim()
        return bd.stripTrailingZeros().toPlainString()
    }

    /**
     * 判断数字格式码是否为日期/时间格式。
     *
     * 先剥掉 [Red]/[$-409]、"文本"字面、\ 转义，再剥掉 ; 后段，只看第一段；
     * 出现 y/d/h（不分大小写）即算日期。
     */
    private fun isDateFormat(code: String): Boolean {
        if (code.isBlank() || code.equals("General", true)) return false
        // Only y, d and h count, so a format such as "mm:ss" is treated as an ordinary number.
        return formatCore(code).any { it == 'y' || it == 'Y' || it == 'd' || it == 'D' || it == 'h' || it == 'H' }
    }

    /** 数字格式码的第一段正格式，剥掉 [..]、"文本" 字面与 \ 转义。 */
    private fun formatCore(code: String): String {
        // Stripping prevents literal letters from counting as date codes. For example, 0.0" d"
        // reduces to "0.0", and [Red]0.00;"neg" reduces to "0.00".
        var s = code
        s = BRACKET.replace(s, "") // [Red] [$-409] [h] [mm] 等方括号整体剥掉
        s = QUOTED.replace(s, "") // "文本" 字面整段剥掉
        s = ESCAPED.replace(s, "") // \c 等转义剥掉
        return s.substringBefore(';') // 只看第一段正格式，丢掉负/零/文本段
    }

    /** 该工作表的所有合并区 ref（无合并或出错返回空表）。读工作表 XML 的 <mergeCell ref="A1:B5"/>。 */
    private fun mergedOf(source: SourceReader, ref: SourceRef, sheetId: String?): List<String> =
        runCatching {
            // runCatching is inline, so these returns exit mergedOf directly with an empty list.
            val path = sheetPathOf(source, ref, sheetId) ?: return emptyList()
            val xml = readEntry(source, ref, path) ?: return emptyList()
            // Only the number of ranges is used downstream (isNotEmpty and size in renderRows),
            // not their coordinates.
            MERGE_CELL.findAll(xml).map { it.groupValues[1] }.toList()
        }.getOrElse { emptyList() }

    /** sheet id → xl/worksheets/sheetN.xml 路径（经 xl/_rels/workbook.xml.rels 映射）。 */
    private fun sheetPathOf(source: SourceReader, ref: SourceRef, sheetId: String?): String? {
        if (sheetId.isNullOrBlank()) return null
        val rels = readEntry(source, ref, "xl/_rels/workbook.xml.rels") ?: return null
        RELATIONSHIP.findAll(rels).forEach { m ->
            val rel = m.value
            // Relationships missing an Id or a Target are skipped. Because Id and Target are
            // matched separately, attribute order does not matter.
            val id = REL_ID.find(rel)?.groupValues?.get(1) ?: return@forEach
            if (id != sheetId) return@forEach
            // For example, "worksheets/sheet1.xml" and "/xl/worksheets/sheet1.xml" both become
            // "xl/worksheets/sheet1.xml".
            val target = REL_TARGET.find(rel)?.groupValues?.get(1) ?: return@forEach
            // Target 可能是相对路径（worksheets/sheet1.xml），补成 zip 内路径；
            // 带前导 '/' 或已含 xl/ 时先剥掉，避免拼成 xl/xl/...
            return "xl/" + target.trimStart('/').removePrefix("xl/")
        }
        // No matching relationship means no merge information, so the sheet is rendered as if it
        // had no merges.
        return null
    }

    // ---- 可读化渲染 ----

    /**
     * 把一页数据拼成文本。
     * - 页有合并；或被空行拆出多块；或找不到表头行 → 整页原样逐行 第N行：…，前面加结构提示。
     * - 否则以表头行为列名，表头之后每行输出「列名：值」。
     * - 表头行只有一列时，每行只输出首格的值。
     */
    private fun renderRows(data: SheetData, merged: List<String>): String {
        val rows = data.rows
        if (rows.isEmpty()) return ""
        val blocks = countBlocks(rows)
        val headerIdx = headerIndexOf(rows)
        // Any one of these conditions forces the raw dump. A single block with a header and no
        // merges gets header-keyed lines.
        val suspicious = merged.isNotEmpty() || blocks > 1 || headerIdx < 0
        val sb = StringBuilder()
        if (suspicious) {
            val reason = structureWarning(merged.size, blocks, headerIdx < 0)
            sb.append("⚠ ").append(reason).append('\n')
            // The raw dump includes every kept row, header included, and shows blank cells. For
            // example, row 3 ["A","","5"] renders as "第3行：A ｜ (空) ｜ 5".
            rows.forEach { r ->
                sb.append("第").append(r.rowNum).append("行：")
                    .append(r.cells.joinToString(" ｜ ") { it.ifBlank { "(空)" } })
                    .append('\n')
            }
        } else {
            val header = rows[headerIdx].cells
            if (header.size <= 1) {
                rows.forEach { r ->
                    r.cells.firstOrNull()?.takeIf { it.isNotBlank() }?.let { sb.append(it).append('\n') }
                }
            } else {
                // Rows up to and including the header are dropped. Blank values are omitted, and
                // an unnamed column falls back to its 1-based position. For example, header
                // ["名称","","数量"] with row ["苹果","x","3"] gives "名称：苹果｜第2列：x｜数量：3".
                rows.drop(headerIdx + 1).forEach { r ->
                    val line = r.cells.mapIndexedNotNull { i, v ->
                        if (v.isBlank()) null
                        else "${header.getOrNull(i)?.takeIf { it.isNotBlank() } ?: "第${i + 1}列"}：$v"
                    }.joinToString("｜")
                    // A row whose values are all blank after the header produces no line.
                    if (line.isNotEmpty()) sb.append(line).append('\n')
                }
            }
        }
        // 被截断的表注明只读了多少行
        if (data.truncated) {
            // The note is added in both rendering modes.
            sb.append("（这一页只读了前 ").append(MAX_ROWS).append(" 行）\n")
        }
        return sb.toString()
    }

    /** 结构提示文：按真实触发条件拼。 */
    private fun structureWarning(mergeCount: Int, blocks: Int, noHeader: Boolean): String {
        val facts = buildList {
            if (mergeCount > 0) add("有 $mergeCount 处合并单元格")
            if (blocks > 1) add("被空行分成 $blocks 块")
            if (noHeader) add("找不到一行像表头的")
        }.joinToString("、")
        val rule = "下面按原样逐行列出，列名未必对得上，用到具体数据前请自行核对。"
        // 只因找不到表头时，不说"可能是多张小表拼排"
        return when {
            // A missing header alone gives no "多张小表" hint. For example, 2 merges and 1 block
            // produce "这一页有 2 处合并单元格，可能是多张小表拼排；…".
            noHeader && mergeCount == 0 && blocks <= 1 -> "这一页${facts}；$rule"
            else -> "这一页${facts}，可能是多张小表拼排；$rule"
        }
    }

    /** 空行分块数（行号不连续即断块）。 */
    private fun countBlocks(rows: List<SheetRow>): Int {
        if (rows.isEmpty()) return 0
        var b = 1
        // A rowNum gap of 2 or more means at least one dropped or absent row lies between. For
        // example, rowNums 1, 2, 5 give 2 blocks.
        for (i in 1 until rows.size) if (rows[i].rowNum - rows[i - 1].rowNum >= 2) b++
        return b
    }

    /**
     * 找表头行下标，找不到返回 -1。
     * 在前 HEADER_SCAN_ROWS 行内找第一行：非空单元格至少两个，且都不像数字。
     */
    private fun headerIndexOf(rows: List<SheetRow>): Int {
        // The scan covers the first HEADER_SCAN_ROWS kept rows, not the first rows of the sheet.
        for (i in 0 until minOf(rows.size, HEADER_SCAN_ROWS)) {
            val nonEmpty = rows[i].cells.filter { it.isNotBlank() }
            // ["姓名","年龄"] qualifies as a header, but ["2023","Q1"] does not, because "2023" parses
            // as a number.
            if (nonEmpty.size >= 2 && !nonEmpty.any { looksNumeric(it) }) return i
        }
        return -1
    }

    private fun looksNumeric(s: String): Boolean = s.trim().toDoubleOrNull() != null

    /** 用 zip 流找单条目，命中读 UTF-8 后停；最多读 MAX_ENTRY_BYTES。任何异常返回 null。 */
    private fun readEntry(source: SourceReader, ref: SourceRef, path: String): String? {
        return try {
            // Each call opens a fresh stream and scans entries from the start. The first entry
            // whose name equals path exactly is used.
            source.openStream(ref)?.use { raw ->
                ZipInputStream(raw.buffered()).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        if (entry.name == path) {
                            val buf = ByteArrayOutputStream()
                            val chunk = ByteArray(8 * 1024)
                            var total = 0L
                            while (true) {
                                val n = zis.read(chunk)
                                // read returns -1 at the end of the current entry, which ends the
                                // loop.
                                if (n <= 0) break
                                total += n
                                // The chunk that crosses the limit is not written. The text read
                                // so far is still returned rather than null.
                                if (total > MAX_ENTRY_BYTES) {
                                    FileLogger.w(TAG, "条目过大，停止读取：$path")
                                    break
                                }
                                buf.write(chunk, 0, n)
                            }
                            // This returns from readEntry out of inline use blocks, so both
                            // streams are closed.
                            return buf.toString("UTF-8")
                        }
                        entry = zis.nextEntry
                    }
                    // Reaching here means no entry had the requested name.
                    null
                }
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "读 zip 条目失败（$path）：${e.javaClass.simpleName}")
            null
        }
    }

    /** 替换 XML 基本实体（&lt; &gt; &quot; &apos; &amp;），&amp; 最后替，免得重复解码；再解数字字符引用。 */
    private fun unescapeXml(s: String): String {
        // &amp; is replaced last so an escaped entity is decoded only once: "&amp;lt;" becomes
        // "&lt;", not "<".
        val basic = s
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&amp;", "&")
        // Without "&#" there are no numeric references, so the regex pass is skipped.
        if (!basic.contains("&#")) return basic
        return NUM_ENTITY.replace(basic) { m ->
            val hex = m.groupValues[1].isNotEmpty()
            // A non-empty group 1 means an "x" prefix. Both "&#x41;" and "&#65;" give "A". Digits
            // that do not parse in the chosen radix leave the reference unchanged.
            val code = m.groupValues[2].toIntOrNull(if (hex) 16 else 10)
            // 码点合法且不在代理区才替；否则留原样
            if (code == null || code !in 1..0x10FFFF || code in 0xD800..0xDFFF) m.value
            else String(Character.toChars(code))
        }
    }

    // ---- 常量 ----

    /**
     * 解析用预编译正则：
     * - PARA 按段切；TEXT_RUN 逐 <w:t> 取值（可带属性）
     * - BRACKET/QUOTED/ESCAPED 剥数字格式里的 [..]/"文本"/转义
     */
    private val PARA = "<w:p[ >][\\s\\S]*?</w:p>".toRegex()
    /**
     * The optional attribute group matches both <w:t> and <w:t xml:space="preserve">, but not
     * <w:tab/> or <w:tbl>. The lazy body stops at the first closing tag.
     */
    private val TEXT_RUN = "<w:t(?:\\s[^>]*)?>([\\s\\S]*?)</w:t>".toRegex()
    private val BRACKET = "\\[[^\\]]*\\]".toRegex()
    private val QUOTED = "\"[^\"]*\"".toRegex()
    /**
     * This matches a backslash together with the single character it escapes.
     */
    private val ESCAPED = "\\\\.".toRegex()
    // （xlsx）
    private val MERGE_CELL = Regex("<mergeCell ref=\"([^\"]+)\"")
    /**
     * This matches both self-closing and open Relationship tags. Only the tag itself is captured
     * for the Id and Target lookups.
     */
    private val RELATIONSHIP = Regex("<Relationship\\b[^>]*/?>")
    private val REL_ID = Regex("\\bId=\"([^\"]*)\"")
    private val REL_TARGET = Regex("\\bTarget=\"([^\"]*)\"")
    // 读取上限
    private const val MAX_SHEETS = 50
    /**
     * The limit applies per sheet and to rows read, so all-empty rows also count toward it.
     */
    private const val MAX_ROWS = 5_000
    // 表头只在前这么多行里找
    private const val HEADER_SCAN_ROWS = 10
    // 数字字符引用：&#8194;（十进制）/ &#xA0;（十六进制）
    private val NUM_ENTITY = Regex("&#(x?)([0-9A-Fa-f]+);")

    // 单条 zip 条目读取上限（20 MB）
    private const val MAX_ENTRY_BYTES = 20_971_520L

    /** 旧式二进制 Office（.doc/.xls）：提示用户另存为 .docx/.xlsx 再发。 */
    const val OLD_OFFICE_FORMAT = "这是老版的 Office 文件，请在电脑上用「另存为」存成 .docx 或 .xlsx 再发给我。"
    /** 不支持的格式。 */
    const val UNSUPPORTED_TYPE = "暂时只能处理图片、PDF、Word、Excel 和纯文本文件，这个格式还处理不了。"
    /**
     * This is returned as problem whenever the extracted text is blank after trimming.
     */
    const val EMPTY_FILE = "这个文件里没有内容。"
    /**
     * This covers unopenable sources, unreadable zips, a missing document.xml and any exception
     * caught in extract or extractXlsx.
     */
    const val EXTRACT_FAILED = "这个文件没能读取成功，可能是格式有问题或者文件已损坏。"
}
