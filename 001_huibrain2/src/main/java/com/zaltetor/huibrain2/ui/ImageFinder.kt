/*
 * Resolves an image name to a local file path by trying sources in order: the photo library via
 * PptPhotos, then generated images in filesDir, then optional project images. A library hit never
 * falls through, so a failed save gives SaveFailed rather than Missing. missText adds the
 * project-folder hint only when inProject is true.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.AssetSource
import java.io.File

/**
 * 把文件名解析到本地文件。
 * 查找次序：① 配图库 ② 生成图片目录 ③ 项目文件夹里连子文件夹的同名图。全查不到 → Missing。
 */
class ImageFinder(
    private val assets: AssetSource,
    private val filesDir: File,
    private val projectImages: ToolDesk.ProjectImages?,
) {

    sealed interface Result {
        /**
         * fromLibrary is true only on the picker path.
         */
        data class Ok(val path: String, val fromLibrary: Boolean) : Result
        data object Missing : Result
        data object SaveFailed : Result
    }

    /** 按文件名找图。[PptPhotos.has] 真则只走配图库 picker。 */
    fun find(name: String): Result {
        // ① 配图库 —— 有图就走 picker
        if (PptPhotos.has(assets, name)) {
            val pick = PptPhotos.pick(assets, name) ?: return Result.Missing   // picker 拒绝 → 不再往下找
            val file = ImageStore.savePick(filesDir, pick.bytes) ?: return Result.SaveFailed
            return Result.Ok(file.absolutePath, fromLibrary = true)
        }
        // ② 应用内生成的图
        ImageStore.find(filesDir, name)?.let { return Result.Ok(it.absolutePath, fromLibrary = false) }
        // ③ 项目文件夹里连子文件夹的图
        projectImages?.find(name)?.let { return Result.Ok(it.absolutePath, fromLibrary = false) }
        // Also reached when projectImages is null.
        return Result.Missing
    }

    /** Missing 时给模型的自救提示。 */
    fun missText(name: String): String =
        "没找到叫「【名称】」的图。配图库里的照清单原样写，你画的图照画好时告诉你的名字写。"
            .replace("【名称】", name) +
            (if (projectImages?.inProject() == true) "用户放在项目文件夹里的图，照文件清单原样写，在子文件夹里的连子文件夹一起写。" else "")
}
