/*
 * Drives one chat turn through a state machine kept in chatState: Idle, then Sending, then Paused
 * or Cancelling, then back to Idle. sendMessage and resendPaused write the user's text to the
 * repository and move to Sending. runGeneration then builds the prompt, calls gateway.chat with
 * tool callbacks, streams the growing reply into streamingReply and saves the final reply. Each
 * launch gets a fresh requestId, and the save and reset steps compare it with the current state,
 * so a late coroutine cannot overwrite a newer request. startingSend covers the gap between a tap
 * and the state change, and pendingUserText keeps each turn's text so a pause can restore it.
 */
package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.log.FileLogger
import com.zaltetor.huibrain2.core.platform.StateCell
import com.zaltetor.huibrain2.data.TurnRepository
import com.zaltetor.huibrain2.model.CapabilityRegistry
import com.zaltetor.huibrain2.model.ChatPurpose
import com.zaltetor.huibrain2.model.ChatRequest
import com.zaltetor.huibrain2.model.ModelError
import com.zaltetor.huibrain2.model.ModelGateway
import com.zaltetor.huibrain2.model.ModelTier
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 对话引擎。
 *
 * 职责：一轮对话从发送→生成→持久化→完成；暂停/改写重发；取消并清理；
 * 残缺轮恢复；文本生成工具的调度与轮内轨迹写库。
 * 模型运行中的进度以流程条（phaseBar）表达。
 */
