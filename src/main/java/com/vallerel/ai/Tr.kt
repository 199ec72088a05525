package com.vallerel.ai

import com.vallerel.ai.i18n.AppStrings

/** Text for key in the current language, formatted with args when they are given. */
fun tr(key: String, vararg args: Any?): String = AppStrings.text(key, *args)
