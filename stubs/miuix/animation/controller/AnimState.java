// Stand-in for miuix.animation.controller.AnimState (MIUI animation library "Folme", not served): a
// named set of target values, one per property.
package miuix.animation.controller;

import android.util.Property;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnimState {
    private static int counter;
    public final Object tag;
    public final Map<Property<?, Float>, Double> values = new LinkedHashMap<>();

    public AnimState() {
        this("anim_state_" + nextId());
    }

    public AnimState(Object tag) {
        this.tag = tag;
    }

    private static synchronized int nextId() {
        return ++counter;
    }

    public AnimState add(Property<?, Float> property, double value) {
        values.put(property, value);
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(tag);
    }
}
