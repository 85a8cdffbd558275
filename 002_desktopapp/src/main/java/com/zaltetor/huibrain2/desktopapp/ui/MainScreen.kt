/*
 * Builds the main desktop window: a settings column, the chat column and an optional files panel
 * side by side, with pages, documents, notices and the project picker layered over them. Local
 * states in MainScreen choose which overlay is open, and overlays composed later draw on top. The
 * chat column reads AppGraph state holders, scrolls along as replies stream, and renders each
 * message by role. InputRow gathers text, attachments and image options and sends through the
 * engine or the attachment desk, depending on chat state. Its dialogs go through WindowLayer, a
 * popup that covers the whole window.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltetor.huibrain2.data.Message
import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock
import com.zaltetor.huibrain2.desktopapp.DesktopFiles
import com.zaltetor.huibrain2.ui.AboutTexts
import com.zaltetor.huibrain2.ui.AttachTexts
import com.zaltetor.huibrain2.ui.AttachmentNames
import com.zaltetor.huibrain2.ui.ChatScreenTexts
import com.zaltetor.huibrain2.ui.ChatState
import com.zaltetor.huibrain2.ui.DataSafetyTexts
import com.zaltetor.huibrain2.ui.ExportNames
import com.zaltetor.huibrain2.ui.HelpTexts
import com.zaltetor.huibrain2.ui.ImageOptions
import com.zaltetor.huibrain2.ui.ImageStore
import com.zaltetor.huibrain2.ui.ResultBlock
import com.zaltetor.huibrain2.ui.SettingsTexts
import java.awt.Toolkit
import java.io.File
import kotlinx.coroutines.launch

/**
 * 主界面：左栏设置、中间对话、右栏全部文件；设置里的各页、文档页和项目选择都盖在上面。
 */
