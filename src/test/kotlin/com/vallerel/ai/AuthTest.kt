/*
 * Robolectric tests of registration and login, driven through MainActivity's UI and through
 * AuthManager against StubServer.backend. They check that bad input is refused in the app before
 * any request, that a session survives a restart and that a login failure shows the server's own
 * message.
 */
package com.vallerel.ai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.vallerel.ai.auth.AuthManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    init { freshStart() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun registerWithBadEmailOrShortPasswordShowsTheErrorAndSendsNothing() {
        rule.chooseEnglish()
        rule.clickButton("Don't have an account? Register")
        rule.onNodeWithText("Email").performTextInput("not-an-email")
        rule.clickButton("Register")
        rule.waitForText("لطفاً یک ایمیل معتبر وارد کنید")
        val email = newEmail()
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput("12345")
        rule.onNodeWithText("Confirm password").performTextInput("12345")
        rule.clickButton("Register")
        rule.waitForText("رمز عبور باید حداقل ۶ کاراکتر باشد")
        // setPlan throws because the backend has no account with this email, which proves the
        // short password stopped the registration before it was sent.
        assertThrows(IllegalArgumentException::class.java) { StubServer.backend.setPlan(email, "pro") }
    }

    @Test
    fun registerSignsInAndALaterStartRestoresTheSession() {
        val email = rule.signUp()
        // signUp returns the email it registered, so the signed-in user can be compared with it.
        assertEquals(email, AuthManager.state.value.loggedInUser?.email)
        // A later start: AuthManager forgets its memory, as a new process would, and reads the
        // stored token again.
        rule.restartSignedIn()
        assertEquals(email, AuthManager.state.value.loggedInUser?.email)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val email = newEmail()
        // register is a suspend call, so runBlocking waits for the account to exist; logout then
        // makes the app open on the login screen.
        runBlocking { AuthManager.register(email, PASSWORD, "Someone") }
        AuthManager.logout()
        rule.chooseEnglish()
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput("not-the-password")
        rule.clickButton("Log in")
        rule.waitForText("Wrong password")
    }
}
