/*
 * Keeps an append-only, observable list of timestamped log lines and builds a one-line device
 * description. log writes to logcat and appends to the list. deviceSummary calls
 * detectDeviceFormFactor, which treats either a television UI mode or the leanback feature as TV.
 */
package com.zalnelia.app.data

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-app log shown by the Diagnostics screen; each line also goes to android.util.Log.
 */
object AppLogger {
    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs.asStateFlow()

    fun log(tag: String, message: String) {
        Log.i(tag, message)
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // update retries its lambda if another thread changed the list in the meantime, so
        // concurrent calls keep every line. Each call builds a new list, so collectors see every
        // change.
        _logs.update { it + "$time [$tag] $message" }
    }

    fun deviceSummary(context: Context): String =
        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
            "(SDK ${Build.VERSION.SDK_INT}), form factor ${detectDeviceFormFactor(context)}"

    fun detectDeviceFormFactor(context: Context): DeviceFormFactor {
        val modeType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val isTv = modeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        return if (isTv) DeviceFormFactor.TV else DeviceFormFactor.MOBILE
    }
}
