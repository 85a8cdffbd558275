package com.zaltetor.huibrain2.ui

// Small immutable value holders for slide marks, names, members, number cells and a section.
object PptPaginator {

    /**
     * Avatar defaults to empty, so three fields suffice to build a member.
     */
    data class Member(val name: String, val title: String, val intro: String,
                      val avatar: String = "")
    data class NumberCell(val value: String, val label: String)
    data class ImageMark(val name: String, val prompt: String, val size: String)
    data class MarkName(val cn: String, val en: String, val pageLevel: Boolean)

    data class FillMark(val page: Int, val title: String, val name: String)

    /**
     * Private to PptPaginator; fillMarks, script and pageType may be omitted, defaulting to empty
     * or null.
     */
    private data class Section(val title: String, val bullets: List<Bullet>, val punchline: String,
                       val tables: List<MarkdownTableParser.Block.Table>,
                       val chartMarks: List<String>,
                       val imageMarks: List<String>,
                       val numbers: List<NumberCell>,
                       val fillMarks: List<FillMark> = emptyList(),
                       val script: String = "",
                       val pageType: String? = null)

}
