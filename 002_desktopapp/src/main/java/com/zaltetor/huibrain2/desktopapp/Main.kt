/*
 * Entry point for the desktop app. Before any window opens, on the calling thread, it starts
 * logging, finishes a wipe left pending by the last run, restores an interrupted database
 * migration and, for a logged-in user, settles any change of data owner. It then opens one
 * maximized window, and AppRoot inside it switches between the consent, login and main screens
 * through a single state value. The main screen builds the background graph lazily and keeps it in
 * a GraphHolder, so each wipe path can close it between DesktopWipe.begin and DesktopWipe.finish.
 * The app lock is shared by a 5-second heartbeat, the dialogs and both exit paths, and the exit
 * paths save its clocks first.
 */
package com.zaltetor.huibrain2.desktopapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.zaltetor.huibrain2.data.AppDatabase
import com.zaltetor.huibrain2.data.openDesktop
import com.zaltetor.huibrain2.desktop.DesktopLog
import com.zaltetor.huibrain2.desktop.DesktopMigration
import com.zaltetor.huibrain2.desktop.DesktopPaths
import com.zaltetor.huibrain2.desktopapp.ui.HbColors
import com.zaltetor.huibrain2.desktopapp.ui.HbSize
import com.zaltetor.huibrain2.desktopapp.ui.HbNotice
import com.zaltetor.huibrain2.desktopapp.ui.HbText
import com.zaltetor.huibrain2.desktopapp.ui.LockOverlay
import com.zaltetor.huibrain2.desktopapp.ui.MainScreen
import com.zaltetor.huibrain2.desktopapp.ui.PayPending
import com.zaltetor.huibrain2.desktopapp.ui.SafeClipboardScope
import com.zaltetor.huibrain2.desktopapp.ui.SetPinDialog
import com.zaltetor.huibrain2.desktopapp.ui.SuggestLockDialog
import com.zaltetor.huibrain2.desktopapp.ui.AuthScreen
import com.zaltetor.huibrain2.desktopapp.ui.ConsentScreen
import com.zaltetor.huibrain2.desktopapp.ui.OwnerConflictAsk
import com.zaltetor.huibrain2.desktopapp.ui.migrationWorkDir
import com.zaltetor.huibrain2.desktopapp.ui.resourceImage
import com.zaltetor.huibrain2.model.AuthGate
import com.zaltetor.huibrain2.security.DesktopSecretBox
import com.zaltetor.huibrain2.ui.DataOwnerRules

import java.awt.Dimension
import java.io.File

import javax.imageio.ImageIO
import javax.swing.SwingUtilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// 错 10 次清库后留给登录页的通知代码
private const val NOTICE_WRONG_10 = "wrong10"

// 统一窗口图标的全套尺寸：按系统缩放因子选最接近的一张。
private val APP_ICON_SIZES = listOf(16, 24, 32, 48, 64, 128, 256)

// 资源目录：显式属性 > 打包资源目录 > 开发时源码树 > 当前目录下的 assets
fun assetsRoot(): File {
    // The explicit property wins even if that path does not exist, because no isDirectory check is
    // made here.
    System.getProperty("huibrain.assets")?.let { return File(it) }
    // The packaged resources directory is used only if it contains an assets subdirectory;
    // otherwise the search moves on to the source-tree paths.
    System.getProperty("compose.application.resources.dir")?.let { dir ->
        File(dir, "assets").takeIf { it.isDirectory }?.let { return it }
    }
    // Both candidates are relative to the working directory, and the first existing directory
    // wins; when neither exists, File("assets") is returned without checking that it exists.
    return listOf("../app/src/main/assets", "app/src/main/assets")
        .map(::File)
        .firstOrNull { it.isDirectory }
        ?: File("assets")
}

// 清数据时随库一并删除的附加文件
private fun wipeExtras(paths: DesktopPaths, consent: ConsentStore): List<File> = listOf(
    consent.file,
    PayPending.fileOf(paths),
    File(paths.root, "last_project.txt"),
)

/**
 * The pending-wipe and migration recovery run before AppRoot can open the database file.
 */
