/*
 * Holds the Application for attachment work; getInstance builds one instance per process with
 * double-checked locking, and the Application passed by later calls is ignored.
 */
package app.attachments

import android.app.Application

/** The app's attachments; one per application. */
class AttachmentDataSource private constructor(val application: Application) {

    companion object {
        @Volatile
        private var instance: AttachmentDataSource? = null

        fun getInstance(application: Application): AttachmentDataSource =
            instance ?: synchronized(this) { instance ?: AttachmentDataSource(application).also { instance = it } }
    }
}
