package com.privilix.app.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.privilix.app.R
import com.privilix.app.core.container.appContainer
import com.privilix.app.core.deeplink.DeepLinkRouter
import com.privilix.app.core.deeplink.PendingDeepLinkStore
import com.privilix.app.core.deeplink.PushDeepLink
import com.privilix.app.databinding.ActivityMainBinding
import com.privilix.app.ui.portal.PortalFragment

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        binding.toolbar.title = getString(R.string.app_name)

        // Only on first creation; after recreation the FragmentManager restores the existing
        // PortalFragment, and replacing it would reset its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, PortalFragment.newInstance())
                .commit()
        }
        // Runs on every onCreate, so after recreation the retained intent's push extras are
        // processed again.
        consumeDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest push rather than the one that launched the
        // activity.
        setIntent(intent)
        consumeDeepLink(intent)
        // The fragment already exists here and won't run its start-up path again, so it is told to
        // pick up the new target directly.
        if (pendingDeepLink != null) {
            (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? PortalFragment)
                ?.consumePendingDeepLink()
        }
    }

    /**
     * Stashes a portal URL resolved from a push so [PortalFragment] can load it.
     * The push is always saved to [PendingDeepLinkStore]; the in-memory target is
     * only set when a logged-in role, user id and base URL are available.
     */
    private fun consumeDeepLink(intent: Intent?) {
        // Missing extras become empty strings, so a launch without push data builds an empty link
        // instead of failing.
        val deepLink = PushDeepLink(
            type = intent?.getStringExtra(EXTRA_PUSH_TYPE).orEmpty(),
            screen = intent?.getStringExtra(EXTRA_PUSH_SCREEN).orEmpty(),
            id = intent?.getStringExtra(EXTRA_PUSH_ID).orEmpty(),
            title = intent?.getStringExtra(EXTRA_PUSH_TITLE).orEmpty(),
            body = intent?.getStringExtra(EXTRA_PUSH_BODY).orEmpty(),
            url = intent?.getStringExtra(EXTRA_DEEP_LINK_URL).orEmpty(),
        )
        if (!deepLink.hasTarget) return
        val preferences = appContainer().preferences
        val isLoggedIn = preferences.fcmLoggedIn &&
            preferences.fcmRole.isNotBlank() &&
            preferences.fcmUserId.isNotBlank() &&
            preferences.baseUrl.isNotBlank()
        // Saved before the login check so a push received while logged out is kept.
        PendingDeepLinkStore.save(this, deepLink)
        if (!isLoggedIn) return
        // Only the portal host is checked; the resolved path is kept as is.
        val rawTarget = DeepLinkRouter.resolve(deepLink, preferences.fcmRole, preferences.fcmUserId)
        pendingDeepLink = guardPortalTarget(
            target = rawTarget,
            baseUrl = preferences.baseUrl,
            role = preferences.fcmRole,
            userId = preferences.fcmUserId,
        )
        pendingDeepLinkTitle = deepLink.title
    }

    /**
     * Safety: never point a WebView at a foreign portal host from a push payload —
     * if the resolved target is not on the configured portal host, use the logged-in
     * role dashboard instead so a crafted notification cannot load another site.
     */
    private fun guardPortalTarget(
        target: String,
        baseUrl: String,
        role: String,
        userId: String,
    ): String {
        // Relative or non-http targets skip the host check and are returned unchanged.
        if (!target.startsWith("http://", ignoreCase = true) &&
            !target.startsWith("https://", ignoreCase = true)
        ) {
            return target
        }
        // A base URL that fails to parse or has no host gives "", which forces the dashboard
        // fallback below.
        val baseHost = runCatching { Uri.parse(baseUrl).host?.lowercase().orEmpty() }.getOrDefault("")
        val targetHost = runCatching { Uri.parse(target).host?.lowercase().orEmpty() }.getOrDefault("")
        if (baseHost.isBlank() || targetHost != baseHost) {
            return DeepLinkRouter.dashboardFor(role, userId)
        }
        return target
    }

    fun clearToolbarSubtitle() {
        binding.toolbar.subtitle = null
    }

    companion object {
        const val EXTRA_PUSH_TYPE = "extra_push_type"
        const val EXTRA_PUSH_SCREEN = "extra_push_screen"
        const val EXTRA_PUSH_ID = "extra_push_id"
        const val EXTRA_PUSH_TITLE = "extra_push_title"
        const val EXTRA_PUSH_BODY = "extra_push_body"
        const val EXTRA_DEEP_LINK_URL = "extra_deep_link_url"
        /**
         * Companion fields outlive activity instances within the process, so a target set here is
         * still readable after recreation.
         */
        @Volatile var pendingDeepLink: String? = null
        @Volatile var pendingDeepLinkTitle: String? = null
    }
}
