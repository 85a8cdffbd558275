/*
 * Builds the speaker-notes parts: paragraph assembly, the notes master, each notes page and its
 * relationships. compose decides whether a slide gets notes at all; for example, "a\n\n  b " with
 * usedPhoto true gives ["a", "b", PHOTO_NOTE], and an empty result means no notes part. The notes
 * master and the notes pages share the same two placeholders at identical positions: a slide
 * thumbnail and a body text box. Their shape ids are 2 and 3, because id 1 is the group shape of
 * the empty tree.
 */
package com.zaltetor.huibrain2.ui

/** 演讲者备注：讲稿分段，外加本页素材的说明；备注母版与每页备注的部件。 */
object PptNotes {

    private const val HEAD = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>"""
    private const val REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    private const val PHOTO_NOTE = "本页图片取自素材库，仅作示意，正式使用前请换成自己的图片或确认授权。"
    private const val AVATAR_NOTE = "本页头像为示意头像，不是成员本人照片，正式使用前请换成本人照片。"
    private const val ENDING_NOTE = "结尾页图标取自图标库，可按需替换。"

    /** 备注段落：讲稿按换行分段，再按三个开关补说明；都没有就返回空表（这页不建备注）。 */
    fun compose(notes: String, usedPhoto: Boolean, teamAvatars: Boolean, ending: Boolean): List<String> =
        notes.lines().map { it.trim() }.filter { it.isNotEmpty() } +
            listOfNotNull(PHOTO_NOTE.takeIf { usedPhoto }, AVATAR_NOTE.takeIf { teamAvatars }, ENDING_NOTE.takeIf { ending })

    /**
     * Writes one placeholder shape. idx is emitted only when it is non-null. A null body leaves
     * out the text body entirely, which is what the slide-image placeholder uses.
     */
    private fun ph(id: Int, name: String, type: String, idx: Int?, x: Long, y: Long, cx: Long, cy: Long, body: String?) = buildString {
        append("""<p:sp><p:nvSpPr><p:cNvPr id="$id" name="$name"/><p:cNvSpPr><a:spLocks noGrp="1"/></p:cNvSpPr>""")
        append("""<p:nvPr><p:ph type="$type"${idx?.let { " idx=\"$it\"" } ?: ""}/></p:nvPr></p:nvSpPr>""")
        append("""<p:spPr><a:xfrm><a:off x="$x" y="$y"/><a:ext cx="$cx" cy="$cy"/></a:xfrm><a:prstGeom prst="rect"><a:avLst/></a:prstGeom></p:spPr>""")
        if (body != null) append("<p:txBody><a:bodyPr/><a:lstStyle/>").append(body).append("</p:txBody>")
        append("</p:sp>")
    }

    /**
     * Splices the shapes in before the closing tag of the empty tree, so the group shape stays
     * first.
     */
    private fun tree(shapes: String) = PptLayouts.EMPTY_TREE.replace("</p:spTree>", "$shapes</p:spTree>")

    fun master(): String = HEAD + "<p:notesMaster ${PptLayouts.NS}><p:cSld>" +
        tree(ph(2, "Slide Image", "sldImg", null, 381000, 685800, 6096000, 3429000, null) +
            ph(3, "Notes", "body", 1, 685800, 4343400, 5486400, 4114800, "<a:p><a:endParaRPr lang=\"zh-CN\"/></a:p>")) +
        "</p:cSld>" +
        """<p:clrMap bg1="lt1" tx1="dk1" bg2="lt2" tx2="dk2" accent1="accent1" accent2="accent2" accent3="accent3" """ +
        """accent4="accent4" accent5="accent5" accent6="accent6" hlink="hlink" folHlink="folHlink"/></p:notesMaster>"""

    /**
     * The notes master points to theme2, and the skeleton's content types declare theme2 only when
     * some slide has notes.
     */
    fun masterRels(): String = HEAD +
        """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">""" +
        """<Relationship Id="rId1" Type="$REL/theme" Target="../theme/theme2.xml"/></Relationships>"""

    /**
     * Each paragraph becomes one escaped 12-pt run. An empty list yields a body with no
     * paragraphs.
     */
    fun slide(paras: List<String>): String {
        val body = paras.joinToString("") {
            """<a:p><a:r><a:rPr lang="zh-CN" sz="1200"/><a:t>${OoxmlPackage.esc(it)}</a:t></a:r></a:p>"""
        }
        return HEAD + "<p:notes ${PptLayouts.NS}><p:cSld>" +
            tree(ph(2, "Slide Image", "sldImg", null, 381000, 685800, 6096000, 3429000, null) +
                ph(3, "Notes", "body", 1, 685800, 4343400, 5486400, 4114800, body)) +
            "</p:cSld><p:clrMapOvr><a:masterClrMapping/></p:clrMapOvr></p:notes>"
    }

    /**
     * no is the slide number. rId2 links the notes page back to slideN.xml, the reverse of the
     * notesSlide relation that the slide writes last in its own rels.
     */
    fun slideRels(no: Int): String = HEAD +
        """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">""" +
        """<Relationship Id="rId1" Type="$REL/notesMaster" Target="../notesMasters/notesMaster1.xml"/>""" +
        """<Relationship Id="rId2" Type="$REL/slide" Target="../slides/slide$no.xml"/></Relationships>"""
}
