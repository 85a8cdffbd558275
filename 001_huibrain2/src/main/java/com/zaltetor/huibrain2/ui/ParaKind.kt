package com.zaltetor.huibrain2.ui

/** 字符所属段落的种类：决定续行缩进与引用灰条（见 [DesktopTextLayout]）。 */
enum class ParaKind { NONE, BULLET, ORDERED, QUOTE }
