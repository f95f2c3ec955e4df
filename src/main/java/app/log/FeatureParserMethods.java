/*
 * Looks up the platform feature parser once, when the class loads, and keeps its getBoolean
 * method. The method stays null if the class, getString or getBoolean is missing.
 */
package app.log;

import java.lang.reflect.Method;

public abstract class FeatureParserMethods {
    public final static Method booleanGetter;

    static {
        Method method = null;
        try {
            Class<?> clazz = Class.forName("miui.util.FeatureParser");

            clazz.getMethod("getString", String.class);
            method = clazz.getMethod("getBoolean", String.class);
            clazz.getMethod("getInteger", String.class);
        } catch (Throwable e) {}
        booleanGetter = method;
    }
}
