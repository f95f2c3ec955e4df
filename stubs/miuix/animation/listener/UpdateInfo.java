// Stand-in for miuix.animation.listener.UpdateInfo (MIUI animation library "Folme", not served): the
// current value of one animated property, handed to TransitionListener.onUpdate.
package miuix.animation.listener;

import android.util.Property;

import java.util.Collection;

public class UpdateInfo {
    public final Property<?, Float> property;
    public double value;

    public UpdateInfo(Property<?, Float> property, double value) {
        this.property = property;
        this.value = value;
    }

    public float getFloatValue() {
        return (float) value;
    }

    public int getIntValue() {
        return (int) value;
    }

    public static UpdateInfo findBy(Collection<UpdateInfo> infos, Property<?, Float> property) {
        if (infos != null) {
            for (UpdateInfo info : infos) {
                if (info.property == property) {
                    return info;
                }
            }
        }
        return null;
    }

    public static UpdateInfo findByName(Collection<UpdateInfo> infos, String name) {
        if (infos != null) {
            for (UpdateInfo info : infos) {
                if (info.property.getName().equals(name)) {
                    return info;
                }
            }
        }
        return null;
    }
}
