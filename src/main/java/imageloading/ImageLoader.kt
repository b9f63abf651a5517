package imageloading

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener

/** Loads a file, path, URL or Uri into an ImageView with Glide. */
object ImageLoader {
    fun loadImage(
        imageView: ImageView,
        image: Any?,
        requestListener: RequestListener<Drawable>? = null,
        errorPlaceholder: Drawable? = null
    ) {
        Glide.with(imageView)
            .load(image)
            .listener(requestListener)
            .error(errorPlaceholder)
            .into(imageView)
    }
}