@Composable
fun MainScreen(
    graph: AppGraph,
    accountEmail: String?,
    onLogout: () -> Unit,
    onWipe: () -> Unit,
    onImportFile: (File) -> Unit,
    appLock: DesktopAppLock,
    onLockWipe: () -> Unit,
) {
    val g = graph
    // The open settings page, or null when none is open.
    var page by remember { mutableStateOf<SettingsPage?>(null) }
    // Title and body of the open document page.
    var doc by remember { mutableStateOf<Pair<String, String>?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    // The files panel starts open; its own close callback hides it, and the chat column's link
    // brings it back.
    var panelOpen by remember { mutableStateOf(true) }
    // Held at this level, so the project-file state outlives the panel being hidden and shown
    // again.
    val pf = rememberProjectFiles(g)
    val close = { page = null }
    // Children after the Row are overlays, and later ones draw on top, so the app-wide notice at
    // the end covers any open page or dialog.
    Box(Modifier.fillMaxSize().background(HbColors.page)) {
        Row(Modifier.fillMaxSize()) {
            SettingsColumn(
                onPage = { page = it },
                onDoc = { doc = it },
                onInfo = { info = it },
            )
            Box(Modifier.width(1.dp).fillMaxHeight().background(HbColors.divider))
            ChatColumn(g, Modifier.weight(1f), panelOpen, { panelOpen = true }, { picking = true })
            if (panelOpen) {
                Box(Modifier.width(1.dp).fillMaxHeight().background(HbColors.divider))
                RightPanel(g, pf) { panelOpen = false }
            }
        }
        // Each page gets close as its back action, and SETTINGS and null draw nothing. For
        // ACCOUNT, onWipe serves as the deletion callback and onLogout as the session-lost
        // callback.
        when (page) {
            SettingsPage.FEED -> FeedPage(g, close)
            SettingsPage.MEMORY -> MemoryPage(g, close)
            SettingsPage.KNOWLEDGE -> KnowledgePage(g, close)
            SettingsPage.MIGRATE -> MigrationPage(g, close, onImportFile)
            SettingsPage.PROJECTS -> ProjectManagePage(g, close)
            SettingsPage.PAY -> PayPage(g, close)
            SettingsPage.LOG -> LogPage(g, close)
            // Account deletion wipes this device's data but keeps the project folders.
            SettingsPage.ACCOUNT -> AccountPage(g, accountEmail, appLock, onLockWipe, onWipe, onLogout, close)
            SettingsPage.LOGOUT -> LogoutAsk(g, close, onLogout)
            SettingsPage.SETTINGS, null -> {}
        }
        if (picking) ProjectPicker(g) { picking = false }
        doc?.let { HbDocument(it.first, it.second) { doc = null } }
        info?.let { HbNotice(it) { info = null } }
        val notice by g.userNotice.state
        // Writing null into the shared cell dismisses the notice for every reader of userNotice,
        // not only this screen.
        notice?.let { HbNotice(it) { g.userNotice.cell.set(null) } }
    }
}

// 左栏：上排四个图标（数据安全、设置、帮助、关于），下面是设置入口。
@Composable
private fun SettingsColumn(onPage: (SettingsPage) -> Unit, onDoc: (Pair<String, String>) -> Unit, onInfo: (String) -> Unit) {
    // Toggled by the settings icon; the list starts expanded.
    var open by remember { mutableStateOf(true) }
    Column(Modifier.width(HbSize.leftPanel).fillMaxHeight().padding(horizontal = 26.dp, vertical = 24.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clickable { onDoc(DataSafetyTexts.LABEL to DataSafetyTexts.BODY) }) { dataSafetyIcon() }
            Box(Modifier.clickable { open = !open }) { settingsIcon() }
            Box(Modifier.clickable { onDoc(HelpTexts.LABEL to HelpTexts.BODY) }) { helpOutlineIcon() }
            Box(Modifier.clickable { onDoc(AboutTexts.LABEL to AboutTexts.BODY) }) { aboutIcon() }
        }
        Spacer(Modifier.height(22.dp))
        // Collapsing returns early and leaves only the icon row, so the entry list and the version
        // line are skipped.
        if (!open) return@Column
        HbText(SettingsTexts.SETTINGS_TITLE, HbText.panelTitle, weight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The list takes the remaining height and scrolls, which keeps the version line pinned at
        // the bottom.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            EntryRow(null, SettingsTexts.LABEL_ENTRY_FEED) { onPage(SettingsPage.FEED) }
            EntryRow(null, SettingsTexts.LABEL_ENTRY_MEMORY) { onPage(SettingsPage.MEMORY) }
            EntryRow(null, SettingsTexts.LABEL_ENTRY_KNOWLEDGE) { onPage(SettingsPage.KNOWLEDGE) }
            EntryRow(null, DesktopTexts.ENTRY_MIGRATE) { onPage(SettingsPage.MIGRATE) }
            EntryRow(null, DesktopTexts.PROJECT_MANAGE) { onPage(SettingsPage.PROJECTS) }
            EntryRow(null, SettingsTexts.LABEL_ENTRY_PAY) { onPage(SettingsPage.PAY) }
            EntryRow(null, SettingsTexts.LABEL_ENTRY_LOG) { onPage(SettingsPage.LOG) }
            EntryRow(null, SettingsTexts.LABEL_ENTRY_ACCOUNT) { onPage(SettingsPage.ACCOUNT) }
            // The status entry opens the same document as the about icon.
            EntryRow(null, SettingsTexts.LABEL_ENTRY_STATUS) { onDoc(AboutTexts.LABEL to AboutTexts.BODY) }
            // The contact and update entries show a short notice instead of a page.
            EntryRow(null, SettingsTexts.LABEL_ENTRY_CONTACT) { onInfo("客服邮箱：service@portal.example") }
            EntryRow(null, SettingsTexts.LABEL_ENTRY_UPDATE) { onInfo(SettingsTexts.UPDATE_PREFIX + DesktopTexts.VERSION_NAME) }
            EntryRow(null, SettingsTexts.LABEL_ENTRY_LOGOUT) { onPage(SettingsPage.LOGOUT) }
        }
        HbText(DesktopTexts.VERSION_LINE, HbText.time, color = HbColors.hint)
    }
}