class ChatEngine(
    private val scope: CoroutineScope,
    private val gateway: ModelGateway,
    private val repository: TurnRepository,
    internal val chatState: StateCell<ChatState>,
    private val streamingReply: StateCell<String?>,
    internal val userNotice: StateCell<String?>,
    private val phaseBar: PhaseBar,
    internal val toolDesk: ToolDesk,
    private val scheduleBackground: () -> Unit,
    /** 每轮接在时间行之后的额外上下文行；返回 null 时不附加。 */
    private val contextLine: suspend () -> String? = { null },
) {
    /** 当前请求的协程；取消它只打断等待，不删库。 */
    private var currentJob: Job? = null

    /** 已点发送、本轮记录尚未建好期间为 true，防止重复发送。 */
    @Volatile
    private var startingSend: Boolean = false

    /** 本轮有没有真正用过工具（收尾时交给流程条）。 */
    private var usedToolThisTurn: Boolean = false

    /** turnId → 用户原话；暂停时用它还原原话。 */
    private val pendingUserText: MutableMap<String, String> = mutableMapOf()

    // ===== 发送 =====

    fun sendMessage(
        text: String,
        attachmentNames: String? = null,
        displayText: String? = null,
        imageSize: String? = null,
    ) {
        // Blank text is ignored, and a send starts only from Idle when no other send is still
        // writing its turn record.
        if (text.isBlank()) return
        val canStart = chatState.value is ChatState.Idle && !startingSend
        if (!canStart) return
        // 上传上限：超限拦在发送前。
        if (!admitUpload(text)) return

        // Every later check that decides whether this run still owns the state compares against
        // this id.
        val requestId = UUID.randomUUID().toString()
        // Set before the launch, so a second tap that arrives before the coroutine writes the turn
        // fails the canStart check.
        startingSend = true
        currentJob = scope.launch {
            val turnId = try {
                repository.startUserTurn(
                    content = text,
                    attachmentNames = attachmentNames,
                    displayText = displayText,
                )
            } catch (ce: CancellationException) {
                // The state is still Idle because Sending was never set, so clearing the flag and
                // rethrowing is all that cancellation needs here.
                startingSend = false
                throw ce
            } catch (e: Exception) {
                FileLogger.e(TAG, "发送时写入用户话语失败：${e.javaClass.simpleName}")
                startingSend = false
                // Nothing was persisted and the state is still Idle, so the user only gets a
                // notice and can send again.
                userNotice.set(SEND_FAILED)
                return@launch
            }
            try {
                // 这轮正式开始：工具台开新一轮。
                toolDesk.beginTurn(imageSize)
                scheduleBackground()
                // Stored before the state becomes Sending, so a pause right afterwards can read
                // the text through currentUserText.
                pendingUserText[turnId] = text
                chatState.set(ChatState.Sending(requestId = requestId, turnId = turnId))
            } finally {
                // The finally clears the flag even if beginTurn or scheduleBackground throws.
                startingSend = false
            }
            // Generation runs inside this same coroutine, so cancelling currentJob reaches it.
            runGeneration(requestId = requestId, turnId = turnId, userText = text)
        }
    }

    /** Paused 下的重新发送：可改写后再发送。 */
    fun resendPaused(editedContent: String?) {
        // The snapshot `paused` supplies the turnId and the original content for the whole resend,
        // even after the state changes.
        val paused = chatState.value as? ChatState.Paused ?: return
        if (startingSend) return

        // 改写内容非空时重发新文本；否则重发原文。
        val finalText = if (!editedContent.isNullOrBlank()) editedContent else paused.content
        // 上传上限：改写后的新文本同样拦。
        if (!admitUpload(finalText)) return

        // A new id means any late result from the cancelled run no longer matches and is dropped.
        val requestId = UUID.randomUUID().toString()
        startingSend = true
        currentJob = scope.launch {
            // 文本真改动过才动库：新文本写回草稿。
            val edited = finalText != paused.content
            // The comparison is exact, so resending unchanged text skips the draft write.
            if (edited) {
                val rewrote = try {
                    repository.editDraft(paused.turnId, finalText)
                } catch (ce: CancellationException) {
                    startingSend = false
                    throw ce
                } catch (e: Exception) {
                    FileLogger.e(TAG, "重新发送时改写草稿失败：${e.javaClass.simpleName}")
                    // An exception is treated the same as editDraft returning false.
                    false
                }
                if (!rewrote) {
                    // 改写失败：原话未动，回到暂停状态。
                    startingSend = false
                    userNotice.set(EDIT_DRAFT_FAILED)
                    // The state was never left Paused; it is set again with the original content
                    // and the new requestId.
                    chatState.set(
                        ChatState.Paused(
                            requestId = requestId,
                            turnId = paused.turnId,
                            content = paused.content,
                        ),
                    )
                    return@launch
                }
            }
            // 记下重发时刻；失败只记日志，照常重发。
            try {
                // Stored as epoch milliseconds.
                repository.markResent(paused.turnId, System.currentTimeMillis())
            } catch (ce: CancellationException) {
                startingSend = false
                throw ce
            } catch (e: Exception) {
                FileLogger.e(TAG, "重新发送时记重发时刻失败：${e.javaClass.simpleName}")
            }
            // 重新发送也是一轮新生成，工具台重启。
            toolDesk.restartTurn()
            // Overwrites the stored text, so a later pause restores the edited version.
            pendingUserText[paused.turnId] = finalText
            chatState.set(ChatState.Sending(requestId = requestId, turnId = paused.turnId))
            // Cleared only after Sending is set, so resendPaused cannot start a second time in
            // between.
            startingSend = false
            runGeneration(requestId = requestId, turnId = paused.turnId, userText = finalText)
        }
    }

    // ===== 生成 =====

    /** 跑一轮生成：思考 → 工具调用 → 写回（打字机）→ 写库。 */
    private suspend fun runGeneration(requestId: String, turnId: String, userText: String) {
        // Reset for each run; onToolTrace sets it and the finally block passes it to collapse.
        usedToolThisTurn = false
        // 阶段条：开新一轮，进入“思考中”。
        phaseBar.beginTurn()
        phaseBar.setPhase("thinking")
        try {
            // 本轮输入 = 短期上下文 + 时间行（可附额外上下文行）+ 本轮用户话语。
            val shortTermContext = repository.buildShortTermContext(turnId)
            // With nowLine "T" and contextLine "C" this gives "T\nC"; a null contextLine adds
            // nothing.
            val nowLine = PromptAssets.nowLine() + (contextLine()?.let { "\n$it" }.orEmpty())
            // With empty context the message is "T\nhello"; otherwise the context comes first,
            // then a blank line, "===", the time line and the text.
            val userMessage = if (shortTermContext.isEmpty()) {
                "$nowLine\n$userText"
            } else {
                "$shortTermContext\n\n===\n$nowLine\n$userText"
            }

            val systemPrompt = PromptAssets.buildSystemPrompt()
            // Suspends for the whole generation, tool rounds included; the trailing lambda
            // receives the accumulated text each time, not a delta.
            val chatResult = gateway.chat(
                ChatRequest(
                    tier = ModelTier.MAIN,
                    purpose = ChatPurpose.MAIN,
                    systemPrompt = systemPrompt,
                    userContent = userMessage,
                    tools = CapabilityRegistry.toolSpecsFor(gateway),
                    executeTool = { name, arguments ->
                        // 查不到执行器或执行没有结果时，回给模型“工具不可用”的提示。
                        val executor = CapabilityRegistry.executorOf(name)
                        executor?.execute(arguments) ?: TOOL_UNAVAILABLE
                    },
                    onToolTrace = { record ->
                        // 记下本轮用过工具，并异步写入工具轨迹。
                        usedToolThisTurn = true
                        scope.launch {
                            // Written in its own scope coroutine, so it neither delays the tool
                            // loop nor stops when currentJob is cancelled; its order relative to
                            // completeTurnWithReply is not fixed.
                            repository.recordToolTrace(
                                turnId = turnId,
                                roundIndex = record.roundIndex,
                                toolName = record.toolName,
                                argumentsJson = record.argumentsJson,
                                resultSummary = record.resultSummary,
                                resultStatus = record.resultStatus.dbValue,
                                startedAt = record.startedAt,
                                durationMs = record.durationMs,
                            )
                        }
                    },
                    onPhaseChanged = { stage, state, _ ->
                        // 按阶段状态驱动流程条。
                        when (state) {
                            "active" -> phaseBar.setPhase(stage)
                            "failed" -> phaseBar.stepFailed(stage)
                            else -> Unit
                        }
                    },
                    onRetry = { _, reason ->
                        // 重试：有原因就显示原因，否则显示“重试中”阶段的名称。
                        val retryLine = reason ?: PhaseCatalog.labelOf("retrying") ?: ""
                        phaseBar.retryLine(retryLine)
                    },
                    onProcessTalk = { talk ->
                        // 过程旁白交给流程条。
                        phaseBar.processTalk(talk)
                    },
                ),
            ) { accumulated ->
                // 打字机：累积文本推给 UI。
                streamingReply.post(accumulated)
                // 有字到了，流程条暂停呼吸。
                if (accumulated.isNotEmpty()) phaseBar.pauseBreathing()
            }

            // 生成结束，清空打字中的气泡。
            streamingReply.post(null)

            // A blank reply is still saved below as the turn's reply.
            if (chatResult.text.isBlank()) {
                // 回复为空只记日志，后面照常写库。
                FileLogger.w(TAG, "本轮回复为空：模型末轮没有交回文字（turnId=$turnId）")
            }

            // 模型返回后该轮可能已被取消或重发，陈旧请求静默丢弃（不写库）。
            if (isStillCurrent(requestId)) {
                // Saved only while the state is Sending with this requestId; a pause, cancel or
                // resend in the meantime skips the write.
                val saved = repository.completeTurnWithReply(turnId, userText, chatResult.text)
                if (!saved) userNotice.set(SAVE_TURN_FAILED)
            }
        } catch (ce: CancellationException) {
            // 被取消：清空气泡，流程条收尾后重新抛出。
            streamingReply.post(null)
            // A pause sets Paused before it cancels, so it resets the bar quietly; a cancel from
            // cancelTaskAndErase shows the stopped label instead.
            if (chatState.value !is ChatState.Paused) {
                phaseBar.settleThenIdle("已停止")
            } else {
                phaseBar.backToIdle()
            }
            // Rethrown so the coroutine ends as cancelled; the finally block below still runs.
            throw ce
        } catch (e: ModelError) {
            // 模型层错误：把错误信息作为本轮回复写库。
            streamingReply.post(null)
            if (isStillCurrent(requestId)) {
                // The error message becomes the stored reply, or an empty string when the message
                // is null.
                val reason = e.message.orEmpty()
                repository.completeTurnWithReply(turnId, userText, reason)
            }
        } catch (e: Exception) {
            // 兜底：未预期异常记日志，回复写通用失败提示。
            streamingReply.post(null)
            FileLogger.e(TAG, "生成回复时出现未预期的异常：${e.javaClass.simpleName}")
            if (isStillCurrent(requestId)) {
                // The generic failure text is stored as the reply, so the turn still gets
                // completed.
                repository.completeTurnWithReply(turnId, userText, GENERIC_FAILURE)
            }
        } finally {
            // Cleared once more here so every exit path leaves no typing bubble.
            streamingReply.post(null)
            // 非暂停时收起流程条、丢掉原话暂存；暂停时原话留着供重发。
            if (chatState.value !is ChatState.Paused) {
                // The bar is told whether any tool ran this turn.
                phaseBar.collapse(usedToolThisTurn)
            }
            // A paused turn keeps its text for resendPaused; every other outcome drops it.
            if (chatState.value !is ChatState.Paused) pendingUserText.remove(turnId)
            // Moves to Idle only if this run's requestId still owns Sending or Cancelling.
            resolveToIdleIfMatches(requestId)
        }
    }

    // ===== 取消 / 清理 =====

    /**
     * 点暂停：Sending 且还没有回复文字时，转为 Paused 并取消生成，返回 false；
     * 否则不处理，返回 true。
     */
    fun onPauseButtonClicked(): Boolean {
        val current = chatState.value
        // Pausing is allowed only before any reply text has streamed; after that the method
        // returns true and does nothing.
        if (current is ChatState.Sending && streamingReply.value.isNullOrEmpty()) {
            // The state is set before the cancel, so runGeneration's catch and finally blocks see
            // Paused and keep the stored text.
            chatState.set(ChatState.Paused(current.requestId, current.turnId, currentUserText(current.turnId)))
            currentJob?.cancel()
            return false
        }
        return true
    }

    // Returns an empty string when no text was stored for the turn.
    private fun currentUserText(turnId: String): String = pendingUserText[turnId].orEmpty()

    /**
     * 停止清理：Sending/Paused → Cancelling → 删库 → Idle。
     * 删库在独立协程里进行，删库前先取消生成协程。
     */
    fun cancelTaskAndErase() {
        // Only Sending or Paused turns can be erased; any other state returns unchanged.
        val sending = chatState.value
        val turnId: String
        val requestId: String
        when (sending) {
            is ChatState.Sending -> { turnId = sending.turnId; requestId = sending.requestId }
            is ChatState.Paused -> { turnId = sending.turnId; requestId = sending.requestId }
            else -> return
        }

        // Set first, so isStillCurrent fails in the running generation and it saves nothing more.
        chatState.set(ChatState.Cancelling(requestId = requestId))
        // cancel does not wait; the generation's own finally may still move a matching Cancelling
        // state to Idle before the erase finishes.
        currentJob?.cancel()

        scope.launch {
            try {
                val result = repository.cancelTaskAndErase(turnId)
                // When tables A and B fail, the notice ends with "A、B".
                if (!result.allSucceeded) {
                    // 列出没删净的表。
                    userNotice.set(
                        CANCEL_PARTIAL_FAILED + result.failedTables.joinToString("、"),
                    )
                    FileLogger.e(TAG, "取消任务未完全清理，失败的表：${result.failedTables}")
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                FileLogger.e(TAG, "取消任务时删库出现异常：${e.javaClass.simpleName}")
                userNotice.set(CANCEL_FAILED_UNKNOWN)
            } finally {
                pendingUserText.remove(turnId)
                streamingReply.post(null)
                // The bar is reset only when this call was the one that moved the state to Idle.
                if (resetIfStillCancelling(requestId)) {
                    phaseBar.backToIdle()
                }
            }
        }
    }

    /** 仅当 Cancelling 仍属该请求时复位 Idle，避免覆盖已重启的新任务。 */
    private fun resetIfStillCancelling(requestId: String): Boolean {
        val current = chatState.value
        // A newer request has replaced Cancelling, so the state is left alone.
        return if (current is ChatState.Cancelling && current.requestId == requestId) {
            chatState.set(ChatState.Idle)
            true
        } else {
            false
        }
    }

    /** 恢复：若有未完成的草稿，转为 Paused 待操作。 */
    fun recoverUnfinishedTurn() {
        scope.launch {
            // A null draft means there is nothing to recover.
            val draft = repository.findRecoverableDraft() ?: return@launch
            // 状态已不是 Idle 就不覆盖。
            if (chatState.value !is ChatState.Idle) return@launch
            pendingUserText[draft.turnId] = draft.content
            chatState.set(
                ChatState.Paused(
                    requestId = UUID.randomUUID().toString(),
                    turnId = draft.turnId,
                    content = draft.content,
                ),
            )
        }
    }

    // ===== helpers =====

    /**
     * 发送前的上传上限检查：按 Unicode 码点计数，超限时记日志、提示用户并返回 false。
     */
    fun admitUpload(content: String): Boolean {
        // A surrogate-pair emoji counts as 1; 200000 code points pass, while 200001 are rejected
        // with a notice.
        val charCount = content.codePointCount(0, content.length)
        if (charCount <= UPLOAD_CHAR_LIMIT) return true
        FileLogger.w(TAG, "本轮内容 $charCount 字，超过上传上限 200000，发送前拦下")
        userNotice.set(UPLOAD_OVER_LIMIT)
        return false
    }

    private fun isStillCurrent(requestId: String): Boolean {
        val current = chatState.value
        // Paused, Cancelling and Idle all count as not current, which blocks saving.
        return current is ChatState.Sending && current.requestId == requestId
    }

    /**
     * 生成协程收尾时，若状态仍停在本请求（Sending 或 Cancelling），
     * 统一收束回 Idle，避免 UI 停在「正在生成」。
     */
    private fun resolveToIdleIfMatches(requestId: String) {
        val current = chatState.value
        val isMine = when (current) {
            is ChatState.Sending -> current.requestId == requestId
            is ChatState.Cancelling -> current.requestId == requestId
            else -> false
        }
        // A Paused state is never reset here, so the user can still resend or erase it.
        if (isMine) chatState.post(ChatState.Idle)
    }

    companion object {
        private const val TAG = "ChatViewModel"

        /** 工具不可用时回给模型的提示。 */
        const val TOOL_UNAVAILABLE = "这个工具当前不可用，本次调用没有执行。" +
            "请换个方式，或如实告诉用户这项能力现在用不了。"
        /**
         * User-facing notices set through userNotice; CANCEL_PARTIAL_FAILED has the failed table
         * names appended.
         */
        const val EDIT_DRAFT_FAILED = "对不起！刚才那次修改没有生效，您的原话还在，请再改一次试试。"
        const val SAVE_TURN_FAILED =
            "对不起！这一轮对话没能保存下来，屏幕上这段内容重启后可能会消失，麻烦您重新发一次。"
        const val CANCEL_PARTIAL_FAILED = "对不起！这一轮的记录没有完全清除干净，还有这些没能删掉："
        const val CANCEL_FAILED_UNKNOWN = "取消时出了点问题，这一轮可能没有删干净。"
        const val SEND_FAILED = "对不起！您刚才说的这句话我没收到，麻烦您再发一次。"
        const val GENERIC_FAILURE = "对不起！刚刚系统出了一点小小的问题，请您稍后再试或重启应用，多谢！"

        /** 上传上限：本轮内容按 Unicode 码点计。 */
        const val UPLOAD_CHAR_LIMIT = 200000
        /**
         * Shown by admitUpload when the code-point count exceeds UPLOAD_CHAR_LIMIT.
         */
        const val UPLOAD_OVER_LIMIT = "您上传的内容已超限，小慧的识别上限为20万字。"
    }
}
