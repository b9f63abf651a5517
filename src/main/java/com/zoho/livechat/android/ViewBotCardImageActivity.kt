/*
 * Full-screen viewer for one image: the title, date and time, and the zoomable image come from
 * intent extras, and the close button finishes the activity.
 */
package com.zoho.livechat.android

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zoho.livechat.android.ui.customviews.ZoomableImageView
import imageloading.ImageLoader

/**
 * Shows a bot card's image full screen. Extras: IMAGEDNAME (sender), IMAGETIME, IMAGEURI; from a
 * carousel also IMAGEID, position and id.
 */
class ViewBotCardImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.Theme_LiveChat)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_viewer)
        findViewById<TextView>(R.id.image_viewer_title).text = intent.getStringExtra("IMAGEDNAME")
        // A missing IMAGETIME reads as 0, which formats as the start of the Unix epoch in local
        // time.
        findViewById<TextView>(R.id.image_viewer_time).text = DateUtils.formatDateTime(
            this, intent.getLongExtra("IMAGETIME", 0L), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
        )
        findViewById<View>(R.id.image_viewer_close).setOnClickListener { finish() }
        val image = findViewById<ZoomableImageView>(R.id.image_viewer_image)
        image.setZoomable(true)
        ImageLoader.loadImage(image, intent.getStringExtra("IMAGEURI"))
    }
}
