/*
 * Compose screens for picking and managing projects: a picker overlay that polls the project list
 * and a management page with a toolbar, a table and name/confirm dialogs. Both read rows through
 * loadRows, which lists projects and their modification times on the IO dispatcher. On the
 * management page, selection, the copied project, the open dialog key and a reload counter live in
 * remembered state. Every toolbar or dialog action runs through projectManagePageWork, which
 * launches the work in the page scope and then bumps the counter. Bumping the counter re-keys the
 * LaunchedEffect, so the table reloads after each action.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.DesktopFiles
import com.zaltetor.huibrain2.desktopapp.Project
import com.zaltetor.huibrain2.desktopapp.ProjectStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.listOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------- 公共小组件 ----------

// 读一次目录 + 各项目最近修改时间（串行 IO，放后台）。
private suspend fun loadRows(g: AppGraph): List<ProjectRow> = withContext(Dispatchers.IO) {
    // Modification times are read one project at a time on the IO thread, and the rows keep the
    // order returned by g.projects.list().
    g.projects.list().map { p -> ProjectRow(p, ProjectStore.modifiedAt(p)) }
}

/**
 * A zero or negative time yields an empty string; otherwise it uses a year/month/day hour:minute
 * pattern on a 24-hour clock, with a new formatter per call so no SimpleDateFormat instance is
 * shared between threads.
 */
internal fun timeOf(t: Long): String =
    if (t <= 0) "" else SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA).format(Date(t))

// ---------- 项目页 ----------

// 「进入/打开项目」的单一分支：目录被外部删掉时不进入项目，只在页内留提示文案。
internal fun enterOrTell(g: AppGraph, p: Project) {
    // Existence is checked at click time, so a folder removed after the list was loaded still
    // leads to the notice text in g.userNotice.cell instead of entering.
    if (p.exists()) g.enterProject(p)
    else g.userNotice.cell.set(ProjectTexts.folderMissing(p.name))
}

/** 项目选择弹窗（表格），min height 起步 */
@Composable
fun ProjectPicker(g: AppGraph, onClose: () -> Unit) {
    // Null means the first load has not finished yet and renders nothing, which keeps the "no
    // projects" text from flashing before the data arrives.
    var rows by remember { mutableStateOf<List<ProjectRow>?>(null) }
    // The Unit key starts this loop once per appearance, and Compose cancels it when the picker
    // leaves composition, so polling stops as soon as the overlay closes.
    LaunchedEffect(Unit) {
        // 每 2 秒重新取一次项目列表
        while (true) {
            rows = loadRows(g); delay(2000)
        }
    }
    // Read on each recomposition and used as a remember key below, so the list content is rebuilt
    // when the current project changes.
    val current = g.currentProject
    // The full-screen scrim closes the picker on any click outside the panel; a null indication
    // suppresses the ripple.
    Box(Modifier.fillMaxSize().background(HbColors.scrim).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onClose), contentAlignment = Alignment.BottomCenter) {
        // The panel's empty click handler consumes clicks inside it, so they never reach the
        // scrim's onClose; its height stays between 300 and 460 dp.
        Column(Modifier.padding(bottom = 64.dp).width(866.dp).heightIn(min = 300.dp, max = 460.dp).background(Color.White).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = {}).padding(horizontal = 50.dp, vertical = 18.dp)) {
            TableHeader(listOf("名称" to 380.dp, "修改日期" to 0.dp))
            val list = rows
            // Three states: still loading (null), loaded but empty (hint text), or loaded with
            // rows (table).
            when {
                list == null -> {}
                list.isEmpty() -> BasicText("还没有项目，可以在左栏“项目管理”里新建，也可以直接对小慧说“开个新项目，叫某某”。", Modifier.padding(top = 30.dp), TextStyle(color = HbColors.textSub, fontSize = 17.sp, lineHeight = 26.sp))
                else -> LazyColumn(content = remember(list, current, g, onClose) {
                    {
                        projectPickerItems(list, g, onClose, current)
                    }
                })
            }
        }
    }
}

// ---- 项目模块 ----

@Composable
private fun TableHeader(cols: List<Pair<String, Dp>>) {
    // Every column after the first is preceded by a 1 dp by 22 dp separator line and a 6 dp gap.
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        cols.forEachIndexed { i, (t, w) ->
            if (i > 0) {
                Box(Modifier.width(1.dp).height(22.dp).background(HbColors.textSub))
                Spacer(Modifier.width(6.dp))
            }
            // A width of 0.dp means the column takes the remaining space.
            val m = if (w == 0.dp) Modifier.weight(1f) else Modifier.width(w)
            Box(m) { HbText(t, fontSize = 20.sp) }
        }
    }
}

/**
 * Rows use a 7 dp gap between columns, matching the header's 1 dp separator plus 6 dp spacer, so
 * the cells line up under the header titles; long text is cut to one line with an ellipsis.
 */
