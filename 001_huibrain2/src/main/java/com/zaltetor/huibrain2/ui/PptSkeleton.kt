/*
 * Generates the package-level parts of the pptx: the content-types table, the root relationship,
 * presentation.xml with its relationships, and the theme. presentation and presentationRels derive
 * the same relationship ids from n and hasNotes, so both must get the same arguments. contentTypes
 * must list exactly the slides, notes pages and charts that are written. Slides 1..n map to
 * rId2..rId(n+1); with n = 10 and notes, the notes master is rId12 and the theme rId13.
 */
package com.zaltetor.huibrain2.ui

/**
 * pptx 包的骨架部件：内容类型、根关系、presentation 及其关系、主题。
 * presentation 的关系：rId1 母版，rId2..n+1 各页，有备注时 rId n+2 备注母版，最后一个是主题。
 */
object PptSkeleton {

    private const val HEAD = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>"""
    private const val REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    private const val PML = "application/vnd.openxmlformats-officedocument.presentationml"

    /**
     * exts are the media file extensions in use. They are lower-cased and sorted, and xml, rels
     * and xlsx are dropped so those keep their dedicated defaults. Each remaining extension
     * becomes image/<ext>, e.g. PNG becomes image/png.
     */
    fun contentTypes(n: Int, exts: Set<String>, notesNos: List<Int>, chartNames: List<String>): String = buildString {
        append(HEAD).append("""<Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types">""")
        append("""<Default Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/>""")
        append("""<Default Extension="xml" ContentType="application/xml"/>""")
        for (e in exts.map { it.lowercase() }.filter { it != "xml" && it != "rels" && it != "xlsx" }.sorted()) {
            append("""<Default Extension="$e" ContentType="image/$e"/>""")
        }
        // Embedded chart workbooks need the xlsx default, so it is written only when at least one
        // chart exists.
        if (chartNames.isNotEmpty()) {
            append("""<Default Extension="xlsx" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"/>""")
        }
        fun over(part: String, type: String) = append("""<Override PartName="$part" ContentType="$type"/>""")
        over("/ppt/presentation.xml", "$PML.presentation.main+xml")
        for (i in 1..n) over("/ppt/slides/slide$i.xml", "$PML.slide+xml")
        over("/ppt/slideMasters/slideMaster1.xml", "$PML.slideMaster+xml")
        // One override per Kind, matching the layout files that PptLayouts produces.
        for (k in PptLayouts.Kind.values()) over("/ppt/slideLayouts/slideLayout${k.layoutIndex}.xml", "$PML.slideLayout+xml")
        over("/ppt/theme/theme1.xml", "application/vnd.openxmlformats-officedocument.theme+xml")
        // theme2 and the notes master are declared only when at least one slide has notes.
        // notesNos gives the numbers of those slides.
        if (notesNos.isNotEmpty()) {
            over("/ppt/theme/theme2.xml", "application/vnd.openxmlformats-officedocument.theme+xml")
            over("/ppt/notesMasters/notesMaster1.xml", "$PML.notesMaster+xml")
            for (no in notesNos) over("/ppt/notesSlides/notesSlide$no.xml", "$PML.notesSlide+xml")
        }
        for (c in chartNames) over("/ppt/charts/$c", "application/vnd.openxmlformats-officedocument.drawingml.chart+xml")
        append("</Types>")
    }

    fun rootRels(): String = HEAD +
        """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">""" +
        """<Relationship Id="rId1" Type="$REL/officeDocument" Target="ppt/presentation.xml"/></Relationships>"""

    fun presentation(n: Int, hasNotes: Boolean): String = buildString {
        append(HEAD).append("<p:presentation ${PptLayouts.NS} saveSubsetFonts=\"1\">")
        append("""<p:sldMasterIdLst><p:sldMasterId id="2147483648" r:id="rId1"/></p:sldMasterIdLst>""")
        if (hasNotes) append("""<p:notesMasterIdLst><p:notesMasterId r:id="rId${n + 2}"/></p:notesMasterIdLst>""")
        append("<p:sldIdLst>")
        // Slide ids start at 256 for the first slide and rise by one per slide.
        for (i in 1..n) append("""<p:sldId id="${255 + i}" r:id="rId${i + 1}"/>""")
        append("</p:sldIdLst>")
        append("""<p:sldSz cx="${PptLayouts.SLIDE_W}" cy="${PptLayouts.SLIDE_H}"/><p:notesSz cx="6858000" cy="9144000"/>""")
        append("</p:presentation>")
    }

    fun presentationRels(n: Int, hasNotes: Boolean): String = buildString {
        append(HEAD).append("""<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">""")
        append("""<Relationship Id="rId1" Type="$REL/slideMaster" Target="slideMasters/slideMaster1.xml"/>""")
        for (i in 1..n) append("""<Relationship Id="rId${i + 1}" Type="$REL/slide" Target="slides/slide$i.xml"/>""")
        if (hasNotes) append("""<Relationship Id="rId${n + 2}" Type="$REL/notesMaster" Target="notesMasters/notesMaster1.xml"/>""")
        // The theme takes the id after the last slide, or after the notes master when one exists.
        append("""<Relationship Id="rId${if (hasNotes) n + 3 else n + 2}" Type="$REL/theme" Target="theme/theme1.xml"/>""")
        append("</Relationships>")
    }

    /** 主题：配色取自 [palette]（accent1 = 强调色），字体微软雅黑。 */
    fun theme(palette: PptPalette): String = buildString {
        // themeAccents fills accent1 onward in order, and folHlink reads index 3, so the palette
        // needs at least four accents.
        val acc = palette.themeAccents
        fun c(name: String, hex: String) = "<a:$name><a:srgbClr val=\"$hex\"/></a:$name>"
        append(HEAD).append("""<a:theme xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" name="${OoxmlPackage.esc(palette.name)}">""")
        append("""<a:themeElements><a:clrScheme name="${OoxmlPackage.esc(palette.name)}">""")
        // dk2 is the accent mixed toward black by 0.55 via PptPalette.mix.
        append(c("dk1", "222222")).append(c("lt1", "FFFFFF")).append(c("dk2", PptPalette.mix(palette.accent, "000000", 0.55)))
        append(c("lt2", palette.soft))
        acc.forEachIndexed { i, hex -> append(c("accent${i + 1}", hex)) }
        append(c("hlink", palette.accent)).append(c("folHlink", acc[3])).append("</a:clrScheme>")
        val font = """<a:latin typeface="Microsoft YaHei"/><a:ea typeface="微软雅黑"/><a:cs typeface=""/>"""
        append("""<a:fontScheme name="小慧"><a:majorFont>$font</a:majorFont><a:minorFont>$font</a:minorFont></a:fontScheme>""")
        val solid = """<a:solidFill><a:schemeClr val="phClr"/></a:solidFill>"""
        // The format scheme is minimal: three identical solid fills bound to the placeholder
        // colour, three line widths, and three empty effect styles.
        append("""<a:fmtScheme name="小慧"><a:fillStyleLst>""").append(solid.repeat(3)).append("</a:fillStyleLst><a:lnStyleLst>")
        for (w in listOf(6350, 12700, 19050)) append("""<a:ln w="$w"><a:solidFill><a:schemeClr val="phClr"/></a:solidFill></a:ln>""")
        append("</a:lnStyleLst><a:effectStyleLst>").append("<a:effectStyle><a:effectLst/></a:effectStyle>".repeat(3))
        append("</a:effectStyleLst><a:bgFillStyleLst>").append(solid.repeat(3)).append("</a:bgFillStyleLst></a:fmtScheme>")
        append("</a:themeElements></a:theme>")
    }
}
