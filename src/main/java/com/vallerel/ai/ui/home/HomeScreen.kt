package com.vallerel.ai.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// PLACEHOLDER: to be written
@Composable
fun HomeScreen(modifier: Modifier = Modifier, onStartChat: () -> Unit, onOpenSettings: () -> Unit, onOpenHistory: () -> Unit, onOpenProfile: () -> Unit) {}

