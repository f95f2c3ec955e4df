// Stand-in for f2.a_2, obfuscated miuix device flags (MIUI UI library, not served): f is true on a
// tablet (ro.build.characteristics), b while gesture navigation hides the navigation bar (set by the
// window's owner; false by default).
package f2;

public final class a_2 {
    public static boolean f = String.valueOf(miuix.core.util.SystemProperties.get("ro.build.characteristics", ""))
            .contains("tablet");
    public static boolean b;

    private a_2() {
    }
}
