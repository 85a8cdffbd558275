package com.zaltetor.huibrain2.ui

object PptPaginator {

    /** 列出各页需要配图的卡片：只看 2–4 张卡片、且至少一张带 imgHint 的页；
     *  有数字卡、维度、表格、图表或已有配图的页，以及时间线/流程/对比/四象限/金字塔/组织图页都跳过。 */
    fun cardImageNeeds(slides: List<Slide>): List<CardImageNeed> = buildList {
        slides.forEachIndexed { pi, s ->
            if (s.numbers.isNotEmpty() || s.dimensions.isNotEmpty() ||
                s.kind in listOf(PptLayouts.Kind.TIMELINE, PptLayouts.Kind.PROCESS, PptLayouts.Kind.COMPARE,
                    PptLayouts.Kind.QUADRANT, PptLayouts.Kind.PYRAMID,
                    PptLayouts.Kind.ORG_CHART) || s.table != null || s.chart != null || s.imagePath != null) return@forEachIndexed
            // Only pages with 2 to 4 cards are considered; a page with 1 or 5 or more cards gets
            // no images.
            val cards = cardsOf(s).takeIf { it.size in 2..4 } ?: return@forEachIndexed
            if (cards.none { it.imgHint != null }) return@forEachIndexed
            // ci is the position within cardsOf(s), which fillCardImages must walk in the same
            // order; a card without a hint falls back to its own text.
            cards.forEachIndexed { ci, b -> add(CardImageNeed(pi, ci, b.imgHint ?: b.text, b.support)) }
        }
    }

    /** 页里可配图的卡片：有维度时取各维度下的全部要点；摘要页与照片卡页取全部要点；
     *  其余只取带支撑字的一级要点。 */
    private fun cardsOf(s: Slide): List<Bullet> = when {
        s.dimensions.isNotEmpty() -> s.dimensions.flatMap { it.bullets }
        s.kind == PptLayouts.Kind.SUMMARY -> s.bullets
        s.kind == PptLayouts.Kind.PHOTO_CARDS -> s.bullets
        else -> s.bullets.filter { it.support.isNotBlank() && !it.sub }
    }

    /** 把取到的配图按 (页下标, 卡片下标) 贴回对应的要点；没有卡片的页原样返回。 */
    fun fillCardImages(slides: List<Slide>, images: Map<Pair<Int, Int>, String>): List<Slide> =
        slides.mapIndexed { pi, s ->
            // 卡片下标按与 cardImageNeeds 相同的顺序递进。
            if (cardsOf(s).isEmpty()) return@mapIndexed s
            var ci = 0
            // The post-increment means the first bullet looks up (pi, 0), and every bullet mapped
            // advances the index.
            fun Bullet.next() = this.copy(image = images[pi to ci++])
            if (s.dimensions.isNotEmpty()) s.copy(dimensions = s.dimensions.map { d -> d.copy(bullets = d.bullets.map { it.next() }) })
            else s.copy(bullets = s.bullets.map { it.next() })
        }

    /** 按 markdown 顺序收集配图与填充标记；填充标记的比例取自 [fillRatios]。 */
    fun imageMarksOf(markdown: String, fillRatios: Map<String, Float> = emptyMap()): List<ImageMark> {
        val out = ArrayList<ImageMark>()
        var seenSection = false
        for (raw in markdown.lines()) {
            val line = raw.trim()
            // The section check runs before the marks are read, so an image on the first "## "
            // line itself is not a cover.
            if (line.startsWith("## ")) seenSection = true
            // Chart and background marks are ignored here; a fill mark with no entry in fillRatios
            // gets ratio 1.
            stripMarks(line, {},
                { name -> out.add(ImageMark(path = name, cover = !seenSection)) },
                { mark -> out.add(ImageMark(path = mark, ratio = fillRatios[mark] ?: 1f)) },
                {})
        }
        return out
    }

