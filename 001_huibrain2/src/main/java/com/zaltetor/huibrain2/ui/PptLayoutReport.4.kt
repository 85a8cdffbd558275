package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import java.util.IdentityHashMap

/**
 * 版式这面的提示：填空标记、核心团队、没配图标的小标题。
 *
 * 只报难处，记一句给学生，不替学生删改。
 */
object PptLayoutReport {

    /** 填空标记里解析不出来的正文（去掉首尾空白），逐个列出。 */
    private fun badFillMarks(markdown: String): List<String> {
        val out = mutableListOf<String>()
        // Group 1 is the text after the colon, up to the first "]". Matching runs line by line, so
        // a mark split across lines is never seen.
        val re = Regex(
            "(?:" + PptPaginator.fillPrefixes().joinToString("|") { fillPrefix(it) } + ")[:：]([^\\]]*)\\]",
            RegexOption.IGNORE_CASE,
        )
        for (raw in markdown.lines()) {
            for (m in re.findAll(raw)) {
                val body = m.groupValues[1]
                if (PptPaginator.parseFillMark(body) == null) {
                    out.add(body.trim())
                }
            }
        }
        return out
    }

    /** 输稿里每节（`## ` 标题）的填空标记数，从原 md 文本扫。 */
    private fun sectionFillCounts(markdown: String): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        var title: String? = null
        var n = 0
        for (raw in markdown.lines()) {
            val line = raw.trim()
            if (line.startsWith("## ")) {
                // Closes out the previous section before the new one starts; line 48 closes the
                // last.
                title?.let { out.add(it to n) }
                title = line.removePrefix("## ").trim()
                n = 0
                continue
            }
            // Lines before the first "## " heading belong to no section and are not counted.
            if (title == null) continue
            // Splitting on a prefix gives one more part than its occurrences, so "[A][A]" split on
            // "[A" gives 3 parts, which counts 2.
            n += PptPaginator.fillPrefixes().sumOf { line.split(it).size - 1 }
        }
        title?.let { out.add(it to n) }
        return out
    }

    /** 每节出了几张带填空区的页，按页标题计。 */
    private fun fillPageCountBySection(slides: List<PptPaginator.Slide>): Map<String, Int> {
        val out = linkedMapOf<String, Int>()
        for (s in slides) {
            if (PptSlideWriter.fillAreaOf(s) != null) {
                // Keyed by page title, so sections with the same title add into one count.
                out[s.title] = (out[s.title] ?: 0) + 1
            }
        }
        return out
    }

    /** 核心团队这一页的问题：头像不在库里、介绍超字、同页头像重复，各记一句。 */
    private fun teamBlocks(
        s: PptPaginator.Slide,
        known: List<String>,
        rangeText: String,
    ): List<String> {
        val out = mutableListOf<String>()
        // 成员标的头像不在头像库里，记一句。
        if (known.isNotEmpty()) {
            s.members.forEach { m ->
                if (m.avatar.isNotBlank() && m.avatar !in known) {
                    out.add("核心团队里「${m.name}」标的头像「${m.avatar}」在头像库里没有。可用的是：$rangeText——请换一款。")
                }
            }
        } else if (known.isNotEmpty()) {
            // 只记日志，不进报告
            s.members.forEach { m ->
                if (m.avatar.isNotBlank() && m.avatar !in known) {
                    FileLogger.w("PptLayoutReport", "头像款名库里没有：${m.avatar}（${m.name}）——开关未开，本版不挡")
                }
            }
        }
        // The cap shrinks as members grow; 1 member or 7 or more fall to 24.
        val cap = teamIntroCap(s.members.size)
        s.members.forEachIndexed { i, m ->
            if (m.intro.length > cap) {
                out.add("核心团队第 ${i + 1} 位「${m.name}」的介绍有 ${m.intro.length} 个字，这一页每人最多 $cap 字——请改短。")
            }
        }
        val used = linkedMapOf<String, String>() // avatar 名 → 第一个用它的人
        s.members.forEach { m ->
            if (m.avatar.isNotBlank()) {
                // A third user of the same avatar is paired with the first user, not the second.
                val first = used[m.avatar]
                if (first != null) {
                    out.add("核心团队里「$first」和「${m.name}」用了同一款头像。同一页请每人用不同的一款。")
                } else {
                    used[m.avatar] = m.name
                }
            }
        }
        return out
    }

    /** 按这一页的人数给出每人介绍的字数上限。 */
    private fun teamIntroCap(n: Int): Int = when (n) {
        2 -> 128
        3 -> 76
        4 -> 48
        5, 6 -> 38
        else -> 24
    }

    /** 核心团队页的人数与每人介绍的字数上限，以及一节写了超过 8 位时的提醒。 */
    private fun teamReport(slides: List<PptPaginator.Slide>, markdown: String): String {
        val out = mutableListOf<String>()
        slides.forEach { s ->
            if (s.kind == PptLayouts.Kind.TEAM) {
                out.add("核心团队这一页 ${s.members.size} 位，每人的介绍最多 ${teamIntroCap(s.members.size)} 字。")
            }
        }
        teamWrittenCounts(markdown).forEach { n ->
            if (n > 8) {
                // Example: 10 members written gives 2 left off.
                out.add("核心团队这一页写了 $n 位，一页最多放 8 位——后面 ${n - 8} 位没有放上去，请自己挑出最要紧的 8 位。")
            }
        }
        return out.joinToString("\n")
    }

    /** 输稿里每个团队节按格式写出的成员行数。 */
    private fun teamWrittenCounts(markdown: String): List<Int> {
        val out = mutableListOf<Int>()
        var inTeam = false
        var n = 0
        for (raw in markdown.lines()) {
            val line = raw.trim()
            if (line.startsWith("## ")) {
                // The team count is stored only when the section that just ended was a team
                // section.
                if (inTeam) out.add(n)
                inTeam = PptPaginator.isTeamTitle(line.removePrefix("## ").trim())
                n = 0
                continue
            }
            if (inTeam && line.startsWith("-") && PptPaginator.parseMember(line) != null) n++
        }
        if (inTeam) out.add(n)
        return out
    }

    /** 团队节里没按格式写、解析不出成员的行，逐行报出。 */
    private fun teamFormatBlocks(markdown: String): List<String> {
        val out = mutableListOf<String>()
        var inTeam = false
        var no = 0
        for (raw in markdown.lines()) {
            val line = raw.trim()
            if (line.startsWith("## ")) {
                inTeam = PptPaginator.isTeamTitle(line.removePrefix("## ").trim())
                no = 0
                continue
            }
            if (inTeam && line.startsWith("-")) {
                // The number counts every "-" line in this section, parsed or not, so it matches
                // the line's position among the list lines.
                no++
                if (PptPaginator.parseMember(line) == null) {
                    val text = line.removePrefix("-").trim()
                    out.add("核心团队这一节第 $no 行「$text」没按格式写——每位要写成：姓名｜职务｜背景与专长，用竖线隔开。请改这一行。")
                }
            }
        }
        return out
    }

    /**
     * 没配图标的小标题。
     * 分了组的页，组名也逐个验——图标写在 `### 组名` 那一行，写进组里的条目不算。
     */
    private fun iconMissingReport(slides: List<PptPaginator.Slide>): String {
        val out = mutableListOf<String>()
        for (s in slides) {
            val seen = IdentityHashMap<PptPaginator.Bullet, Boolean>()
            val allBullets = s.bullets + s.dimensions.flatMap { it.bullets }
            // Dedupes by object identity, since one Bullet object can sit in both s.bullets and a
            // dimension; two equal but separate bullets both count.
            val unique = allBullets.filter { seen.put(it, true) == null }
            val able = unique.filter { PptSlideWriter.iconShowsOn(s, it) } // 只数画得出图标的
            val dims = if (PptSlideWriter.dimIconShows(s)) s.dimensions else emptyList()
            val dimMiss = dims.filter { it.iconName.isNullOrBlank() }
            // A page with no bullet that can draw an icon and no shown group is skipped.
            if (able.isEmpty() && dims.isEmpty()) continue
            val miss = able.filter { it.iconName.isNullOrBlank() }
            if (miss.isNotEmpty() || dimMiss.isNotEmpty()) {
                if (miss.isNotEmpty()) {
                    out.add("这一页有 ${able.size + dims.size} 条小标题，其中${miss.joinToString("") { b -> bulletLabel(b) }}还没配图标。")
                }
                if (dimMiss.isNotEmpty()) {
                    out.add("这一页分了组，${dimMiss.joinToString("") { d -> dimensionLabel(d) }}这几个组名还没配图标——图标要写在 ### 组名 那一行的末尾，不是写在组里的条目上。")
                }
            }
        }
        return out.joinToString("\n")
    }

}
