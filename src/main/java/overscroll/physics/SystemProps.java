/*
 * Resolves android.os.SystemProperties and its get(String, String) method by reflection once, at
 * class load.
 */
package overscroll.physics;

import java.lang.reflect.Method;

public abstract class SystemProps {
    public static final Method getPropertyMethod;
    public static Class systemPropertiesClass;

    static {
        try {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
        } catch (Exception unused) {
            // When the class can't be loaded, both fields end up null.
            systemPropertiesClass = null;
        }
        Class cls = systemPropertiesClass;
        if (cls != null) {
            Method method = null;
            try {
                method = cls.getMethod("get", String.class, String.class);
                method.setAccessible(true);
            } catch (Exception e) {
            }
            try {
                systemPropertiesClass.getMethod("getInt", String.class, Integer.TYPE).setAccessible(true);
            } catch (Exception unused2) {
            }
            // The final field is assigned exactly once on each branch; a failed get lookup leaves
            // it null, so it must be checked before invoking.
            getPropertyMethod = method;
        } else {
            getPropertyMethod = null;
        }
    }
}
