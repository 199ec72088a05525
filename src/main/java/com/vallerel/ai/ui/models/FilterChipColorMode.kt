package com.vallerel.ai.ui.models

/**
 * Color modes for filter chips: default selection tint, provider-specific colors,
 * or category-specific colors.
 */
internal enum class FilterChipColorMode {
    /** Default Material chip colors. */
    DEFAULT,

    /** Provider-specific colors. */
    PROVIDER,

    /** Category-specific colors via [ModelCategoryStyle]. */
    CATEGORY
}
