/*
 * Groups device, configuration, test, battery and activity-result data for one diagnostic run in a
 * single mutable object.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.model

import com.norvabex.nativediagnostic.models.battery.ActivityResultInfo
import com.norvabex.nativediagnostic.models.battery.BatteryDiagConfig

class BatteryProfile {
    var deviceInfo: DeviceInfo? = null
    var batteryDiagConfig: BatteryDiagConfig? = null
    /**
     * Never reads as null: the getter creates an empty TestInfo on the first read, or on the next
     * read after null was assigned.
     */
    var testInfo: TestInfo? = null
        get() {
            if (field == null) {
                field = TestInfo()
            }
            return field
        }

    @JvmField
    var batteryInfo: BatteryInfo? = null
    var activityResultInfo: ActivityResultInfo? = null
}
