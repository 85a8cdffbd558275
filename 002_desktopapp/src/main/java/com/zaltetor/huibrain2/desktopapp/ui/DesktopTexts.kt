/*
 * Holds the desktop app's user-facing strings as compile-time constants, grouped by purpose; only
 * the partial-save message is built at run time.
 */
package com.zaltetor.huibrain2.desktopapp.ui

/**
 * 桌面版收在这里的字面量。
 */
internal object DesktopTexts {

    // ─────── 保存 / 打开失败 ───────
    const val SAVE_FAILED = "对不起！这份文件没能保存成功，请稍后再试。"
    const val OPEN_FAILED = "对不起！这份文件没能打开，请确认电脑上装有能打开它的程序。"

    // N 换成实际没存成的份数。
    private const val SAVE_SOME_FAILED = "对不起！有 N 份文件没能保存成功，请稍后再试。"
    /**
     * Replaces the template's single N with the count, so n = 3 gives 有 3 份文件.
     */
    fun saveSomeFailed(n: Int): String = SAVE_SOME_FAILED.replace("N", n.toString())

    // ─────── 保存全部文件 ───────
    const val FILES_TITLE = "全部文件"
    const val PICK_SAVE_ALL_TITLE = "选一个文件夹，把全部文件存进去"
    const val PICK_SAVE_HERE = "存到这里"

    // ─────── 抽屉 ───────
    const val ENTRY_MIGRATE = "数据迁移"

    const val PROJECT_PICK = "选择项目"
    const val PROJECT_MANAGE = "项目管理"

    // ─────── 版本号 ───────
    const val VERSION_NAME = "1.1"
    /**
     * Built at compile time from VERSION_NAME, giving huibrain v1.1.
     */
    const val VERSION_LINE = "huibrain v$VERSION_NAME"
}
