package viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

/**
 * The cache of one lifecycle owner: its CacheViewModel lives in the owner's ViewModelStore, so the
 * cached entries survive configuration changes and are cleared with the store.
 */
public final class ModelProvider {
    public final LifecycleOwner owner;
    public final CacheViewModel viewModel;

    public ModelProvider(LifecycleOwner owner, ViewModelStore store) {
        this.owner = owner;
        this.viewModel = new ViewModelProvider(store, CacheViewModel.pool).get(CacheViewModel.class);
    }
}
