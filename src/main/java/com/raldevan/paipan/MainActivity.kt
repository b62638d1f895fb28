/*
 * Starts the app by setting the Compose content to RaldevanApp inside OfflinePaipanTheme.
 */
package com.raldevan.paipan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { OfflinePaipanTheme { RaldevanApp() } }
    }
}
