package util;

import androidx.activity.result.ActivityResultRegistry;

/** Finds the result registry for a fragment's activity-result launchers. */
public interface Converter {
    ActivityResultRegistry resolveRegistry(Object input);
}
