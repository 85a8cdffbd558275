/*
 * Wraps native AWT and Swing dialogs plus desktop integration for picking, saving, opening and
 * copying files, and classifies files by lowercase extension. kindOf and mimeOf both go through
 * extOf, so a name without a dot yields an empty extension and lands in DOCUMENT with no MIME
 * type. Failures in open and copyTo are logged with only the exception class name and reported as
 * false.
 */
package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.ui.SizeText
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import javax.swing.JFileChooser
import javax.swing.UIManager

/** 桌面端文件选择/打开工具（原生对话框）。 */
object DesktopFiles {

    private const val TAG = "DesktopFiles"

    val IMAGE_EXTS = listOf("jpg", "jpeg", "png", "webp", "bmp", "gif")
    val PDF_EXTS = listOf("pdf")
    val DOC_EXTS = listOf(
        "txt", "md", "markdown", "csv", "tsv", "json", "xml", "html", "htm",
        "log", "yaml", "yml", "ini", "conf", "sql", "docx", "xlsx",
    )
    /** 文档里按纯文本处理的扩展名（不含 docx/xlsx）。 */
    private val TEXT_EXTS = DOC_EXTS - listOf("docx", "xlsx")

    enum class Kind { IMAGE, PDF, DOCUMENT }

    fun extOf(f: File): String = f.name.substringAfterLast('.', "").lowercase()

    /**
     * Anything that is not an image or PDF is treated as a document, including unknown extensions;
     * for example "a.ZIP" gives DOCUMENT.
     */
    fun kindOf(f: File): Kind = when (extOf(f)) {
        in IMAGE_EXTS -> Kind.IMAGE
        in PDF_EXTS -> Kind.PDF
        else -> Kind.DOCUMENT
    }

    /**
     * Only plain-text document types get a MIME type, so docx, xlsx, images and PDFs all return
     * null.
     */
    fun mimeOf(f: File): String? = if (extOf(f) in TEXT_EXTS) "text/plain" else null

    /** 系统文件选择框（可多选）。只返回存在的文件。 */
    fun pick(title: String, exts: List<String>): List<File> {
        // The cast selects the Frame-owner constructor, so the dialog has no parent window.
        val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
        d.isMultipleMode = true
        // 文件名框给出 "*.ext" 形式（; 分隔）的过滤提示，filenameFilter 再按扩展名过滤。
        d.file = exts.joinToString(";") { "*.$it" }
        d.filenameFilter = FilenameFilter { _, name ->
            name.substringAfterLast('.', "").lowercase() in exts
        }
        // FileDialog is modal, so this call blocks until the user closes it, and files is read
        // only afterwards.
        d.isVisible = true
        // A cancelled dialog gives an empty array, which makes the result an empty list.
        return d.files.filter { it.isFile }
    }

    /** 系统保存框，返回选中的完整保存路径（取消返回 null）。 */
    fun saveAs(suggested: String): File? {
        val d = FileDialog(null as Frame?, suggested, FileDialog.SAVE)
        d.file = suggested
        d.isVisible = true
        val name = d.file ?: return null
        val dir = d.directory ?: return null
        return File(dir, name)
    }

    /** 系统文件夹选择框（Swing JFileChooser，仅允许选目录），返回选中的目录（取消返回 null）。 */
    fun pickFolder(title: String, approve: String): File? {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        } catch (e: Throwable) {
            // 退回默认外观，不影响功能
        }
        val c = JFileChooser()
        c.dialogTitle = title
        c.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        c.isAcceptAllFileFilterUsed = false
        c.approveButtonText = approve
        // Cancel and error both return null.
        return if (c.showDialog(null, approve) == JFileChooser.APPROVE_OPTION) c.selectedFile else null
    }

    /** 用系统默认应用打开（成果物）。文件不存在或平台不支持返回 false。 */
    fun open(f: File): Boolean = try {
        if (f.exists() && Desktop.isDesktopSupported()) {
            Desktop.getDesktop().open(f)
            true
        } else {
            false
        }
    } catch (e: Exception) {
        FileLogger.w(TAG, "打开文件失败：${e.javaClass.simpleName}")
        false
    }

    /** 把 [src] 复制到 [dst]。目标父目录不存在则创建。成功返回 true。 */
    fun copyTo(src: File, dst: File): Boolean = try {
        dst.parentFile?.mkdirs()
        // An existing target is replaced, while a missing source or an I/O error lands in the
        // catch and returns false.
        src.copyTo(dst, overwrite = true)
        true
    } catch (e: Exception) {
        FileLogger.w(TAG, "保存文件失败：${e.javaClass.simpleName}")
        false
    }

    /** [dir] 下不重名的文件名：name 已存在则依次试 "base (2).ext" / "base (3).ext" … */
    fun freeName(dir: File, name: String): File {
        var f = File(dir, name)
        if (!f.exists()) return f
        // For example "report.pdf" gives base "report" and ext ".pdf", so the loop tries "report
        // (2).pdf", then "report (3).pdf"; a name without a dot keeps the whole name as base and
        // gets no extension.
        val base = name.substringBeforeLast('.', name)
        val ext = if (name.contains('.')) "." + name.substringAfterLast('.') else ""
        var n = 2
        while (f.exists()) {
            f = File(dir, "$base ($n)$ext")
            n++
        }
        return f
    }

    /** 字节数可读化。 */
    fun sizeLabel(bytes: Long): String = SizeText.of(bytes)
}
