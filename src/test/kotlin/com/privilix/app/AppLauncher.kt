package com.privilix.app

import android.view.View
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start, not a test: Robolectric as the host launches App, then MainActivity with its
 * PortalFragment, on the portal URL given as -Dportal.url, and prints what the screen shows.
 * Run it as the README says (mvn ... exec:exec@launch).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = launch(System.getProperty("portal.url").orEmpty()).get()
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        println("toolbar: " + activity.findViewById<Toolbar>(R.id.toolbar).title)
        println("visible: " + mapOf("webView" to R.id.webView, "errorState" to R.id.errorState,
            "noUrlState" to R.id.noUrlState).filterValues(::shown).keys.joinToString())
        println("loading: " + activity.lastUrl)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
