/*
 * Turns markdown, chart specs and image paths into a .pptx file, which is a zip of OOXML parts.
 * buildBlocking paginates the markdown, drops slides that cannot fit, takes a palette from the
 * first backdrop, and only logs text that overflows. It then loads every piece of media into maps
 * keyed by slide index: single charts or pictures, multi-chart cells, fill pictures, cards,
 * avatars, icons and one shared backdrop. From those maps it writes each slide's XML and its rels,
 * and then writes the media itself. The icon and avatar numbering maps are cleared at the start of
 * each build. The last* properties describe only the most recent build.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.AssetSource
import com.zaltetor.huibrain2.core.platform.ImagePort
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 打包 PPT（OOXML 包）。
 * 流程：分页 → 备图（图表/配图/卡图/头像/图标/背景）→ 写骨架、母版、版式与每页 → 装配写盘。
 */
object PptBuilder {

    private const val TAG = "PptBuilder"

    /** 导出文件名的主干（去掉非法字符并截长），扩展名交给 [OoxmlPackage.versionedFile] 定。 */
    fun stemOf(fileName: String): String = safeName(fileName)

    private const val DEFAULT_NAME = "小慧的材料"
    private const val MAX_NAME = 40
    /**
     * Number of EMU in one point, used to turn a multi-chart cell width in EMU into points for
     * chartPngNatural: a 3,810,000 EMU cell becomes 300 pt.
     */
    private const val EMU_PER_PT = 12700f

    /** 最近一次成功打包的结构统计；失败时为 null。 */
    @Volatile
    var lastReport: Report? = null
        /**
         * Set from the paginated slides before any zip entry is written; the outer catch resets it
         * to null when a later step throws.
         */
        private set

    /** 连兜底页也画不出时用的空白页。 */
    private fun blankSlide(): String =
        """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>""" + "\n" +
        """<p:sld xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships" xmlns:p="http://schemas.openxmlformats.org/presentationml/2006/main">""" + "\n" +
        "<p:cSld><p:spTree>\n" +
        """<p:nvGrpSpPr><p:cNvPr id="1" name=""/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr>""" + "\n" +
        "<p:grpSpPr/>\n" +
        "</p:spTree></p:cSld>\n" +
        "<p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr>\n" +
        "</p:sld>"

    /**
     * Gives each layout kind a readable label for Failure.element, and the three agenda variants
     * share one label. Because the when is an expression over the enum, adding a Kind fails to
     * compile until a branch is added here.
     */
    private fun elementNameOf(kind: PptLayouts.Kind) = when (kind) {
        PptLayouts.Kind.COVER -> "封面"
        PptLayouts.Kind.AGENDA, PptLayouts.Kind.AGENDA_TWO_COL, PptLayouts.Kind.AGENDA_TIGHT -> "目录"
        PptLayouts.Kind.SECTION -> "章节页"
        PptLayouts.Kind.SUMMARY -> "执行摘要"
        PptLayouts.Kind.BULLETS -> "要点"
        PptLayouts.Kind.TWO_COL -> "两栏要点"
        PptLayouts.Kind.TEXT_PIC -> "图文混排"
        PptLayouts.Kind.PICTURE -> "整页图"
        PptLayouts.Kind.ENDING -> "结尾"
        PptLayouts.Kind.TEAM -> "核心团队"
        PptLayouts.Kind.MULTI_CHART -> "多图表页"
        PptLayouts.Kind.METRICS -> "指标卡"
        PptLayouts.Kind.PHOTO_CARDS -> "图文卡片"
        PptLayouts.Kind.TIMELINE -> "时间线"
        PptLayouts.Kind.PROCESS -> "流程"
        PptLayouts.Kind.COMPARE -> "对比"
        PptLayouts.Kind.QUADRANT -> "四象限"
        PptLayouts.Kind.PYRAMID -> "金字塔"
        PptLayouts.Kind.ORG_CHART -> "组织架构"
    }

    /** 在 IO 线程上打包；失败返回 null，不抛。 */
    suspend fun build(
        assets: AssetSource, raster: ImagePort,
        exportDir: File,
        markdown: String,
        charts: List<ChartSpec> = emptyList(),
        pptImages: List<Pair<String, String>> = emptyList(),
        cardImages: Map<Pair<Int, Int>, String> = emptyMap(),
        fileName: String, chartFresh: Int = Int.MAX_VALUE,
        version: Int = 1, ownImagePaths: Set<String> = emptySet(),
    ): File? = withContext(Dispatchers.IO) {buildBlocking(assets, raster, exportDir, markdown, charts, pptImages, cardImages, fileName, chartFresh, version, ownImagePaths)}


