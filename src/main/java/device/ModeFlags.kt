package device

import device.info.DeviceInfo

/** The window mode the app last found itself in; a pad is told by the build characteristics. */
object ModeFlags {
    @JvmField
    var isSplitScreen = false

    @JvmField
    var isFreeform = false

    val isPad: Boolean get() = DeviceInfo.getDeviceType() == 1
}
