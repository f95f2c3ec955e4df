/*
 * Extends the LRU cache with two weighting schemes chosen by kind. Kind 0 weighs each StringHolder
 * by its string length, so maxSize counts characters. Every other kind weighs each entry at 1024,
 * so a maxSize of 4096 keeps four entries.
 */
package app.log;

import android.text.TextUtils;
import android.util.LruCache;

import java.lang.ref.WeakReference;

public final class WeightedLruCache extends LruCache {
    public final int kind;

    public WeightedLruCache(int maxSize, int kind) {
        super(maxSize);
        this.kind = kind;
    }

    @Override
    public final int sizeOf(Object key, Object value) {
        switch (this.kind) {
            case 0: {
                String name = (String) key;
                StringHolder stringHolder = (StringHolder) value;
                // Null or empty holders weigh nothing, so they never force other entries out.
                if (stringHolder == null || TextUtils.isEmpty(stringHolder.value)) {
                    return 0;
                }
                return ((String)stringHolder.value).length();
            }
            default: {
                String name = (String) key;
                WeakReference weakReference = (WeakReference) value;
                return 1024;
            }
        }
    }
}
