/*
 * Mutable holder exposing one object and one object array publicly.
 */
package com.xiaomi.onetrack.util.oaid.helpers;

public final class ValueHolder {

    public Object payload;

    public Object[] payloads;
}