fun main() {
    val paths = DesktopPaths.default()
    // 运行日志落盘
    DesktopLog.install(paths.logsDir)
    val secrets = DesktopSecretBox(paths.secretsFile)
    val consent = ConsentStore(paths.root)
    // 上次清数据若中途退出，按标记续上清理
    DesktopWipe.finishIfPending(
        paths, secrets, wipeExtras(paths, consent),
        ProjectStore.defaultParent(),
    )
    // 上次库迁移若被中断，先复原再开库
    DesktopMigration.recoverIfInterrupted(paths.dbFile, migrationWorkDir(paths.root))
    // 已登录时检测数据拥有者有无变化：冲突则清登录凭据，接手则认领
    if (consent.agreed() && secrets.hasSession()) {
        // runBlocking holds the main thread until the owner decision returns, so the window
        // appears only after the check.
        val decision = runBlocking { OwnerGate.decide(paths, secrets) }
        when (decision) {
            // Only the login tokens are removed on CONFLICT; no local files are deleted at this
            // point.
            DataOwnerRules.Decision.CONFLICT -> secrets.clearAuthTokens()
            DataOwnerRules.Decision.ADOPT -> OwnerGate.adopt(secrets)
            DataOwnerRules.Decision.SAME -> {}
        }
    }

    // One lock instance is built over the same secret box and shared by the heartbeat, the dialogs
    // and both exit callbacks.
    val appLock = DesktopAppLock(secrets)
    // 已同意且已登录时启动应用锁检查
    if (consent.agreed() && secrets.hasSession()) appLock.startCheck()

    application {
        // 主窗直接最大化，还原尺寸 1920×1080
        val windowState = rememberWindowState(
            placement = WindowPlacement.Maximized,
            size = DpSize(1920.dp, 1080.dp),
        )
        // This single 256-pixel painter is the window's initial icon; window.iconImages below
        // replaces it with the full size set.
        val bannerIcon = BitmapPainter(resourceImage("icons/app_icon_256.png"))
        // 关窗先存应用锁时钟再退出
        val onClose = remember(appLock, this) {
            {
                // Clocks are saved before exitApplication so the lock timing survives the restart.
                appLock.saveClocks()
                exitApplication()
            }
        }
        Window(
            onCloseRequest = onClose,
            state = windowState,
            title = "小慧（huibrain）",
            icon = bannerIcon,
        ) {
            // 最小窗口锁定；不设 maximumSize
            window.minimumSize = Dimension(HbSize.MIN_W, HbSize.MIN_H)
            // 加载全套尺寸的应用图标，缺失的尺寸跳过
            val icons = APP_ICON_SIZES.mapNotNull { sz ->
                Thread.currentThread().contextClassLoader
                    .getResourceAsStream("icons/app_icon_${sz}.png")
                    ?.use { ImageIO.read(it) }
            }
            // mapNotNull drops missing resources and also any image ImageIO.read returns null for,
            // so this list can be empty.
            window.iconImages = icons
            SafeClipboardScope {
                // 应用内退出同样先存钟再退出
                val onExit = remember(appLock, this@application) {
                    {
                        appLock.saveClocks()
                        this@application.exitApplication()
                    }
                }
                // onExit is reused as the consent screen's disagree action, so declining also
                // saves the clocks before quitting.
                AppRoot(paths, secrets, consent, appLock, onExit)
            }
        }
    }
}

/**
 * Root composable that owns the screen state, the graph holder and the dialog flags; every
 * transition is made by writing screen.value.
 */
