package com.privilix.app.core.utils

import android.net.Uri
import java.io.File

/** A camera output file and the content URI the camera app writes it through. */
data class CameraPhoto(val file: File, val uri: Uri)
