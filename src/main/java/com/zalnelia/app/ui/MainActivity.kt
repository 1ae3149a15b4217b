package com.zalnelia.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zalnelia.app.data.AppLogger

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged before setContent, and again on every recreation such as rotation.
        AppLogger.log("System", AppLogger.deviceSummary(this))

        setContent {
        }
    }
}
