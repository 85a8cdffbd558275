package com.zaltetor.huibrain2.ui

object PptPaginator {

    /**
     * sub defaults to false and support to an empty string. Each image, icon or avatar name is
     * null when absent.
     */
    data class Bullet(
        val text: String,
        val sub: Boolean = false,
        /** 卡片配图文件名。 */
        val cardImage: String? = null,
        /** 子图语义提示。 */
        val imgHint: String? = null,
        /** 内嵌图标文件名。 */
        val iconName: String? = null,
        /** 内嵌头像文件名。 */
        val avatarName: String? = null,
        val support: String = "",
    )

    /** 某页某张卡片需要配图：页序号、卡片序号、标题与补充说明。 */
    data class CardImageNeed(
        val slideIndex: Int,
        val cardIndex: Int,
        val title: String,
        val support: String,
    )

    /** 一条维度。 */
    data class Dimension(
        val name: String,
        val bullets: List<Bullet>,
        /** 卡片形状编号，默认 0。 */
        val shape: Int = 0,
        /** 可选图标名。 */
        val iconName: String? = null,
    )

    /**
     * Only code inside this object can build a Doc. coverImage has no default, so callers must
     * pass it, even as null.
     */
    private data class Doc(val title: String, val intro: List<Bullet>, val introPunch: String,
                           val sections: List<Section>,
                           val coverImage: String?,
                           /** 模板全局背景图。 */
                           val backgroundImage: String? = null,
                           /** 封面讲稿 / 目录页讲稿 / 邀请语。 */
                           val coverScript: String = "",
                           val introScript: String = "",
                           val invite: String = "")

}
