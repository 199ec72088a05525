package com.vallerel.ai.ui.models

/**
 * Status filter for which subset of models to display.
 */
internal enum class ModelStatusFilter { ACTIVE, INACTIVE, ALL, FAVORITES }
