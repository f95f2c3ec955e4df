/*
 * Wraps one Bundle behind typed put and get methods and makes it Parcelable. Subclasses add their
 * own keys to the protected bundle. Parcelling writes only the bundle, and the parcel constructor
 * reads it back with this class's loader, so subclasses append their own fields after it in the
 * same order on both sides.
 */
package com.xiaomi.taiyi.sdk.transfer.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A typed key/value package over a Bundle. AIHeaders and AIBody build on it, and a plugin is handed
 * its service's package when it is attached.
 */
public class AIPackage implements Parcelable {
    /**
     * The bundle is final and never null, so methods can use it without checks, and putAll merges
     * into it rather than replacing it.
     */
    protected final Bundle bundle;

    public AIPackage() {
        this.bundle = new Bundle();
    }

    protected AIPackage(Parcel in) {
        // The SDK's class loader is supplied so that Parcelable values of SDK types inside the
        // bundle can be recreated.
        Bundle read = in.readBundle(AIPackage.class.getClassLoader());
        // An absent bundle becomes an empty one, which keeps the never-null rule for parcelled
        // copies.
        this.bundle = read == null ? new Bundle() : read;
    }

    public static final Creator<AIPackage> CREATOR = new Creator<AIPackage>() {
        @Override
        public AIPackage createFromParcel(Parcel in) {
            return new AIPackage(in);
        }

        @Override
        public AIPackage[] newArray(int size) {
            return new AIPackage[size];
        }
    };

    public void setClassLoader(ClassLoader loader) {
        bundle.setClassLoader(loader);
    }

    public boolean containsKey(String key) {
        return bundle.containsKey(key);
    }

    public void putAll(Bundle extras) {
        // A null argument is ignored, and keys already present are overwritten by the incoming
        // values.
        if (extras != null) bundle.putAll(extras);
    }

    public void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return bundle.getBoolean(key, defaultValue);
    }

    public void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public int getInt(String key, int defaultValue) {
        return bundle.getInt(key, defaultValue);
    }

    public void putLong(String key, long value) {
        bundle.putLong(key, value);
    }

    public long getLong(String key, long defaultValue) {
        return bundle.getLong(key, defaultValue);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

    public String getString(String key, String defaultValue) {
        return bundle.getString(key, defaultValue);
    }

    public void putStringArray(String key, String[] value) {
        bundle.putStringArray(key, value);
    }

    public String[] getStringArray(String key, String[] defaultValue) {
        // A missing key and a stored null both give the caller's default.
        String[] value = bundle.getStringArray(key);
        return value == null ? defaultValue : value;
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        bundle.putStringArrayList(key, value);
    }

    public ArrayList<String> getStringArrayList(String key, ArrayList<String> defaultValue) {
        ArrayList<String> value = bundle.getStringArrayList(key);
        return value == null ? defaultValue : value;
    }

    public void putParcelable(String key, Parcelable value) {
        bundle.putParcelable(key, value);
    }

    /** A null class (callers' getParcelable(key, null)) reads the value untyped. */
    @SuppressWarnings({"unchecked", "deprecation"})
    public <T extends Parcelable> T getParcelable(String key, Class<T> clazz) {
        // With a null class the deprecated untyped lookup is used; otherwise the typed overload is
        // used.
        return clazz == null ? (T) bundle.getParcelable(key) : bundle.getParcelable(key, clazz);
    }

    public void putParcelableArray(String key, Parcelable[] value) {
        bundle.putParcelableArray(key, value);
    }

    public void putBundle(String key, Bundle value) {
        bundle.putBundle(key, value);
    }

    public Bundle getBundle(String key, Bundle defaultValue) {
        Bundle value = bundle.getBundle(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses call this method first and then write their extra fields, matching the order
        // in which their parcel constructors read.
        dest.writeBundle(bundle);
    }

    @Override
    public String toString() {
        // Only the keys are shown, never the values.
        return getClass().getSimpleName() + bundle.keySet();
    }
}
