/*
 * Holds the fixed Chinese UI strings for the project screens. The four functions each fill a
 * private template with the project name. DELETE_CONFIRM, PROJECT_GONE and SHARE_TITLE use the %1
 * marker, while FOLDER_MISSING uses 某某.
 */
package com.zaltetor.huibrain2.desktopapp.ui

/** 项目相关的界面文字。 */
object ProjectTexts {
    const val LABEL_NAME = "项目名称"
    const val BTN_NEW = "新建"
    const val BTN_CANCEL = "取消"
    const val NAME_TAKEN = "已有同名项目，请换一个名字。"
    /**
     * String.replace swaps every occurrence in one pass, so deleteConfirm("A") gives 删除项目《A》？… and
     * a name that itself contains %1 is inserted as-is, not expanded again.
     */
    fun deleteConfirm(name: String) = DELETE_CONFIRM.replace("%1", name)
    const val BTN_RENAME = "重命名"
    const val BTN_DELETE = "删除"
    fun projectGone(name: String) = PROJECT_GONE.replace("%1", name)
    /**
     * Its marker differs from the other templates, so passing %1 here would leave the text
     * unchanged.
     */
    fun folderMissing(name: String) = FOLDER_MISSING.replace("某某", name)
    const val NO_PROJECT = "还没有项目，可以在左栏“项目管理”里新建，也可以直接对小慧说“开个新项目，叫某某”。"
    const val COPY_FAILED = "复制没能完成，原来的项目没有受影响。"
    const val RENAME_FAILED = "重命名没能完成，项目文件夹还是原来的名字。"
    const val DELETE_FAILED = "没能移进回收站，项目文件夹还在原处。"
    fun shareTitle(name: String) = SHARE_TITLE.replace("%1", name)

    const val COL_NAME = "名称"
    const val COL_MODIFIED = "修改日期"
    const val COL_LOCATION = "文件地址"
    const val TIME_PATTERN = "yyyy/MM/dd HH:mm"

    // 占位符：%1 换成项目名；FOLDER_MISSING 用的是“某某”。
    private const val DELETE_CONFIRM = "删除项目《%1》？文件夹会移进回收站，需要时可以从回收站找回。"
    private const val PROJECT_GONE = "项目《%1》的文件夹不在了，已回到纯聊天。"
    private const val FOLDER_MISSING = "找不到项目《某某》的文件夹，它可能被移走或删掉了。"
    private const val SHARE_TITLE = "把项目《%1》复制一份到……"
}
