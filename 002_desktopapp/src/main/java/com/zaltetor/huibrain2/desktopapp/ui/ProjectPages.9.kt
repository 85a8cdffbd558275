package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.Project
import kotlinx.coroutines.CoroutineScope

// Confirm callback of the "create project" name dialog.
private fun onProjectNameCreated(
    g: AppGraph,
    dialog: MutableState<String?>,
    selected: MutableState<Project?>,
    scope: CoroutineScope,
    reload: MutableIntState,
    name: String,
) {
    runProjectWork(scope, reload) {
        selected.value = g.api.createProject(name)
        // Runs only after createProject returns, so if it throws the dialog stays open with the
        // typed name.
        setProjectDialog(dialog, null)
    }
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
    runProjectWork(scope, reload) {
        selected.value = g.api.renameProject(project.id, name)
        // As with create, the dialog closes only after the rename returns.
        setProjectDialog(dialog, null)
    }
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
    // The dialog closes before the delete runs, so it stays closed even if the delete fails.
    setProjectDialog(dialog, null)
    runProjectWork(scope, reload) {
        g.api.deleteProject(project.id)
        // This runs only after deleteProject returns, so a throwing delete leaves the project
        // still selected.
        selected.value = null
    }
}

/**
 * The name is remembered from initial once, so a later initial is ignored. Confirm stays disabled
 * for blank names, but the untrimmed text is passed on.
 */
@Composable
private fun NameDialog(title:String,initial:String,confirm:String,onCancel:()->Unit,onConfirm:(String)->Unit){val name=remember{mutableStateOf(initial)};HbDialog(onCancel){Column(verticalArrangement=Arrangement.spacedBy(14.dp)){HbText(title,size=19.sp,weight=FontWeight.Bold);HbField(name.value,{name.value=it},"项目名称",Modifier.fillMaxWidth());Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.End,verticalAlignment=Alignment.Top){HbButton("取消",onCancel,primary=false);Spacer(Modifier.width(12.dp));HbButton(confirm,{onConfirm(name.value)},enabled=name.value.isNotBlank())}}}}
