/*
 * On the UI thread, speaks the text through TextToSpeech, or plays the media player when
 * isSuccessTTS is false.
 */
package com.velnevo.wms.ui.base

import android.speech.tts.TextToSpeech
import android.util.Log

class TtsSpeakUiLambda(private val outer: TtsSpeakLambda) : Function1<BaseFragment, Unit> {
    /**
     * Works on outer.fragment, not the it argument.
     */
    override fun invoke(it: BaseFragment) {
        if (outer.fragment.isSuccessTTS) {
            Log.d("播放语音", outer.content)
            outer.fragment.textToSpeech.speak(outer.content, TextToSpeech.QUEUE_ADD, null) // 排队朗读
        } else {
            outer.fragment.mMediaPlayer.start()
        }
    }
}
