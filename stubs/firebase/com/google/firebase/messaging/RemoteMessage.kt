/*
 * Stand-in for Firebase Cloud Messaging, not the Firebase SDK: a message's data are the
 * string extras of the intent that delivered it.
 */
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(extras: Bundle?) {
    val data: Map<String, String> = extras?.keySet().orEmpty()
        .mapNotNull { key -> extras?.getString(key)?.let { key to it } }
        .toMap()
}
