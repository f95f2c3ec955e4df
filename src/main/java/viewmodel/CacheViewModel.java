/*
 * Holds objects keyed by int for the life of the ViewModel and empties the store in onCleared. The
 * static pool is shared by every instance.
 */
package viewmodel;

import androidx.collection.SparseArrayCompat;
import androidx.lifecycle.ViewModel;

import app.ai.callback.PopupLayoutHelper;

public class CacheViewModel extends ViewModel {
    public static final PopupLayoutHelper pool = new PopupLayoutHelper(4);
    public final SparseArrayCompat<Object> store = new SparseArrayCompat<>();

    @Override
    protected final void onCleared() {
        SparseArrayCompat<Object> entries = this.store;
        entries.clear();
    }
}
