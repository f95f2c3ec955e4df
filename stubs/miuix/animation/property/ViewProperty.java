// Stand-in for miuix.animation.property.ViewProperty (MIUI animation library "Folme", not served):
// the animatable float properties of a View.
package miuix.animation.property;

import android.util.FloatProperty;
import android.view.View;

public abstract class ViewProperty extends FloatProperty<View> {
    public static final ViewProperty TRANSLATION_X = of(View.TRANSLATION_X);
    public static final ViewProperty TRANSLATION_Y = of(View.TRANSLATION_Y);
    public static final ViewProperty ALPHA = of(View.ALPHA);

    protected ViewProperty(String name) {
        super(name);
    }

    private static ViewProperty of(android.util.Property<View, Float> platform) {
        return new ViewProperty(platform.getName()) {
            @Override
            public void setValue(View view, float value) {
                platform.set(view, value);
            }

            @Override
            public Float get(View view) {
                return platform.get(view);
            }
        };
    }
}