    /** 把大纲 markdown 解析成 Doc：先用 MarkdownTableParser 分成表块与文本块；
     *  表块的单元格剥掉图表/配图标记后收进本页表格，文本块逐行按标题、讲稿、点题、要点分发。 */
    private fun parse(markdown: String): Doc {
        var title = ""
        val sections = ArrayList<Slide>()
        val intro = ArrayList<Bullet>()
        var started = false
        var curTitle = ""; var curPunch = ""; var curScript = ""; var coverScript = ""; var introScript = ""
        var curPageType: String? = null; var introPunch = ""; var prevPunch = ""; var invitePunch = ""
        var curBullets = ArrayList<Bullet>()
        var curTables = ArrayList<MarkdownTableParser.Block.Table>()
        var curChartMarks = ArrayList<String>()
        var curImageMarks = ArrayList<String>()
        var curFillMarks = ArrayList<String>()
        var curNumbers = ArrayList<NumberCell>()
        var coverImage: String? = null; var backgroundImage: String? = null
        // These lambdas read the vars when called, so they see the fresh lists that flush assigns.
        val noteBackground: (String) -> Unit = { backgroundImage = it }
        val noteChart: (String) -> Unit = { curChartMarks.add(it) }
        val noteFill: (String) -> Unit = { curFillMarks.add(it) }
        val noteImage: (String) -> Unit = { pth ->
            when {
                // 第一节之前的第一张图作封面图，其余记到当前页。
                !started && coverImage == null -> coverImage = pth
                else -> curImageMarks.add(pth)
            }
        }

        // 把当前页收成一张 Slide 并清空收集状态；最后一次收尾时末页的点题作封底邀请句。
        fun flush(last: Boolean = false) {
            if (!started) return
            // On the final flush the last page's punch line becomes the invitation, and the page
            // keeps the punch it had before that one.
            if (last && curPunch.isNotBlank()) { invitePunch = curPunch; curPunch = prevPunch }
            sections.add(Slide(
                title = curTitle,
                bullets = curBullets,
                script = curScript,
                pageType = curPageType,
                table = curTables.firstOrNull(),
                numbers = curNumbers,
                pullQuote = curPunch,
            ))
            // New lists are assigned instead of cleared because the Slide just built still holds
            // the old ones.
            curBullets = ArrayList(); curTables = ArrayList(); curChartMarks = ArrayList()
            curImageMarks = ArrayList(); curNumbers = ArrayList(); curFillMarks = ArrayList()
            curScript = ""; curPageType = null; curPunch = ""; prevPunch = ""
        }

        for (b in MarkdownTableParser.split(markdown)) when (b) {
            is MarkdownTableParser.Block.Table -> curTables.add(b.copy(
                header = b.header.map { stripMarks(it, noteChart, noteImage) },
                rows = b.rows.map { r -> r.map { stripMarks(it, noteChart, noteImage) } }))
            is MarkdownTableParser.Block.Text -> for (raw in b.markdown.lines()) {
                val rawTrim = raw.trim()
                // 剥掉标记后为空的行不收。
                val l = stripMarks(rawTrim, noteChart, noteImage, noteFill, noteBackground) { v ->
                    if (started) curPageType = v
                }
                if (rawTrim.isNotBlank() && l.isBlank()) continue
                if (l.isBlank()) continue
                when {
                    l.startsWith("# ") -> title = l.removePrefix("# ").trim()
                    // Flush runs before started is set, so the first "## " line flushes nothing.
                    l.startsWith("## ") -> { flush(); curTitle = l.removePrefix("## ").trim(); started = true }
                    // 维度名作为一条要点收入。
                    l.startsWith("### ") -> addLine(dimNameBullet(l.removePrefix("### ").trim()), started, curBullets, intro)
                    l.startsWith("\u3010\u8bb2\u7a3f\u3011") -> {
                        val v = l.removePrefix("\u3010\u8bb2\u7a3f\u3011").trim()
                        if (v.isBlank()) { }
                        else if (started) curScript = if (curScript.isBlank()) v else "$curScript $v"
                        else if (coverScript.isBlank()) coverScript = v else introScript = if (introScript.isBlank()) v else "$introScript $v"
                    }
                    l.startsWith("\u00bb") -> {
                        val v = l.removePrefix("\u00bb").trim()
                        if (started) { prevPunch = curPunch; curPunch = v }
                        else introPunch = v
                    }
                    l.startsWith("- ") || l.startsWith("* ") -> {
                        val body = l.drop(2).trim()
                        val ne = numberCellOf(body)
                        // A bullet that parses as a number cell goes into numbers, not bullets.
                        if (ne != null) curNumbers.add(ne) else addLine(splitBullet(body), started, curBullets, intro)
                    }
                    else -> addLine(splitBullet(l), started, curBullets, intro)
                }
            }
        }
        flush(last = true)
        return Doc(title, intro.toList(), introPunch, sections, coverImage, backgroundImage, coverScript, introScript, invitePunch)
    }
}
