package com.privilix.app.core.utils

import android.content.Context
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 
 * Creates files for photos taken with the system camera.
 */
object PhotoCapture {

    /**
     * Manifest authority of the application's FileProvider.
     */
    const val PROVIDER_AUTHORITY = "com.privilix.app.fileprovider"

    /**
     * Creates a timestamped JPEG file in the cache's captures directory together with its
     * content URI.
     */
    fun  createCameraPhoto(context: Context): CameraPhoto {
        // store image in 'cache' folder
        val captureDirectory = File(context.cacheDir, "captures")
        // The result is ignored. It is false both on failure and when the directory already
        // exists.
        captureDirectory.mkdirs()

        // Locale.US keeps the digits ASCII whatever the device locale. The name only has second
        // precision, so two captures in the same second share one file.
        val fileName = "IMG_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.jpg"
        val capture = File(captureDirectory, fileName)
        // the FileProvider converts a local file to a content URI the system camera can use
        val uri = FileProvider.getUriForFile(context, PROVIDER_AUTHORITY, capture)

        return CameraPhoto(capture, uri)
    }
}
