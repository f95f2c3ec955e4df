// Stand-in for f2.DeviceFlags, obfuscated miuix device flags (MIUI UI library, not served): isTablet is true on a
// tablet (ro.build.characteristics), b while gesture navigation hides the navigation bar (set by the
// window's owner; false by default).
package f2;

public final class DeviceFlags {
    public static boolean isTablet = String.valueOf(miuix.core.util.SystemProperties.get("ro.build.characteristics", ""))
            .contains("tablet");
    public static boolean b;

    private DeviceFlags() {
    }
}