// 中栏：投喂横幅、消息列表、流程行、附件条、出图选项、项目徽标与输入框。
@Composable
private fun ChatColumn(g: AppGraph, modifier: Modifier, panelOpen: Boolean, onOpenPanel: () -> Unit, onPick: () -> Unit) {
    // Each delegated read subscribes this composable to an AppGraph state, so any change
    // recomposes the column.
    val messages by g.messages
    val streaming by g.streamingReply.state
    val state by g.chatState.state
    val phase by g.thinking.state
    val attachments by g.attachments.state
    val imageOptions by g.imageOptionsVisible.state
    val project by g.currentProject
    val list = rememberLazyListState()
    // Keyed on message count and streaming length, so the list scrolls on every new message and
    // every streamed chunk. The streaming reply counts as one extra item: 5 messages plus
    // non-empty streaming text give n = 6, which scrolls to index 5.
    LaunchedEffect(messages.size, streaming?.length) {
        val n = messages.size + if (streaming.isNullOrEmpty()) 0 else 1
        if (n > 0) list.scrollToItem(n - 1)
    }
    Column(modifier.fillMaxHeight().padding(horizontal = 28.dp, vertical = 18.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { FeedBanner(g) }
            // The link to reopen the files panel shows only while the panel is closed.
            if (!panelOpen) HbLink(DesktopTexts.FILES_TITLE, color = HbColors.textSub, onClick = onOpenPanel)
        }
        Box(Modifier.fillMaxWidth().weight(1f)) {
            if (messages.isEmpty() && streaming.isNullOrEmpty()) {
                HbText(ChatScreenTexts.HINT_EMPTY, HbText.chat, Modifier.align(Alignment.Center), color = HbColors.hint)
            }
            LazyColumn(Modifier.fillMaxSize(), list, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                items(messages, key = { it.id }) { m -> MessageItem(g, m) }
                // The reply in progress is a separate item with the fixed key "streaming", present
                // only while its text is non-empty.
                streaming?.takeIf { it.isNotEmpty() }?.let { s -> item(key = "streaming") { ReplyText(s, true) } }
            }
        }
        // The phase line always shows; its colour marks whether a phase is active.
        HbText(phase.label, HbText.phaseSmall, Modifier.padding(vertical = 6.dp), color = if (phase.active) HbColors.brainBlue else HbColors.hint)
        if (attachments.isNotEmpty()) AttachmentChips(g)
        if (imageOptions) ImageOptionRows(g)
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clicking the badge opens the project picker in MainScreen.
            ProjectBadge(project?.name ?: DesktopTexts.PROJECT_PICK, onPick)
        }
        InputRow(g, state)
    }
}

// 一条消息：用户的靠右气泡；小慧的回复带结果块、图、图表、文件和信件卡，可导出。
@Composable
private fun MessageItem(g: AppGraph, m: Message) {
    // User messages render as a right-aligned bubble and return early; everything below handles
    // replies.
    if (m.isUser) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Column(
                Modifier.widthIn(max = 640.dp).background(HbColors.userBubble, RoundedCornerShape(HbSize.corner)).padding(14.dp, 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                SelectionContainer {
                    // displayText is preferred, so a message sent with extra generated lines shows
                    // only what the user typed.
                    BasicText(m.displayText ?: m.content, style = TextStyle(color = HbColors.text, fontSize = HbText.chat, lineHeight = HbText.chatLine))
                }
                // 随消息发出的附件：有保留图的显示小图，否则列文件名。
                AttachmentNames.entries(m.attachmentNames).forEach { a ->
                    val image = ImageStore.sentFile(g.paths.filesDir, a.image)?.let { rememberFileImage(it, 480) }
                    // A thumbnail appears only when the kept file exists and decodes; otherwise
                    // the file name is listed.
                    if (image != null) Image(image, a.name, Modifier.widthIn(max = 240.dp).heightIn(max = 180.dp))
                    else HbText(a.name, HbText.fileName, color = HbColors.textSub)
                }
            }
        }
        return
    }
    val text = m.displayText ?: m.content
    // Only one reply can be selected at a time, because wholeSelected holds a single message id.
    val selected = g.wholeSelected.value == m.id
    // Set by the gesture handler; here only whether it is non-null matters, and non-null shows the
    // copy and cancel row.
    var menu by remember { mutableStateOf<Offset?>(null) }
    val clip = LocalClipboardManager.current
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected) HbColors.selected.copy(alpha = 0.25f) else HbColors.page)
            .pointerInput(m.id, selected) {
                // Keyed on id and selected, so the handler restarts with the current flag whenever
                // the selection changes.
                awaitPointerEventScope { awaitWholeSelect({ g.wholeSelected.value = m.id }, selected) { menu = it } }
            },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ReplyText(text, false)
        // Images and charts are drawn only when the helper returns a bitmap; null results are
        // skipped.
        m.imagePaths.forEach { p ->
            rememberFileImage(File(p), 1200)?.let { Image(it, null, Modifier.widthIn(max = 560.dp)) }
        }
        m.chartSpecJson.forEach { spec ->
            rememberChartImage(spec)?.let { Image(it, null, Modifier.widthIn(max = 640.dp)) }
        }
        m.filePaths.forEach { p -> Box(Modifier.widthIn(max = 560.dp)) { FileLine(g, File(p), 36.dp) } }
        m.supportLetter?.let { LetterCard(g, it) }
        // Export is offered only when the reply contains a result block, and the file name is
        // derived from that block.
        val result = ResultBlock.split(text).result
        if (result != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                ActionText("导出", HbColors.brainReady) {
                    // When saveAs returns null, as after a cancelled save dialog, the click ends
                    // without exporting.
                    val dst = DesktopFiles.saveAs(ExportNames.forReply(result) + ".pdf") ?: return@ActionText
                    // Runs in the graph's scope, not the composition's, so the export continues if
                    // the item leaves the list.
                    g.scope.launch { exportReplyToFile(g, m, dst) }
                }
            }
        }
        menu?.let {
            Row(Modifier.background(HbColors.page).border(1.dp, HbColors.divider), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Copy takes the whole reply text, including the parts around the result block,
                // then clears both the menu and the selection.
                ActionText(ChatScreenTexts.MENU_COPY, HbColors.text) { clip.setText(AnnotatedString(text)); menu = null; g.wholeSelected.value = null }
                ActionText(ChatScreenTexts.MENU_CANCEL, HbColors.textSub) { menu = null; g.wholeSelected.value = null }
            }
        }
    }
}

