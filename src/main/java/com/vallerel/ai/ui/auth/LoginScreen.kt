package com.vallerel.ai.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.vallerel.ai.auth.AuthManager
import com.vallerel.ai.data.User
import com.vallerel.ai.tr
import kotlinx.coroutines.launch

/**
 * Email and password sign-in. A successful login moves AuthManager's state on, which takes the app
 * past this screen; a failure shows its message here.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onSwitch: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AuthForm(
        title = tr("personal_assistant_login"),
        fields = listOf(Triple(tr("username_label"), email, false), Triple(tr("password"), password, true)),
        action = tr("login"),
        busy = busy.value,
        error = error.value,
        switchText = tr("no_account"),
        onSwitch = onSwitch
    ) {
        scope.launch {
            runAuth(busy, error) { AuthManager.login(email.value, password.value) }.onSuccess { onLoggedIn() }
        }
    }
}

// Runs one sign-in call with the busy flag raised, and keeps its failure's message for the form.
internal suspend fun runAuth(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    call: suspend () -> Result<User>
): Result<User> {
    busy.value = true
    error.value = null
    val result = call()
    error.value = result.exceptionOrNull()?.message
    busy.value = false
    return result
}

/**
 * The form shared by login and register: labelled fields (label, value, hidden), the action button that turns into a progress indicator while busy, the
 * error, and the link to the other form.
 */
@Composable
internal fun AuthForm(
    title: String,
    fields: List<Triple<String, MutableState<String>, Boolean>>,
    action: String,
    busy: Boolean,
    error: String?,
    switchText: String,
    onSwitch: () -> Unit,
    onAction: () -> Unit
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("VALLEREL AI", style = MaterialTheme.typography.headlineMedium)
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant)
        fields.forEach { (label, state, secret) ->
            OutlinedTextField(
                value = state.value,
                onValueChange = { state.value = it },
                label = { Text(label) },
                singleLine = true,
                visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = if (secret) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
                modifier = Modifier.fillMaxWidth()
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (busy) {
            CircularProgressIndicator()
        } else {
            Button(onClick = onAction, modifier = Modifier.fillMaxWidth()) { Text(action) }
        }
        TextButton(onClick = onSwitch, enabled = !busy) { Text(switchText) }
    }
}
