/*
 * Immutable snapshot of the portal screen's loading, error and missing-URL display flags.
 */
package com.privilix.app.ui.portal

import androidx.annotation.StringRes

data class PortalUiState(
    val isLoading: Boolean = false,
    val showError: Boolean = false,
    val showNoUrl: Boolean = false,
    @StringRes val errorMessageRes: Int = 0,
)
