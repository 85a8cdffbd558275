/*
 * Writes image bytes to files under three folders inside a "share" folder of the given files
 * directory, and finds them again later. save, savePick and saveSent all build names from the
 * current milliseconds plus one shared atomic counter, so two calls never get the same name, even
 * from different threads. Each of them logs and returns null on failure. sweep cuts the images
 * folder down to its newest entries and clearPicks empties the picks folder. Sent copies are
 * referred to by a relative "share/sent/name" string, which sentFile turns back into a file only
 * if it names a plain file directly inside that folder. Each folder getter creates its folder when
 * needed, so there is no setup step.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * 图片缓存 —— 把图片字节落盘到 `filesDir/share/` 下的子目录:
 *  - `images/`:保存的图片,文件名可按全名或去扩展名查找;
 *  - `picks/`:配图暂存;
 *  - `sent/`:发出图片的副本,对外以相对路径 `share/sent/…` 引用;
 *  - `images/` 保留最新 [KEEP_LATEST] 张,其余由 [sweep] 清掉。
 */
object ImageStore {

    private const val TAG = "ImageStore"

    /** 图片根目录(相对文件根目录)。 */
    private const val SHARE_ROOT = "share"
    private const val DIR_NAME = "images"
    private const val PICKS_DIR = "picks"   // 配图暂存子目录
    private const val SENT_DIR = "sent"     // 发出图片的副本
    /**
     * Default number of images that sweep keeps.
     */
    private const val KEEP_LATEST = 5

    /**
     * One counter for all three save methods; it is never reset, so names stay unique even when
     * the clock repeats a millisecond.
     */
    private val seq = AtomicLong(0)

    /** 图片目录(不存在则创建)。 */
    fun dir(filesDir: File): File = File(File(filesDir, SHARE_ROOT), DIR_NAME).apply { if (!exists()) mkdirs() }

    /** 落盘一张图片(PNG/JPEG 自动识别扩展名)→ 文件;失败返回 null(不让保存问题中断后续)。 */
    fun save(filesDir: File, bytes: ByteArray): File? = try {
        // The extension comes only from the first two bytes. A 3-byte array starting FF D8 gives
        // "jpeg". Input shorter than 4 bytes without that prefix, or any unrecognised data, gives
        // "png".
        val ext = when {
            bytes.size >= 4 &&
                bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() -> "png"
            bytes.size >= 2 &&
                bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "jpeg"
            else -> "png"
        }
        // 时间戳 + 自增序号唯一(同毫秒多次保存不会串)。
        val f = File(dir(filesDir), "img_${System.currentTimeMillis()}_${seq.incrementAndGet()}.$ext")
        f.outputStream().use { it.write(bytes) }
        FileLogger.d(TAG, "图片已保存：${bytes.size} 字节")
        f
    } catch (e: Exception) {
        FileLogger.e(TAG, "图片保存失败：${e.javaClass.simpleName} / ${e.message}")
        null
    }

    /** 只保留最新 [keepLatest] 张(按修改时间,再按文件名),其余删掉;出错忽略。 */
    fun sweep(filesDir: File, keepLatest: Int = KEEP_LATEST) {
        runCatching {
            val files = dir(filesDir).listFiles() ?: return@runCatching
            // Sorted newest first, with ties broken by name, so drop keeps the first keepLatest
            // entries. If keepLatest is at least the file count, nothing is deleted. A negative
            // keepLatest makes drop throw, and runCatching swallows that.
            val doomed = files.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
                .drop(keepLatest)
            if (doomed.isNotEmpty()) {
                // Only successful deletes are counted, so the logged number can be lower than the
                // number of files chosen for deletion.
                val n = doomed.count { it.delete() }
                FileLogger.d(TAG, "清理旧图 $n 张，保留最近 $keepLatest 张")
            }
        }
    }

    // ---- 配图暂存:`share/picks/` ----

    private fun picksDir(filesDir: File): File = File(File(filesDir, SHARE_ROOT), PICKS_DIR).apply { if (!exists()) mkdirs() }

    /** 按文件名(全名或去扩展名)在图片目录里找图片;名字为空或含路径分隔符时返回 null。 */
    fun find(filesDir: File, name: String): File? {
        val n = name.trim()
        // Rejecting separators keeps the lookup to direct entries of the images folder.
        if (n.isEmpty() || n.contains('/') || n.contains('\\')) return null
        // The first match in listFiles order wins. If "a.png" and "a.jpeg" both exist, either one
        // may be returned for "a".
        return dir(filesDir).listFiles()?.firstOrNull { it.isFile && (it.name == n || it.nameWithoutExtension == n) }
    }

    /** 落盘一张配图(JPEG 识别为 jpeg,否则 png)→ 文件;失败返回 null。 */
    fun savePick(filesDir: File, bytes: ByteArray): File? = try {
        // Only the JPEG prefix is checked here; all other bytes are saved with a .png name.
        val ext = if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) "jpeg" else "png"
        File(picksDir(filesDir), "pick_${System.currentTimeMillis()}_${seq.incrementAndGet()}.$ext").also { f ->
            FileOutputStream(f).use { it.write(bytes) }
        }
    } catch (e: Exception) {
        FileLogger.e(TAG, "配图落盘失败：${e.javaClass.simpleName} / ${e.message}")
        null
    }

    /** 清空配图暂存目录;出错忽略。 */
    fun clearPicks(filesDir: File) {
        runCatching {
            // Individual delete failures are ignored, so some picks may remain.
            picksDir(filesDir).listFiles()?.forEach { it.delete() }
        }
    }

    private fun sentDir(filesDir: File): File = File(File(filesDir, SHARE_ROOT), SENT_DIR).apply { if (!exists()) mkdirs() }

    /** 把发出的图片字节存到 `share/sent/`,返回相对路径(`share/sent/…`);失败返回 null。 */
    fun saveSent(filesDir: File, bytes: ByteArray): String? = try {
        // The name always ends in .jpg, whatever format the bytes are in.
        val name = "sent_${System.currentTimeMillis()}_${seq.incrementAndGet()}.jpg"
        File(sentDir(filesDir), name).outputStream().use { it.write(bytes) }
        "$SHARE_ROOT/$SENT_DIR/$name"
    } catch (e: Exception) {
        FileLogger.e(TAG, "发出的图片另存失败：${e.javaClass.simpleName}")
        null
    }

    /** 解析 `share/sent/…` 相对路径 → 磁盘文件(存在才返回,拒绝路径穿越)。 */
    fun sentFile(filesDir: File, path: String?): File? {
        val p = path?.trim().orEmpty()
        // A null path becomes empty and fails this prefix check, so null input returns null.
        if (!p.startsWith("$SHARE_ROOT/$SENT_DIR/")) return null
        val name = p.removePrefix("$SHARE_ROOT/$SENT_DIR/")
        // Names such as "../x" contain a separator and are rejected. Together with the "." and
        // ".." checks, this stops the result from leaving the sent folder.
        if (name.isEmpty() || name.contains('/') || name.contains('\\') || name == "." || name == "..") return null
        return File(File(File(filesDir, SHARE_ROOT), SENT_DIR), name).takeIf { it.isFile }
    }

    /** 删一份已另存的发出图片副本。 */
    fun deleteSent(filesDir: File, path: String?) {
        // If the path does not resolve to an existing file, nothing happens.
        sentFile(filesDir, path)?.delete()
    }

    /** 最新一张图片(按修改时间)。 */
    fun latest(filesDir: File): File? = dir(filesDir).listFiles()?.maxByOrNull { it.lastModified() }


}
