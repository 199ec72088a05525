package com.vallerel.ai.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.vallerel.ai.security.AppLock
import com.vallerel.ai.tr

@Composable
fun LockScreen(onUnlocked: () -> Unit) {
    // The host is MainActivity, a FragmentActivity, which the biometric prompt needs.
    val activity = LocalContext.current as FragmentActivity
    val error = remember { mutableStateOf<String?>(null) }

    fun unlock() {
        error.value = null
        AppLock.prompt(
            activity,
            onSuccess = onUnlocked,
            onFailure = { error.value = it },
            title = tr("lock_prompt_title"),
            subtitle = tr("lock_prompt_subtitle")
        )
    }

    // The prompt opens as soon as the lock screen shows; the button asks again after an error.
    LaunchedEffect(Unit) { unlock() }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(tr("locked"), style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
        Button(onClick = { unlock() }) { Text(tr("unlock")) }
    }
}
