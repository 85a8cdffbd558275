package com.zaltetor.huibrain2.ui

// Builds the plain-text layout reports for slides: agenda length warnings, the details list
// of pages that need attention, big-number checks, and per-page overflow and blank-space notes.
object PptLayoutReport {

    private fun isAgenda(s: PptPaginator.Slide): Boolean =
        s.kind == PptLayouts.Kind.AGENDA || s.kind == PptLayouts.Kind.AGENDA_TWO_COL || s.kind == PptLayouts.Kind.AGENDA_TIGHT

    private fun agendaTooLong(slides: List<PptPaginator.Slide>): String {
        val out = ArrayList<String>()
        for (s in slides) {
            if (!isAgenda(s)) continue
            for (b in s.bullets) {
                // The agenda number and the entry text are split at the first run of three spaces.
                // For example, "3   市场分析" gives the number "3" and the text "市场分析". A result of -1
                // (no separator) or 0 (the line starts with the separator, so there is no number)
                // skips the bullet.
                val sep = b.text.indexOf("   ")
                if (sep <= 0) continue
                val num = b.text.substring(0, sep).trim()
                val chars = b.text.substring(sep + 3).trim()
                // The length counts UTF-16 chars, so each CJK character counts as one.
                if (chars.length > 15) {
                    out.add("目录第 $num 条「$chars」${chars.length} 字，超过 15 字，建议改短。")
                }
            }
        }
        return if (out.isEmpty()) "" else out.joinToString("\n")
    }

    private fun details(slides: List<PptPaginator.Slide>): String {
        val shown = ArrayList<String>()
        var skipped = 0
        var quiet = 0
        for ((i, s) in slides.withIndex()) {
            val block = pageDetail(i + 1, s)
            when {
                block == null -> quiet++
                // At most 12 pages are listed in full; the rest are only counted.
                shown.size < 12 -> shown.add(block)
                else -> skipped++
            }
        }
        return buildString {
            append("━━ 要你过目的页 ━━\n\n")
            if (shown.isEmpty()) append("没有需要处理的页。\n") else append(shown.joinToString("\n"))
            append("\n━━ 其余 ━━\n")
            append("另 $quiet 页（封面、章节页、目录、结尾等）无需处理。")
            if (skipped > 0) append("\n另有 $skipped 页情况类似，未逐页列出。")
        }
    }

    private fun bigNumberBad(s: PptPaginator.Slide): List<String> {
        val nums = s.numbers.map { it.value }
        val w = when {
            s.kind == PptLayouts.Kind.METRICS -> PptMeasure.metricsNumberW(s)
            // The summary width depends on how many numbers there are, so a summary page with no
            // numbers produces no warnings.
            s.kind == PptLayouts.Kind.SUMMARY && nums.isNotEmpty() -> PptMeasure.summaryNumberW(nums.size)
            else -> return emptyList()
        }
        // bigNumberOverflows returns indices into nums, and the message shows them 1-based.
        return PptMeasure.bigNumberOverflows(nums, w).map { i ->
            val v = nums[i]
            val unit = PptMeasure.splitNumber(v).unit
            val tip = if (unit.isEmpty()) "「%s」第 %d 个数字「%s」太长，这一排放不下——请换成更大的单位，比如“万”“亿”。"
                      else "「%s」第 %d 个数字「%s」太长，这一排放不下——请把单位挪进下面的说明里。"
            tip.format(s.title, i + 1, v)
        }
    }

