/*
 * Runs a data migration page: it appends a phone backup into this computer's data, exports this
 * computer's whole database, or imports a whole-computer backup. The page keeps five pieces of
 * remembered state and passes them to the top-level action functions. Each action launches on the
 * page's coroutine scope, sets working and status while it runs, clears them afterwards, and
 * reports through the shared user notice. Appending bumps the reload counter so the inventory is
 * taken again. A whole import either hands the staged file straight to onWholeImport or stores it
 * in askOverwrite, which shows a confirmation dialog.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaltetor.huibrain2.desktop.DesktopAppendImport
import com.zaltetor.huibrain2.desktop.DesktopMigration
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.DesktopFiles
import com.zaltetor.huibrain2.desktopapp.Project
import com.zaltetor.huibrain2.ui.SizeText

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 数据迁移页：从手机追加，以及电脑换电脑的导出与整机导入。

// 本页自用的颜色
private val IntroText = Color(0xFF5A6472)
private val KeyText = Color(0xFF1A1A1A)
private val StatusText = Color(0xFF7A8794)

// 迁移用的临时工作目录
fun migrationWorkDir(g: AppGraph): File = migrationWorkDir(g.paths.root)

// 按数据根目录取同一个工作目录
fun migrationWorkDir(root: File): File = File(root, "migration")

/**
 * Renders the page; onWholeImport receives a staged backup file once the user has agreed, or at
 * once when this computer holds no data.
 */
@Composable
fun MigrationPage(g: AppGraph, onClose: () -> Unit, onWholeImport: (File) -> Unit) {
    val scope = rememberCoroutineScope()
    // Stays null until the first inventory finishes, so the summary line is hidden before then.
    val inv = remember { mutableStateOf<DesktopMigration.Inventory?>(null) }
    // Used only as the effect key: incrementing it re-runs the inventory.
    val reload = remember { mutableIntStateOf(0) }
    val working = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // Non-null means a staged file is waiting for overwrite confirmation, paired with the
    // inventory it would wipe.
    val askOverwrite = remember { mutableStateOf<Pair<File, DesktopMigration.Inventory>?>(null) }

    // Keyed on the counter, so it runs on first composition and again after each append.
    LaunchedEffect(reload.intValue) {
        inv.value = DesktopMigration.inventory(g.db, g.paths.dbFile)
    }

    // Back is ignored while an action runs, so the page cannot be left mid-export or mid-import.
    PageFrame("数据迁移", null, onBack = { if (!working.value) onClose() }) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // 简介
            BasicText(
                "从手机追加：把手机“换手机”导出的备份加进电脑，只加不改。" +
                    "电脑换电脑：把这台电脑上的全部资料导出，或在新电脑上导入" +
                    "（导入会清空新电脑上原有的资料）。",
                style = TextStyle(
                    color = IntroText,
                    fontSize = 16.sp,
                    lineHeight = 26.sp,
                ),
            )
            // 当前资料概览（盘点完成前不显示）
            val v = inv.value
            if (v != null) {
                BasicText(
                    "当前：对话 ${v.chats} 条、知识 ${v.documents} 份、记忆 ${v.memories} 条，" +
                        "共 ${SizeText.of(v.bytes)}。",
                    modifier = Modifier.padding(horizontal = 28.dp),
                    style = TextStyle(
                        color = IntroText,
                        fontSize = 15.sp,
                        fontStyle = FontStyle.Italic,
                    ),
                )
            }
            // 三个键
            Column {
                KeyRow("icons/migrate_append.png", "从手机追加", enabled = !working.value) {
                    append(scope, working, status, g, reload)
                }
                KeyRow("icons/migrate_export.png", "导出", enabled = !working.value) {
                    export(scope, g, working, status)
                }
                KeyRow("icons/migrate_import.png", "导入", enabled = !working.value) {
                    importBackup(scope, g, onWholeImport, working, status, askOverwrite)
                }
            }
            // Each action clears status when it ends, so this text shows only while work is in
            // progress.
            if (status.value.isNotBlank()) {
                // 忙态提示
                BasicText(
                    status.value,
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(
                        color = StatusText,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }
    }

    // 整机导入的覆盖二次确认：取消则删掉暂存文件，继续则交给上层
    val pending = askOverwrite.value
    if (pending != null) {
        // now is the inventory taken after staging, so the counts shown match the data the import
        // would clear.
        val (staged, now) = pending
        Ask(
            "这台电脑上已有 ${now.chats} 条对话、${now.documents} 份知识、" +
                "${now.memories} 条记忆，导入会全部清空且无法撤销。",
            "继续",
            onCancel = {
                staged.delete()
                askOverwrite.value = null
            },
            onConfirm = {
                askOverwrite.value = null
                onWholeImport(staged)
            },
        )
    }
}

// 图标在左 + 文字 + 底部 1dp 分割线；忙态时压暗并禁用
@Composable
private fun KeyRow(icon: String, text: String, enabled: Boolean, onClick: () -> Unit) {
    // A disabled row is dimmed to 45% opacity, and clickable(enabled = false) ignores taps.
    Column(modifier = Modifier.alpha(if (enabled) 1f else 0.45f)) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HbIcon(icon, 26.dp)
            Spacer(Modifier.width(14.dp))
            // The weight takes the leftover width, pushing the arrow to the right edge.
            HbText(text, 18.sp, color = KeyText, modifier = Modifier.weight(1f))
            // 右侧尖括号
            HbText("＞", 16.sp, color = HbColors.textSub)
        }
        // A 1dp full-width strip drawn under each row as a divider.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(HbColors.divider),
        )
    }
}

