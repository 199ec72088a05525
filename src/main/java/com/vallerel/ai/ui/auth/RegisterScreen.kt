package com.vallerel.ai.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.vallerel.ai.auth.AuthManager
import com.vallerel.ai.tr
import kotlinx.coroutines.launch

/**
 * Account creation. AuthManager checks the email and the password length before anything is sent;
 * a confirmation that differs from the password is refused here, also before sending.
 */
@Composable
fun RegisterScreen(onRegistered: () -> Unit, onSwitch: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AuthForm(
        title = tr("local_account"),
        fields = listOf(
            Triple(tr("display_name"), name, false),
            Triple(tr("username_label"), email, false),
            Triple(tr("password"), password, true),
            Triple(tr("confirm_password"), confirm, true)
        ),
        action = tr("register"),
        busy = busy.value,
        error = error.value,
        switchText = tr("have_account"),
        onSwitch = onSwitch
    ) {
        if (password.value != confirm.value) {
            error.value = tr("passwords_do_not_match")
        } else {
            scope.launch {
                runAuth(busy, error) { AuthManager.register(email.value, password.value, name.value) }.onSuccess { onRegistered() }
            }
        }
    }
}
