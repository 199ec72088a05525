/*
 * Draws a full-screen splash with a title and a tagline centred over a video background. remember
 * picks the clip once while the screen stays composed, so recompositions keep the same video;
 * chatVideos must be non-empty, since random() throws on an empty list.
 */
package com.vallerel.ai.ui.splash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.vallerel.ai.tr
import com.vallerel.ai.ui.theme.BackgroundAssets
import com.vallerel.ai.ui.theme.VideoBackground

/**
 * 启动页
 * 随机视频背景 + 标题与标语
 */
@Composable
fun SplashScreen() {
    // 挑选一个随机背景
    val splashVideo = remember { BackgroundAssets.chatVideos.random() }

    // Box stacks children in order, so the video is drawn first with the text on top; the column
    // fills the box, then wrapContentSize shrinks it to its content and centres it.
    Box(modifier = Modifier.fillMaxSize()) {
        // 1. 渲染视频背景
        VideoBackground(videoRes = splashVideo)

        // 2. 文字内容
        Column(
            modifier = Modifier.fillMaxSize().wrapContentSize(align = Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Partial alpha lets a little of the video show through the white text.
            Text(
                text = "VALLEREL AI",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 42.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = tr("splash_tagline"),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
