package com.zaltetor.huibrain2.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PptPaginator {

    val SUMMARY_WORDS: List<String>

    val PAGE_TYPES: List<String>

    private val AVATAR_RE: Regex

    val MARK_NAMES: List<MarkName>
    private val MARK_RE: Regex
    private val LAYOUT_WORDS: List<String>

    val IMAGE_SPECS: List<Pair<String, Float>>

    // 「标题——说明」拆成标题与支撑文字；标题过长或说明为空时整行原样保留
    private fun splitBulletInner(raw: String, hint: String?, icon: String? = null, avatar: String? = null): Bullet {
        val i = raw.indexOf("——")
        // The dash pair must not open the line and must have text after it; i + 2 skips both dash
        // characters.
        if (i > 0 && i + 2 < raw.length) {
            val head = raw.substring(0, i).trim()
            val body = raw.substring(i + 2).trim()
            if (head.length <= 24 && body.isNotEmpty()) return Bullet(head, support = body, hint = hint, icon = icon, avatar = avatar)
            return Bullet(raw, hint = hint, icon = icon, avatar = avatar)
        }
        return Bullet(raw, hint = hint, icon = icon, avatar = avatar)
    }

    private fun addLine(b: Bullet, started: Boolean, cur: MutableList<Bullet>, intro: MutableList<Bullet>) {
        if (looksLikeTableJunk(b.text)) return
        if (started) cur += b else intro += b
    }

    private fun looksLikeTableJunk(text: String): Boolean {
        val t = text.replace('｜', '|')
        // Three or more pipes, full-width ones included, mark a markdown table row, which never
        // becomes a bullet.
        if (t.count { it == '|' } >= 3) return true
        // This also catches separator rows such as "|---" or "| :--".
        return Regex("""\|\s*[-—:]{2,}""").containsMatchIn(t)
    }

    private fun today(): String = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date())

    // 目录条目每页 22 条，超出部分顺延到续页，续页标题为「目 录（续）」。
    private fun agendaSlides(items: List<Bullet>): List<Slide> {
        val lines = ArrayList<Bullet>()
        for (b in items) lines += wrapAgendaItem(b)
        val pages = lines.chunked(22)
        return pages.mapIndexed { i, pb ->
            Slide(PptLayouts.Kind.AGENDA_TIGHT, if (i == 0) "目 录" else "目 录（续）", bullets = pb,
                agendaMid = (pb.size + 1) / 2)
        }
    }

    // 章节名超过 15 字时按每 15 字折行：首行保留编号，其余作为续行项。
    private fun wrapAgendaItem(b: Bullet): List<Bullet> {
        // Three spaces separate number and name; without a leading number the item is never
        // wrapped.
        val idx = b.text.indexOf("   ")
        if (idx <= 0) return listOf(b)
        val no = b.text.substring(0, idx)
        val name = b.text.substring(idx + 3)
        if (name.length <= 15) return listOf(b)
        val out = ArrayList<Bullet>()
        var i = 0
        while (i < name.length) {
            val piece = name.substring(i, minOf(i + 15, name.length))
            out += if (i == 0) Bullet("$no   $piece") else Bullet(piece, sub = true)
            i += 15
        }
        return out
    }

    // 统计每个 ## 小节中能解析出数字单元格的要点行数。
    fun numberLineCounts(markdown: String): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        var title: String? = null
        var n = 0
        // Only an open section is recorded, so bullets before the first ## are never counted.
        fun close() { title?.let { out += it to n }; title = null; n = 0 }
        markdown.lines().forEach { raw ->
            val line = raw.trim()
            when {
                line.startsWith("## ") -> { close(); title = line.removePrefix("## ").trim(); n = 0 }
                title != null && (line.startsWith("- ") || line.startsWith("* ")) -> {
                    val body = stripMarks(line.drop(2).trim(),
                        { MARK_NAMES.any { nm -> it.startsWith("[${nm.cn}") || it.startsWith("[${nm.en}") } }, { false })
                    if (numberCellOf(body) != null) n++
                }
            }
        }
        // Flushes the last section, which no following ## closes.
        close()
        return out
    }

    // 小节→页类型标记：只认标记名属于 LAYOUT_WORDS 的 [名:值]，出现在首个 ## 之前的标记忽略。
    fun pageTypeMarks(markdown: String): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        var title: String? = null
        markdown.lines().forEach { raw ->
            val line = raw.trim()
            // Marks on the heading line itself are not collected.
            if (line.startsWith("## ")) { title = line.removePrefix("## ").trim(); return@forEach }
            val t = title ?: return@forEach
            MARK_RE.findAll(line).forEach { m ->
                if (LAYOUT_WORDS.any { w -> w.equals(m.groupValues[1], ignoreCase = true) })
                    out += t to m.groupValues[2].trim()
            }
        }
        return out
    }

    // 章节图标记的中英文前缀。
    fun sectionArtPrefixes(): List<String> {
        // first() throws when no MARK_NAMES entry carries this name.
        val n = MARK_NAMES.first { it.cn == "章节图" }
        return listOf("[${n.cn}", "[${n.en}")
    }

    // markdown 人员行解析：姓名｜第二列[｜其余列]，其余列以「；」连接；
    // 行内头像标记会从正文中去掉，头像字段为空时取标记里的值。
    fun parseMember(raw: String, avatarFromField: String? = null): Member? {
        var line = raw.trim().removePrefix("-").trim()
        if (line.isEmpty()) return null
        var avatar = avatarFromField ?: ""
        AVATAR_RE.find(line)?.let { m ->
            if (avatar.isEmpty()) avatar = m.groupValues[2].trim()
            // Only the first avatar mark is removed from the line.
            line = line.removeRange(m.range).trim()
        }
        val cols = line.split('｜', '|').map { it.trim() }
        if (cols.size < 2) return null
        val name = cols[0]
        if (name.isEmpty()) return null
        // "张三｜教授｜A｜B" gives the third field "A；B".
        return Member(name, cols[1], cols.drop(2).joinToString("；"), avatar)
    }

    // 内容图标记的中英文前缀。
    fun fillPrefixes(): List<String> { val n = MARK_NAMES.first { it.cn == "内容图" }; return listOf("[${n.cn}", "[${n.en}") }

    fun fillKey(page: Int, title: String): String = "$page\uff5c$title"

    // 按相对比例误差选出最接近的图片规格，无可选时用默认规格。
    fun pickSpec(ratio: Float): String =
        IMAGE_SPECS.minByOrNull { kotlin.math.abs(it.second - ratio) / ratio }?.first ?: "1696*960"
}
