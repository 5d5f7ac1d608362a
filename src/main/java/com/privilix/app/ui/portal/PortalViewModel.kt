package com.privilix.app.ui.portal

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.privilix.app.core.container.AppContainer
import com.privilix.app.core.network.ConnectivityMonitor
import com.privilix.app.core.utils.PortalUrl
import com.privilix.app.data.repository.SettingsRepository

/**
 * Holds the portal screen state and the session-only host override that decides which URL is
 * loaded.
 */
class PortalViewModel(
    private val settingsRepository: SettingsRepository,
    connectivityMonitor: ConnectivityMonitor,
) : ViewModel() {

    private val _state = MutableLiveData(PortalUiState())
    val state: LiveData<PortalUiState> = _state

    /**
     * Obtained once at construction; observers share this single LiveData.
     */
    val isOnline: LiveData<Boolean> = connectivityMonitor.isOnline()

    /**
     * In-memory only host override for this session.
     * When non-null it wins over the configured host via [SettingsRepository.baseUrlWithHost];
     * the configured host/URL remain the fallback whenever this is null.
     */
    var activeHost: String? = null
        /**
         * Only applyActiveHost and clearActiveHost change it. It is not persisted, so it is lost
         * when this ViewModel is cleared.
         */
        private set

    val baseUrl: String
        get() = settingsRepository.getBaseUrl()

    /** The configured portal host (fallback; never blanked by an override). */
    val configuredHost: String
        get() = settingsRepository.host()

    /** Effective host: the session override when set, otherwise the configured host. */
    val host: String
        get() = activeHost ?: configuredHost

    /** Scheme://host[:port] of the URL actually being loaded (override-aware). */
    val activeOrigin: String
        get() = activeHost
            ?.let { PortalUrl.originWithHost(baseUrl, it) }
            ?: if (baseUrl.isNotBlank()) PortalUrl.origin(baseUrl) else ""

    private fun isPlainHttpConfigured(): Boolean =
        baseUrl.startsWith("http://", ignoreCase = true)

    val isLoopbackConfigured: Boolean
        get() = settingsRepository.loopbackConfigured()

    /** The URL to actually load: host-overridden when an override is active. */
    fun effectiveUrl(): String =
        activeHost?.let { settingsRepository.baseUrlWithHost(it) } ?: baseUrl

    fun setLoading(loading: Boolean) {
        // The fallback covers LiveData's nullable value; the initial value is always set.
        _state.value = (_state.value ?: PortalUiState()).copy(isLoading = loading)
    }

    fun showError(@StringRes messageRes: Int) {
        // Clears isLoading and showNoUrl so the error view never overlaps the spinner or the
        // no-URL view.
        _state.value = (_state.value ?: PortalUiState()).copy(
            isLoading = false,
            showError = true,
            showNoUrl = false,
            errorMessageRes = messageRes,
        )
    }

    fun showNoUrl() {
        _state.value = (_state.value ?: PortalUiState()).copy(
            isLoading = false,
            showError = false,
            showNoUrl = true,
        )
    }

    fun clearErrors() {
        // Leaves isLoading and errorMessageRes untouched; only the visibility flags are reset.
        _state.value = (_state.value ?: PortalUiState()).copy(
            showError = false,
            showNoUrl = false,
        )
    }

    fun applyActiveHost(host: String) {
        activeHost = host
    }

    fun clearActiveHost() {
        activeHost = null
    }

    companion object {
        /**
         * Dependencies come from the app container, so the ViewModel never builds them itself.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    PortalViewModel(
                        settingsRepository = container.settingsRepository,
                        connectivityMonitor = container.connectivityMonitor,
                    )
                }
            }
    }
}
