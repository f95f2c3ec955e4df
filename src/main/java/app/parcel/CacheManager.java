package app.parcel;

import androidx.collection.ArrayMap;

/**
 * A versioned parcel: fields are written with headers and read back by id. The three caches hold
 * the reflective read, write and class lookups shared by a parcel and its children.
 */
public abstract class CacheManager {
    public final ArrayMap firstCache;
    public final ArrayMap secondCache;
    public final ArrayMap thirdCache;

    public CacheManager(ArrayMap firstCache, ArrayMap secondCache, ArrayMap thirdCache) {
        this.firstCache = firstCache;
        this.secondCache = secondCache;
        this.thirdCache = thirdCache;
    }

    /** A parcel for a nested object, starting at the current position. */
    public abstract CacheManager createChild();

    /** Moves to the field with this id; false when it is not there. */
    public abstract boolean seekToField(int fieldId);

    /** Starts a new field with this id. */
    public abstract void writeFieldHeader(int fieldId);
}
