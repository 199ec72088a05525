package com.vallerel.ai.tools

/** نتیجه‌های عملیات ابزار */
data class ToolResult(val success: Boolean, val message: String)