// 警示：带 ⚠️ 前缀写入用户提示
private fun alert(g: AppGraph, msg: String) {
    // Same notice cell as tell; the only difference is the warning prefix.
    g.userNotice.cell.set("⚠️ $msg")
}

internal fun tell(g: AppGraph, msg: String) {
    g.userNotice.cell.set(msg)
}

/**
 * Another name for tell with identical behaviour.
 */
internal fun tellUser(g: AppGraph, msg: String) = tell(g, msg)

// A renamed project that is open stays open under its new folder.
internal fun followProject(g: AppGraph, old: Project, new: Project) {
    // Switches only when the project being renamed is the one currently open; otherwise nothing
    // changes.
    if (g.currentProject.value == old) g.enterProject(new)
}

// 是否有投喂任务正在进行；有则导出 / 导入拒绝执行
private suspend fun feedRunning(g: AppGraph): Boolean = withContext(Dispatchers.IO) {
    // Any live feed task counts as running; the query runs on the IO dispatcher.
    g.db.feedTaskDao().getLiveTasks().isNotEmpty()
}

// 从手机追加：选文件 → 后台追加 → 成功提示结果文案，被拒则警示
internal fun append(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    status: MutableState<String>,
    g: AppGraph,
    reload: MutableIntState,
) {
    val picked = DesktopFiles.pick("从手机追加", listOf("db"))
    // A cancelled picker gives an empty list, so the function returns before any state is touched.
    val file = picked.firstOrNull() ?: return
    // Set before launching, so the keys are disabled from the moment a file is chosen.
    working.value = true
    status.value = "正在导入，请勿关闭…"
    scope.launch {
        // The work directory is the migration folder under the data root.
        val result = DesktopAppendImport.`import`(g.db, file, migrationWorkDir(g))
        working.value = false
        status.value = ""
        when (result) {
            is DesktopAppendImport.Result.Done -> tell(g, result.text)
            is DesktopAppendImport.Result.Rejected -> alert(g, result.text)
        }
        // Runs after both Done and Rejected, so the overview refreshes either way.
        reload.intValue += 1
    }
}

// 导出：选目标文件 → 后台导出 → 提示成败
internal fun export(
    scope: CoroutineScope,
    g: AppGraph,
    working: MutableState<Boolean>,
    status: MutableState<String>,
) {
    scope.launch {
        // Checked before any dialog opens, so a running feed blocks export without asking for a
        // target.
        if (feedRunning(g)) {
            alert(g, "有一份资料正在投喂中，请等它完成后再操作。")
            return@launch
        }
        // The current date is formatted as eight digits (year, month, day), giving a suggested
        // name such as huibrain2_pc_backup_ followed by those digits and .db.
        val name = "huibrain2_pc_backup_" +
            SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date()) + ".db"
        // A null target means the save dialog was dismissed; nothing is shown and working is never
        // set.
        val target = DesktopFiles.saveAs(name) ?: return@launch
        working.value = true
        status.value = "正在导出，请勿关闭…"
        // A null error means success; otherwise the returned text is shown as a warning.
        val error = DesktopMigration.exportTo(g.paths.dbFile, target, migrationWorkDir(g))
        working.value = false
        status.value = ""
        if (error == null) {
            tell(g, "已保存到您指定的位置")
        } else {
            alert(g, error)
        }
    }
}

// 整机导入：选文件 → 暂存校验 → 本机无资料直接交上层，有资料先二次确认
internal fun importBackup(
    scope: CoroutineScope,
    g: AppGraph,
    onWholeImport: (File) -> Unit,
    working: MutableState<Boolean>,
    status: MutableState<String>,
    askOverwrite: MutableState<Pair<File, DesktopMigration.Inventory>?>,
) {
    scope.launch {
        if (feedRunning(g)) {
            alert(g, "有一份资料正在投喂中，请等它完成后再操作。")
            return@launch
        }
        val picked = DesktopFiles.pick("导入", listOf("db"))
        val file = picked.firstOrNull() ?: return@launch
        working.value = true
        status.value = "正在导入，请勿关闭…"
        // Staging runs on the IO dispatcher and returns the staged file and an error text as a
        // pair.
        val (staged, error) = withContext(Dispatchers.IO) { stageMigrationBackup(file, g) }
        working.value = false
        status.value = ""
        // Failure is either a returned error or a missing staged file; in the second case a
        // generic unreadable-file message is used.
        if (error != null || staged == null) {
            alert(g, error ?: "这个文件读不出来，请确认它没有损坏，或重新拷贝一份。")
            return@launch
        }
        // The inventory is taken fresh here instead of reusing the page's copy, which may be
        // stale.
        val inv = DesktopMigration.inventory(g.db, g.paths.dbFile)
        // With no existing data there is nothing to lose, so the confirmation step is skipped.
        if (inv.isEmpty) {
            onWholeImport(staged)
        } else {
            // Hands the pair to MigrationPage's dialog; cancelling there deletes the staged file,
            // and confirming passes it on.
            askOverwrite.value = staged to inv
        }
    }
}
