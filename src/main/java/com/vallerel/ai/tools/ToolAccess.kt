/*
 * Maps a plan name to the file operations it permits, and answers single permission checks against
 * that set.
 */
package com.vallerel.ai.tools

object ToolAccess {
    enum class Capability { CREATE_FOLDER, DELETE_FILE, RENAME_FILE, MOVE_FILE }

    /**
     * Matching ignores case; basic, pro and premium each yield all four capabilities, and any
     * other name gets only create and delete.
     */
    fun allowedCapabilities(plan: String): Set<Capability> = when (plan.lowercase()) {
        "basic"   -> setOf(Capability.CREATE_FOLDER, Capability.DELETE_FILE, Capability.RENAME_FILE, Capability.MOVE_FILE)
        "pro"     -> setOf(Capability.CREATE_FOLDER, Capability.DELETE_FILE, Capability.RENAME_FILE, Capability.MOVE_FILE)
        "premium" -> Capability.entries.toSet()
        else      -> setOf(Capability.CREATE_FOLDER, Capability.DELETE_FILE) // fallback محافظه‌کارانه
    }

    fun isAllowed(plan: String, capability: Capability): Boolean = capability in allowedCapabilities(plan)
}
