package com.vallerel.ai.ui.lock

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// PLACEHOLDER: to be written
@Composable
fun LockScreen(onUnlocked: () -> Unit) {}

