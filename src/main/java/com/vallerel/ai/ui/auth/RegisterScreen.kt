package com.vallerel.ai.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// PLACEHOLDER: to be written
@Composable
fun RegisterScreen(onRegistered: () -> Unit, onSwitch: () -> Unit) {}

