/*
 * Builds the upload footer text in a phone and a desktop version by joining the same lead-in and
 * limits text around a platform-specific hint for where the feeding entry is.
 */
package com.zaltetor.huibrain2.ui

// ============================================================
//                    投 喂 / 上 传 文 档
// ============================================================

object AttachTexts {

    const val LABEL_IMAGE = "图片"
    const val LABEL_PDF = "PDF"
    const val LABEL_TEXT = "文档"

    private const val FOOTER_LEAD = "您好！这里上传的文档只是为您与小慧的更好交流提供必要辅助，" +
        "如是给小慧投喂专业内容请通过专门的知识投喂入口进行投喂，那样更高效更便捷，"
    private const val FOOTER_WAY_PHONE = "投喂入口点击聊天界面右上角三条短线标按钮进去就能看到。"
    private const val FOOTER_WAY_DESKTOP = "投喂入口在聊天界面左上角的设置栏里就能看到。"
    /**
     * The limit of 30 images or 30 PDF pages exists here only as text; nothing in these constants
     * enforces it.
     */
    private const val FOOTER_LIMITS = "另外，这里上传文档的限制为：图片每次最多30张，PDF则按所含页数算，也是最多30张，以上请知悉！"

    /** 手机端上传文档的说明，一眼说清用途与投喂入口位置 */
    const val FOOTER_NOTE_CHAT = FOOTER_LEAD + FOOTER_WAY_PHONE + FOOTER_LIMITS

    /** 桌面端上传文档的说明（投喂入口在设置栏，不是手机上的三条短线标） */
    const val FOOTER_NOTE_CHAT_DESKTOP = FOOTER_LEAD + FOOTER_WAY_DESKTOP + FOOTER_LIMITS
}
