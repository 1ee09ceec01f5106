/*
 * Reads the WebView shadow of a freshly set-up MainActivity, which records the last loaded URL and
 * each registered JavaScript interface, to check the start page and the bridge object.
 */
package com.galratec.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** The activity loads the site and exposes the GSNative bridge. */
    @Test fun startsOnSiteWithBridge() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(a.web)
        assertEquals("https://messenger.example/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("GSNative") is MainActivity.Bridge)
    }
}
