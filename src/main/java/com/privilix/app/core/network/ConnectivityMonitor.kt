package com.privilix.app.core.network

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Tracks whether the device's default network is up, starting from the current state.
 */
class ConnectivityMonitor(app: Application) {

    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)

    private val online = MutableLiveData(currentlyOnline())

    init {
        // Callbacks arrive on a binder thread, so values are posted to the main thread.
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = online.postValue(true)
            override fun onLost(network: Network) = online.postValue(false)
        })
    }

    fun isOnline(): LiveData<Boolean> = online

    private fun currentlyOnline(): Boolean =
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
