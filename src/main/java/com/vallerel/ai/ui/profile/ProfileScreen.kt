package com.vallerel.ai.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// PLACEHOLDER: to be written
@Composable
fun ProfileScreen(modifier: Modifier = Modifier, onLogout: () -> Unit, onOpenDashboard: () -> Unit, onOpenSupport: () -> Unit, onOpenPurchase: () -> Unit) {}

