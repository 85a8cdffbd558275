package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.zaltetor.huibrain2.desktopapp.AppGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ProjectBadge(name: String, onClick: () -> Unit) {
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

// Lists the projects; picking one opens it and closes the picker.
@Composable fun ProjectPicker(g: AppGraph, onClose: () -> Unit) {
    var rows by remember { mutableStateOf<List<Row3>>(emptyList()) }
    // Read once when the picker is first composed, so the "current project" marker does not move
    // if the open project changes while the list is showing.
    val current by remember { mutableStateOf(g.currentProject.value) }
    // Runs once per entry into composition. Listing and stats go to the IO dispatcher, and the
    // list is empty until they return.
    LaunchedEffect(Unit) { rows = withContext(Dispatchers.IO) { g.stats(g.projects.list()) } }
    LazyColumn {
        // LazyColumn needs every key to be unique, so rows must differ in directory path plus
        // name.
        items(rows, key = { it.p.dir.path + it.p.name }) { it ->
            val sel = if (it.p == current) " ( 当前正打开的项目 )" else ""
            CardItem(
                title = { HbText(it.p.name, HbText.body) },
                subLine = "文件夹路径： ${it.p.dir.toString().substringAfter("${g.projects.root}")}",
                infoLine = "文件：${it.files} · 结点：${it.nodes}$sel",
                onClick = { g.enterProject(it.p); onClose() }
            )
        }
    }
}
