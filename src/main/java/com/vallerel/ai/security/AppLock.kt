/*
 * Checks whether the device can authenticate the user and shows the system prompt that does it.
 * canUseLock asks the biometric library whether any allowed method is ready, and prompt builds and
 * shows the dialog. The two share one allowed set: strong or weak biometrics, or the device PIN,
 * pattern or password.
 */
package com.vallerel.ai.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object AppLock {

    private const val ALLOWED = BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun canUseLock(context: Context): Boolean {
        val manager = BiometricManager.from(context)
        return manager.canAuthenticate(ALLOWED) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun prompt(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
        title: String = "VALLEREL AI",
        subtitle: String = "Authenticate to continue"
    ) {
        // Callbacks run on the main thread, so onSuccess and onFailure can touch UI directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }

            // Only terminal errors such as cancel or lockout reach onFailure; a single rejected
            // fingerprint keeps the prompt open.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onFailure(errString.toString())
            }
        }

        val biometric = BiometricPrompt(activity, executor, callback)
        // No negative button text is set, which the library requires when device credential is
        // among the allowed authenticators.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(ALLOWED)
            .build()

        biometric.authenticate(info)
    }
}
