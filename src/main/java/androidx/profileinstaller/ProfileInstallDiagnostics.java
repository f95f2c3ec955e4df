package androidx.profileinstaller;

import java.io.Serializable;

/**
 * The profile installer's diagnostics callback in the shape this app's code implements it: onResult gets
 * a result code with its data, onProfileCompressed the "profile is compressed" diagnostic.
 */
public interface ProfileInstallDiagnostics {
    void onResult(int code, Serializable data);

    void onProfileCompressed();
}
