/*
 * Defines the slide kinds, the shared page geometry in EMU, and the XML for the single slide
 * master and its per-kind layouts. Each Kind's layoutIndex serves as both the layout file number
 * and the master's relationship id. So master, masterRels, layout and the skeleton's content types
 * must all iterate the same Kind values. Layouts carry only a name and an empty shape tree, and
 * the slide writer places every shape at absolute positions using the constants here.
 */
package com.zaltetor.huibrain2.ui

/**
 * PPT 的页型与版面框：每种页型一个版式（slideLayoutN，N = [Kind.layoutIndex]），共用一张母版。
 * 页面 16:9；正文带从 [BODY_TOP] 起、宽 [BODY_W]、高 [BODY_H]（金句条也落在正文带底部）。
 */
object PptLayouts {

    /**
     * The layoutIndex values run 1..21 in declaration order. masterRels gives the theme the id
     * values().size + 1, so the indexes must stay unique and contiguous from 1, or the theme id
     * will collide with a layout id.
     */
    enum class Kind(val layoutIndex: Int) {
        COVER(1), AGENDA(2), AGENDA_TWO_COL(3), AGENDA_TIGHT(4), SECTION(5), SUMMARY(6), BULLETS(7),
        TWO_COL(8), TEXT_PIC(9), PICTURE(10), ENDING(11), TEAM(12), MULTI_CHART(13), METRICS(14),
        PHOTO_CARDS(15), TIMELINE(16), PROCESS(17), COMPARE(18), QUADRANT(19), PYRAMID(20), ORG_CHART(21),
    }

    const val SLIDE_W = 12192000L
    const val SLIDE_H = 6858000L
    const val LEFT = 609600L
    /**
     * BODY_W works out to 12192000 − 2 × 609600 = 10972800. BODY_H works out to 6858000 − 1325880
     * − 457200 = 5074920, which leaves a 457200 strip below the body band.
     */
    const val BODY_W = SLIDE_W - LEFT * 2
    /** 页标题框。 */
    const val TITLE_TOP = 365760L
    const val TITLE_H = 731520L
    const val BODY_TOP = 1325880L
    const val BODY_H = SLIDE_H - BODY_TOP - 457200L

    private const val HEAD = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>"""
    const val NS = """xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" """ +
        """xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships" """ +
        """xmlns:p="http://schemas.openxmlformats.org/presentationml/2006/main""""
    private const val REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    /**
     * Group shape with id 1 and a zero transform. Callers add shapes by replacing its closing tag,
     * so drawn shapes start at id 2.
     */
    const val EMPTY_TREE = """<p:spTree><p:nvGrpSpPr><p:cNvPr id="1" name=""/><p:cNvGrpSpPr/><p:nvPr/></p:nvGrpSpPr>""" +
        """<p:grpSpPr><a:xfrm><a:off x="0" y="0"/><a:ext cx="0" cy="0"/><a:chOff x="0" y="0"/><a:chExt cx="0" cy="0"/></a:xfrm></p:grpSpPr></p:spTree>"""

    /**
     * Builds the first-level default run properties. sz is in hundredths of a point, so 2800 is 28
     * pt, and both font slots refer to the theme's minor font.
     */
    private fun level(sz: Int, bold: Boolean, color: String) =
        """<a:lvl1pPr><a:defRPr sz="$sz" b="${if (bold) 1 else 0}"><a:solidFill><a:srgbClr val="$color"/></a:solidFill>""" +
            """<a:latin typeface="+mn-lt"/><a:ea typeface="+mn-ea"/></a:defRPr></a:lvl1pPr>"""

    /** 母版：白底，标题用强调色，正文深灰；版式编号 1..21 对应 rId1..rId21，主题 rId22。 */
    fun master(palette: PptPalette): String = buildString {
        append(HEAD).append("<p:sldMaster $NS><p:cSld><p:bg><p:bgPr><a:solidFill><a:srgbClr val=\"FFFFFF\"/></a:solidFill>")
        append("<a:effectLst/></p:bgPr></p:bg>").append(EMPTY_TREE).append("</p:cSld>")
        append("""<p:clrMap bg1="lt1" tx1="dk1" bg2="lt2" tx2="dk2" accent1="accent1" accent2="accent2" accent3="accent3" """)
        append("""accent4="accent4" accent5="accent5" accent6="accent6" hlink="hlink" folHlink="folHlink"/><p:sldLayoutIdLst>""")
        // Each layout id is 2147483648 plus the layout index, e.g. 2147483649 for COVER, and it
        // points to the rId equal to that index.
        for (k in Kind.values()) append("""<p:sldLayoutId id="${2147483648L + k.layoutIndex}" r:id="rId${k.layoutIndex}"/>""")
        append("</p:sldLayoutIdLst><p:txStyles>")
        append("<p:titleStyle>").append(level(2800, true, palette.accent)).append("</p:titleStyle>")
        append("<p:bodyStyle>").append(level(2000, false, "333333")).append("</p:bodyStyle>")
        append("<p:otherStyle>").append(level(1800, false, "333333")).append("</p:otherStyle>")
        append("</p:txStyles></p:sldMaster>")
    }

    fun masterRels(): String = buildString {
        append(HEAD).append("""<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">""")
        for (k in Kind.values()) {
            append("""<Relationship Id="rId${k.layoutIndex}" Type="$REL/slideLayout" Target="../slideLayouts/slideLayout${k.layoutIndex}.xml"/>""")
        }
        // With 21 kinds the theme lands on rId22, right after the last layout id.
        append("""<Relationship Id="rId${Kind.values().size + 1}" Type="$REL/theme" Target="../theme/theme1.xml"/></Relationships>""")
    }

    /** 版式只带名字；每页的内容由 [PptSlideWriter] 按绝对位置画出。 */
    fun layout(kind: Kind): String =
        HEAD + """<p:sldLayout $NS preserve="1"><p:cSld name="${kind.name}">$EMPTY_TREE</p:cSld>""" +
            "<p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr></p:sldLayout>"

    fun layoutRels(): String =
        HEAD + """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">""" +
            """<Relationship Id="rId1" Type="$REL/slideMaster" Target="../slideMasters/slideMaster1.xml"/></Relationships>"""
}
