package com.vallerel.ai.ui.agent

/**
 * Private to this file. Equality compares all four fields, not only id.
 */
private data class AgentDefinition(
    val id: String,
    val title: String,
    val description: String,
    val requiredPlan: String,
)
