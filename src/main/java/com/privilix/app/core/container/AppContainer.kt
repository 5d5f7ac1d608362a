/*
 * Creates one set of app-wide objects from the Application, sharing a single AppPreferences with
 * the settings repository and the FCM controller; any Context reaches it through the App held as
 * its application context.
 */
package com.privilix.app.core.container

import android.app.Application
import android.content.Context
import com.privilix.app.App
import com.privilix.app.core.fcm.FcmController
import com.privilix.app.core.network.ConnectivityMonitor
import com.privilix.app.data.local.prefs.AppPreferences
import com.privilix.app.data.repository.SettingsRepository

/**
 * Manual dependency container for one app-wide instance.
 */
class AppContainer(app: Application) {

    /**
     * Initialized first because the next properties read it during construction.
     */
    val preferences: AppPreferences = AppPreferences(app)
    val settingsRepository: SettingsRepository = SettingsRepository(preferences)

    val connectivityMonitor: ConnectivityMonitor = ConnectivityMonitor(app)

    val fcmController: FcmController = FcmController(app, preferences)
}

/** Convenience accessor from any Context. */
fun Context.appContainer(): AppContainer = (applicationContext as App).container
