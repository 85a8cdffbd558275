/*
 * Loads every remembered fact through g.memory.getAllForManagement and lists them in a keyed lazy
 * list, with add, edit and delete handled in dialogs. The editing and deleting holders go to
 * MemoryItemContent, so a row sets one of them and the matching dialog is drawn below the page.
 * Each confirming button closes its dialog first, then passes an action object and reload to
 * runKnowledgeAction. The list reloads only when the value of reload changes or the page is
 * entered again; it is not polled.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.data.ProfileFact
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.ui.MemoryTexts
import com.zaltetor.huibrain2.ui.MemoryValue
import java.text.SimpleDateFormat
import java.util.Locale

/** 记忆管理：逐条列出小慧记住的事，可添加、修改，删除时选「忘掉」或「这是错的」。 */
@Composable
fun MemoryPage(g: AppGraph, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val facts = remember { mutableStateOf(emptyList<ProfileFact>()) }
    val reload = remember { mutableIntStateOf(0) }
    val adding = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<ProfileFact?>(null) }
    val deleting = remember { mutableStateOf<ProfileFact?>(null) }
    // The formatter is remembered once and handed to the row content, so rows format dates as
    // year/month/day.
    val day = remember { SimpleDateFormat("yyyy/MM/dd", Locale.CHINA) }
    // Keyed on the counter's value, so the load runs once on entry and again on each change of
    // reload.
    LaunchedEffect(reload.intValue) { facts.value = g.memory.getAllForManagement() }

    PageFrame(MemoryTexts.TITLE, null, onClose) {
        Column(Modifier.fillMaxSize()) {
            ActionText(MemoryTexts.LABEL_ADD, HbColors.brainReady) { adding.value = true }
            val items = facts.value
            // The empty hint is drawn above the list, which is then empty.
            if (items.isEmpty()) HbText(MemoryTexts.EMPTY_HINT, 16.sp, Modifier.padding(top = 24.dp), color = HbColors.hint)
            val content = MemoryItemContent(items, day, editing, deleting)
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Keys are fact ids, so rows keep their identity across reloads, and LazyColumn
                // rejects duplicate keys.
                items(
                    items.size,
                    key = { items[it].id },
                    contentType = MemoryPageItemContentType(MemoryPageDefaultContentType, items),
                ) { i -> content(this, i) }
            }
        }
    }

    if (adding.value) {
        FactDialog(MemoryTexts.LABEL_ADD, "", { adding.value = false }) { t ->
            adding.value = false
            runKnowledgeAction(scope, reload, AddByUserAction(g, t))
        }
    }
    // The edit dialog starts from the displayed form of the stored value, produced by
    // MemoryValue.of.
    editing.value?.let { f ->
        FactDialog(MemoryTexts.LABEL_EDIT, MemoryValue.of(f.valueJson), { editing.value = null }) { t ->
            editing.value = null
            runKnowledgeAction(scope, reload, CorrectFactAction(g, f, t))
        }
    }
    deleting.value?.let { f ->
        HbDialog(onDismiss = { deleting.value = null }) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                HbText(MemoryTexts.DELETE_TITLE, 19.sp, weight = FontWeight.Bold)
                HbText(MemoryValue.of(f.valueJson), 16.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    HbButton(MemoryTexts.LABEL_CANCEL, { deleting.value = null }, primary = false)
                    Spacer(Modifier.width(12.dp))
                    // Reject and Forget both close the dialog first and differ only in the action
                    // object they pass. Forget is the one primary button, and Cancel only closes.
                    HbButton(MemoryTexts.LABEL_REJECT, {
                        deleting.value = null
                        runKnowledgeAction(scope, reload, RejectFactAction(g, f))
                    }, primary = false)
                    Spacer(Modifier.width(12.dp))
                    HbButton(MemoryTexts.LABEL_FORGET, {
                        deleting.value = null
                        runKnowledgeAction(scope, reload, ForgetFactAction(g, f))
                    })
                }
            }
        }
    }
}

// 写一条记忆：多行输入，非空才能保存。
@Composable
private fun FactDialog(title: String, initial: String, onCancel: () -> Unit, onSave: (String) -> Unit) {
    // Because remember has no key, initial is read only on first composition. Each opening starts
    // fresh because the caller removes the dialog on close.
    val text = remember { mutableStateOf(initial) }
    HbDialog(onDismiss = onCancel) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            HbText(title, 19.sp, weight = FontWeight.Bold)
            MultiLineField(text.value, { text.value = it }, MemoryTexts.ADD_HINT, 120.dp, 260.dp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                HbButton(MemoryTexts.LABEL_CANCEL, onCancel, primary = false)
                Spacer(Modifier.width(12.dp))
                // Saving needs non-blank text, and the trimmed value passed to onSave is therefore
                // never empty.
                HbButton(MemoryTexts.LABEL_SAVE, { onSave(text.value.trim()) }, enabled = text.value.isNotBlank())
            }
        }
    }
}
