package com.privilix.app

import android.app.Application
import com.privilix.app.core.container.AppContainer

class App : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Re-register the saved push account, if any, for this process.
        container.fcmController.onAppStart()
    }
}