// 回复正文：结果块前后的话照常显示，结果块放在浅底框里。
@Composable
private fun ReplyText(text: String, streaming: Boolean) {
    // The streaming flag is passed to the splitter, so a partly received reply is still split into
    // parts.
    val parts = ResultBlock.split(text, streaming)
    val chat = TextStyle(color = HbColors.text, fontSize = HbText.chat, lineHeight = HbText.chatLine)
    SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The text before and after the block shows only when non-blank, and it is trimmed;
            // the block itself gets the boxed style.
            if (parts.before.isNotBlank()) BasicText(parts.before.trim(), style = chat)
            parts.result?.let {
                BasicText(
                    it.trim(),
                    Modifier.fillMaxWidth().background(HbColors.resultFill, RoundedCornerShape(HbSize.corner))
                        .border(1.dp, HbColors.resultLine, RoundedCornerShape(HbSize.corner)).padding(18.dp, 14.dp),
                    TextStyle(color = HbColors.resultText, fontSize = HbText.chatResult, lineHeight = HbText.chatResultLine),
                )
            }
            if (parts.after.isNotBlank()) BasicText(parts.after.trim(), style = chat)
        }
    }
}

// 附件条：每份一个小片，解析中 / 失败 / 就绪分色，点 × 移除。
@Composable
private fun AttachmentChips(g: AppGraph) {
    val attachments by g.attachments.state
    Row(
        Modifier.fillMaxWidth().background(HbColors.chipRowBg, RoundedCornerShape(6.dp)).horizontalScroll(rememberScrollState()).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        attachments.forEach { a ->
            val color = when {
                a.failure != null -> HbColors.error
                a.parsing -> HbColors.chipOff
                else -> HbColors.text
            }
            Row(
                Modifier.background(HbColors.page, RoundedCornerShape(6.dp)).border(1.dp, HbColors.divider, RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HbText(a.fileName, 14.sp, color = color)
                a.failure?.let { HbText("（$it）", 13.sp, color = HbColors.error) }
                Spacer(Modifier.width(8.dp))
                // Removal goes through the attachment desk by id, and the chips recompose from its
                // state.
                Box(Modifier.clickable { g.attachmentDesk.removeAttachment(a.id) }) { CloseGlyph(HbColors.textSub) }
            }
        }
    }
}

// 出图选项：规格与风格两排选字按钮，发送时随话带上。
private val imageSpec = mutableStateOf<String?>(null)
/**
 * Both states sit at file level and are not remembered, so choices outlive the input row and clear
 * only after a send that uses them.
 */
private val imageStyle = mutableStateOf<String?>(null)

@Composable
private fun ImageOptionRows(g: AppGraph) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The spec row shows each spec's label and compares against it; the style row uses the
        // style strings directly.
        OptionRow(ImageOptions.ROW_SPEC, ImageOptions.SPECS.map { it.label }, imageSpec)
        OptionRow(ImageOptions.ROW_STYLE, ImageOptions.STYLES, imageStyle)
    }
}

