package viewmodel;

import androidx.lifecycle.Y_2;
import androidx.lifecycle.v_2;

public abstract class ModelProviders {
    /**
     * owner must also be a Y_2, or the cast throws ClassCastException.
     */
    public static ModelProvider createProvider(v_2 owner) {
        return new ModelProvider(owner, ((Y_2) owner).getViewModelStore());
    }
}
