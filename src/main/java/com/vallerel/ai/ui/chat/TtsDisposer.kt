/*
 * Shuts down the held TextToSpeech engine when its disposable effect leaves composition.
 */
package com.vallerel.ai.ui.chat

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

public class TtsDisposer(private val instance: TextToSpeech) : DisposableEffectResult {
 public override fun dispose(): Unit {
  instance.shutdown()
 }
}
