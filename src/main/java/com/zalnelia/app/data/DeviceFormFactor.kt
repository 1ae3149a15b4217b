package com.zalnelia.app.data

/**
 * Device form factor
 */
enum class DeviceFormFactor {
    /**
     * Declaration order sets ordinals, TV 0 and MOBILE 1; reordering changes them.
     */
    TV,
    MOBILE
}
