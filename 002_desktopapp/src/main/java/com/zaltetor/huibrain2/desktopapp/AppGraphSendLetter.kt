package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.model.SupportApi
import com.zaltetor.huibrain2.ui.SupportDesk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends [letter] to support from [email] off the main thread, records on the card of [turnId]
 * whether it went out, and tells the user how it went.
 *
 * If the address is rejected, [onBadEmail] is called instead and nothing is recorded.
 * [onFinish] runs once the send is over, whatever the outcome.
 */
fun AppGraph.sendLetter(
    turnId: String,
    letter: SupportDesk.Letter,
    email: String,
    onBadEmail: () -> Unit,
    onFinish: () -> Unit,
) {
    // Returns at once; the outcome reaches the caller only through the callbacks and the notice.
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            SupportApi.send(secrets, letter.subject, letter.body, email, "desktop", "1.1")
        }
        if (result == SupportApi.Result.BAD_EMAIL) {
            // A rejected address leaves the card as it is.
            onBadEmail()
            // onFinish also runs on this early return, so every send ends with one call.
            onFinish()
            return@launch
        }

        // Every result other than SENT, LIMIT included, is recorded on the card as FAILED.
        val sent = result == SupportApi.Result.SENT
        // Record on the card whether the letter went out.
        turns.recordLetterOutcome(turnId, letter, email, if (sent) SupportDesk.CardState.SENT else SupportDesk.CardState.FAILED)

        userNotice.cell.set(
            when (result) {
                SupportApi.Result.SENT -> "信已发出，工程师会尽快回复到您的邮箱。"
                // The daily count in this text is fixed here, not taken from the result.
                SupportApi.Result.LIMIT -> "今天已经发了3封信，请明天再发；着急的话，也可以直接发邮件到 support@helpdesk.example。"
                else -> "信没能发出去，请稍后再试。"
            },
        )
        onFinish()
    }
}
