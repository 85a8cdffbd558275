package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.DesktopFiles
import com.zaltetor.huibrain2.desktopapp.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun projectManagePageWork(
    scope: CoroutineScope,
    reloadDelegate: MutableIntState,
    block: suspend () -> Unit
) {
    // 在范围内执行、完成后自动刷新
    scope.launch {
        block()
        // The reload counter is bumped only after block returns normally, so an exception in block
        // skips the refresh.
        reloadDelegate.intValue++
    }
}

private fun copySelectedProject(
    selectedDelegate: MutableState<Project?>,
    copiedDelegate: MutableState<Project?>
) {
    // Only remembers the selection; nothing is written until paste.
    copiedDelegate.value = selectedDelegate.value
}

private fun pasteCopiedProject(
    copiedDelegate: MutableState<Project?>,
    g: AppGraph,
    selectedDelegate: MutableState<Project?>,
    scope: CoroutineScope,
    reloadDelegate: MutableIntState
) {
    // With nothing copied, paste does nothing and triggers no reload.
    val src = copiedDelegate.value ?: return
    projectManagePageWork(
        scope,
        reloadDelegate,
    ) {
        // 粘贴后选中新项目
        selectedDelegate.value = g.projects.paste(src)
    }
}

private fun shareSelectedProject(
    selectedDelegate: MutableState<Project?>,
    g: AppGraph,
    scope: CoroutineScope,
    reloadDelegate: MutableIntState
) {
    val p = selectedDelegate.value ?: return
    // A null folder ends the share with no export and no reload.
    val target = DesktopFiles.pickFolder(
        ProjectTexts.shareTitle(p.name),
        "存到这里",
    ) ?: return
    projectManagePageWork(
        scope,
        reloadDelegate,
    ) {
        // 复制到所选目录
        g.projects.export(p, target)
    }
}

private fun projectRowKey(it: Row3): Any {
    // Keys rows by directory path plus name so a row keeps its identity across reloads instead of
    // following list position.
    val stableKey = it.p.dir.path + it.p.name
    return stableKey
}

private fun projectRowItems(
    rowsDelegate: MutableState<List<Row3>>,
    selectedDelegate: MutableState<Project?>,
    lazyListScope: LazyListScope
) {
    lazyListScope.items(
        rowsDelegate.value,
        key = { projectRowKey(it) },
    ) { row3: Row3 ->
        ProjectManageRow(
            row = row3,
            selected = selectedDelegate.value == row3.p,
            onClick = { selectedDelegate.value = row3.p },
        )
    }
}
