/*
 * Checks that detectDeviceFormFactor reports MOBILE on the default Robolectric device. It then
 * reports TV once the shadow package manager claims the leanback feature.
 */
package com.zalnelia.app.data

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLoggerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun formFactorIsTvWithTheLeanbackFeatureAndMobileWithout() {
        assertEquals(DeviceFormFactor.MOBILE, AppLogger.detectDeviceFormFactor(context))
        // Only the feature flag changes, not the UI mode, so the TV result comes from the feature
        // check alone.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(DeviceFormFactor.TV, AppLogger.detectDeviceFormFactor(context))
    }
}
