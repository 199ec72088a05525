/*
 * Lists the app's navigation destinations as sealed singletons, each holding its route string.
 */
package com.vallerel.ai.navigation

/**
 * BottomBar picks its selected item by comparing these strings, so Home, Chat and History need
 * distinct values.
 */
sealed class Routes(val route: String) {
    data object Home : Routes("home")
    data object Chat : Routes("chat")
    data object Models : Routes("models")
    data object Tools : Routes("tools")
    data object History : Routes("history")
    data object Settings : Routes("settings")
    data object Profile : Routes("profile")
    data object Agent : Routes("agent")
    data object Advanced : Routes("advanced")
    data object About : Routes("about")
    data object Contact : Routes("contact")
}
