/*
 * Settings screen. It shows the saved base URL in an edit field. Save validates the input, stores
 * its normalised form and finishes with RESULT_OK. Clear session logs the push account out through
 * the container's fcmController and finishes with RESULT_OK plus EXTRA_SESSION_CLEARED set to
 * true, so the caller can tell the two results apart.
 */
package com.privilix.app.ui.settings

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.privilix.app.R
import com.privilix.app.core.container.appContainer
import com.privilix.app.core.utils.toast

/** Edits the portal URL and clears the web session. */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar becomes the action bar before setTitle, so the title appears on it.
        setSupportActionBar(toolbar)
        setTitle(R.string.settings_title)

        val container = appContainer()
        val repository = container.settingsRepository
        val urlInput = findViewById<EditText>(R.id.urlInput)
        urlInput.setText(repository.getBaseUrl())

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            val input = urlInput.text.toString()
            // On invalid input the screen stays open, the field shows the error and nothing is
            // saved.
            if (!repository.isValidBaseUrl(input)) {
                urlInput.error = getString(R.string.error_invalid_url)
                return@setOnClickListener
            }
            // The normalised URL is stored, not the raw text typed.
            repository.saveBaseUrl(repository.normalizeBaseUrl(input))
            toast(getString(R.string.settings_saved))
            setResult(RESULT_OK)
            finish()
        }

        findViewById<Button>(R.id.btnClearSession).setOnClickListener {
            // Logout goes through the fcmController, the same object App calls at start to restore
            // the push account.
            container.fcmController.logout()
            toast(getString(R.string.session_cleared))
            setResult(RESULT_OK, Intent().putExtra(EXTRA_SESSION_CLEARED, true))
            finish()
        }
    }

    companion object {
        /** Read by PortalFragment's settings result. */
        const val EXTRA_SESSION_CLEARED = "extra_session_cleared"
    }
}
