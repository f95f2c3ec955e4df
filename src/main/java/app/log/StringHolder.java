/*
 * Mutable holder for a single string, whose length WeightedLruCache weighs in kind 0.
 */
package app.log;

public final class StringHolder {
    public String value;
}