@Composable
private fun AppRoot(
    paths: DesktopPaths,
    secrets: DesktopSecretBox,
    consent: ConsentStore,
    appLock: DesktopAppLock,
    onExit: () -> Unit,
) {
    // 持有当前后台图，让清数据前能先关掉它
    val holder = remember { GraphHolder() }
    // 导入期间遮罩的文案；导入完成后经 afterSwap 在进大厅后提示。
    val swapping = remember { mutableStateOf<String?>(null) }
    // Holds the post-import message until a freshly built graph exists to show it.
    val afterSwap = remember { mutableStateOf<String?>(null) }
    // 登录后数据拥有者冲突时弹确认；busy 期间禁用按钮。
    val ownerConflict = remember { mutableStateOf(false) }
    val ownerBusy = remember { mutableStateOf(false) }
    // Coroutines launched here belong to AppRoot's composition, so they are cancelled if AppRoot
    // leaves it.
    val rootScope = rememberCoroutineScope()
    // 起始页：未同意 → 同意页；未登录 → 登录页；否则主界面
    val screen = remember {
        // remember computes the start screen once; later changes happen only through screen.value.
        mutableStateOf(
            when {
                !consent.agreed() -> Screen.CONSENT
                !secrets.hasSession() -> Screen.AUTH
                else -> Screen.MAIN
            }
        )
    }
    // 进主界面时的开锁建议弹窗与设锁弹窗开关
    val suggestOpen = remember { mutableStateOf(false) }
    // While this is true the set-PIN dialog is open, and the suggestion dialog is hidden even
    // though suggestOpen stays true.
    val suggestSetting = remember { mutableStateOf(false) }
    // 错 10 次清库后在登录页展示的通知
    val authNotice = remember { mutableStateOf<String?>(null) }
    // 应用锁蒙层开关
    val locked by appLock.locked

    // 应用锁输错上限：关后台、清数据并回到同意页
    fun lockWipe() {
        // Order matters: log out on IO, write the wipe marker with the wrong-10 notice, close the
        // graph and the database, delete files, then reload the lock. The notice survives the wipe
        // because takeNotice reads it once the user, after agreeing again with no session, reaches
        // the login page.
        rootScope.launch {
            withContext(Dispatchers.IO) { lockWipeLogout(secrets) }
            DesktopWipe.begin(paths, secrets, withProjects = true, notice = NOTICE_WRONG_10)
            holder.graph?.close()
            holder.graph = null
            AppDatabase.closeAndClear()
            DesktopWipe.finish(
                paths, secrets, wipeExtras(paths, consent),
                ProjectStore.defaultParent(),
            )
            // The lock state is reloaded after its backing files are gone, so the consent screen
            // starts unlocked.
            appLock.reload()
            suggestOpen.value = false
            screen.value = Screen.CONSENT
        }
    }

    // 应用锁心跳：每 5 秒一拍，仅在主界面且已登录时计入。
    LaunchedEffect(Unit) {
        // The loop lives as long as AppRoot, because the key is Unit.
        while (true) {
            delay(5_000)
            // Ticks on the consent or login screen pass false, so only time spent in the main
            // screen with a session counts.
            appLock.tick(screen.value == Screen.MAIN && secrets.hasSession())
        }
    }
    // 进主界面：按需弹开锁建议；进登录页：取出错 10 次清库留下的通知。
    LaunchedEffect(screen.value) {
        // The effect reruns on every screen change, so the suggestion is checked each time the
        // main screen is entered, per account email.
        if (screen.value == Screen.MAIN && appLock.shouldSuggest(secrets.accountEmail)) {
            suggestOpen.value = true
        }
        if (screen.value == Screen.AUTH) {
            // takeNotice consumes the stored code; any code other than wrong10 is discarded with
            // no message.
            DesktopWipe.takeNotice(paths)?.let { code ->
                if (code == NOTICE_WRONG_10) {
                    authNotice.value =
                        "解锁密码连续输错 10 次，这台设备上的小慧资料已清除。您的账号和余额不受影响，请重新登录。"
                }
            }
        }
    }

    // 会话失效时经 AuthGate 回调退回登录页。
    DisposableEffect(Unit) {
        // The callback posts to the Swing event thread, so it may be invoked from any thread.
        AuthGate.onSessionExpired = {
            SwingUtilities.invokeLater { screen.value = Screen.AUTH }
        }
        // Clearing on dispose leaves no handler pointing at a screen state that is gone.
        onDispose { AuthGate.onSessionExpired = null }
    }

    when (screen.value) {
        // After agreeing, a stored session goes straight to the main screen; otherwise to login.
        Screen.CONSENT -> ConsentScreen(
            onAgree = {
                // 同意留痕，随后按登录态进主界面或登录页
                consent.agree()
                screen.value = if (secrets.hasSession()) Screen.MAIN else Screen.AUTH
            },
            onDisagree = onExit,
        )
        Screen.AUTH -> Box(Modifier.fillMaxSize()) {
            // After login, checkOwnerAndEnter receives both the screen and the conflict state, so
            // it can either enter the main screen or raise the conflict prompt.
            AuthScreen(
                secrets = secrets,
                onLoggedIn = {
                    rootScope.launch { checkOwnerAndEnter(paths, secrets, appLock, screen, ownerConflict) }
                },
            )
            // The prompt is drawn inside the same Box, on top of the login screen.
            if (ownerConflict.value) {
                OwnerConflictAsk(
                    busy = ownerBusy.value,
                    onWipe = {
                        // 确认清空：关后台、清数据后回到同意页
                        ownerBusy.value = true
                        DesktopWipe.begin(paths, secrets, withProjects = true)
                        holder.graph?.close()
                        holder.graph = null
                        AppDatabase.closeAndClear()
                        DesktopWipe.finish(
                            paths, secrets, wipeExtras(paths, consent),
                            ProjectStore.defaultParent(),
                        )
                        appLock.reload()
                        ownerConflict.value = false
                        ownerBusy.value = false
                        screen.value = Screen.CONSENT
                    },
                    onCancel = {
                        ownerBusy.value = true
                        rootScope.launch { logoutAndClear(secrets, ownerConflict, ownerBusy) }
                    },
                )
            }
            // Dismissing the notice clears the state, so it shows only once.
            authNotice.value?.let { msg ->
                HbNotice(msg) { authNotice.value = null }
            }
        }
        Screen.MAIN -> {
            // 导入中：只显示遮罩文案，不建后台
            swapping.value?.let { line ->
                Box(
                    Modifier.fillMaxSize().background(HbColors.page),
                    contentAlignment = Alignment.Center,
                ) {
                    HbText(line, fontSize = 20.sp, color = HbColors.textSub)
                }
                // The return leaves AppRoot for this composition, so no graph is built and no
                // dialogs are drawn until swapping is cleared.
                return
            }
            // 首次进入主界面时建后台图并启动
            val g = holder.graph ?: AppGraph(paths, AppDatabase.openDesktop(paths.dbFile), secrets, assetsRoot())
                .also { it.start(); holder.graph = it }
            // 导入完成后的提示注入用户通知条
            LaunchedEffect(g) { afterSwap.value?.let { g.userNotice.cell.set(it); afterSwap.value = null } }
            // The graph is built only when the holder is empty, so recompositions reuse it; the
            // wipe and import paths empty the holder to force a rebuild.
            Box(Modifier.fillMaxSize()) {
                // Logout only switches to the login screen, while the wipe here calls begin
                // without withProjects and finish without a project parent.
                MainScreen(
                    graph = g,
                    accountEmail = secrets.accountEmail,
                    onLogout = { screen.value = Screen.AUTH },
                    onWipe = {
                        // 注销清数据：关后台后清理，回到同意页
                        DesktopWipe.begin(paths, secrets)
                        g.close()
                        holder.graph = null
                        DesktopWipe.finish(paths, secrets, wipeExtras(paths, consent))
                        screen.value = Screen.CONSENT
                    },
                    onImportFile = { staged ->
                        swapping.value = "正在导入，请勿关闭…"
                        // 换入导入的库后弃旧图，撤下遮罩时重建后台并提示
                        // Dropping the old graph before the overlay is removed makes the MAIN
                        // branch build a fresh graph on the imported database. The message
                        // waits in afterSwap until that graph's LaunchedEffect shows it.
                        rootScope.launch { replaceDatabase(g, holder, paths, staged, afterSwap, swapping) }
                    },
                    appLock = appLock,
                    onLockWipe = ::lockWipe,
                )
                // The suggestion appears only when the app is unlocked and the PIN dialog is not
                // already open.
                if (suggestOpen.value && !locked && !suggestSetting.value) {
                    SuggestLockDialog(
                        onEnable = { suggestSetting.value = true },
                        onNotNow = {
                            appLock.markSuggested(secrets.accountEmail)
                            suggestOpen.value = false
                        },
                    )
                }
                // Finishing and cancelling both record the suggestion for this email and close
                // both dialogs.
                if (suggestSetting.value) {
                    SetPinDialog(
                        lock = appLock,
                        mustVerifyOld = false,
                        title = "开启应用锁",
                        onWipe = ::lockWipe,
                        onDone = {
                            appLock.markSuggested(secrets.accountEmail)
                            suggestSetting.value = false
                            suggestOpen.value = false
                        },
                        onCancel = {
                            appLock.markSuggested(secrets.accountEmail)
                            suggestSetting.value = false
                            suggestOpen.value = false
                        },
                    )
                }
                // 应用锁蒙层
                if (locked) {
                    // The overlay gets lockWipe, so reaching the wrong-entry limit on it runs the
                    // full wipe back to the consent screen.
                    LockOverlay(appLock, secrets, secrets.accountEmail, ::lockWipe)
                }
            }
        }
    }
}
