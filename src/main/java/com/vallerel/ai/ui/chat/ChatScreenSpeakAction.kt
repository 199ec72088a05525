package com.vallerel.ai.ui.chat

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.vallerel.ai.data.Message

// Click action that reads the message text aloud.
internal fun ChatScreenSpeakAction(message: Message, tts: MutableState<TextToSpeech?>): () -> Unit = {
    speak(tts, message.text)
}
