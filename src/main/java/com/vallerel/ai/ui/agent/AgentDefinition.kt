package com.vallerel.ai.ui.agent

/**
 * Equality compares all four fields, not only id.
 */
internal data class AgentDefinition(
    val id: String,
    val title: String,
    val description: String,
    val requiredPlan: String,
)
