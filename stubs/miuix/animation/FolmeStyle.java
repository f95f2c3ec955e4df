// Stand-in for miuix.animation.FolmeStyle, the Folme state animator (MIUI animation library, not
// served): setTo(...) jumps to values, to(...) animates to them with ValueAnimators. Arguments are
// AnimState objects, AnimConfig objects, or property/value pairs.
package miuix.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.Property;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;

public class FolmeStyle {
    private final View view;
    private ValueAnimator running;

    public FolmeStyle(View view) {
        this.view = view;
    }

    public FolmeStyle setTo(Object... args) {
        cancel();
        for (Map.Entry<Property<?, Float>, Double> entry : parseState(args).values.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public FolmeStyle to(Object... args) {
        cancel();
        AnimState target = parseState(args);
        AnimConfig config = new AnimConfig();
        for (Object arg : args) {
            if (arg instanceof AnimConfig) {
                config = (AnimConfig) arg;
            }
        }
        final List<Property<?, Float>> properties = new ArrayList<>(target.values.keySet());
        final double[] from = new double[properties.size()];
        final double[] to = new double[properties.size()];
        final List<UpdateInfo> infos = new ArrayList<>();
        for (int i = 0; i < properties.size(); i++) {
            Float current = get(properties.get(i));
            from[i] = current != null ? current : 0.0;
            to[i] = target.values.get(properties.get(i));
            infos.add(new UpdateInfo(properties.get(i), from[i]));
        }
        final Object tag = target.tag;
        final List<TransitionListener> listeners = new ArrayList<>(config.listeners);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(config.duration);
        animator.setInterpolator(config.ease);
        animator.addUpdateListener(a -> {
            float fraction = (float) a.getAnimatedValue();
            for (int i = 0; i < properties.size(); i++) {
                double value = from[i] + (to[i] - from[i]) * fraction;
                set(properties.get(i), value);
                infos.get(i).value = value;
            }
            for (TransitionListener listener : listeners) {
                listener.onUpdate(tag, infos);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationStart(Animator animation) {
                for (TransitionListener listener : listeners) {
                    listener.onBegin(tag);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
                for (TransitionListener listener : listeners) {
                    listener.onCancel(tag);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (running == animation) {
                    running = null;
                }
                if (!canceled) {
                    for (TransitionListener listener : listeners) {
                        listener.onComplete(tag);
                    }
                }
            }
        });
        running = animator;
        animator.start();
        return this;
    }

    /** Stops the running animation where it is; its listeners get onCancel. */
    public void cancel() {
        ValueAnimator animator = running;
        running = null;
        if (animator != null) {
            animator.cancel();
        }
    }

    private static AnimState parseState(Object[] args) {
        AnimState state = null;
        for (Object arg : args) {
            if (arg instanceof AnimState) {
                state = (AnimState) arg;
            }
        }
        if (state == null) {
            state = new AnimState();
        }
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i] instanceof Property && args[i + 1] instanceof Number) {
                @SuppressWarnings("unchecked")
                Property<?, Float> property = (Property<?, Float>) args[i];
                state.add(property, ((Number) args[i + 1]).doubleValue());
                i++;
            }
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private Float get(Property<?, Float> property) {
        return ((Property<View, Float>) property).get(view);
    }

    @SuppressWarnings("unchecked")
    private void set(Property<?, Float> property, double value) {
        ((Property<View, Float>) property).set(view, (float) value);
    }
}
