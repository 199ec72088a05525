package com.vallerel.ai.ui.info

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// PLACEHOLDER: to be written
@Composable
fun ContactScreen(modifier: Modifier = Modifier) {}

