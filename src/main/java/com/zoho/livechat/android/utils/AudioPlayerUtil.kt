package com.zoho.livechat.android.utils

import android.media.MediaPlayer
import java.io.File

/** Plays one voice note at a time. */
object AudioPlayerUtil {
    private var player: MediaPlayer? = null
    private var playing: File? = null

    /** Plays the file, or stops it when it is the one playing. */
    fun play(file: File) {
        val wasPlaying = playing == file
        stop()
        if (wasPlaying) return
        playing = file
        player = MediaPlayer().apply {
            setDataSource(file.absolutePath)
            setOnCompletionListener { stop() }
            prepare()
            start()
        }
    }

    fun stop() {
        player?.release()
        player = null
        playing = null
    }
}
