/*
 * Builds the desktop file panel on the right side of the window. rememberProjectFiles polls the
 * current project folder on the IO dispatcher and publishes three things: the top-level entries, a
 * name-keyed file index in g.projectIndex, and an increment of g.fsTick. RightPanel shows either
 * the project tree, through recursive Entry rows, or the ledger outputs whose files still exist.
 * The fsTick increment is what makes that existence check rerun. Every file row goes through
 * FileLine. Opening a file, saving one copy or bulk-saving into a picked folder all report
 * failures through g.userNotice.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.DesktopFiles
import com.zaltetor.huibrain2.desktopapp.Project
import com.zaltetor.huibrain2.ui.OutputLedger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Starting value for produceState, and the value restored when no project is open or its folder is
 * gone.
 */
private val EMPTY_FILES = ProjectFiles(emptyList(), 0)

/** 当前项目的文件列表：由 produceState 在 IO 上每 3 秒拉取一次。 */
@Composable
fun rememberProjectFiles(g: AppGraph): ProjectFiles {
    val project by g.currentProject
    // Keying produceState on project restarts this coroutine with a fresh loop whenever the
    // current project changes.
    val files by produceState(EMPTY_FILES, project) {
        // 一轮：拉文件并更新索引；然后递增 fsTick；睡 3s。
        // 项目变了或组件销毁 → 协程取消 → 循环停。
        val p = project
        while (true) {
            if (p != null) {
                val scan = withContext(Dispatchers.IO) { scanProject(p) }
                if (scan != null) g.projectIndex.value = scan.second
                // A null scan means scanProject found that p no longer exists on disk.
                if (scan == null) {
                    g.projectIndex.value = emptyMap()
                    value = EMPTY_FILES
                    if (g.currentProject.value == p) g.enterProject(null)   // 仍是当前项目才退出
                } else value = scan.first
            } else {
                value = EMPTY_FILES
                g.projectIndex.value = emptyMap()
            }
            // This increments on every pass, even when nothing changed, so dependent screens
            // recheck the disk about every three seconds.
            g.fsTick.value++   // 通知依赖 fsTick 的界面重算
            delay(3000)
        }
    }
    return files
}

/** 右侧所有文件面板：
 *  ▸ 项目里：项目文件夹（真文件，树形可展开）。
 *  ▸ 否则：磁盘上仍存在的产出文件。
 *  "全部文件"下载按钮把列表里的文件存到用户选的文件夹。 */
@Composable
fun RightPanel(g: AppGraph, pf: ProjectFiles, onClose: () -> Unit) {
    val allOutputs by g.outputs
    val project by g.currentProject
    val tick by g.fsTick
    // 只显示磁盘上仍存在的产出；fsTick 变化时重新检查。
    val live = remember(allOutputs, tick) { allOutputs.filter { File(it.path).exists() } }
    Column(Modifier.width(HbSize.rightPanel).fillMaxHeight().background(HbColors.page)) {
        Row(Modifier.fillMaxWidth().padding(start = 26.dp, top = 58.dp, end = 18.dp, bottom = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            HbText("全部文件", 18.sp, Modifier.weight(1f))
            // In a project this is the top-level entries, including folders that get copied whole;
            // otherwise it is the surviving outputs. With an empty list the download button is
            // disabled.
            val dlList = if (project != null) pf.top else live.map { File(it.path) }
            Box(Modifier.clickable(enabled = dlList.isNotEmpty()) { saveAllOrTell(g, dlList) }.padding(8.dp)) {
                DownloadGlyph(HbColors.text)
            }
            Spacer(Modifier.width(8.dp))
            Box(Modifier.clickable(onClick = onClose).padding(8.dp)) {
                CloseGlyph(HbColors.text)
            }
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            if (project != null) {
                // Rows are keyed by path, so a folder keeps its open state while the list
                // refreshes.
                items(pf.top, key = { it.path }) { f -> Entry(g, f, 0) }
            } else {
                // Output rows are keyed by ledger id rather than path.
                items(live, key = { it.id }) { o -> LiveOutputRow(g, o) }
            }
        }
    }
}

/** 递归一项：文件 → 文件行；文件夹 → 可展开/收起，显示总大小。 */
@Composable
private fun Entry(g: AppGraph, f: File, depth: Int) {
    if (!f.isDirectory) {
        // File rows indent 24dp per level, and FileLine adds its own 14dp. At depth 1 a file
        // starts at 38dp, matching a folder row's 14 + 24.
        Box(Modifier.padding(start = (depth * 24).dp)) {
            FileLine(g, f, 44.dp)
        }
        return
    }
    // Keying on the path means a different folder composed in this slot starts collapsed.
    var open by remember(f.path) { mutableStateOf(false) }
    // 显示大小：递归累加此文件夹下全部文件字节（随 open 重算）。
    val total = remember(f.path, open) {
        f.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }
    Column {
        Row(
            Modifier.fillMaxWidth().clickable { open = !open }.padding(start = (14 + depth * 24).dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(Icons.Outlined.Folder, null, Modifier.size(44.dp), colorFilter = ColorFilter.tint(HbColors.textSub))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                HbText(f.name, HbText.fileName)
                HbText(DesktopFiles.sizeLabel(total), HbText.fileSize, color = HbColors.hint)
            }
            Image(if (open) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown, null,
                Modifier.size(22.dp), colorFilter = ColorFilter.tint(HbColors.textSub))
        }
        // Children are relisted from disk on every recomposition while open, one level deeper each
        // time.
        if (open) visibleChildren(f).forEach { c -> Entry(g, c, depth + 1) }
    }
}

/** 让用户选文件夹，在 IO 上把文件存进去；有存失败的就发通知。 */
private fun saveAllOrTell(g: AppGraph, files: List<File>) {
    // A null result means the user cancelled the picker, and nothing is copied.
    val dest = DesktopFiles.pickFolder("选一个文件夹，把全部文件存进去", "存到这里") ?: return
    g.scope.launch {
        val failed = withContext(Dispatchers.IO) { copyAllInto(files, dest) }
        // Only a nonzero count of failed items triggers a notice, and the count is passed into the
        // message text.
        if (failed > 0) g.userNotice.cell.set(DesktopTexts.saveSomeFailed(failed))
    }
}

/** 文件夹里可见的子项：跳过项目标记文件和隐藏文件，文件夹在前，按名字排序。 */
private fun visibleChildren(dir: File): List<File> = dir.listFiles().orEmpty()
    .filter { it.name != ".huibrain_project" && !it.isHidden }
    .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))

