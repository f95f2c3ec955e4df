package reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective access to members that are hidden from the compile-time API (MIUI platform methods,
 * private fields of library classes).
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** Calls the named method of clazz on target (null for a static method). */
    public static Object callObjectMethod(Class<?> clazz, Object target, String name, Class<?>[] parameterTypes,
            Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /** Reads the named field that clazz declares from target (null for a static field). */
    public static Object getFieldValue(Object target, Class<?> clazz, String name)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Field field;
        try {
            field = clazz.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new NoSuchMethodException("no field " + name + " in " + clazz.getName());
        }
        field.setAccessible(true);
        return field.get(target);
    }
}
