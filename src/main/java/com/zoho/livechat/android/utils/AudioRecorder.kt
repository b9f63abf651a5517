package com.zoho.livechat.android.utils

import android.media.MediaRecorder
import android.os.Build
import android.view.View
import androidx.fragment.app.FragmentActivity

/**
 * Records a voice note while the user holds [anchor] (the record button). Needs RECORD_AUDIO.
 */
class AudioRecorder private constructor(private val anchor: View, activity: FragmentActivity?) {
    @Suppress("DEPRECATION")
    private val recorder: MediaRecorder =
        if (activity != null && Build.VERSION.SDK_INT >= 31) MediaRecorder(activity) else MediaRecorder()

    init {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    }

    fun setOutputPath(path: String) {
        recorder.setOutputFile(path)
    }

    fun prepare() {
        recorder.prepare()
    }

    /** A locked recording keeps the screen on until it stops. */
    fun setLocked(locked: Boolean) {
        anchor.keepScreenOn = locked
    }

    /** While swiping, the button's parents must not take the slide-to-cancel gesture. */
    fun setSwipeEnabled(enabled: Boolean) {
        anchor.parent?.requestDisallowInterceptTouchEvent(enabled)
    }

    fun start() {
        recorder.start()
    }

    /** Stops recording. MediaRecorder throws when nothing was recorded yet; that is ignored. */
    fun stop() {
        anchor.keepScreenOn = false
        runCatching { recorder.stop() }
    }

    fun release() {
        recorder.release()
    }

    companion object {
        fun create(anchor: View, activity: FragmentActivity?): AudioRecorder = AudioRecorder(anchor, activity)
    }
}
