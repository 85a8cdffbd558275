/*
 * Renders a table of projects that a polling loop refreshes, plus a row of buttons that either
 * open a dialog or start a suspend action. The buttons open a dialog by setting the dialog string,
 * or start the action through run. Every action goes through run, which reports failures and bumps
 * reload, and that change restarts the polling effect so the table refreshes at once. Selection,
 * the last copy and the open dialog are shared state read by the buttons and the dialogs. Dialogs
 * are drawn after the page frame, keyed on dialog, and close by setting it back to null.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Project management page: keeps the project list, selection, reload counter and open dialog,
// refreshes the list every two seconds and shows the new, rename and delete dialogs.
@Composable
fun ProjectManagePage(g: AppGraph, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Each poll replaces rows with a fresh snapshot from loadRows, and the table index of the
    // selection is recomputed from it on every composition.
    var rows by remember { mutableStateOf(emptyList<ProjectRow>()) }
    var reload by remember { mutableIntStateOf(0) }
    var selected by remember { mutableStateOf<Project?>(null) }
    // Holds the project returned by the last copy, and it is never cleared here.
    var copied by remember { mutableStateOf<Project?>(null) }
    // Null means no dialog is shown.
    var dialog by remember { mutableStateOf<String?>(null) }
    // Changing reload cancels and restarts this loop, so bumping it reloads the list at once
    // instead of waiting up to two seconds.
    LaunchedEffect(reload) {
        // The loop ends only when the effect is cancelled, either by a change of reload or by the
        // page leaving composition.
        while (true) {
            rows = loadRows(g)
            // Drop the selection once the selected project is no longer listed
            if (selected != null && rows.none { it.p == selected }) selected = null
            // Poll every 2000 ms so changes made elsewhere show up.
            delay(2000)
        }
    }
    // Failures go to onPageError, and reload is bumped either way, so the list refreshes right
    // after every action, even a failed one.
    fun run(block: suspend () -> Unit) = scope.launch {
        // runCatching catches every Throwable thrown by block, so a failing action is reported
        // instead of propagating out of the launched coroutine.
        runCatching { block() }.onFailure { onPageError(g, it) }
        reload++
    }
    // The frame is opened at a width of 1000 dp.
    PageFrame("项目管理", null, onClose, 1000.dp) {
        Text(
            ProjectTexts.manageHint, fontSize = 11.sp, color = Color(0xFF6E6E73),
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // Column order must match ProjectTexts.headers: name, image count, created.
        val cols = listOf<(ProjectRow) -> String>(
            { it.p.name }, { it.imageCount.toString() }, { it.created },
        )
        // indexOfFirst gives -1 when nothing is selected or the project is no longer listed.
        SelectableTable(
            headers = ProjectTexts.headers, rows = rows, cells = cols,
            selected = rows.indexOfFirst { it.p == selected }, onSelect = { selected = rows[it].p })
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            // Create, Delete and Rename only open a dialog, and the project work starts when that
            // dialog confirms.
            Button({ dialog = "new" }) { Text(CommonTexts.create) }
            RowSpacer()
            OutlinedButton({ dialog = "delete" }, enabled = selected != null) { Text(CommonTexts.delete) }
            RowSpacer()
            OutlinedButton({ dialog = "rename" }, enabled = selected != null) { Text(CommonTexts.rename) }
            RowSpacer()
            // The copy runs inside run, and the project it returns becomes both the selection and
            // copied. The reload that follows then lists it.
            OutlinedButton(
                { run { copied = copyProject(g, selected!!); selected = copied } },
                enabled = selected != null) { Text(CommonTexts.copy) }
            RowSpacer()
            // Enabled only after a copy has been made on this page, since copied is set only by
            // the copy action.
            OutlinedButton(
                { run { g.serial.useProject(selected); selected = null } },
                enabled = copied != null) { Text(CommonTexts.use) }
            RowSpacer()
            // Import is offered only while no project is selected.
            OutlinedButton(
                { run { importProject(g) }; selected = null },
                enabled = selected == null) { Text(CommonTexts.`import`) }
            RowSpacer()
            // p is read before selected is cleared because the launched block may run after this
            // handler returns, when selected is already null; the !! relies on the button being
            // enabled only with a selection.
            OutlinedButton(
                { val p = selected!!; run { exportProject(g, p) }; selected = null },
                enabled = selected != null) { Text(CommonTexts.export) }
        }
    }
    // The dialog strings "new", "rename" and "delete" must match the values set by the buttons.
    when (dialog) {
        "new" -> NameDialog("新建", "", "新建", { dialog = null },
            { n -> run { newProject(g, n) }; dialog = null })
        "rename" -> {
            // The rename dialog is shown only while a project is selected.
            selected?.let { p ->
                NameDialog("重命名", p.name, "重命名", { dialog = null },
                    { n -> run { renameProject(g, p, n) }; dialog = null })
            }
        }
        "delete" -> {
            // If the poll drops the selected project while this dialog is open, selected becomes
            // null and nothing is drawn, though dialog keeps the value "delete".
            selected?.let { p ->
                Ask(ProjectTexts.deleteConfirm(p.name), "删除",
                    { dialog = null },
                    { run { dialog = null; deleteProject(g, p) }; selected = null })
            }
        }
    }
}
