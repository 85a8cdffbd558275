/*
 * Keeps each project as a plain subfolder of the home directory and lists them newest first, by
 * the latest change to any user file inside. It also creates, copies, renames, shares and deletes
 * them, and remembers the last one used in a text file under stateDir. Create and rename clean
 * names with folderName, then check collisions case-insensitively through taken, so callers get
 * NameTaken rather than Failed. Deletion goes through the injectable trash function, which
 * defaults to the desktop trash or a freedesktop Trash folder.
 */
package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.core.log.FileLogger
import java.awt.Desktop
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import javax.swing.filechooser.FileSystemView

/**
 * 项目库 = 一个普通文件夹：`<家目录>/<项目名>/`，每个项目就是家目录下的一个子文件夹。
 * 家目录默认是文档下的「小慧项目」。
 */
class ProjectStore(
    private val stateDir: File,
    val home: File = defaultParent(),
    private val trash: (File) -> Boolean = ::moveToTrash,
) {
    /**
     * Holds only the last project's folder name, which lastOrLatest reads back.
     */
    private val lastFile = File(stateDir, LAST_FILE)

    /** 列项目（名字 + 在硬盘上的文件夹路径）。按「项目文件夹里最近一次动过」新的在前；
     *  没用户文件的项目退到文件夹本身的修改时间。 */
    fun list(): List<Project> = folders().sortedByDescending { modifiedAt(it) }

    /** 家目录下所有项目（不排序）。 */
    fun folders(): List<Project> = (home.listFiles() ?: emptyArray())
        .filter { it.isDirectory && !it.isHidden && !it.name.startsWith(".") }
        .map(::Project)

    /** 这个文件夹名是不是已被占用（比较不分大小写）。 */
    private fun taken(folder: String): Boolean =
        (home.listFiles() ?: emptyArray()).any { it.name.equals(folder, ignoreCase = true) }

    /** 新建项目：叫这个名字。名字已被占 != 一般故障——调用方据此提示「改个名」而不是「失败」。 */
    fun create(name: String): Outcome {
        // The cleaned name is what touches disk; for example " a/b. " becomes "a_b".
        val folder = folderName(name)
        if (name.isBlank()) return Outcome.Failed // 空名直接算失败
        // taken checks every entry in home, files included, and ignores case, so "Demo" is refused
        // when "demo" exists.
        if (taken(folder)) return Outcome.NameTaken
        return try {
            val dir = File(home, folder)
            // If the folder appeared in the meantime or cannot be made, this reports Failed, not
            // NameTaken.
            if (!dir.mkdirs()) return Outcome.Failed
            Outcome.Done(Project(dir))
        } catch (e: Exception) {
            FileLogger.e(TAG, "新建项目没成：${e.javaClass.simpleName}"); Outcome.Failed
        }
    }

    /** 复制项目：某项目文件夹一份全量副本，起一个新名。 */
    fun copy(p: Project): Outcome {
        return try {
            // The first candidate has no number, and k starts at 2, so the order is "A（副本）",
            // "A（副本）2", "A（副本）3".
            var n = p.name + COPY_SUFFIX; var k = 2
            while (taken(n)) n = p.name + COPY_SUFFIX + (k++)   // 撞名就往后顶号，不同名就一次直通
            val dir = File(home, n)
            // On a partial failure copyWhole removes the half copy and rethrows into the catch
            // below.
            copyWhole(p.dir, dir)
            Outcome.Done(Project(dir))
        } catch (e: Exception) {
            FileLogger.e(TAG, "复制项目没成：${e.javaClass.simpleName}"); Outcome.Failed
        }
    }

    /** 重命名项目：用 Files.move 挪整个项目文件夹。 */
    fun rename(p: Project, newName: String): Outcome {
        val folder = folderName(newName)
        if (newName.isBlank()) return Outcome.Failed
        // The exact comparison uses the cleaned name, so renaming project "a_b" to "a/b" counts as
        // unchanged.
        if (folder == p.name) return Outcome.Done(p)             // 名字没变——当作成了
        // A change of case only skips taken, which would otherwise match the project's own folder.
        if (!folder.equals(p.name, ignoreCase = true) && taken(folder)) return Outcome.NameTaken
        return try {
            val dir = File(home, folder)
            // 目标名与原名只是大小写不同时，不分大小写的文件系统会把目标当作已存在，
            // 所以先挪到不冲突的临时名再挪回。
            if (folder.equals(p.name, ignoreCase = true)) {
                val via = File(home, "${p.name}.改名中${System.nanoTime()}")   // 纳秒号：临时名不易撞
                Files.move(p.dir.toPath(), via.toPath())
                Files.move(via.toPath(), dir.toPath())
            } else {
                // Files.move without options throws if the target already exists, so a name
                // grabbed meanwhile ends as Failed.
                Files.move(p.dir.toPath(), dir.toPath())
            }
            Outcome.Done(Project(dir))
        } catch (e: Exception) {
            FileLogger.e(TAG, "重命名项目没成：${e.javaClass.simpleName}"); Outcome.Failed
        }
    }

    /** 分享项目：拷贝整个项目文件夹到别处。不拷到原地——那是新建的不同名复制，那件叫 copy。 */
    fun shareTo(p: Project, target: File): Boolean = try {
        // The folder keeps its name at the target, and false covers both an existing folder and an
        // error.
        val dir = File(target, p.name)
        if (dir.exists()) false          // 那边已有同名：不覆盖
        else { copyWhole(p.dir, dir); true }
    } catch (e: Exception) {
        FileLogger.e(TAG, "分享项目没成：${e.javaClass.simpleName}"); false
    }

    /** 删除整个项目文件夹（项目就是文件夹，整夹回收）。走 [trash]，默认是系统回收站；
     *  文件夹已不在就算删成了，回收不了或调用抛了就返回 false。 */
    fun delete(p: Project): Boolean = try {
        // A folder that is already gone counts as deleted.
        if (!p.dir.exists()) true else trash(p.dir)
    } catch (e: Exception) {
        FileLogger.e(TAG, "删除项目没成：${e.javaClass.simpleName}"); false
    }

    /** 记「上一次用的是哪个项目」——重启后接着用。 */
    fun rememberLast(p: Project) {
        // 写不下只记日志，不打断调用方
        runCatching { stateDir.mkdirs(); lastFile.writeText(p.name) }
            .onFailure { FileLogger.w(TAG, "记不下上一次用过的项目：${it.javaClass.simpleName}") }
    }

    /** 上一次用过的项目；找不到（或从没用过）就退到最近改动的项目——都没有才是 null。 */
    fun lastOrLatest(): Project? {
        // A missing, unreadable or blank file gives null, which falls through to the most recently
        // modified project.
        val last = runCatching { lastFile.readText().trim() }.getOrNull()?.ifEmpty { null }
        val all = folders()   // 只列一遍盘，两种查找共用
        return all.firstOrNull { it.name == last } ?: all.maxByOrNull(::modifiedAt)
    }

    /**
     * copyRecursively runs without overwrite, so it throws if any target file already exists.
     */
    private fun copyWhole(from: File, to: File) {
        try { from.copyRecursively(to) }
        catch (e: Exception) { to.deleteRecursively(); throw e }   // 拷到一半就清掉半截副本
    }                                                              // （调用方只在目标「本来不存在」时才调，删了就是删自己建的）

    /**
     * copy never yields NameTaken because it picks a free name itself.
     */
    sealed interface Outcome {
        data class Done(val project: Project) : Outcome
        data object NameTaken : Outcome
        data object Failed : Outcome
    }

    companion object {
        private const val TAG = "ProjectStore"
        const val MARKER = ".huibrain_project"   // 项目标记文件名（算修改时间时不计）
        const val DEFAULT_FOLDER = "小慧项目"
        const val COPY_SUFFIX = "（副本）"   // 复制项目默认后缀
        const val LAST_FILE = "last_project.txt"

        /** 回收站：平台支持才移入；JDK 没有回收站的系统（Linux）放进 freedesktop 回收站。 */
        fun moveToTrash(f: File): Boolean =
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
                // This returns the platform's own success flag.
                Desktop.getDesktop().moveToTrash(f)
            } else {
                freedesktopTrash(f)
            }

        // ~/.local/share/Trash: the folder goes to files/, a .trashinfo beside it in info/ says where it was.
        private fun freedesktopTrash(f: File): Boolean {
            // The trash root is Trash under XDG_DATA_HOME, or under ~/.local/share when that
            // variable is unset.
            val trash = File(System.getenv("XDG_DATA_HOME") ?: (System.getProperty("user.home") + "/.local/share"), "Trash")
            val dest = DesktopFiles.freeName(File(trash, "files").apply { mkdirs() }, f.name)
            File(trash, "info").mkdirs()
            // The info file is named after the destination name so the two pair up, and the date
            // is local time to whole seconds.
            File(trash, "info/${dest.name}.trashinfo")
                .writeText("[Trash Info]\nPath=${f.absolutePath}\nDeletionDate=${LocalDateTime.now().withNano(0)}\n")
            // If the move throws, delete catches it and returns false.
            Files.move(f.toPath(), dest.toPath())
            return true
        }

        /**
         * The default home is a named folder inside the platform's default directory from
         * FileSystemView.
         */
        fun defaultParent(): File =
            File(FileSystemView.getFileSystemView().defaultDirectory, DEFAULT_FOLDER)

        /** 名字里的非法字符换成 _（Windows 禁 \ / : * ? " < > |；中文本身合法）。 */
        fun folderName(name: String): String =
            name.trim().replace(Regex("""[\\/:*?"<>|]"""), "_").trimEnd('.', ' ')
                .ifEmpty { "_" }   // 剥光了就用 _，别让名字塌空

        /** 项目文件夹里最近改过的用户文件的时间（标记文件不算）；没用户文件才退到文件夹本身的修改时间。 */
        fun modifiedAt(p: Project): Long =
            if (!p.dir.isDirectory) 0L
            else p.dir.walkTopDown().filter { it.isFile && it.name != MARKER }
                .maxOfOrNull { it.lastModified() } ?: p.dir.lastModified()
    }
}