    /**
     * The checks run in a fixed order and the first one that applies decides the page. Big-number
     * problems take precedence over everything else, and null means the page is counted as quiet.
     */
    private fun pageDetail(no: Int, s: PptPaginator.Slide): String? {
        bigNumberBad(s).takeIf { it.isNotEmpty() }?.let { rows ->
            return buildString {
                append("【第 $no 页】${s.title}　⚠ 对照第一条\n")
                rows.forEach { append(it).append("\n") }
            }
        }
        // When newKindWords is non-null, only the per-unit overflows are reported. With none, the
        // page is quiet even if it has card or blank-space issues.
        newKindWords(s)?.let { nk ->
            val over = newKindOverflows(s)
            if (over.isEmpty()) return null
            return buildString {
                append("【第 $no 页】${s.title}　⚠ 对照第一条\n")
                over.forEach { (unit, r) ->
                    append("第 %d 页「%s」第 %d 个%s的字放不下（已占 %s），按第一条判定为内容溢出，须精简。"
                        .format(no, s.title, unit, nk.second, pct(r))).append("\n")
                }
            }
        }
        PptSlideWriter.cardGeometryOf(s)?.let { g ->
            return cardPageDetail(no, s, g)
        }
        val bodyH = PptSlideWriter.bodyHeightOf(s)
        // A page with no body height is quiet, which also keeps the ratios below from dividing by
        // zero.
        if (bodyH <= 0L) return null

        val used = otherPageUsedH(s, bodyH) ?: return null
        val hole = (bodyH - used).coerceAtLeast(0L)
        val usedR = used.toFloat() / bodyH
        val holeR = hole.toFloat() / bodyH

        // 98% or more counts as overflow. For example, used 985 of bodyH 1000 is 98.5%.
        if (usedR >= 0.98f) {
            return buildString {
                append("【第 $no 页】${s.title}　⚠ 对照第一条\n")
                append("${kindName(s)}，内容已占 ${pct(usedR)}，判定为内容溢出或重叠，必须精简。\n")
            }
        }
        if (canFillNow(s)) {
            val fillArea = PptSlideWriter.fillAreaOf(s)
            val hasFill = fillArea != null
            return buildString {
                append("【第 $no 页】${s.title}")
                if (hasFill) {
                    fillArea?.let {
                        append("　有宽 %s″、高 %s″ 的空地，必须配图片 1 张。".format(inch(it.cx), inch(it.cy))).append("\n")
                    }
                    append("　照这个写就行：[内容图:%d｜%s｜这一页要画的画面]".format(no, s.title)).append("\n")
                }
            }
        }
        return null
    }

    private fun canFillNow(s: PptPaginator.Slide): Boolean =
        PptSlideWriter.fillAreaOf(s) != null

    private fun cardPageDetail(no: Int, s: PptPaginator.Slide, g: PptMeasure.CardGeom): String {
        val ms = s.bullets.map { PptSlideWriter.measureCard(it, g) }
        val overflow = ms.any { it.overflow }
        val enough = enoughCount(ms)
        val wantFig = shouldHaveImage(enough, g.count)
        return buildString {
            append("【第 $no 页】${s.title}　⚠ 对照第${if (overflow) "一" else "四"}条\n")
            // This needs at least one bullet, because first() throws on an empty list.
            append("${g.count} 张并排卡片，形状一致，卡宽 ${inch(g.cardW)} 英寸（一行放 ${ms.first().charsPerLine} 个字）\n")
            append(bar(ms))
            ms.forEachIndexed { i, m ->
                append("· 卡${i + 1}")
                append(" 标题 ${m.titleChars} 字")
                append(" ＋ 支撑 ${m.supportChars} 字（${m.supportLines} 行）")
                append("  用掉 ${pct(m.usedRatio)}")
                append("  空 ${pct(m.blankRatio)}")
                if (m.overflow) append("  ⚠ 已超 ${pct(0.98f)}，判定溢出")
                append("\n")
            }
            if (overflow) append("→ 有卡片已达溢出线，须精简字数。\n")
            if (wantFig) {
                // The card with the least blank space sets the image height for the whole page.
                val lowest = ms.minByOrNull { it.blankRatio }
                append("→ $enough 张卡空白达 ${pct(0.30f)} 以上（过半），这一页要配图。\n")
                if (lowest != null && lowest.blankRatio < 0.30f) {
                    append("→ 最小的那张只空 ${pct(lowest.blankRatio)}，按短板定律，全页图高将取它。若要图大一些，把那张的字精简到与其余几张相当。\n")
                } else if (lowest != null) {
                    append("→ 按短板定律，全页图高统一取 ${pct(lowest.blankRatio)}。\n")
                }
            } else if (!overflow) {
                append("→ 空白达 ${pct(0.30f)} 的卡片不过半，这一页可不配图。\n")
            }
        }
    }

}
