@file:JvmName("AppContainerKt")

package com.privilix.app.core.container

import android.content.Context
import com.privilix.app.App

/** Convenience accessor from any Context. */
fun Context.appContainer(): AppContainer = (applicationContext as App).container
