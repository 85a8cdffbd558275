package com.zaltetor.huibrain2.ui

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Office Open XML 包（xlsx / docx / pptx）共用的小工具：落地文件名、写 zip 条目、XML 转义。 */
object OoxmlPackage {

    private const val MAX_NAME = 40

    /** 导出目录下的文件：第 1 版 `stem.ext`，之后 `stem_v2.ext`、`stem_v3.ext`…；目录不在就建。 */
    fun versionedFile(dir: File, stem: String, ext: String, version: Int): File {
        dir.mkdirs()
        return File(dir, if (version <= 1) "$stem.$ext" else "${stem}_v$version.$ext")
    }

    /** 写一个 UTF-8 文本条目。 */
    fun put(zip: ZipOutputStream, path: String, content: String) {
        zip.putNextEntry(ZipEntry(path))
        zip.write(content.toByteArray(Charsets.UTF_8))
        zip.closeEntry()
    }

    /** 去掉文件名里不允许的字符与换行；空了用 [default]，再截到 40 字。 */
    fun safeFileName(raw: String, default: String): String =
        raw.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "").trim().ifBlank { default }.take(MAX_NAME)

    /** XML 文本与属性转义；XML 1.0 不许的控制字符去掉。 */
    fun esc(s: String): String = buildString(s.length) {
        for (ch in s) when (ch) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            '\t', '\n', '\r' -> append(ch)
            else -> if (ch >= ' ') append(ch)
        }
    }
}
