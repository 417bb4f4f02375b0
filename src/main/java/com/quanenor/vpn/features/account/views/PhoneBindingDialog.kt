/*
 * Two-step phone binding dialog: the account password and the phone number send an SMS code, then
 * the code binds the phone. One request runs at a time; its failure is shown in the dialog, and an
 * expired session calls onUnauthorized.
 */
package com.quanenor.vpn.features.account.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.quanenor.vpn.data.repositories.XboardRequestException
import com.quanenor.vpn.data.repositories.panelErrorMessage
import com.quanenor.vpn.features.account.viewmodels.AccountViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PhoneBindingDialog(model: AccountViewModel, onDismiss: () -> Unit, onUnauthorized: () -> Unit) {
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun run(action: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            try {
                action()
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                when {
                    failure is XboardRequestException && failure.sessionExpired -> onUnauthorized()
                    failure is IllegalArgumentException -> error = failure.message
                    else -> error = panelErrorMessage(failure, "手机号绑定失败，请稍后重试")
                }
            } finally {
                busy = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsPhoneBindingDialog.title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!sent) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = ComposableSingletonsPhoneBindingDialog.passwordLabel,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        label = ComposableSingletonsPhoneBindingDialog.phoneLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                } else {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = ComposableSingletonsPhoneBindingDialog.codeLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    TextButton(
                        onClick = { sent = false },
                        enabled = !busy,
                        content = ComposableSingletonsPhoneBindingDialog.changeNumberLabel,
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (sent) {
                        run { model.bindPhone(phone, code); onDismiss() }
                    } else {
                        run { model.sendPhoneCode(phone, password); sent = true }
                    }
                },
                enabled = !busy,
            ) {
                Text(if (sent) "绑定" else "发送验证码")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsPhoneBindingDialog.cancelLabel)
        },
    )
}
