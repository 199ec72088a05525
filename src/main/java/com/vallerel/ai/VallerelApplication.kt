/*
 * Makes the application Coil's singleton image loader factory, building a loader with the
 * builder's default settings.
 */
package com.vallerel.ai

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader

class VallerelApplication : Application(), SingletonImageLoader.Factory {
    override fun newImageLoader(context: Context): ImageLoader {
        return ImageLoader.Builder(context).build()
    }
}