    /**
     * Every step runs inside one try. Any Exception logs the file name and input counts, clears
     * lastReport and returns null, so callers see null rather than an exception. Order matters:
     * the counters and numbering maps must be reset before media is prepared or named.
     */
    internal fun buildBlocking(
        assets: AssetSource, raster: ImagePort,
        exportDir: File,
        markdown: String,
        charts: List<ChartSpec>,
        pptImages: List<Pair<String, String>>,
        cardImages: Map<Pair<Int, Int>, String>,
        fileName: String, chartFresh: Int,
        version: Int, ownImagePaths: Set<String>,
    ): File? = try {
        val slides = PptSlideWriter.stripUnfittable(PptPaginator.paginate(markdown, charts, pptImages, chartFresh)).slides
        // 配色取自第一张背景图
        val palette = PptBackdrops.paletteOf(assets, slides.firstNotNullOfOrNull { it.backgroundImage })

        // 每页文字高对比可用正文高，超出只记日志。
        for ((i, sl) in slides.withIndex()) {
            if (sl.bullets.isEmpty()) continue
            // These seven layouts are skipped by the overflow check, as are slides with no
            // bullets.
            if (sl.kind == PptLayouts.Kind.AGENDA_TIGHT || sl.kind == PptLayouts.Kind.METRICS || sl.kind == PptLayouts.Kind.PHOTO_CARDS || sl.kind == PptLayouts.Kind.TIMELINE || sl.kind == PptLayouts.Kind.PROCESS || sl.kind == PptLayouts.Kind.PYRAMID || sl.kind == PptLayouts.Kind.ORG_CHART) continue
            val bodyH = PptSlideWriter.bodyHeightOf(sl)
            val used = when (sl.kind) {
                PptLayouts.Kind.TWO_COL -> PptMeasure.twoColHeight(sl.bullets, sl.fontSize)
                // A text-and-picture slide is measured against 46% of the body width, with the
                // fixed arguments 1800 and 1600 in place of the slide's own font size.
                PptLayouts.Kind.TEXT_PIC -> PptMeasure.bulletsHeight(sl, (PptLayouts.BODY_W * 0.46).toLong(), 1800, 1600)
                else -> PptMeasure.bulletsHeight(sl, PptLayouts.BODY_W, sl.fontSize)
            }
            // 914400 EMU make one inch, so a measured 4572000 logs as 5.00″. The slide is still
            // written unchanged.
            if (used > bodyH) FileLogger.e(TAG, "⛔ 第 ${i + 1} 页「${sl.title}」文字高 ${"%.2f".format(used / 914400.0)}″ 超出正文带 ${"%.2f".format(bodyH / 914400.0)}″——分页那一步判漏了")
        }

        // Cleared before the slides are drawn, so it reflects only this build; if several pages
        // fail, the last one wins.
        lastFailure = null
        // A slide with a single chart counts 1, otherwise its chart list size. Images counts
        // slides that carry an imagePath, whether or not the file can later be read.
        lastReport = Report(
            pages = slides.size,
            charts = slides.sumOf { s -> s.chart?.let { 1 } ?: s.charts.size },
            tables = slides.count { it.table != null },
            images = slides.count { it.imagePath != null },
        )
        val out = OoxmlPackage.versionedFile(exportDir, safeName(fileName), "pptx", version)
        // prepareMedia increments this counter, and iconFileName/avatarFileName number names by
        // map size, so both must start fresh here.
        lostPageImages = 0
        iconNo.clear(); avatarNo.clear()
        val media = prepareMedia(assets, raster, slides)
        val chartMedia = prepareChartMedia(raster, slides)
        val fillMedia = prepareFillMedia(raster, slides)

        // Keyed by (page index, card index). LinkedHashMap keeps the cardImages iteration order,
        // and that order later sets the cards' rIds on each page.
        val cardMedia = LinkedHashMap<Pair<Int, Int>, Media>()
        for ((k, path) in cardImages) {
            val f = File(path)
            if (!f.exists()) {
                FileLogger.w(TAG, "卡图文件读不到：第 ${k.first + 1} 页第 ${k.second + 1} 张")
                continue
            }
            val ext0 = f.extension.lowercase()
            // Extensions are lowercased and jpg becomes jpeg, so "a.JPG" is stored as jpeg and a
            // file with no extension as png.
            val ext = if (ext0 == "jpg") "jpeg" else ext0.ifBlank { "png" }
            val bytes = f.readBytes()
            val (w, h) = measure(raster, bytes)
            cardMedia[k] = Media("card${k.first}_${k.second}.$ext", ext, bytes, w, h)
        }
        // 一页的卡图要么全到、要么整页都不配。
        val wantPerPage = cardImages.keys.groupBy { it.first }.mapValues { it.value.size }
        val gotPerPage = cardMedia.keys.groupBy { it.first }.mapValues { it.value.size }
        val brokenPages = mutableListOf<Int>()
        val gotOnBroken = mutableMapOf<Int, Int>()
        for ((page, want) in wantPerPage) {
            val got = gotPerPage[page] ?: 0
            if (got < want) {
                brokenPages.add(page + 1); gotOnBroken[page + 1] = got
                cardMedia.keys.filter { it.first == page }.forEach { cardMedia.remove(it) }
                FileLogger.w(TAG, "第 ${page + 1} 页卡图缺张，整页不配（要 $want 张，到 $got 张）")
            }
        }
        // Written after prepareMedia has run, so the lost-picture count is final.
        lastLost = Lost(lostPageImages, brokenPages.sorted())
        // Avatars are loaded only for TEAM slides and keyed by avatar name, so members sharing an
        // avatar share one Media. Blank names and unreadable files are skipped, and a page that
        // ends up with none is left out of the map.
        val avatarMedia = mutableMapOf<Int, Map<String, Media>>()
        for ((i, s) in slides.withIndex()) {
            if (s.kind != PptLayouts.Kind.TEAM) continue
            val got = mutableMapOf<String, Media>()
            for (m in s.members) {
                if (m.avatar.isBlank()) continue
                val bytes = PptAvatars.bytes(assets, m.avatar)
                if (bytes == null) {
                    FileLogger.w(TAG, "头像读不到：${m.avatar}（第 ${i + 1} 页 ${m.name}）")
                    continue
                }
                val (w, h) = measure(raster, bytes)
                // Every avatar is stored with a png name and extension, whatever bytes it holds.
                got[m.avatar] = Media(avatarFileName(m.avatar), "png", bytes, w, h)
            }
            if (got.isNotEmpty()) avatarMedia[i] = got
        }
        // 背景图读不到时整份都不铺底，并记下缺的那张。
        lastBackdropMiss = null
        // Only the first slide's backgroundImage name is loaded, and the result serves the whole
        // deck. A slide gets it only if it has its own non-null backgroundImage.
        val backgroundMedia = slides.firstNotNullOfOrNull { it.backgroundImage }?.let { name ->
            val pick = PptBackdrops.pick(assets, name)
            if (pick == null) {
                FileLogger.w(TAG, "背景图读不到，整份不铺底：$name")
                lastBackdropMiss = name
                null
            } else {
                val (w, h) = measure(raster, pick.bytes)
                Media("backdrop.${pick.ext}", pick.ext, pick.bytes, w, h)
            }
        }
        val iconMedia = mutableMapOf<Int, Map<String, Media>>()
        for ((i, s) in slides.withIndex()) {
            // The punchline icon uses the made-up key "金句#白"; its base icon is loaded by stripping
            // the suffix and is then tinted white. ENDING and TEAM slides never get it.
            val punchIcon = if (s.kind != PptLayouts.Kind.ENDING && s.kind != PptLayouts.Kind.TEAM && s.punchline.isNotBlank()) listOf("金句#白") else emptyList()
            val want = when (s.kind) {
                PptLayouts.Kind.ENDING -> PptIcons.ENDING_ICONS
                // 多图表页：两张图表时配一对左右箭头
                PptLayouts.Kind.MULTI_CHART -> {
                    // The arrows are added only when there are exactly two charts. Only the first
                    // charts.size bullets contribute icons, one per chart cell.
                    val arrows = if (s.charts.size == 2) listOf("两图表页专用左箭头", "两图表页专用右箭头") else emptyList()
                    (arrows + s.bullets.take(s.charts.size).mapNotNull { it.iconName } + punchIcon).distinct()
                }
                else -> (s.bullets.mapNotNull { it.iconName } + s.dimensions.flatMap { d -> d.bullets.mapNotNull { it.iconName } } + s.dimensions.mapNotNull { it.iconName } + punchIcon).distinct()
            }
            if (want.isEmpty()) continue
            val got = mutableMapOf<String, Media>()
            for (name in want) {
                // 金句图标染白，其余染成配色的图标色；上色失败用原图
                val white = name == "金句#白"
                val raw = PptIcons.bytes(assets, if (white) "金句" else name)
                // If tinting yields null, whether from a thrown error caught in tintIcon or a null
                // result, the untinted bytes are used. bytes is null only when the icon itself
                // could not be read.
                val bytes = raw?.let { tintIcon(raster, it, if (white) "FFFFFF" else palette.iconTint) ?: it }
                if (bytes == null) {
                    FileLogger.w(TAG, "图标读不到：$name（第 ${i + 1} 页）")
                    continue
                }
                val (w, h) = measure(raster, bytes)
                got[name] = Media(iconFileName(name), "png", bytes, w, h)
            }
            // Row icons are all-or-nothing, and the punch icon is not counted. If a and b are
            // wanted but only a and the punch icon load, 1 of 2 is present, so the page gets no
            // icons at all, punch icon included.
            val wantedRowIcons = want.size - punchIcon.size
            val gotRowIcons = got.keys.count { !punchIcon.contains(it) }
            if (gotRowIcons != wantedRowIcons) {
                if (got.isNotEmpty()) FileLogger.w(TAG, "第 ${i + 1} 页图标缺 ${wantedRowIcons - gotRowIcons} 枚，整排不配")
                continue
            }
            iconMedia[i] = got
        }

        // Holds only the pages that lost their cards, mapped to how many actually loaded.
        lastCardGot = gotOnBroken
        // 演讲者备注：只给有备注的页建备注页，notesSlide{N} 对应 slide{N}。
        val notesOf = LinkedHashMap<Int, List<String>>()
        for (i in slides.indices) {
            val s = slides[i]
            val ownPage = s.imagePath != null && s.imagePath in ownImagePaths
            // A page counts as using a photo when any of its cards comes from a path outside
            // ownImagePaths, or it has a fill picture and its own imagePath is not in
            // ownImagePaths, or it is a non-cover slide with no single chart whose picture loaded
            // and is not its own.
            val usedPhoto = cardMedia.keys.any { it.first == i && cardImages[it] !in ownImagePaths } || fillMedia[i] != null && !ownPage || s.kind != PptLayouts.Kind.COVER && s.chart == null && s.imagePath != null && media[i] != null && !ownPage
            val paras = PptNotes.compose(s.notes, usedPhoto, s.kind == PptLayouts.Kind.TEAM && avatarMedia[i]?.isNotEmpty() == true, s.kind == PptLayouts.Kind.ENDING)
            if (paras.isNotEmpty()) notesOf[i] = paras
        }
        // Converted to 1-based numbers so notesSlide{N} pairs with slide{N}.
        val notesSlideNos = notesOf.keys.sorted().map { it + 1 }
        val hasNotes = notesSlideNos.isNotEmpty()
        ZipOutputStream(out.outputStream()).use { zip ->
            val exts = (media.values.map { it.ext } + chartMedia.values.flatten().map { it.ext } + fillMedia.values.map { it.ext } + cardMedia.values.map { it.ext } +
                iconMedia.values.flatMap { it.values }.map { it.ext } +
                avatarMedia.values.flatMap { it.values }.map { it.ext } + listOfNotNull(backgroundMedia?.ext)).filter { it.isNotBlank() }.toSet()
            // Native charts can come from either the single-chart map or the multi-chart map, and
            // both feed the content types and the chart parts written later.
            val nativeCharts = (media.values + chartMedia.values.flatten()).filter { it.native != null }
            put(zip, "[Content_Types].xml", PptSkeleton.contentTypes(slides.size, exts, notesSlideNos, nativeCharts.map { it.name }))
            put(zip, "_rels/.rels", PptSkeleton.rootRels())
            put(zip, "ppt/presentation.xml", PptSkeleton.presentation(slides.size, hasNotes))
            put(zip, "ppt/_rels/presentation.xml.rels", PptSkeleton.presentationRels(slides.size, hasNotes))
            put(zip, "ppt/theme/theme1.xml", PptSkeleton.theme(palette))
            // The notes master, its rels and a second theme exist only when at least one page has
            // notes, which matches the hasNotes flag passed to the presentation parts.
            if (hasNotes) {
                put(zip, "ppt/notesMasters/notesMaster1.xml", PptNotes.master())
                put(zip, "ppt/notesMasters/_rels/notesMaster1.xml.rels", PptNotes.masterRels())
                put(zip, "ppt/theme/theme2.xml", PptSkeleton.theme(palette))
                for ((i, paras) in notesOf) {
                    put(zip, "ppt/notesSlides/notesSlide${i + 1}.xml", PptNotes.slide(paras))
                    put(zip, "ppt/notesSlides/_rels/notesSlide${i + 1}.xml.rels", PptNotes.slideRels(i + 1))
                }
            }
            put(zip, "ppt/slideMasters/slideMaster1.xml", PptLayouts.master(palette))
            put(zip, "ppt/slideMasters/_rels/slideMaster1.xml.rels", PptLayouts.masterRels())
            // Every layout kind is written whether or not a slide uses it.
            for (kind in PptLayouts.Kind.values()) {
                put(zip, "ppt/slideLayouts/slideLayout${kind.layoutIndex}.xml", PptLayouts.layout(kind))
                put(zip, "ppt/slideLayouts/_rels/slideLayout${kind.layoutIndex}.xml.rels", PptLayouts.layoutRels())
            }
            for ((i, s) in slides.withIndex()) {
                val no = i + 1
                val m = media[i]
                val fillSlot = if (fillMedia[i] != null) 1 else 0
                // rId 顺序：rId1 版式，rId2 起图表/配图，其后填充图、卡图、图标、头像
                val relBase = 2 + (chartMedia[i]?.size?.takeIf { it > 0 } ?: 1) + fillSlot
                val cards = cardMedia.filterKeys { it.first == i }
                // Maps card index to a pair of (rId, width/height ratio), taken in cardMedia
                // order.
                val cardRels = cards.entries.mapIndexed { ci, e -> e.key.second to ("rId${relBase + ci}" to (e.value.w.toFloat() / e.value.h)) }.toMap()
                // 本次自家生成的图对应的 rId
                val ownRels = mutableSetOf<String>()
                if (s.imagePath != null && s.imagePath in ownImagePaths) {
                    ownRels += "rId2"
                    // The fill rId is computed the same way as the fill argument passed to the
                    // slide below.
                    if (fillMedia[i] != null) ownRels += "rId${2 + (chartMedia[i]?.size?.takeIf { it > 0 } ?: 1)}"
                }
                for ((ci, rel) in cardRels) if (cardImages[i to ci] in ownImagePaths) ownRels += rel.first
                val icons = iconMedia[i] ?: emptyMap()
                // Icons and avatars are numbered in sorted-name order after the cards; slideRels
                // below receives names in that same sorted order.
                val iconRels = icons.keys.sorted().mapIndexed { ii, name -> name to "rId${relBase + cards.size + ii}" }.toMap()
                val avatars = avatarMedia[i] ?: emptyMap()
                val avatarRels = avatars.keys.sorted().mapIndexed { ai, name -> name to "rId${relBase + cards.size + icons.size + ai}" }.toMap()
                val bgMedia = s.backgroundImage?.let { backgroundMedia }
                // The backdrop's rId number comes from backdropRelIndex, which is given the same
                // counts used above.
                val bgRel = if (bgMedia == null) null else "rId${PptSlideWriter.backdropRelIndex(
                        cards.size, icons.size, avatars.size, chartMedia[i]?.size ?: 0, fillSlot)}"
                // If drawing fails, the failure is recorded and a BULLETS slide with the notice is
                // drawn instead. If that also throws, the page becomes blankSlide. The rels entry
                // is still written from the original media.
                val xml = try {
                    PptSlideWriter.slide(s, no,
                        if (m != null) "rId2" else null,
                        m?.takeIf { it.native == null }?.let { it.w.toFloat() / it.h }, cardRels,
                        iconRels, avatarRels,
                        chartMedia[i]?.indices?.map { j -> "rId${2 + j}" } ?: emptyList(),
                        if (fillMedia[i] == null) null else "rId${2 + (chartMedia[i]?.size?.takeIf { it > 0 } ?: 1)}",
                        bgRel, palette,
                        buildSet {
                            // Names the rIds that point to native chart parts instead of pictures.
                            if (m?.native != null) add("rId2")
                            chartMedia[i]?.forEachIndexed { ci, cm -> if (cm.native != null) add("rId${2 + ci}") }
                        },
                        chartMedia[i]?.map { mf -> if (mf.native == null && mf.h > 0) mf.w.toFloat() / mf.h else null } ?: emptyList(),
                        ownRels)
                } catch (e: Exception) {
                    FileLogger.e(TAG, "第 $no 页画失败｜版式 ${s.kind}｜标题「${s.title}」｜${e.javaClass.simpleName}: ${e.message}")
                    lastFailure = Failure(no, s.title, elementNameOf(s.kind), e.javaClass.simpleName)
                    // 改画成只带提示语的要点页；连它也画不出就放空白页
                    try {
                        PptSlideWriter.slide(PptPaginator.Slide(PptLayouts.Kind.BULLETS, s.title, listOf(PptPaginator.Bullet(BAD_PAGE_NOTICE))), no, palette = palette)
                    } catch (e2: Throwable) {
                        FileLogger.e(TAG, "第 $no 页连救火页也画不出：${e2.javaClass.simpleName}")
                        blankSlide()
                    }
                }
                put(zip, "ppt/slides/slide$no.xml", xml)
                // The notes link is passed only for pages that have a notes slide.
                put(zip, "ppt/slides/_rels/slide$no.xml.rels", PptSlideWriter.slideRels(s.kind, m?.name, chartMedia[i]?.map { it.name } ?: emptyList(),
                    fillMedia[i]?.name, cards.values.map { it.name },
                    icons.keys.sorted().map { iconFileName(it) },
                    avatars.keys.sorted().map { avatars.getValue(it).name }, bgMedia?.name, if (i in notesOf) no else null))
            }
            if (backgroundMedia != null) {
                zip.putNextEntry(ZipEntry("ppt/media/${backgroundMedia.name}"))
                zip.write(backgroundMedia.bytes); zip.closeEntry()
            }
            // Native entries hold empty bytes and are written as chart parts further down, not as
            // media.
            for (m in media.values.filter { it.native == null }) {
                zip.putNextEntry(ZipEntry("ppt/media/${m.name}"))
                zip.write(m.bytes); zip.closeEntry()
            }
            for (m in chartMedia.values.flatten().filter { it.native == null }) {
                zip.putNextEntry(ZipEntry("ppt/media/${m.name}"))
                zip.write(m.bytes); zip.closeEntry()
            }
            // 原生图表：图表 XML + 图表 rels + 内嵌工作簿
            for (m in nativeCharts) {
                val spec = m.native ?: continue
                // Each native chart gets its chart XML, a rels part naming its workbook, and the
                // embedded workbook bytes.
                val book = PptChartXml.workbookFileOf(m.name)
                put(zip, "ppt/charts/${m.name}", PptChartXml.chartXml(spec, palette))
                put(zip, "ppt/charts/_rels/${m.name}.rels", PptChartXml.chartRels(book))
                zip.putNextEntry(ZipEntry("ppt/embeddings/$book"))
                zip.write(PptChartXml.workbook(spec)); zip.closeEntry()
            }
            for (m in fillMedia.values) {
                zip.putNextEntry(ZipEntry("ppt/media/${m.name}"))
                zip.write(m.bytes)
                zip.closeEntry()
            }
            for ((_, m) in cardMedia) {
                zip.putNextEntry(ZipEntry("ppt/media/${m.name}"))
                zip.write(m.bytes); zip.closeEntry()
            }
            // Icons and avatars are shared across pages by name; writing the same zip entry twice
            // would make ZipOutputStream throw a duplicate-entry ZipException.
            for (m in iconMedia.values.flatMap { it.values }.distinctBy { it.name }) {
                zip.putNextEntry(ZipEntry("ppt/media/${m.name}"))
                zip.write(m.bytes); zip.closeEntry()
            }
            for (m in avatarMedia.values.flatMap { it.values }.distinctBy { it.name }) {
                zip.putNextEntry(ZipEntry("ppt/media/${m.name}"))
                zip.write(m.bytes); zip.closeEntry()
            }
        }
        // out.length() is read after the zip stream is closed, so the size is the final file size.
        FileLogger.d(TAG, "PPT 已生成：${slides.size} 页，${out.length()} 字节")
        out
    } catch (e: Exception) {
        FileLogger.e(TAG, "PPT 生成失败｜文件名「$fileName」｜图表 ${charts.size} 张｜配图 ${pptImages.size} 张｜${e.javaClass.simpleName}: ${e.message}")
        lastReport = null
        null
    }

    /** 原生图表的 Media：名字由 PNG 名改成 .xml，字节为空，携带图表数据。 */
    private fun nativeMedia(pngName: String, spec: ChartSpec): Media =
        Media(pngName.removeSuffix(".png") + ".xml", "", ByteArray(0), 0, 0, native = spec)

    /** 图标与头像按名字分配连续编号，同名在整份里共用一个文件；每次打包清零。 */
    private val iconNo = mutableMapOf<String, Int>()
    /**
     * Numbers come from the map's size at the first insertion, so they run 0, 1, 2 in first-seen
     * order.
     */
    private val avatarNo = mutableMapOf<String, Int>()

    /**
     * For the avatars "a", "b", "a", this gives avatar0.png, avatar1.png, avatar0.png.
     */
    private fun avatarFileName(name: String) = "avatar${avatarNo.getOrPut(name) { avatarNo.size }}.png"

    private fun iconFileName(name: String) = "icon${iconNo.getOrPut(name) { iconNo.size }}.png"

    /** 把图标染成给定颜色；失败返回 null，由调用方退回原图。 */
    private fun tintIcon(raster: ImagePort, src: ByteArray, color: String): ByteArray? = try {
        // Catches Throwable, not just Exception, so any failure in the ImagePort falls back to the
        // original icon.
        raster.tint(src, color)
    } catch (e: Throwable) {
        FileLogger.w(TAG, "图标上色失败，用原图：${e.javaClass.simpleName}")
        null
    }

    /** 读图片宽高；读不出的按 1 算。 */
    private fun measure(raster: ImagePort, bytes: ByteArray): Pair<Int, Int> {
        // Non-positive sizes become 1, so later width/height ratios never divide by zero: bounds
        // (0,0) give (1,1) and a ratio of 1.
        val (bw, bh) = raster.bounds(bytes)
        val w = if (bw > 0) bw else 1
        val h = if (bh > 0) bh else 1
        return w to h
    }

    /** 多图表页：能原生的走原生图表，其余按格宽出 PNG。 */
    private fun prepareChartMedia(raster: ImagePort, slides: List<PptPaginator.Slide>): Map<Int, List<Media>> {
        val out = mutableMapOf<Int, List<Media>>()
        slides.forEachIndexed { i, s ->
            if (s.kind != PptLayouts.Kind.MULTI_CHART || s.charts.isEmpty()) return@forEachIndexed
            val list = s.charts.mapIndexedNotNull { ci, c ->
                if (PptChartXml.nativeOk(c)) return@mapIndexedNotNull nativeMedia("chart${i}_$ci.png", c)
                // The PNG is rendered at the cell width converted from EMU to points. A chart
                // whose PNG returns null is dropped from the list, and the entries after it move
                // up one place.
                val png = raster.chartPngNatural(c, PptMeasure.multiChartCellW(s.charts.size) / EMU_PER_PT)
                    ?: return@mapIndexedNotNull null
                val (w, h) = measure(raster, png)
                Media("chart${i}_$ci.png", "png", png, w, h)
            }
            // A page with no usable chart is left out, so chartMedia[i] is null rather than an
            // empty list.
            if (list.isNotEmpty()) out[i] = list
        }
        return out
    }

    /**
     * 按目标宽高比居中裁切，返回（字节, 是否裁过）。
     * target ≤ 0、读不出尺寸、比例已相同或裁切失败时原样返回。
     */
    private fun cropToRatio(raster: ImagePort, src: ByteArray, target: Float): Pair<ByteArray, Boolean> {
        if (target <= 0f) return src to false
        val (w, h) = raster.bounds(src)
        if (w <= 0 || h <= 0) return src to false
        val cur = w.toFloat() / h
        val (nw, nh) = when {
            // For a 1600×900 picture with a target of 1.0: nw = 900 and nh = 900, cropped from x =
            // 350, y = 0.
            cur > target -> (h * target).toInt() to h          // 太宽 → 裁左右
            cur < target -> w to (w / target).toInt()          // 太高 → 裁上下
            else -> return src to false
        }
        // Integer rounding can give back the original size; in that case the picture is returned
        // as not cropped.
        if (nw <= 0 || nh <= 0 || (nw == w && nh == h)) return src to false
        // A null result from raster.crop also returns the source marked as not cropped.
        return (raster.crop(src, (w - nw) / 2, (h - nh) / 2, nw, nh) ?: return src to false) to true
    }

    /** 图文混排页的配图，按填充区比例裁好。 */
    private fun prepareFillMedia(raster: ImagePort, slides: List<PptPaginator.Slide>): Map<Int, Media> {
        val out = mutableMapOf<Int, Media>()
        slides.forEachIndexed { i, s ->
            if (s.kind != PptLayouts.Kind.TEXT_PIC) return@forEachIndexed
            val path = s.imagePath ?: return@forEachIndexed
            val f = File(path)
            if (!f.exists()) return@forEachIndexed
            val ext0 = f.extension.lowercase()
            val rawExt = if (ext0 == "jpg") "jpeg" else ext0.ifBlank { "png" }
            val area = PptSlideWriter.fillAreaOf(s)
            // With no fill area, the ratio is 0 and cropToRatio returns the bytes unchanged.
            val fillRatio = if (area != null && area.cy > 0L) area.cx.toFloat() / area.cy else 0f
            val (bytes, cropped) = cropToRatio(raster, f.readBytes(), fillRatio)
            // 裁过的图输出为 PNG
            val ext = if (cropped) "png" else rawExt
            val (w, h) = measure(raster, bytes)
            out[i] = Media("fill$i.$ext", ext, bytes, w, h)
        }
        return out
    }

    /** 每页的单张图表或配图；配图文件不在时计入 lostPageImages，该页留白。 */
    private fun prepareMedia(assets: AssetSource, raster: ImagePort, slides: List<PptPaginator.Slide>): Map<Int, Media> {
        val map = mutableMapOf<Int, Media>()
        slides.forEachIndexed { i, s ->
            val c = s.chart
            if (c != null) {
                if (PptChartXml.nativeOk(c)) {
                    map[i] = nativeMedia("chart$i.png", c)
                    return@forEachIndexed
                }
                // 饼图、环形图和图文混排页出窄图
                val narrow = c.type == ChartSpec.Type.PIE || c.type == ChartSpec.Type.DONUT || s.kind == PptLayouts.Kind.TEXT_PIC
                // Pie charts, donut charts and text-and-picture pages use the narrower 640 width,
                // all others 830. A null PNG leaves the page without media.
                val png = raster.chartPngNatural(c, if (narrow) 640f else 830f) ?: return@forEachIndexed
                val (w, h) = measure(raster, png)
                map[i] = Media("chart$i.png", "png", png, w, h)
            } else {
                val path = s.imagePath
                if (path != null) {
                    val f = File(path)
                    if (f.exists()) {
                        val ext0 = f.extension.lowercase()
                        val rawExt = if (ext0 == "jpg") "jpeg" else ext0.ifBlank { "png" }
                        // 按版位的实际比例裁边；版位面积非正时不裁
                        val fillArea = PptSlideWriter.fillAreaOf(s)
                        // Same crop rule as the fill pictures: a missing area or non-positive
                        // height gives a ratio of 0, which means no crop.
                        val fillRatio = if (fillArea != null && fillArea.cy > 0L) fillArea.cx.toFloat() / fillArea.cy else 0f
                        val (bytes, cropped) = cropToRatio(raster, f.readBytes(), fillRatio)
                        val ext = if (cropped) "png" else rawExt
                        val (w, h) = measure(raster, bytes)
                        map[i] = Media("img$i.$ext", ext, bytes, w, h)
                        return@forEachIndexed
                    }
                    // Counted only when a path is set but the file is missing; a chart page never
                    // reaches this branch.
                    lostPageImages += 1
                    FileLogger.w(TAG, "配图文件读不到，第 ${i + 1} 页留白：$path")
                }
            }
        }
        return map
    }

    /** 标题：取 md 里第一个 # 标题，没有就取第一行非空文字（截长），都没有退「小慧的材料」。 */
    fun titleOf(markdown: String): String =
        markdown.lines().firstOrNull { it.trim().startsWith("# ") }
            ?.trim()?.removePrefix("# ")?.trim()
            ?: markdown.lines().firstOrNull { it.isNotBlank() }?.trim()?.take(40)
            ?: DEFAULT_NAME

    /**
     * Writes one UTF-8 text entry; the caller's zip stays open for the next entry.
     */
    private fun put(zip: ZipOutputStream, path: String, content: String) {
        zip.putNextEntry(ZipEntry(path))
        zip.write(content.toByteArray(Charsets.UTF_8))
        zip.closeEntry()
    }

    private fun safeName(raw: String): String {
        // Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
        // pipe, CR and LF, then trims. "Q3/Q4: plan?" becomes "Q3Q4 plan".
        val cleaned = raw.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "").trim()
        // A name that is blank after cleaning becomes DEFAULT_NAME; take counts UTF-16 chars, not
        // bytes.
        return cleaned.ifBlank { DEFAULT_NAME }.take(MAX_NAME)
    }

    /** 页面画失败时兜底页上的提示语。 */
    private const val BAD_PAGE_NOTICE = "本页排版失败，请重新生成。"

    /** 最近一次打包丢的图：读不到的配图张数，以及卡图不全而整页不配的页（1-based）。 */
    data class Lost(val pageImages: Int, val cardPages: List<Int>)

    /**
     * Replaced in each build once the card images have been checked, with 1-based page numbers in
     * ascending order.
     */
    var lastLost: Lost = Lost(0, emptyList())

    /** 最近一次打包读不到的背景图名；没有缺则为 null。 */
    var lastBackdropMiss: String? = null

    /** 最近一次打包卡图不全的页（1-based）→ 实到张数。 */
    var lastCardGot: Map<Int, Int> = emptyMap()

    /**
     * Reset at the start of each build and incremented by prepareMedia for each picture file that
     * cannot be found.
     */
    private var lostPageImages = 0

    /** 最近一次打包中画失败的一页；没有就是 null。 */
    @Volatile var lastFailure: Failure? = null
        /**
         * Only buildBlocking assigns it: null at the start and a Failure for each page that fails
         * to draw.
         */
        private set

    /** 画失败的页：页码、标题、版式名、异常类名。 */
    data class Failure(val page: Int, val title: String, val element: String, val error: String)

    /**
     * name is the entry name under ppt/media or ppt/charts. ext is blank and w and h are 0 for
     * native charts, while measured pictures have w and h of at least 1. A non-null native means
     * the chart is written as chart XML plus a workbook rather than as a picture.
     */
    private data class Media(val name: String, val ext: String, val bytes: ByteArray, val w: Int, val h: Int, val native: ChartSpec? = null)

    /** PPT 的实际结构：页数、图表数、表格数、配图数。 */
    data class Report(val pages: Int, val charts: Int, val tables: Int, val images: Int)
}
