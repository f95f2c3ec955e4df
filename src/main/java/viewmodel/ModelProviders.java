package viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

public abstract class ModelProviders {
    /**
     * owner must also be a ViewModelStoreOwner, or the cast throws ClassCastException.
     */
    public static ModelProvider createProvider(LifecycleOwner owner) {
        return new ModelProvider(owner, ((ViewModelStoreOwner) owner).getViewModelStore());
    }
}
