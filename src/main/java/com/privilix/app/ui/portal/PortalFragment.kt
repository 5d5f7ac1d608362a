package com.privilix.app.ui.portal

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.privilix.app.R
import com.privilix.app.core.container.appContainer
import com.privilix.app.core.deeplink.DeepLinkRouter
import com.privilix.app.core.deeplink.PendingDeepLinkStore
import com.privilix.app.core.fcm.LoginStateDetector
import com.privilix.app.core.utils.LinkResolver
import com.privilix.app.core.utils.LocalNetwork
import com.privilix.app.core.utils.PhotoCapture
import com.privilix.app.core.utils.PortalUrl
import com.privilix.app.core.utils.toast
import com.privilix.app.databinding.FragmentPortalBinding
import com.privilix.app.ui.main.MainActivity
import com.privilix.app.ui.settings.SettingsActivity
import com.privilix.app.web.DownloadHandler
import com.privilix.app.web.PortalWebChromeClient
import com.privilix.app.web.PortalWebViewClient
import com.privilix.app.web.SessionManager
import java.io.File

/**
 * Runs the full college portal inside a single WebView. The student only ever
 * sees the portal UI plus a toolbar (refresh, settings).
 */
class PortalFragment : Fragment() {

    private var _binding: FragmentPortalBinding? = null
    /**
     * The binding is valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    private lateinit var viewModel: PortalViewModel
    private lateinit var sessionManager: SessionManager
    private lateinit var downloadHandler: DownloadHandler

    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var pendingCameraFile: File? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingGeoOrigin: String = ""
    private var lastLoadedUrl: String? = null

    // Set while a WebView back navigation is loading, so a failed load can
    // fall back to the app dashboard.
    private var pendingBackNavigation = false

    // Set while a deep link target is loading.
    private var pendingDeepLinkNavigation = false

    // Role selection starting point after (re)configuring the portal URL.
    private val startUrl: String
        get() = requireContext().appContainer().settingsRepository.resolve(START_URL)

    // Host saved before opening Settings, so a host change clears the session.
    private var hostBeforeSettings: String = ""

    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val sessionCleared = result.data?.getBooleanExtra("extra_session_cleared", false) == true
        if (viewModel.baseUrl.isBlank()) {
            viewModel.showNoUrl()
        } else {
            // This compares against the snapshot taken in openSettings, not the value from before
            // the fragment started.
            val hostChanged = viewModel.configuredHost != hostBeforeSettings
            if (sessionCleared || hostChanged) {
                // Deleting the session drops any login session so the user is
                // sent back to the role-selection page of the new URL.
                sessionManager.clear()
                // Clearing the active host makes loadPortal scan for a local IP again, because the
                // scan only runs while activeHost is null.
                if (hostChanged) viewModel.clearActiveHost()
            }
            updateToolbar()
            loadPortal()
        }
    }

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileChooserCallback ?: return@registerForActivityResult
        // Both pending fields are cleared before the result is built, so a later chooser never
        // reuses this callback or this camera file.
        fileChooserCallback = null
        val cameraFile = pendingCameraFile
        pendingCameraFile = null
        val results = when {
            // Picker results carry a URI or clip and take priority. A camera capture written to
            // EXTRA_OUTPUT comes back without either, so the saved file is used instead, but only
            // if it exists.
            result.resultCode == Activity.RESULT_OK && result.data?.let { it.data ?: it.clipData } != null ->
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            result.resultCode == Activity.RESULT_OK && cameraFile != null && cameraFile.exists() ->
                arrayOf(
                    FileProvider.getUriForFile(
                        requireContext(),
                        PhotoCapture.PROVIDER_AUTHORITY,
                        cameraFile
                    )
                )
            else -> null
        }
        // The callback must be answered once per chooser, even with null on cancel, or the WebView
        // will not open another chooser.
        callback.onReceiveValue(results)
    }

    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> downloadHandler.onPermissionResult(granted) }

    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val callback = pendingGeoCallback ?: return@registerForActivityResult
        pendingGeoCallback = null
        callback.invoke(pendingGeoOrigin, granted, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPortalBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        val factory = PortalViewModel.factory(requireContext().appContainer())
        viewModel = ViewModelProvider(this, factory)[PortalViewModel::class.java]

        // The WebView listeners reach downloadHandler only when they fire, which is after
        // setupDownloadHandler has run.
        setupWebView()
        setupSession()
        setupDownloadHandler()
        setupUi()
        observeViewModel()
        setupBackBehavior()

        // A blank URL wins over any deep link. A pending deep link replaces the default start
        // page.
        when {
            viewModel.baseUrl.isBlank() -> {
                viewModel.showNoUrl()
                openSettings()
            }
            MainActivity.pendingDeepLink != null -> {
                updateToolbar()
                consumePendingDeepLink()
            }
            else -> {
                updateToolbar()
                loadPortal()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs on the first resume, but onViewCreated has already cleared the link, so
        // it is not routed twice.
        binding.webView.onResume()
        // Pick up deep links that arrived while the fragment was already alive.
        consumePendingDeepLink()
    }

    override fun onPause() {
        // Session data is flushed before the WebView pauses, so it survives the app being killed
        // in the background.
        sessionManager.flush()
        binding.webView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The WebView is destroyed while the binding is still set. After _binding is nulled, the
        // binding getter throws.
        binding.webView.destroySafely()
        super.onDestroyView()
        _binding = null
    }

    /**
     * Routes a deep link delivered by a notification tap (held in [MainActivity])
     * into the portal. No-op when nothing is pending.
     */
    fun consumePendingDeepLink() {
        val deepLink = MainActivity.pendingDeepLink ?: return
        // The link is cleared before routing so onResume cannot route the same tap again.
        MainActivity.pendingDeepLink = null
        MainActivity.pendingDeepLinkTitle = null
        pendingDeepLinkNavigation = true
        routeToTarget(deepLink)
    }