@Composable
fun TableRow(cols: List<Pair<String, Dp>>, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) HbColors.selected else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        cols.forEachIndexed { i, (t, w) ->
            if (i > 0) Spacer(Modifier.width(7.dp))
            // A zero width makes the column fill the remaining space
            val mod = if (w == 0.dp) Modifier.weight(1f) else Modifier.width(w)
            Box(mod, contentAlignment = Alignment.TopStart) {
                BasicText(t, style = TextStyle(color = HbColors.text, fontSize = 17.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun ToolIcon(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // A disabled icon is drawn at 30% opacity, and clickable(enabled = false) ignores its clicks.
    Image(icon, contentDescription = null,
        modifier = Modifier.size(24.dp).alpha(if (enabled) 1f else 0.3f)
            .clickable(enabled = enabled, onClick = onClick),
        colorFilter = ColorFilter.tint(HbColors.textSub))
}

@Composable
fun ProjectBadge(name: String, onClick: () -> Unit) {
    // The whole rounded pill is one click target: a laptop icon, the name and a down arrow.
    Row(
        Modifier.background(HbColors.toggleTrack, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(Icons.Outlined.Laptop, null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(HbColors.text))
        Spacer(Modifier.width(12.dp))
        HbText(name, HbText.bottom)
        Spacer(Modifier.width(16.dp))
        Image(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(HbColors.textSub))
    }
}

/**
 * The counter is incremented only after block returns normally; if block throws, the coroutine
 * fails before the increment and the table is not reloaded.
 */
private fun projectManagePageWork(
    scope: CoroutineScope,
    reloadState: MutableIntState,
    block: suspend () -> Unit
) {
    // 在范围内执行、完成后自动刷新
    scope.launch {
        block()
        reloadState.intValue++
    }
}

private fun copySelectedProject(
    selectedState: MutableState<Project?>,
    copiedState: MutableState<Project?>
) {
    // Copy stores only the Project reference; no files are touched until paste.
    copiedState.value = selectedState.value
}

private fun pasteCopiedProject(
    copiedState: MutableState<Project?>,
    g: AppGraph,
    selectedState: MutableState<Project?>,
    scope: CoroutineScope,
    reloadState: MutableIntState
) {
    // Paste does nothing when nothing was copied; copied is left set, so the same source can be
    // pasted again.
    val src = copiedState.value ?: return
    projectManagePageWork(
        scope,
        reloadState,
    ) {
        // 粘贴后选中新项目
        copyProjectAndSelect(g, src, selectedState)
    }
}

private fun shareSelectedProject(
    selectedState: MutableState<Project?>,
    g: AppGraph,
    scope: CoroutineScope,
    reloadState: MutableIntState
) {
    // With no selection, or when the folder picker returns null, no work is launched and no reload
    // happens.
    val p = selectedState.value ?: return
    // The folder picker is called directly on the caller's thread, before any coroutine is
    // launched.
    val target = DesktopFiles.pickFolder(
        ProjectTexts.shareTitle(p.name),
        "存到这里",
    ) ?: return
    projectManagePageWork(
        scope,
        reloadState,
    ) {
        // 复制到所选目录
        shareProjectAndReport(g, p, target)
    }
}

private fun projectRowKey(it: ProjectRow): Any {
    // The key joins the folder path and the name; LazyColumn needs these keys to be unique across
    // the rows.
    return it.p.dir.path + it.p.name
}

private fun projectRowItems(
    rowsState: MutableState<List<ProjectRow>>,
    selectedState: MutableState<Project?>,
    lazyListScope: LazyListScope
) {
    // The list is read once, so the item count, the keys and the content types all come from the
    // same snapshot.
    val rows = rowsState.value
    lazyListScope.items(
        rows.size,
        key = ProjectManageItemsKey({ projectRowKey(it as ProjectRow) }, rows),
        contentType = ProjectManageItemsContentType(ProjectManageItemsNull, rows),
    ) { i -> ProjectManageItemRow(rows, selectedState)(this, i) }
}

// Project management page: a toolbar of actions, a divider, the table header and the project list.
@Composable
fun ProjectManagePage(g: AppGraph, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf(emptyList<ProjectRow>()) }
    val selected = remember { mutableStateOf<Project?>(null) }
    val copied = remember { mutableStateOf<Project?>(null) }
    // Holds the key set by the buttons ("new", "rename" or "delete").
    val dialog = remember { mutableStateOf<String?>(null) }
    // Each increment changes the LaunchedEffect key below, which cancels any earlier load and
    // reads the rows again.
    val reload = remember { mutableIntStateOf(0) }

    // Also runs on first composition with the counter at 0, so the table fills when the page
    // opens.
    LaunchedEffect(reload.intValue) { rows.value = loadRows(g) }

    PageFrame("项目管理", null, onClose, 1000.dp) {
        Column {
            Row(horizontalArrangement = Arrangement.spacedBy(26.dp), verticalAlignment = Alignment.CenterVertically) {
                ToolIcon(Icons.Outlined.CreateNewFolder, true) { dialog.value = "new" }
                // Copy, rename, share and delete need a selection; paste needs a copied project;
                // new is always enabled.
                ToolIcon(Icons.Outlined.ContentCopy, selected.value != null) { copySelectedProject(selected, copied) }
                ToolIcon(Icons.Outlined.ContentPaste, copied.value != null) { pasteCopiedProject(copied, g, selected, scope, reload) }
                ToolIcon(Icons.Outlined.DriveFileRenameOutline, selected.value != null) { dialog.value = "rename" }
                ToolIcon(Icons.Outlined.Share, selected.value != null) { shareSelectedProject(selected, g, scope, reload) }
                ToolIcon(Icons.Outlined.Delete, selected.value != null) { dialog.value = "delete" }
            }
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
            Spacer(Modifier.height(10.dp))
            // A width of 0.dp lets the last column take the remaining space
            TableHeader(listOf("名称" to 220.dp, "修改日期" to 190.dp, "文件地址" to 0.dp))
            // Rows scroll inside at most 520 dp; the toolbar and header above stay fixed.
            LazyColumn(modifier = Modifier.heightIn(max = 520.dp)) { projectRowItems(rows, selected, this) }
        }
    }
    // The selection is read once here, so the dialog callbacks act on the project that was
    // selected when the dialog was composed.
    val sel = selected.value
    // A null key, or an unknown one, shows no dialog.
    when (dialog.value) {
        "new" -> NameDialog("新建", "", "新建", { dialog.value = null }) { n ->
            onProjectNameCreated(g, dialog, selected, scope, reload, n)
        }
        // The rename and delete dialogs are shown only while a project is selected.
        "rename" -> if (sel != null) NameDialog("重命名", sel.name, "重命名", { dialog.value = null }) { n ->
            onProjectNameRenamed(sel, g, dialog, selected, scope, reload, n)
        }
        "delete" -> if (sel != null) Ask(ProjectTexts.deleteConfirm(sel.name), "删除", { dialog.value = null }) {
            onProjectDeleteConfirmed(dialog, g, sel, selected, scope, reload)
        }
    }
}

// Confirm callback of the "create project" name dialog.
private fun onProjectNameCreated(
    g: AppGraph,
    dialog: MutableState<String?>,
    selected: MutableState<Project?>,
    scope: CoroutineScope,
    reload: MutableIntState,
    name: String,
) {
    // createProjectAndReport closes the dialog on success and failure, and keeps it open with the
    // typed name when the name is taken.
    projectManagePageWork(scope, reload) { createProjectAndReport(g, name, dialog, selected) }
}

// Confirm callback of the "rename project" name dialog.
private fun onProjectNameRenamed(
    project: Project,
    g: AppGraph,
    dialog: MutableState<String?>,
    selected: MutableState<Project?>,
    scope: CoroutineScope,
    reload: MutableIntState,
    name: String,
) {
    // The rename acts on the project captured when the dialog opened, not on whatever is selected
    // when the work runs.
    projectManagePageWork(scope, reload) { renameProject(g, project, name, dialog, selected) }
}

// Confirm callback of the delete dialog: closes the dialog first, then deletes in the background.
private fun onProjectDeleteConfirmed(
    dialog: MutableState<String?>,
    g: AppGraph,
    project: Project,
    selected: MutableState<Project?>,
    scope: CoroutineScope,
    reload: MutableIntState,
) {
    // The dialog is hidden immediately, before the trash move starts, so it cannot be confirmed
    // twice while the work runs.
    setProjectDialog(dialog, null)
    // The selection is cleared only after the folder is in the trash.
    projectManagePageWork(scope, reload) { moveProjectToTrash(g, project, selected) }
}

/**
 * The typed name starts from initial only on first composition; confirm stays disabled while the
 * name is empty or only whitespace, and the name is passed on exactly as typed.
 */
@Composable
private fun NameDialog(title:String,initial:String,confirm:String,onCancel:()->Unit,onConfirm:(String)->Unit){val name=remember{mutableStateOf(initial)};HbDialog(onCancel){Column(verticalArrangement=Arrangement.spacedBy(14.dp)){HbText(title,size=19.sp,weight=FontWeight.Bold);HbField(name.value,{name.value=it},"项目名称",Modifier.fillMaxWidth());Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.End,verticalAlignment=Alignment.Top){HbButton("取消",onCancel,primary=false);Spacer(Modifier.width(12.dp));HbButton(confirm,{onConfirm(name.value)},enabled=name.value.isNotBlank())}}}}

private fun setProjectDialog(dialog: MutableState<String?>, value: String?) {
    dialog.value = value
}