@Composable
private fun OptionRow(title: String, options: List<String>, chosen: androidx.compose.runtime.MutableState<String?>) {
    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        HbText(title, 14.sp, color = HbColors.textSub)
        options.forEach { o ->
            val on = chosen.value == o
            HbText(
                o, 14.sp,
                Modifier.background(if (on) HbColors.selected else HbColors.toggleTrack, RoundedCornerShape(6.dp))
                    .clickable { chosen.value = if (on) null else o }.padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}

// 输入区：＋ 选附件、文字框（回车发送、Ctrl+V 可粘文件和图）、发送 / 暂停 / 重发。
@Composable
private fun InputRow(g: AppGraph, state: ChatState) {
    var input by remember { mutableStateOf("") }
    var picking by remember { mutableStateOf<List<File>?>(null) }
    var kindMenu by remember { mutableStateOf(false) }
    var pauseAsk by remember { mutableStateOf(false) }
    // An empty list, such as one from a cancelled chooser, is ignored. Files that need the
    // thinking-mode question wait in picking, and the rest attach in fast mode.
    fun attach(files: List<File>) {
        if (files.isEmpty()) return
        if (g.needsThinkingAsk(files)) picking = files else g.attach(files, false)
    }
    fun send() {
        val t = input.trim()
        when {
            // A paused task is resent first, with the trimmed input or null when the box is empty,
            // whatever attachments are present.
            state is ChatState.Paused -> g.engine.resendPaused(t.ifEmpty { null })
            g.attachments.state.value.isNotEmpty() -> {
                val desk = g.attachmentDesk
                // With attachments, sending needs an idle chat and both desk checks to pass; a
                // failed check returns and keeps the typed text.
                if (state !is ChatState.Idle || !desk.canSendWithAttachments() || !desk.admitSend(t)) return
                desk.sendWithAttachments(t)
            }
            // Empty text or a busy chat returns here without clearing the input.
            t.isEmpty() || state !is ChatState.Idle -> return
            // Image options append a line built from spec and style to the sent text, while
            // displayText keeps the typed text, and both options reset afterwards. With no spec
            // and an unset style, the plain branch runs instead.
            imageSpec.value != null || !ImageOptions.isStyleUnset(imageStyle.value) -> {
                g.engine.sendMessage(
                    t + "\n" + ImageOptions.toUserLine(imageSpec.value, imageStyle.value), displayText = t,
                    imageSize = ImageOptions.sizeOf(imageSpec.value),
                )
                imageSpec.value = null
                imageStyle.value = null
            }
            else -> g.engine.sendMessage(t)
        }
        // Reached only when one of the branches above sent something.
        input = ""
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = HbSize.inputHeight).background(HbColors.inputFill, RoundedCornerShape(HbSize.corner))
            .border(1.dp, HbColors.inputBorder, RoundedCornerShape(HbSize.corner)).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HbText("＋", 24.sp, Modifier.clickable { kindMenu = true }.padding(end = 12.dp), color = HbColors.textSub)
        Box(Modifier.weight(1f)) {
            if (input.isEmpty()) HbText(ChatScreenTexts.HINT_INPUT, HbText.input, color = HbColors.hint)
            BasicTextField(
                input, { input = it },
                Modifier.fillMaxWidth().heightIn(max = 200.dp).onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when {
                        // Enter sends and consumes the key; Shift+Enter is not consumed, so the
                        // field inserts a newline.
                        e.key == Key.Enter && !e.isShiftPressed -> { send(); true }
                        // Ctrl+V reads the system clipboard first. Files attach, and a picture is
                        // saved under the paste folder and then attached. Pass returns false, so
                        // the normal text paste runs.
                        e.key == Key.V && e.isCtrlPressed -> when (val got = PasteDesk.read(Toolkit.getDefaultToolkit().systemClipboard)) {
                            is PasteDesk.Got.Files -> { attach(got.files); true }
                            is PasteDesk.Got.Picture -> {
                                PasteDesk.saveImage(got.image, File(g.paths.filesDir, "paste"))?.let { attach(listOf(it)) }
                                // The key is consumed even when saving the picture returns null,
                                // so nothing is pasted in that case.
                                true
                            }
                            PasteDesk.Got.Pass -> false
                        }
                        else -> false
                    }
                },
                textStyle = TextStyle(color = HbColors.text, fontSize = HbText.input, lineHeight = HbText.chatLine),
                cursorBrush = SolidColor(HbColors.text),
            )
        }
        Spacer(Modifier.width(12.dp))
        // While sending, the pause button opens the confirm dialog only when onPauseButtonClicked
        // returns true; in every state other than Sending and Paused, Send is enabled only while
        // the chat is idle.
        when (state) {
            is ChatState.Sending -> HbButton("暂停", { if (g.engine.onPauseButtonClicked()) pauseAsk = true }, primary = false, compact = true)
            is ChatState.Paused -> {
                // Loads the paused content into the input for editing; it does not resend.
                HbButton(ChatScreenTexts.LABEL_RESUME_EDIT, { input = state.content }, primary = false, compact = true)
                Spacer(Modifier.width(8.dp))
                HbButton(ChatScreenTexts.LABEL_CANCEL_TASK, { g.engine.cancelTaskAndErase() }, primary = false, compact = true)
                Spacer(Modifier.width(8.dp))
                HbButton(ChatScreenTexts.LABEL_RESUME_SEND, ::send, compact = true)
            }
            else -> HbButton("发送", ::send, enabled = state is ChatState.Idle, compact = true)
        }
    }
    // The dialogs of the input row cover the whole window, not just the chat column.
    WindowLayer(kindMenu || picking != null || pauseAsk) {
        // Each kind button closes the menu, then opens a file chooser with that kind's extensions;
        // the chosen files go through attach.
        if (kindMenu) {
            HbOverlay(onDismiss = { kindMenu = false }) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        listOf(
                            AttachTexts.LABEL_IMAGE to DesktopFiles.IMAGE_EXTS,
                            AttachTexts.LABEL_PDF to DesktopFiles.PDF_EXTS,
                            AttachTexts.LABEL_TEXT to DesktopFiles.DOC_EXTS,
                        ).forEach { (label, exts) ->
                            HbButton(label, { kindMenu = false; attach(DesktopFiles.pick(label, exts)) }, primary = false)
                        }
                    }
                    BasicText(AttachTexts.FOOTER_NOTE_CHAT_DESKTOP, style = TextStyle(color = HbColors.textSub, fontSize = 14.sp, lineHeight = 22.sp))
                }
            }
        }
        // Choosing a mode attaches the held files with it, and closing drops them without
        // attaching.
        picking?.let { files ->
            ThinkingModeAsk(onPick = { deep -> picking = null; g.attach(files, deep) }, onClose = { picking = null })
        }
        // Cancel erases the task, while continue only closes the dialog and leaves the task state
        // as it is.
        if (pauseAsk) {
            HbDialog(onDismiss = { pauseAsk = false }) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    HbText(ChatScreenTexts.PAUSE_DIALOG_TITLE, 19.sp, weight = FontWeight.Bold)
                    BasicText(ChatScreenTexts.PAUSE_DIALOG_MESSAGE, style = TextStyle(color = HbColors.text, fontSize = 16.sp, lineHeight = 25.sp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        HbButton(ChatScreenTexts.LABEL_CANCEL_TASK, { pauseAsk = false; g.engine.cancelTaskAndErase() }, primary = false)
                        Spacer(Modifier.width(12.dp))
                        HbButton(ChatScreenTexts.LABEL_CONTINUE, { pauseAsk = false })
                    }
                }
            }
        }
    }
}

// A window-wide layer for dialogs opened from inside a column: a popup anchored at the window's corner.
@Composable
private fun WindowLayer(visible: Boolean, content: @Composable () -> Unit) {
    // Nothing is composed when no dialog is open, so the popup does not exist then.
    if (!visible) return
    Popup(popupPositionProvider = object : PopupPositionProvider {
        // The position ignores the anchor and content size and is always the window's top-left
        // corner, and the full-size box stretches the content over the window; focusable lets the
        // dialogs take keyboard input.
        override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
            IntOffset.Zero
    }, properties = PopupProperties(focusable = true)) { Box(Modifier.fillMaxSize()) { content() } }
}
