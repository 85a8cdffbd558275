/*
 * Collects an optional old PIN plus a new PIN entered twice, each filtered to at most six digits,
 * and checks the new pair locally before touching the lock. The lock work runs on
 * Dispatchers.Default in a coroutine from the dialog's scope. When required, lock.check on the old
 * PIN decides whether lock.set stores the new one. busy is shared by submit, every field and both
 * buttons, so only one submission runs at a time. A run ends in onDone or onWipe, or stays in the
 * dialog with a notice; Cancel and outside dismissal call onCancel.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.zaltetor.huibrain2.desktopapp.DesktopAppLock
import com.zaltetor.huibrain2.ui.AppLockRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Dialog that sets a new unlock PIN, optionally verifying the old one first.
@Composable
private fun SetPinDialog(
    lock: DesktopAppLock,
    mustVerifyOld: Boolean,
    isPhone: Boolean,
    onDone: () -> Unit,
    onCancel: () -> Unit,
    onWipe: () -> Unit
) {
    // Shown and checked only when mustVerifyOld is true; otherwise it stays empty.
    var old by remember { mutableStateOf("") }
    var p1 by remember { mutableStateOf("") }
    var p2 by remember { mutableStateOf("") }
    // An empty notice means no message is drawn.
    var notice by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The scope belongs to this dialog's composition, so leaving it cancels a check or set still
    // in flight.
    val scope = rememberCoroutineScope()
    // Reached from Save and from the keyboard Done action, and both require every shown field to
    // be full length first.
    fun submit() {
        // The simplicity check runs before the match check, so a too-simple PIN reports that even
        // when the two entries differ. Both checks return before busy is set, so the dialog stays
        // editable.
        if (AppLockRules.tooSimple(p1)) {
            notice = "\u89e3\u9501\u5bc6\u7801\u592a\u7b80\u5355\uff0c\u8bf7\u4e0d\u8981\u7528\u76f8\u540c\u6216\u8fde\u7eed\u7684\u6570\u5b57\u3002"
            return
        }
        if (p1 != p2) {
            notice = "\u4e24\u6b21\u8f93\u5165\u7684\u89e3\u9501\u5bc6\u7801\u4e0d\u4e00\u6837\u3002"
            return
        }
        // Set before the coroutine starts so every field, Cancel, Save and outside dismissal stay
        // disabled until the result returns, which blocks a second submit.
        busy = true
        scope.launch {
            // Without verification no old field is shown, and control goes straight to lock.set.
            if (mustVerifyOld) {
                // lock.check runs off the main thread, and its result decides whether the new PIN
                // is ever stored.
                val r = withContext(Dispatchers.Default) { lock.check(old) }
                when (r) {
                    // On Wipe the new PIN is never set. busy is cleared and control passes to
                    // onWipe.
                    DesktopAppLock.Check.Wipe -> {
                        busy = false
                        onWipe()
                        return@launch
                    }
                    DesktopAppLock.Check.Ok -> Unit
                    else -> {
                        // Any result other than Ok or Wipe clears the old entry so it must be
                        // retyped and turns r into the notice through checkMessage. p1 and p2 are
                        // kept.
                        busy = false
                        old = ""
                        notice = checkMessage(r)
                        return@launch
                    }
                }
            }
            // Reached only when no old-PIN check is required or the check returned Ok.
            withContext(Dispatchers.Default) { lock.set(p1) }
            // busy is cleared before onDone, so the fields are enabled again whenever the caller
            // keeps the dialog shown.
            busy = false
            onDone()
        }
    }
    // Outside dismissal is ignored while busy. Save is enabled only when every shown field holds
    // exactly UNLOCK_PIN_LEN characters.
    AlertDialog(
        modifier = Modifier.widthIn(max = if (isPhone) 380.dp else 640.dp),
        onDismissRequest = { if (!busy) onCancel() },
        title = { Text(UiText.setPinTitle, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = UiText.setPinBody,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // This field appears under the same condition that submit uses to call lock.check
                // and that Save uses to demand a full-length old PIN.
                if (mustVerifyOld) {
                    OutlinedTextField(
                        value = old,
                        // `digits6` keeps the input to at most six digits.
                        onValueChange = { old = digits6(it) },
                        singleLine = true,
                        label = { Text(UiText.oldPinLabel) },
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // p1 and p2 use the same digits6 filter, so the equality test in submit compares
                // two digit strings of the same capped length.
                OutlinedTextField(
                    value = p1,
                    onValueChange = { p1 = digits6(it) },
                    singleLine = true,
                    label = { Text(UiText.newPinLabel) },
                    visualTransformation = PasswordVisualTransformation(),
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                )
                // Only this field asks for a numeric keyboard and a Done action. Done repeats
                // Save's enable test, so it cannot submit anything that Save would refuse.
                OutlinedTextField(
                    value = p2,
                    onValueChange = { p2 = digits6(it) },
                    singleLine = true,
                    label = { Text(UiText.confirmPinLabel) },
                    visualTransformation = PasswordVisualTransformation(),
                    enabled = !busy,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (!busy && p1.length == UNLOCK_PIN_LEN && p2.length == UNLOCK_PIN_LEN &&
                            (!mustVerifyOld || old.length == UNLOCK_PIN_LEN)) submit()
                    }),
                    modifier = Modifier.fillMaxWidth()
                )
                // Editing a field does not clear notice. It stays until a later failing submit
                // overwrites it.
                if (notice.isNotEmpty()) {
                    Text(text = notice, color = PalC.Danger, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { submit() },
                enabled = !busy && p1.length == UNLOCK_PIN_LEN && p2.length == UNLOCK_PIN_LEN &&
                        (!mustVerifyOld || old.length == UNLOCK_PIN_LEN)
            ) { Text(UiText.save) }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !busy) { Text(UiText.cancel) }
        }
    )
}
