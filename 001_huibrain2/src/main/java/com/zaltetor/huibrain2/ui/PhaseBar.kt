/*
 * Keeps an ordered list of trail lines under its own lock and, after each change, posts a copy of
 * it to the trail cell while posting the current sentence to the thinking cell. Phases, talks,
 * details, notes and live lines all go through append or replace-last steps, which first drop the
 * lone idle placeholder and skip a line equal to the current last one. A coroutine clock, started
 * by beginTurn and restarted on each new line, adds an apology line once per turn if no progress
 * arrives within warmDelayMs. settleThenIdle and collapse end a turn, and backToIdle restores the
 * placeholder.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.StateCell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 对话页「过程条 / 过程轨」的全部写操作。
 *
 * 状态是**一条真理来源 + 派生投影**：
 * - 真理来源 = 累积栈 [lines]（结构化，便于「原地替换尾条 / 去重」），读写都在 `synchronized(lines)` 内；每次改动后经 [publish] 投影到 [trail]。
 * - [thinking]（粗灰字）只是当前一句的投影。
 *
 * 内部延迟任务一律 scope.launch。
 */
class PhaseBar(
    private val scope: CoroutineScope,
    private val thinking: StateCell<PhaseState>,
    private val trail: StateCell<List<String>>,
    private val chatState: StateCell<ChatState>,
    private val warmDelayMs: Long = PhaseCatalog.WARM_WORD_DELAY_MS,
) {

    // ═══ 状态容器：累积栈（唯一写口、带锁） ═══════════════════════════════════════
    private val lines = ArrayList(listOf("小慧听旨中……"))    // 共享累积栈，初始为空闲占位；末尾连续重复只留一个
    /**
     * Non-null only while the last line came from liveLine; every other write sets it to null, so
     * a later liveLine with the same key appends instead of overwriting an unrelated line.
     */
    private var liveKey: String? = null          // 就地活行的 key（原地被更新的末行）

    // ═══ 状态容器：累积回顾 ═══════════════════════════════════════════════════════
    @Volatile private var turnActive = false
    @Volatile private var warmJob: Job? = null
    /**
     * Set by pauseBreathing and cleared only by appendTrail; while it is true, a pending clock run
     * adds nothing.
     */
    @Volatile private var streaming = false
    /**
     * Limits the apology line to one per turn; only clearTrail resets it.
     */
    private var warmWordShown = false
    private var settled = false

    // ═══ 状态容器：请求级临时（processTalk↔下一步 / phase↔detail） ═══════════════
    private var spokeThisStep = false
    /**
     * Set when setPhase skipped its trail write, so the matching detail call is dropped too; the
     * next unskipped setPhase clears it.
     */
    private var lastPhaseSkipped = false

    /**
     * 丢掉空闲占位「小慧听旨中……」——它是初始值不是录音阶段，已进过程轨时必须让它消失。
     * 必须在 [synchronized] 内调。
     */
    private fun dropIdleLocked() {
        // Only the exact one-element idle state is cleared; a placeholder followed by other lines
        // stays.
        if (lines.size == 1 && lines[0] == "小慧听旨中……") lines.clear()
    }

    /** 按累积栈重建过程轨 —— 每次改动后调一次。 */
    private fun publish() {
        val sig = synchronized(lines) { lines.toList() }   // 在锁内拷一份；post 在锁外，写路径不被拖累
        trail.post(sig)
    }

    /** 累积一条回顾文本：清掉空闲占位 + 仅当末尾不是相同文本才追加 + 发布 + 重置活行 + 启动口吻词时钟。 */
    private fun appendTrail(line: String) {
        if (line.isBlank()) return
        synchronized(lines) {
            dropIdleLocked()
            // Returns from appendTrail entirely, so a duplicate also skips publishing and
            // restarting the clock.
            if (lines.lastOrNull() == line) return   // 重复不刷屏
            lines.add(line); liveKey = null
        }
        streaming = false
        publish()
        // Each new line pushes the apology deadline back by warmDelayMs.
        restartWarmClock()
    }

    /** 清空累积栈 + 活行 + 时钟 + 本轮标记（开局 / 回待机用）。 */
    private fun clearTrail() {
        synchronized(lines) { lines.clear(); liveKey = null }
        trail.post(emptyList())
        stopWarmClock(); warmWordShown = false
        settled = false; spokeThisStep = false; lastPhaseSkipped = false
        turnActive = false; streaming = false
    }

    // ═══ 开局 ══════════════════════════════════════════════════════════════════════

    /** 一轮对话起点：清空阶段轨 + 启口吻词时钟。不立待机句。 */
    fun beginTurn() {
        clearTrail()
        // Set after clearTrail, which resets it to false, so that the clock started next is
        // allowed to run.
        turnActive = true
        restartWarmClock()
    }

    /** 清空后回到待机句：过程轨只留待机占位，粗灰字亮待机句。 */
    fun backToIdle() {
        clearTrail()
        // Added after clearTrail so the trail becomes exactly the placeholder, which the next
        // write removes via dropIdleLocked.
        synchronized(lines) { lines.add("小慧听旨中……") }
        publish()
        thinking.post(PhaseState("小慧听旨中……", true))
    }

    /**
     * 说完收尾：把收官句 [doneText] 固化进阶段轨，粗灰字停在它上面（不再呼吸）；
     * 滞留 2.5s 后仍为空闲（Idle）才回待机句。幂等：只触发一次。
     */
    fun settleThenIdle(doneText: String) {
        if (settled) return
        settled = true
        turnActive = false
        stopWarmClock()
        scope.launch {
            // turnActive is already false here, so the clock restart inside appendTrail returns at
            // once.
            appendTrail(doneText)
            stopWarmClock()
            thinking.post(PhaseState(doneText, false))
            delay(PhaseCatalog.DONE_LINGER_MS)
            // If the state left Idle during the linger, the done line is left in place.
            if (chatState.value is ChatState.Idle) backToIdle()
        }
    }

    // ═══ 口吻词时钟（这阶段拖这么久要说明的回顾） ══════════════════════════════════

    /** 起 / 重置口吻词时钟：本轮进行中、超 warmDelayMs 仍无新进展且尚无口吻词 → 把口吻词加进阶段轨。 */
    private fun restartWarmClock() {
        // Example: with a turn active and no apology yet, any pending run is cancelled and a fresh
        // warmDelayMs wait starts; once the apology is shown, further calls do nothing.
        if (!turnActive || warmWordShown) return
        warmJob?.cancel()
        warmJob = scope.launch {
            delay(warmDelayMs)
            // Rechecked after the wait because the turn may have ended or streaming begun
            // meanwhile.
            if (!turnActive || warmWordShown || streaming) return@launch
            warmWordShown = true
            synchronized(lines) {
                if (lines.lastOrNull() != "不好意思，让您久等了！") { lines.add("不好意思，让您久等了！"); liveKey = null }
            }
            publish()
        }
    }

    /** 取消口吻词时钟。 */
    private fun stopWarmClock() { warmJob?.cancel(); warmJob = null }

    // ═══ 过程轨：阶段触发 ══════════════════════════════════════════════════════════

    /** 显示一段文案到粗灰字 + 阶段回顾累积一条。 */
    fun showPhase(label: String, active: Boolean) {
        if (label.isBlank()) return
        thinking.post(PhaseState(label, active))
        appendTrail(label)
    }

    /**
     * 用 [PhaseCatalog] 的 phaseKey 触发阶段：label 查表 → 粗灰字 + 阶段回顾累积（词表单一来源）。
     * 这一步刚有 talk 说过就不写过程轨，随后的 [detail] 也跳过。
     */
    fun setPhase(phaseKey: String) {
        val label = PhaseCatalog.labelOf(phaseKey) ?: run {
            FileLogger.w(TAG, "阶段[$phaseKey]在 PhaseCatalog 中没有对应文案")
            return
        }
        thinking.post(PhaseState(label, true))
        // Example: processTalk("x") then setPhase("k") shows the label in the thinking cell only,
        // the trail keeps "x", and the flag moves to lastPhaseSkipped so detail("k", …) is dropped
        // as well.
        if (spokeThisStep) { spokeThisStep = false; lastPhaseSkipped = true; return }
        lastPhaseSkipped = false
        appendTrail(label)
    }

    /** 压一句过场话：粗灰字 + 累积进阶段轨；标记本步已说过，下一个 [setPhase] 不再写过程轨。 */
    fun processTalk(talk: String) {
        thinking.post(PhaseState(talk, true))
        appendTrail(talk)
        spokeThisStep = true
    }

    /** 重试提示：粗灰字显示同一句，并累积进阶段轨。 */
    fun retryLine(retryLine: String) {
        thinking.post(PhaseState(retryLine, true))
        appendTrail(retryLine)
    }

    /**
     * 阶段【详情】→ 替换这阶段名所在的末行，而不是另起一行。
     * 上一阶段被跳过时不写。
     */
    fun detail(phaseKey: String, content: String) {
        if (lastPhaseSkipped) return
        val line = PhaseCatalog.detailOf(phaseKey, content) ?: return
        val plain = PhaseCatalog.labelOf(phaseKey)   // 原阶段纯文
        synchronized(lines) {
            dropIdleLocked()
            when {
                // Example: lines [A, label] with detail line D become [A, D]; if the last line is
                // not the label, D is appended unless it is already last.
                plain != null && lines.lastOrNull() == plain -> lines[lines.lastIndex] = line   // 替换原阶段占位行
                lines.lastOrNull() == line -> Unit   // 重复不刷屏
                else -> lines.add(line)
            }
            liveKey = null
        }
        thinking.post(PhaseState(line, true))
        publish()
        restartWarmClock()
    }

    /** 随手累积一条笔记：粗灰字 + 阶段回顾。 */
    fun note(line: String) {
        thinking.post(PhaseState(line, true))
        appendTrail(line)
    }

    /** 步骤没做成：查 stepNotDone 文案，查不到回落到 step_failed 阶段文案；都没有就不写。 */
    fun stepFailed(phaseKey: String) {
        // Fallback order: the step-specific text, then the generic step_failed label; if neither
        // exists, nothing changes.
        val line = PhaseCatalog.stepNotDone(phaseKey) ?: PhaseCatalog.labelOf("step_failed") ?: return
        thinking.post(PhaseState(line, true))
        appendTrail(line)
    }

    // ═══ 过程轨：活行累积 ══════════════════════════════════════════════════════════

    /** 一行就地更新的活行：同一 key 连续来时原地改末行，否则追加。 */
    fun liveLine(key: String, text: String) {
        if (text.isBlank()) return
        synchronized(lines) {
            dropIdleLocked()
            // Example: liveLine("p","1/3") then liveLine("p","2/3") leaves a single "2/3"; a
            // following liveLine("q","x") appends. Unlike appendTrail, there is no duplicate
            // check.
            if (liveKey == key && lines.isNotEmpty()) lines[lines.lastIndex] = text else lines.add(text)
            liveKey = key
        }
        thinking.post(PhaseState(text, true))
        publish()
        restartWarmClock()
    }

    /** 默认 key「progress」的 [liveLine]。 */
    fun progress(label: String) { liveLine(KEY_PROGRESS, label) }

    /** 清掉指定 key 的活行：只清 [liveKey]==key 的就地末行。 */
    fun dropLive(key: String) {
        var changed = false
        synchronized(lines) {
            if (liveKey == key && lines.isNotEmpty()) {
                // Example: right after liveLine("p", …), dropLive("p") removes that line;
                // dropLive("q"), or any write in between, leaves the trail alone and publishes
                // nothing.
                lines.removeAt(lines.lastIndex); liveKey = null; changed = true
            }
        }
        if (changed) publish()
    }

    // ═══ 呼吸 / 收尾 ══════════════════════════════════════════════════════════════

    /** 流式开始：停口吻词时钟，粗灰字停止呼吸（active=false）。 */
    fun pauseBreathing() {
        streaming = true
        stopWarmClock()
        // Returns when the thinking cell has no value yet; an already inactive state is not
        // reposted.
        val current = thinking.value ?: return
        if (!current.active) return
        thinking.post(current.copy(active = false))
    }

    /** 终局收尾：只触发一次，回到待机句。 */
    fun collapse(usedToolThisTurn: Boolean) {
        // Unlike settleThenIdle, this goes straight to idle with no done line and no linger.
        if (settled) return
        settled = true
        turnActive = false
        backToIdle()
    }

    private companion object {
        /** 日志标签。 */
        const val TAG = "ChatViewModel"

        /** 心跳活行的就地 key。 */
        const val KEY_PROGRESS = "progress"
    }
}
