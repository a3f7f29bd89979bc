package ru.drabelio.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, which the suite leaves out: starts the app in its host, Robolectric, from
 * the manifest's launcher intent, and prints what the WebView got.  mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val a = launch()
        println("URL: " + shadowOf(a.web).lastLoadedUrl)
        println("User agent: " + a.web.settings.userAgentString)
    }
}
