package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.ui.PptLayouts.Kind

/**
 * 纯 Kotlin 分页：把 markdown 文稿排成一页页 Slide。
 * 规则：原文不删字（表格拆页标题加"（续）"）· 有表/有关键数字单独成页 ·
 * 有图表则文字配图 · 目录"1   标题"序号 · 讲稿挂每节首页。
 */
object PptPaginator {

    fun paginate(
        markdown: String,
        charts: List<ChartSpec>,
        images: List<Pair<String, String>>,  // (名称, 路径)
        fresh: Int,
    ): List<Slide> {
        val doc = parse(markdown)
        val out = mutableListOf<Slide>()
        val usedChartIdx = LinkedHashSet<Int>()
        val usedImageIdx = LinkedHashSet<Int>()   // 封面与 fill_marks 用过的配图
        val bgImage: String? = doc.backgroundImage   // 底纹：每页同一张背景
        // 封面配图：按封面标记名匹配
        val coverImgIdx = doc.coverImage?.let {
            // The cover image is marked used first, so fill marks and the unused-image log treat
            // it as taken.
            matchImage(it, images, usedImageIdx)?.also { idx -> usedImageIdx.add(idx) }
        }

        // ─── 封面
        out.add(Slide(Kind.COVER, doc.title.ifBlank { "未命名" }, footer = today(),
            image = coverImgIdx?.let { images[it].second }, script = doc.coverScript))

        // ─── 引言（有正文才出页）
        if (doc.intro.isNotEmpty()) {
            out.add(Slide(
                Kind.BULLETS, "引 言",
                bullets = doc.intro,
                punchline = doc.introPunch,
                script = doc.introScript,
            ))
        }

        // ─── 目录（≥3 节才出）
        if (doc.sections.size >= 3) {
            val anno = doc.sections.mapIndexed { i, s ->
                // 目录条目不截断；超 15 字只记录
                if (s.title.length > 15) FileLogger.w("PptPaginator", "目录条目超 15 字：" + s.title)
                Bullet("${i + 1}   ${s.title}")
            }
            out.addAll(agendaSlides(anno))
        }

        // ─── 各节：图表 → 关键数字 → 特殊版式 → 正文 → 表格 → 剩余图表
        //     记下每节起始页，讲稿稍后回填
        val secStarts = mutableListOf<Pair<Int, Int>>()
        doc.sections.forEachIndexed { si, sec ->
            secStarts.add(si to out.size)
            val secCharts = sec.chartMarks.mapNotNull {
                val m = matchChart(it, charts, usedChartIdx, fresh)
                // Each matched index is recorded, so the matchChart calls that follow see it among
                // the used charts.
                if (m != null) { usedChartIdx.add(m); m } else null
            }

            var multiChartUsed = false
            var rest = sec.bullets
            // 多图：同节前 3 张图；数据点 > 5 的大图单独成页，其余 ≥2 张小图合成一页多图
            val take3 = secCharts.take(3)
            // These are positions within take3, not indices into charts.
            val bigPos = take3.indices.filter { chartDataCount(charts[take3[it]]) > 5 }
            val multiTitle = sec.title
            if (secCharts.size >= 2 && bigPos.isNotEmpty()) {
                val poses = take3.indices.filter { it !in bigPos }
                // A single small chart next to a big one gets no multi-chart page. With multiPos
                // empty, every chart goes through the else branch and gets its own page.
                val multiPos = if (poses.size >= 2) poses else emptyList()
                take3.indices.forEach { ti ->
                    if (ti in multiPos) { if (ti == multiPos.first()) {
                        out.add(Slide(
                            Kind.MULTI_CHART, multiTitle, punchline = sec.punchline,
                            multi = multiPos.map { charts[take3[it]] },
                            bullets = multiPos.mapNotNull { sec.bullets.getOrNull(it) }))
                    } } else {
                        // 有对应要点 → 左文右图，否则纯图页
                        val b = sec.bullets.getOrNull(ti)
                        out.add(if (b != null) Slide(Kind.TEXT_PIC, sec.title, punchline = sec.punchline, bullets = listOf(b), chart = charts[take3[ti]], within = ti in bigPos)
                            else Slide(Kind.PICTURE, sec.title, punchline = sec.punchline, chart = charts[take3[ti]], within = ti in bigPos))
                    }
                }
                multiChartUsed = true
                // 前 take3.size 条要点已随图页带走
                rest = sec.bullets.drop(take3.size)
            } else
            if (secCharts.size >= 2) {
                val g = secCharts.take(3)
                out.add(Slide(
                    Kind.MULTI_CHART, multiTitle,
                    bullets = sec.bullets.take(g.size),
                    punchline = if (sec.bullets.size <= g.size) sec.punchline else "",
                    multi = g.map { charts[it] }))
                multiChartUsed = true
                // 汇总页带走的要点排除
                rest = sec.bullets.drop(g.size)
            }
            // 关键数字 3~5 个单独成页（总结节除外）
            var afterMetrics = rest
            if (!sec.title.isSummary() && sec.numbers.size in 3..5) {
                // 1~3 条无子项要点且放得下 → 与数字同页，否则留给后面的版式
                val fits = rest.size in 1..3 && rest.none { it.sub } && PptMeasure.metricsBulletsFit(rest, sec.punchline.isNotBlank())
                out.add(Slide(Kind.METRICS, sec.title, punchline = sec.punchline, numbers = sec.numbers,
                    bullets = if (fits) rest else emptyList()))
                // If the bullets don't fit, the metrics page shows numbers only, and all of rest
                // stays available for the layouts below.
                afterMetrics = if (fits) emptyList() else rest
            }
            // 图文卡片：2~4 条无子项要点
            val photo = sec.pageType == "图文卡片" && afterMetrics.size in 2..4 && afterMetrics.none { it.sub }
            if (photo) { out.add(Slide(Kind.PHOTO_CARDS, sec.title, bullets = afterMetrics, punchline = sec.punchline)) }
            var consumed = photo
            // 时间线：3~6 条无子项要点
            if (!consumed && sec.pageType == "时间线" && afterMetrics.size in 3..6 && afterMetrics.none { it.sub }) {
                out.add(Slide(Kind.TIMELINE, sec.title, bullets = afterMetrics, punchline = sec.punchline)); consumed = true
            }
            // 流程：3~5 条无子项要点
            if (!consumed && sec.pageType == "流程" && afterMetrics.size in 3..5 && afterMetrics.none { it.sub }) {
                out.add(Slide(Kind.PROCESS, sec.title, bullets = afterMetrics, punchline = sec.punchline)); consumed = true
            }
            // 两列对比：首条为分组，两组各 2~5 点
            val subSec = afterMetrics.firstOrNull()?.sub == true
            if (!consumed && sec.pageType == "对比" && subSec) {
                val gs = groupByDimension(afterMetrics)
                if (gs.size == 2 && gs.all { it.bullets.size in 2..5 }) {
                    out.add(Slide(Kind.COMPARE, sec.title, compareGroups = gs, punchline = sec.punchline)); consumed = true
                }
            }
            // 四象限：4 个分组，各 1~3 点
            if (!consumed && sec.pageType == "四象限" && subSec) {
                // Exactly 4 group heads are required before grouping is attempted.
                if (afterMetrics.count { it.sub } == 4) {
                    val gs = groupByDimension(afterMetrics)
                    if (gs.size == 4 && gs.all { it.bullets.size in 1..3 }) {
                        out.add(Slide(Kind.QUADRANT, sec.title, punchline = sec.punchline, compareGroups = gs)); consumed = true
                    }
                }
            }
            // 金字塔：3~5 条无子项要点
            if (!consumed && sec.pageType == "金字塔" && afterMetrics.size in 3..5 && afterMetrics.none { it.sub }) {
                out.add(Slide(Kind.PYRAMID, sec.title, bullets = afterMetrics, punchline = sec.punchline)); consumed = true
            }
            // 组织架构树：根 + 各分组
            if (!consumed && sec.pageType == "组织架构") {
                orgTreeOf(afterMetrics)?.let {
                    out.add(Slide(Kind.ORG_CHART, sec.title, bullets = listOf(it.first),
                        punchline = sec.punchline, compareGroups = it.second)); consumed = true
                }
            }
            // ≤6 点正文且有图表、未用多图 → 左文右图一体
            val pageBullets = if (consumed) emptyList() else afterMetrics
            // A section that used a special layout has no pageBullets here, so its charts all fall
            // to the single-chart pages below.
            val textPic = !multiChartUsed && pageBullets.isNotEmpty() && pageBullets.size <= 6 && secCharts.isNotEmpty()
            if (textPic) {
                out.add(Slide(Kind.TEXT_PIC, sec.title, bullets = pageBullets, punchline = sec.punchline,
                    chart = charts[secCharts.first()]))
            } else if (pageBullets.isNotEmpty()) {
                // 核心团队节：每行拆成成员；有行拆不出就整节按普通要点排（不丢字）
                if (isTeam(sec.title)) {
                    val parsed = pageBullets.map { parseMember(it.text, it.avatarName) }
                    // A single unparsable line empties the member list. The section then fails the
                    // size check below and falls through to the summary or plain-bullet path. A
                    // one-member team falls through the same way.
                    val members = if (parsed.any { it == null }) {
                        FileLogger.w("PptPaginator", "核心团队节有 " + parsed.count { it == null } + " 行拆不出成员，整节按普通要点排（一个字不丢）")
                        emptyList() // 空表＝降级
                    } else parsed.filterNotNull()
                    if (members.size >= 2) {
                        val capped = members.take(8)   // 超过 8 位舍去末位并记录
                        if (members.size > 8) {
                            FileLogger.w("PptPaginator", "核心团队 " + members.size + " 位，超过 8 位，舍去末位 " + (members.size - 8) + " 位")
                        }
                        out.add(Slide(Kind.TEAM, sec.title, punchline = sec.punchline, teamMembers = capped))
                        return@forEachIndexed
                    }
                }
                // 总结节：分组 + 关键数字 一页
                if (sec.title.isSummary()) {
                    val order = groupByDimension(pageBullets)
                    val pure = pageBullets.filter { !it.sub }
                    out.add(Slide(Kind.SUMMARY, sec.title, punchline = sec.punchline, bullets = pure, compareGroups = order, numbers = sec.numbers))
                    return@forEachIndexed
                }
                // ≥2 个分组且有组多于 1 条 → 分块一页，否则按要点分页
                val order = groupByDimension(pageBullets)
                if (order.size >= 2) {
                    if (order.any { it.bullets.size > 1 }) {
                        out.add(Slide(Kind.BULLETS, sec.title, punchline = sec.punchline, compareGroups = order))
                    } else {
                        out.addAll(bulletSlides(sec.title, pageBullets, sec.punchline))
                    }
                } else {
                    out.addAll(bulletSlides(sec.title, pageBullets, sec.punchline))
                }
            }
            // 表格单独成页，按行分块续页
            sec.tables.forEach { full ->
                val colW = PptMeasure.tableColWidths(full)
                // Column widths are measured once on the whole table, so every continuation page
                // lines up with the first.
                PptMeasure.tableRowChunks(full, colW, sec.punchline.isNotBlank()).forEachIndexed { k, rows ->
                    out.add(Slide(Kind.BULLETS, if (k == 0) sec.title else "${sec.title}（续）",
                        table = full.copy(rows = rows), punchline = sec.punchline, tableColWidths = colW))
                }
            }
            // 剩余图表各自单页
            val textPicUsed = if (multiChartUsed) secCharts.size.coerceAtMost(3) else if (textPic) 1 else 0
            secCharts.drop(textPicUsed).forEach { out.add(Slide(Kind.PICTURE, sec.title, chart = charts[it], punchline = sec.punchline)) }
        }

        // ─── 讲稿回填到每节首页；该节没出页则记录
        secStarts.forEachIndexed { i, (si, start) ->
            val end = secStarts.getOrNull(i + 1)?.second ?: out.size
            val scr = doc.sections[si].script
            if (scr.isNotBlank()) {
                // For the last section, end is out.size before the ending slide is appended, so a
                // section with no pages never attaches its script to the ending page.
                if (end > start) out[start] = out[start].copy(script = scr)
                else FileLogger.w("PptPaginator", "讲稿无页可附：「" + doc.sections[si].title + "」这一节没有出页")
            }
        }

        // 未被引用的新图表丢弃并记录
        charts.indices.filter { it < fresh && it !in usedChartIdx }.forEach {
            // Only charts with an index below fresh are checked. Unused charts from fresh onward
            // are not logged.
            FileLogger.w("PptPaginator", "丢弃无主图表：「" + charts[it].title + "」——文稿里没有对应的 [chart:] 记号")
        }

        // ─── 结尾页
        out.add(Slide(Kind.ENDING, "谢 谢", footer = doc.invite))

        // ─── 配图按标记进页（fill_marks）：先按页码，再找同标题放得下的页
        doc.sections.forEach { sec ->
            sec.fillMarks.forEach { fm ->
                val i = matchImage(fm.name, images, usedImageIdx) ?: return@forEach
                // fm.page is 1-based. The title comparison runs only after fits(out, pi) passes.
                // If that page doesn't take the image, the first other fitting page with the same
                // title gets it. If none is found, the image stays unused and is logged below.
                val pi = fm.page - 1
                val ok = if (fits(out, pi) && out[pi].title == fm.title) pi
                    else out.indices.firstOrNull { it != pi && out[it].title == fm.title && fits(out, it) } ?: -1
                if (ok >= 0) { usedImageIdx.add(i); out[ok] = out[ok].copy(image = images[i].second) }
            }
        }
        // 未用配图丢弃并记录
        images.indices.filter { it !in usedImageIdx }.forEach {
            FileLogger.w("PptPaginator", "丢弃无主配图：「" + images[it].first + "」——文稿里没有对应的 [image:] 记号")
        }
        // 底纹：每页同一张背景
        bgImage?.let { out.indices.forEach { i -> out[i] = out[i].copy(background = it) } }

        return out
    }


}
