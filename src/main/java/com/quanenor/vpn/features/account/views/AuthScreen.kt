/*
 * Renders the sign-in and sign-up form entirely from AuthViewModel state: each field reads a model
 * property and writes edits straight back to it, and the buttons call selectMode, selectPhone,
 * sendEmailCode, submit and dismissMessage. Registration requirements are loaded once per model
 * instance, and in sign-up mode they decide whether the form appears at all. If they are still
 * loading, failed to load, say registration is closed, or require a captcha, a status line is
 * shown in its place. A message dialog is layered over the page whenever the model holds a
 * message.
 */
package com.quanenor.vpn.features.account.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.quanenor.vpn.core.designsystem.Page
import com.quanenor.vpn.core.designsystem.Panel
import com.quanenor.vpn.features.account.viewmodels.AuthMode
import com.quanenor.vpn.features.account.viewmodels.AuthViewModel

/**
 * The error parameter comes from the caller, separate from model.message, and is shown inline
 * above the panel rather than in a dialog.
 */
@Composable
fun AuthScreen(model: AuthViewModel, error: String?) {
    val palette = MaterialTheme.colorScheme
    val uriHandler = LocalUriHandler.current
    // Keyed on the model, this runs when the screen first composes and again only if a different
    // model instance is passed, not on every recomposition. It runs in sign-in mode too, so the
    // requirements are usually ready before the user switches to sign-up.
    LaunchedEffect(model) { model.loadRegistrationRequirements() }
    Page {
        Text(
            "QUANENOR",
            style = MaterialTheme.typography.headlineMedium,
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                if (model.mode == AuthMode.SignIn) "欢迎回来" else "创建 QUANENOR 账号",
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        error?.let {
            Text(it, color = palette.error)
        }
        Panel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip per AuthMode entry, in declaration order, each weighted to share
                    // the row equally. Chips are disabled while busy so the mode cannot change
                    // during a request.
                    AuthMode.entries.forEach { authMode ->
                        FilterChip(
                            selected = model.mode == authMode,
                            onClick = { model.selectMode(authMode) },
                            label = { Text(authMode.label) },
                            modifier = Modifier.weight(1f),
                            enabled = !model.busy,
                        )
                    }
                }
                // This is forced to null outside sign-up, so the sign-up-only fields further down
                // never render in sign-in mode.
                val requirements = if (model.mode == AuthMode.SignUp) model.registrationRequirements else null

                if (model.mode == AuthMode.SignUp) {
                    // The branch order matters. Loading is checked before null, so a request still
                    // in flight shows the loading text instead of the failure message. Closed is
                    // checked before captcha. Each matching branch returns from the Column lambda,
                    // which skips every field and the submit button. If no branch matches, the
                    // full form follows.
                    when {
                        model.loadingRegistrationRequirements -> {
                            Text("正在读取注册设置…", color = palette.onSurfaceVariant)
                            return@Column
                        }
                        requirements == null -> {
                            Text("无法读取注册设置，请检查网络后重试。", color = palette.error)
                            // Retry calls the same loader the launched effect uses.
                            TextButton(onClick = model::loadRegistrationRequirements) {
                                Text("重试")
                            }
                            return@Column
                        }
                        requirements.closed -> {
                            Text("服务暂未开放新用户注册。", color = palette.onSurfaceVariant)
                            return@Column
                        }
                        requirements.captchaRequired -> {
                            Text("请在网页完成安全验证和注册，再返回登录。")
                            // Sends the user to model.webRegistrationURL through the platform URI
                            // handler, because this branch cannot finish registration in the app.
                            TextButton(onClick = { uriHandler.openUri(model.webRegistrationURL) }) {
                                Text("前往 quanenor")
                            }
                            return@Column
                        }
                    }
                }

                // In sign-up this is always false, so registration always uses the email field
                // even if phone was chosen earlier in sign-in mode.
                val usePhone = model.mode != AuthMode.SignUp && model.usePhone
                // The email/phone chips appear only in sign-in mode and only when the model
                // reports phone auth as enabled.
                if (model.mode != AuthMode.SignUp && model.phoneAuthEnabled) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        FilterChip(
                            selected = !usePhone,
                            onClick = { model.selectPhone(false) },
                            label = { Text("邮箱") },
                            enabled = !model.busy,
                        )
                        FilterChip(
                            selected = usePhone,
                            onClick = { model.selectPhone(true) },
                            label = { Text("手机") },
                            enabled = !model.busy,
                        )
                    }
                }

                // A single field is bound to either model.phone or model.account, so switching
                // chips swaps which value is shown while both stay stored. The label, placeholder,
                // icon and keyboard type all follow usePhone.
                OutlinedTextField(
                    value = if (usePhone) model.phone else model.account,
                    onValueChange = { if (usePhone) model.phone = it else model.account = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (usePhone) "手机号" else "邮箱") },
                    placeholder = { Text(if (usePhone) "含国家区号，例如 +86" else "请输入邮箱地址") },
                    leadingIcon = { Icon(if (usePhone) Icons.Default.Phone else Icons.Default.Email, null) },
                    keyboardOptions = KeyboardOptions(keyboardType = if (usePhone) KeyboardType.Phone else KeyboardType.Email),
                    singleLine = true,
                )
                AuthPasswordField("密码", model.password) { model.password = it }
                // In sign-up, a null requirements value has already returned above, so this check
                // only narrows the type to non-null for the fields below.
                if (model.mode == AuthMode.SignUp && requirements != null) {
                    AuthPasswordField("确认密码", model.confirmPassword) { model.confirmPassword = it }
                    if (requirements.emailVerification) {
                        OutlinedTextField(
                            value = model.emailCode,
                            onValueChange = { model.emailCode = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("邮箱验证码") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        // Sending a code is disabled while busy, the same as the other actions.
                        TextButton(onClick = model::sendEmailCode, enabled = !model.busy) {
                            Text("发送验证码")
                        }
                    }
                    // The invite field is always shown in sign-up. inviteRequired only changes its
                    // label between required and optional wording.
                    OutlinedTextField(
                        value = model.inviteCode,
                        onValueChange = { model.inviteCode = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(if (requirements.inviteRequired) "邀请码" else "邀请码（选填）") },
                        singleLine = true,
                    )
                }
                // The terms checkbox appears in both modes and is not disabled while busy.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = model.acceptedTerms,
                        onCheckedChange = { model.acceptedTerms = it },
                    )
                    Text(
                        "我已阅读并同意《服务条款》和《隐私政策》",
                        color = palette.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // The button is enabled based only on busy, not on acceptedTerms, and its label
                // reuses the current mode's label.
                Button(onClick = model::submit, modifier = Modifier.fillMaxWidth(), enabled = !model.busy) {
                    Text(model.mode.label)
                }
            }
        }
    }
    // This is placed outside Page so it overlays the whole screen. It stays visible for as long as
    // model.message is non-null, and both tapping outside and the confirm button call
    // dismissMessage.
    model.message?.let { message ->
        AlertDialog(
            onDismissRequest = model::dismissMessage,
            confirmButton = {
                TextButton(onClick = model::dismissMessage) { Text("好") }
            },
            title = {},
            text = { Text(message) },
        )
    }
}

/**
 * A masked single-line password input shared by the password and confirm fields. Its placeholder
 * is chosen by comparing the label with the exact first-field label: "密码" gets the minimum-length
 * hint, and any other label, such as "确认密码", gets the re-enter hint. The leading icon slot is
 * given an empty lambda, so it shows no icon.
 */
@Composable
private fun AuthPasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(if (label == "密码") "至少 8 位" else "再次输入密码") },
        leadingIcon = { },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}
