package cache;

/** Marks an object that belongs to a cache its owner may drop. */
public interface ClearableCache {
}
