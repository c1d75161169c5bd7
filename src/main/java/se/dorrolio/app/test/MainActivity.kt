/*
 * Starts the Capacitor activity with two extra plugins and lets the web content draw under
 * transparent system bars. It also blocks the web view from loading anything over the network.
 */
package se.dorrolio.app.test

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import com.getcapacitor.BridgeActivity
import se.dorrolio.app.test.speech.SpeechPlugin

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before super.onCreate because the bridge is built there and only
        // includes plugins registered by then.
        registerPlugin(SpeechPlugin::class.java)
        registerPlugin(VoicePlugin::class.java)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        // Webbinnehållet får inte hämta något från nätet.
        bridge.webView.settings.blockNetworkLoads = true
    }
}