/** 读一遍项目文件夹：顶层可见项、文件总数、按文件名的索引；文件夹已不在时为 null。 */
private fun scanProject(p: Project): Pair<ProjectFiles, Map<String, List<File>>>? {
    // Returning null tells the polling loop to clear the index and leave the project.
    if (!p.exists()) return null
    // onEnter always admits the root even if it is hidden, but prunes hidden subfolders. Their
    // files are left out of both the count and the index.
    val all = p.dir.walkTopDown().onEnter { it == p.dir || !it.isHidden }
        .filter { it.isFile && !it.isHidden && it.name != ".huibrain_project" }.toList()
    // Files with the same name in different folders share a key. Two copies of a.txt give one
    // entry listing both.
    return ProjectFiles(visibleChildren(p.dir), all.size) to all.groupBy { it.name }
}

/** 把各项（文件或整个文件夹）以不重名的名字存进 [dest]，返回没存成的份数。 */
private fun copyAllInto(files: List<File>, dest: File): Int = files.count { f ->
    !runCatching { f.copyRecursively(DesktopFiles.freeName(dest, f.name)) }.getOrDefault(false)
}

/** 一个文件：图标、名字、大小；点行用系统程序打开，点下载另存一份。 */
@Composable
fun FileLine(g: AppGraph, f: File, iconSize: Dp) {
    // The when lists one icon per Kind case and has no else branch.
    val icon = when (DesktopFiles.kindOf(f)) {
        DesktopFiles.Kind.IMAGE -> Icons.Outlined.Image
        DesktopFiles.Kind.PDF -> Icons.Outlined.PictureAsPdf
        DesktopFiles.Kind.DOCUMENT -> Icons.Outlined.Description
    }
    // Clicking the row hands the file to the system opener, and a false result posts the
    // open-failed notice.
    Row(
        Modifier.fillMaxWidth().clickable { if (!DesktopFiles.open(f)) g.userNotice.cell.set(DesktopTexts.OPEN_FAILED) }
            .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(icon, null, Modifier.size(iconSize), colorFilter = ColorFilter.tint(HbColors.textSub))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            HbText(f.name, HbText.fileName)
            // The size is read from disk on each recomposition. For a file that has disappeared,
            // File.length returns 0.
            HbText(DesktopFiles.sizeLabel(f.length()), HbText.fileSize, color = HbColors.hint)
        }
        Box(Modifier.clickable { saveCopy(g, f) }.padding(8.dp)) { DownloadGlyph(HbColors.textSub) }
    }
}

/** 产出清单里的一份成品。 */
@Composable
fun LiveOutputRow(g: AppGraph, o: OutputLedger.Output) = FileLine(g, File(o.path), 44.dp)

// 让用户选存放位置，在 IO 上拷过去；没存成就发通知。
private fun saveCopy(g: AppGraph, f: File) {
    // A null destination means the save dialog was cancelled.
    val dst = DesktopFiles.saveAs(f.name) ?: return
    g.scope.launch {
        // copySaveFile runs on IO, and a false result posts the save-failed notice back through
        // the app scope.
        if (!withContext(Dispatchers.IO) { copySaveFile(f, dst) }) g.userNotice.cell.set(DesktopTexts.SAVE_FAILED)
    }
}
