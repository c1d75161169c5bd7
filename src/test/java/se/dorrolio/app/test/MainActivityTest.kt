/*
 * Starts MainActivity under Robolectric through Page and checks what the page finds: both plugins
 * registered, the local address loaded with network loads blocked, and the speech plugin asking
 * for a download on a fresh start.
 */
package se.dorrolio.app.test

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsThePageWithBothPlugins() {
        val page = Page()
        val bridge = page.activity.bridge
        assertNotNull(bridge.getPlugin("DorrolioSpeech"))
        assertNotNull(bridge.getPlugin("DorrolioVoice"))
        assertEquals("https://localhost", shadowOf(bridge.webView).lastLoadedUrl)
        assertTrue(bridge.webView.settings.blockNetworkLoads)
        // The page that the local server hands out for that address.
        assertTrue(page.activity.assets.open("public/index.html").reader().readText().contains("DorrolioSpeech"))
        // No models are installed in this test, so getState answers needs-download.
        assertEquals("needs-download", page.result("DorrolioSpeech", "getState").getString("status"))
    }
}
