package com.vallerel.ai.ui.theme

import com.vallerel.ai.R

/**
 * The chat backgrounds that settings offer: "static1".."static4" pick an image and "video1".."video3"
 * a video, by the number at the end of the mode.
 */
object BackgroundAssets {
    val chatImages = listOf(
        R.drawable.chat_background_1,
        R.drawable.chat_background_2,
        R.drawable.chat_background_3,
        R.drawable.chat_background_4
    )
    val chatVideos = listOf(R.raw.chat_video_1, R.raw.chat_video_2, R.raw.chat_video_3)
}
