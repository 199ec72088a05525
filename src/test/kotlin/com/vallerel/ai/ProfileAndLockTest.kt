package com.vallerel.ai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import coil3.EventListener
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import com.vallerel.ai.auth.AuthManager
import com.vallerel.ai.database.ChatRepository
import com.vallerel.ai.settings.AppSettings
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class ProfileAndLockTest {
    init { freshStart() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The drawer is always composed, and its account card (outside any scrolling list) shows the
    // name and plan too; the profile screen scrolls, which tells its texts apart.
    private fun onProfile(text: String) = hasText(text) and hasAnyAncestor(hasScrollAction())

    @Test
    fun profileShowsAccountAndLogsOut() {
        val email = rule.signUp(name = "Profile Tester")
        StubServer.backend.setPlan(email, "pro")
        val chatId = ChatRepository.activeId.value
        rule.waitUntil(5_000) {
            AppSettings.update { it.copy(themeMode = "dark") }
            AppSettings.state.value.themeMode == "dark"
        }
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.clickButton("Profile")
        rule.waitUntil(15_000) { rule.onAllNodes(onProfile("Pro")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(onProfile("Profile Tester")).assertExists()
        rule.onNodeWithText("Email: $email").assertExists()
        rule.onNodeWithText("Registered: ", substring = true).assertExists()

        rule.onNodeWithText("Log out").performScrollTo().performClick()
        rule.waitForText("Don't have an account? Register")
        assertNull(AuthManager.state.value.loggedInUser)

        // Changes that come after the logout, as from a late reply, leave the user's data alone.
        ChatRepository.createConversation("Late")
        AppSettings.reset()
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(PASSWORD)
        rule.clickButton("Log in")
        rule.waitForSignedIn()
        assertNotNull(ChatRepository.get(chatId!!))
        assertEquals("dark", AppSettings.state.value.themeMode)
    }

    @Test
    fun choosingAPhotoCopiesItAndEachNewPickLoadsAgain() {
        val loads = mutableListOf<Any>()
        SingletonImageLoader.setUnsafe { context ->
            ImageLoader.Builder(context).eventListener(object : EventListener() {
                override fun onStart(request: ImageRequest) { loads += request.data }
            }).build()
        }
        rule.signUp()
        rule.openFromDrawer("Profile")
        listOf("first", "second").forEachIndexed { index, photo ->
            val uri = Uri.parse("content://photos/$photo")
            shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(photo.toByteArray()))
            rule.onNodeWithContentDescription("Choose new photo").performClick()
            rule.clickButton("Profile photo")
            rule.waitForIdle()
            val asked = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
            rule.runOnUiThread { shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri)) }
            rule.waitForIdle()
            assertArrayEquals(photo.toByteArray(), File(rule.activity.filesDir, "profile_photo").readBytes())
            // The avatar asks for the picked photo again, even though the file name stays.
            assertEquals(index + 1, loads.size)
        }
    }

    @Test
    fun lockScreenUnlocksThroughThePrompt() {
        rule.signUp()
        // Settings are bound to the user right after sign-in; until then update is dropped.
        rule.waitUntil(5_000) {
            AppSettings.update { it.copy(appLockEnabled = true) }
            AppSettings.state.value.appLockEnabled
        }
        rule.waitForText("VALLEREL AI is locked")
        rule.onNodeWithText("Unlock").assertExists()
        // The lock screen opened the androidx prompt at once. On SDK 35 that prompt drives the
        // platform BiometricPrompt, whose Robolectric shadow holds it as the current session and
        // answers it as the device would; canAuthenticate is never asked on this path.
        rule.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        rule.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("VALLEREL AI is locked").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithContentDescription("Menu").assertExists()
        // Coming back from the background locks the app again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForText("VALLEREL AI is locked")
    }
}
