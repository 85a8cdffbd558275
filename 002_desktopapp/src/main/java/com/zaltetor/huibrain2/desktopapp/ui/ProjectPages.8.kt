package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaltetor.huibrain2.desktopapp.AppGraph

// Project management page: a toolbar of actions, a divider, the table header and the project list.
@Composable
fun ProjectManagePage(g: AppGraph) {
    val scope = rememberCoroutineScope()
    // Loaded up front so the first frame shows rows before the effect runs.
    val rows = remember { mutableStateOf(g.db.listProjects()) }
    val selected = remember { mutableStateOf<Project?>(null) }
    val copied = remember { mutableStateOf<Project?>(null) }
    // Holds the key passed to openDialog ("new", "rename" or "delete").
    val dialog = remember { mutableStateOf<String?>(null) }
    // Only its changes matter; the value itself is never read.
    val reload = remember { mutableIntStateOf(0) }

    // Keyed on the counter, so the list is queried again each time reload changes, and once on
    // first composition. Paste and share receive reload so they can trigger a refresh.
    LaunchedEffect(reload.intValue) { rows.value = g.db.listProjects() }

    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(26.dp), verticalAlignment = Alignment.CenterVertically) {
            ToolIcon(Icons.Outlined.CreateNewFolder, true) { openDialog(dialog, "new") }
            // Copy, rename, share and delete are enabled only while a project is selected.
            ToolIcon(Icons.Outlined.ContentCopy, selectedProject(selected) != null) { copySelected(selected, copied) }
            // Enabled only after something has been copied.
            ToolIcon(Icons.Outlined.ContentPaste, copiedProject(copied) != null) { pasteProject(copied, g, selected, scope, reload) }
            ToolIcon(Icons.Outlined.DriveFileRenameOutline, selectedProject(selected) != null) { openDialog(dialog, "rename") }
            ToolIcon(Icons.Outlined.Share, selectedProject(selected) != null) { shareProject(selected, g, scope, reload) }
            ToolIcon(Icons.Outlined.Delete, selectedProject(selected) != null) { openDialog(dialog, "delete") }
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
        Spacer(Modifier.height(10.dp))
        // A width of 0.dp lets the last column take the remaining space
        TableHeader(listOf("名称" to 220.dp, "修改日期" to 190.dp, "文件地址" to 0.dp))
        // Capped at 520.dp; longer lists scroll inside this height.
        LazyColumn(modifier = Modifier.heightIn(max = 520.dp)) { projectRows(rows, selected, this) }
}
}
