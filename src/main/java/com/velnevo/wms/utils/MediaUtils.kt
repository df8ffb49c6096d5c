package com.velnevo.wms.utils

import android.content.Context
import android.media.MediaPlayer

class MediaUtils {
    companion object {
        fun playAudio(context: Context, resourceId: Int) {
            try {
                // create returns null when the resource cannot be prepared, and the catch logs
                // that failure. Each player is released once it has played.
                MediaPlayer.create(context, resourceId).apply { setOnCompletionListener { it.release() } }.start()
            } catch (e: Exception) {
                TestUtil.pe("MediaUtils", e)
            }
        }
    }
}
