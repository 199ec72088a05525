package com.vallerel.ai

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.vallerel.ai.auth.AuthManager
import com.vallerel.ai.database.ChatRepository
import com.vallerel.ai.settings.AppSettings

/**
 * 应用入口 Activity
 *
 * 初始化全局单例（数据库、设置、认证）并设置 Compose 内容。
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // 初始化全局单例
        ChatRepository.initialize(applicationContext)
        AppSettings.initialize(applicationContext)
        AuthManager.initialize(applicationContext)
        // The repository, settings and auth singletons are initialized before setContent, so
        // VALLERELApp never composes against uninitialized singletons.
        setContent { VALLERELApp() }
    }
}
