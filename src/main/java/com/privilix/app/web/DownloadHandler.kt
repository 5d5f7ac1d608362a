/*
 * Receives WebView download events in onDownloadStart and turns each into a call to enqueue. On
 * API 28 and lower without WRITE_EXTERNAL_STORAGE, that call waits in pendingDownload while
 * requestPermission asks the user. The host must then call onPermissionResult, which runs the
 * download or drops it with a toast. enqueue builds a DownloadManager request into the public
 * Downloads folder.
 */
package com.privilix.app.web

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import com.privilix.app.R
import com.privilix.app.core.utils.toast

/**
 * Hands WebView downloads to the system DownloadManager with the page's cookies and user agent.
 * Where storage access needs a permission (SDK 28 and lower), the download waits for it.
 */
class DownloadHandler(
    private val context: Context,
    private val requestPermission: () -> Unit
) {
    /**
     * Holds at most one waiting download; a second one started before the answer replaces the
     * first.
     */
    private var pendingDownload: (() -> Unit)? = null

    fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        val download = { enqueue(url, userAgent, contentDisposition, mimetype) }
        // The storage check applies only up to P, which is API 28.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownload = download
            requestPermission()
            return
        }
        download()
    }

    fun onPermissionResult(granted: Boolean) {
        // A result with nothing waiting does nothing. The field is cleared before the download
        // runs, so a repeated result cannot start it twice.
        val download = pendingDownload ?: return
        pendingDownload = null
        if (granted) download() else context.toast(context.getString(R.string.download_failed))
    }

    private fun enqueue(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?) {
        try {
            // The name comes from Content-Disposition, the URL and the MIME type. For example,
            // attachment; filename="report.pdf" gives report.pdf.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimetype)
                // The WebView's cookies for the URL go into the request, so the download manager
                // fetches with the page's session.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                userAgent?.let { addRequestHeader("User-Agent", it) }
                setTitle(fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file name doubles as the notification title and as the file name in
                // Downloads.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            context.getSystemService(DownloadManager::class.java).enqueue(request)
            context.toast(context.getString(R.string.download_started))
        } catch (e: Exception) {
            // Any failure while building or enqueueing the request ends here with the failure
            // toast instead of a crash.
            context.toast(context.getString(R.string.download_failed))
        }
    }
}
