package androidx.profileinstaller;

import java.io.Serializable;

/**
 * The profile installer's diagnostics callback in the shape this app's code implements it: d gets
 * a result code with its data, f the "profile is compressed" diagnostic.
 */
public interface d_2 {
    void d(int code, Serializable data);

    void f();
}
