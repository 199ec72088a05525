package com.vallerel.ai.ui.theme

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** A muted video from a raw resource, looping and filling its box. */
@Composable
fun VideoBackground(videoRes: Int, modifier: Modifier = Modifier) {
    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { context ->
            VideoView(context).apply {
                setOnPreparedListener { player ->
                    player.isLooping = true
                    player.setVolume(0f, 0f)
                    start()
                }
                // A clip that cannot play leaves the box empty instead of showing an error dialog.
                setOnErrorListener { _, _, _ -> true }
                setVideoURI(Uri.parse("android.resource://${context.packageName}/$videoRes"))
            }
        },
        onRelease = { it.stopPlayback() }
    )
}