    /**
     * Once the portal reports a login state, routes any deep link that was
     * stored before the user was logged in.
     */
    private fun consumePendingPersistedDeepLink() {
        // A live tap wins. The stored link stays stored until a later login signal with no live
        // tap pending.
        if (MainActivity.pendingDeepLink != null) return // already handling a live tap
        val deepLink = PendingDeepLinkStore.consume(requireContext()) ?: return
        val container = requireContext().appContainer()
        val target = DeepLinkRouter.resolve(
            deepLink,
            container.preferences.fcmRole,
            container.preferences.fcmUserId
        )
        Log.i(TAG, "post-login deep link -> $target")
        pendingDeepLinkNavigation = true
        routeToTarget(target)
    }

    /** Loads a resolved deep-link [target] (absolute URL or backend-relative path). */
    private fun routeToTarget(target: String) {
        Log.i(TAG, "deep link -> $target")
        // The scheme check ignores case. Anything else is treated as a path relative to the
        // configured base.
        if (target.startsWith("http://", ignoreCase = true) ||
            target.startsWith("https://", ignoreCase = true)
        ) {
            loadUrl(target)
        } else {
            loadPath(target)
        }
    }

    /**
     * True when [url] points at the notification board of the current role —
     * used to drop the stored deep link once it has been fulfilled.
     */
    private fun isNotificationBoardUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val role = requireContext().appContainer().preferences.fcmRole
        if (role.isBlank()) return false
        val path = DeepLinkRouter.notificationBoardFor(role)
        return url.substringBefore('?').substringBefore('#').trimEnd('/')
            .endsWith("/$path", ignoreCase = true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_refresh -> {
            loadPortal()
            true
        }
        R.id.action_settings -> {
            openSettings()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun setupBackBehavior() {
        // Tied to the view lifecycle, the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            // The flag lets onPageFinished fall back to the dashboard if this history load fails.
            if (binding.webView.canGoBack()) {
                pendingBackNavigation = true
                binding.webView.goBack()
            } else {
                // No in-WebView history: back returns to the app dashboard when
                // the user is known and not on it already, otherwise leaves the app.
                val preferences = requireContext().appContainer().preferences
                val role = preferences.fcmRole
                val userId = preferences.fcmUserId
                // Both a role and a user ID are needed to build the dashboard path. Without them,
                // back closes the activity.
                val dashboard = if (role.isNotBlank() && userId.isNotBlank()) {
                    DeepLinkRouter.dashboardFor(role, userId)
                } else null
                if (dashboard != null && binding.webView.url?.substringBefore('?')?.trimEnd('/')
                        ?.endsWith("/$dashboard", ignoreCase = true) != true
                ) {
                    loadPath(dashboard)
                } else {
                    requireActivity().finish()
                }
            }
        }
    }

    private fun setupWebView() {
        binding.webView.configure()

        binding.webView.webViewClient = PortalWebViewClient(
            portalHost = { viewModel.host },
            activeOrigin = { viewModel.activeOrigin },
            onPageStarted = { url ->
                viewModel.setLoading(true)
                // Track the visible portal URL so background pushes can be
                // filtered to the page the user is actually on.
                url?.let {
                    requireContext().appContainer().fcmController.onPageUrl(it)
                    // A deep link stored before login is fulfilled once login completes.
                    if (LoginStateDetector.detect(it) != null) consumePendingPersistedDeepLink()
                }
            },
            onPageFinished = { url, hasError ->
                viewModel.setLoading(false)
                binding.swipeRefresh.isRefreshing = false
                if (!hasError) {
                    pendingBackNavigation = false
                    pendingDeepLinkNavigation = false
                    viewModel.clearErrors()
                    rewriteLoopbackDomUrls()
                    if (isNotificationBoardUrl(url)) {
                        PendingDeepLinkStore.clear(requireContext())
                        Log.i(TAG, "deep link fulfilled: notification board loaded")
                    }
                } else if (pendingBackNavigation) {
                    // The back navigation failed to load: recover by opening the
                    // dashboard instead of leaving the WebView on an error.
                    pendingBackNavigation = false
                    val preferences = requireContext().appContainer().preferences
                    val role = preferences.fcmRole
                    val userId = preferences.fcmUserId
                    if (role.isNotBlank() && userId.isNotBlank()) {
                        viewModel.clearErrors()
                        loadPath(DeepLinkRouter.dashboardFor(role, userId))
                    }
                } else if (pendingDeepLinkNavigation) {
                    pendingDeepLinkNavigation = false
                }
            },
            onError = { messageRes -> handleError(messageRes) },
            onExternalLink = { uri -> LinkResolver.open(requireContext(), uri) }
        )

        binding.webView.webChromeClient = PortalWebChromeClient(
            onProgress = { progress ->
                binding.progress.visibility = if (progress < 100) View.VISIBLE else View.GONE
                binding.progress.progress = progress
            },
            onOpenFileChooser = { callback, params -> launchFileChooser(callback, params) },
            onGeolocationPermission = { origin, callback ->
                val ctx = context
                when {
                    // A detached fragment cannot request the permission, so location is denied.
                    ctx == null -> callback.invoke(origin, false, false)
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED -> callback.invoke(origin, true, false)
                    else -> {
                        // The origin is kept so the permission result can answer for the same
                        // origin.
                        pendingGeoCallback = callback
                        pendingGeoOrigin = origin
                        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                }
            }
        )

        binding.webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            downloadHandler.onDownloadStart(url, userAgent, contentDisposition, mimetype, 0L)
        }
    }

    private fun setupSession() {
        sessionManager = SessionManager(binding.webView)
        sessionManager.configure()
    }

    private fun setupDownloadHandler() {
        downloadHandler = DownloadHandler(requireContext()) {
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun setupUi() {
        binding.swipeRefresh.setOnRefreshListener { loadPortal() }
        binding.btnRetry.setOnClickListener { loadPortal() }
        binding.btnConfigure.setOnClickListener { openSettings() }
    }

    private fun observeViewModel() {
        viewModel.state.observe(viewLifecycleOwner) { state ->
            binding.progress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
            binding.noUrlState.visibility = if (state.showNoUrl) View.VISIBLE else View.GONE
            binding.errorState.visibility = if (state.showError) View.VISIBLE else View.GONE
            // The WebView is hidden whenever the error or no-URL screen is shown.
            binding.webView.visibility =
                if (!state.showError && !state.showNoUrl) View.VISIBLE else View.GONE
            if (state.showError) binding.errorText.setText(state.errorMessageRes)
        }
        viewModel.isOnline.observe(viewLifecycleOwner) { online ->
            binding.swipeRefresh.isEnabled = online
        }
    }

    /** Default entry point: opens the portal's start page, resolving a local IP only if needed. */
    private fun loadPortal() {
        val base = viewModel.baseUrl
        if (base.isBlank()) {
            viewModel.showNoUrl()
            return
        }
        updateToolbar()
        // The scan runs only for a loopback base with no host found yet. Once a host is applied,
        // later loads go straight to startUrl.
        if (viewModel.isLoopbackConfigured && viewModel.activeHost == null) {
            resolveLocalhost(base)
        } else {
            loadUrl(startUrl)
        }
    }

    /**
     * Detects which local IP exposes the portal's HTTP server. When found, the
     * portal is opened on that IP. Emulators use 10.0.2.2 without a scan.
     */
    private fun resolveLocalhost(base: String) {
        // Loading is set before the asynchronous scan so the progress shows while it searches.
        viewModel.setLoading(true)
        if (LocalNetwork.isEmulator()) {
            // This is the Android emulator's address for the host machine's loopback, so no scan
            // is needed.
            val emulatorHost = "10.0.2.2"
            viewModel.applyActiveHost(emulatorHost)
            requireContext().toast(getString(R.string.localhost_detected, emulatorHost))
            updateToolbar()
            loadUrl(PortalUrl.replaceHost(startUrl, emulatorHost, Uri.parse(base).port))
            return
        }
        // A null online state counts as offline here. handleError only treats an explicit false as
        // offline.
        if (viewModel.isOnline.value != true) {
            // Offline: load the configured URL and let the error screen handle it.
            loadUrl(startUrl)
            return
        }
        LocalNetwork.findHttpServer(
            port = PortalUrl.portOf(base),
            path = PortalUrl.pathOf(base)
        ) { ip ->
            if (!isAdded) return@findHttpServer
            if (ip != null) {
                viewModel.applyActiveHost(ip)
                requireContext().toast(getString(R.string.localhost_detected, ip))
                updateToolbar()
                loadUrl(PortalUrl.replaceHost(startUrl, ip, Uri.parse(base).port))
            } else {
                // Fall back to the configured (localhost) URL.
                loadUrl(startUrl)
            }
        }
    }

    /** Clears the toolbar subtitle of the hosting [MainActivity]. */
    private fun updateToolbar() {
        (requireActivity() as? MainActivity)?.clearToolbarSubtitle()
    }

    /**
     * Opens a backend-relative [relativePath] on the currently-resolved origin.
     * No-op if the resolved URL is blank.
     */
    fun loadPath(relativePath: String) {
        val url = requireContext().appContainer().settingsRepository.resolve(relativePath)
        // If resolve returns a blank URL, nothing is loaded.
        if (url.isNotBlank()) loadUrl(url)
    }

    /**
     * Some backend pages render absolute links as `localhost:<port>` even when
     * the WebView loaded from a detected Wi-Fi IP. Rewrite those localhost DOM
     * URLs to the working origin so links/forms do not point Android back to itself.
     */
    private fun rewriteLoopbackDomUrls() {
        // Without an active origin there is nothing to rewrite to.
        val activeOrigin = viewModel.activeOrigin
        if (activeOrigin.isBlank()) return
        binding.webView.evaluateJavascript(
            """
            (function(origin) {
                var re = /https?:\/\/(localhost|127(\.\d+){3})(:\d+)?/gi;
                document.querySelectorAll('form[action]').forEach(function(f) {
                    var a = f.getAttribute('action');
                    if (a && /https?:\/\/(localhost|127(\.\d+){3})(:\d+)?/i.test(a)) {
                        f.setAttribute('action', a.replace(re, origin));
                    }
                });
                document.querySelectorAll('a[href]').forEach(function(a) {
                    var h = a.getAttribute('href');
                    if (h && /https?:\/\/(localhost|127(\.\d+){3})(:\d+)?/i.test(h)) {
                        a.setAttribute('href', h.replace(re, origin));
                    }
                });
            })('$activeOrigin');
            """.trimIndent(),
            null
        )
    }

    private fun loadUrl(url: String) {
        lastLoadedUrl = url
        binding.webView.loadUrl(url)
    }

    private fun openSettings() {
        // The configured host is recorded so the Settings result can detect a host change.
        hostBeforeSettings = viewModel.configuredHost
        settingsLauncher.launch(Intent(requireContext(), SettingsActivity::class.java))
    }

    private fun handleError(messageRes: Int) {
        val offline = viewModel.isOnline.value == false
        binding.swipeRefresh.isRefreshing = false
        viewModel.setLoading(false)
        // Being offline overrides the specific network error message.
        viewModel.showError(if (offline) R.string.error_offline else messageRes)
    }

    private fun launchFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A chooser still waiting is answered with null before it is replaced, so its callback is
        // never left unanswered.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = callback
        val multiple = params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        // Offer the camera when images (or anything) may be picked.
        val acceptsImages = params == null ||
            params.acceptTypes.isNullOrEmpty() ||
            params.acceptTypes.any {
                it.contains("image", ignoreCase = true) || it == "*/*"
            }
        // A generic openable picker for any type is used when the WebView supplies no parameters.
        val pickerIntent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        // The camera is offered only for single selection, because a capture yields exactly one
        // file.
        val intent = if (!multiple && acceptsImages) {
            val cameraPhoto = PhotoCapture.createCameraPhoto(requireContext())
            pendingCameraFile = cameraPhoto.file
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraPhoto.uri)
                // The camera app needs write access to the output URI.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            Intent.createChooser(
                pickerIntent,
                getString(R.string.file_picker_title)
            ).apply {
                // The camera is offered as an extra entry alongside the picker.
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
            }
        } else {
            pickerIntent
        }
        // If launching throws, the callback is answered with null right away and the caller gets
        // false.
        return try {
            fileChooserLauncher.launch(intent)
            true
        } catch (e: Exception) {
            clearFileChooser()
            false
        }
    }

    private fun clearFileChooser() {
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
    }

    companion object {
        /** Role-selection page where the user picks their login role. */
        private const val START_URL = "app/app/logintype"
        private const val TAG = "PortalFragment"

        fun newInstance(): PortalFragment = PortalFragment()
    }
}
