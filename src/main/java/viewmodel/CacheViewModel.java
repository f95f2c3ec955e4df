package viewmodel;

import androidx.collection.t_2;
import androidx.lifecycle.T_2;

import app.ai.callback.PopupLayoutHelper;

public class CacheViewModel extends T_2 {
    /**
     * Static, so every instance shares one pool, while each instance has its own store.
     */
    public static final PopupLayoutHelper pool = new PopupLayoutHelper(4);
    public final t_2 store = new t_2();

    @Override
    public final void b() {
        t_2 entries = this.store;
        int size = entries.c;
        if (size > 0) {
            entries.b[0].getClass();
            throw new ClassCastException();
        }
        Object[] values = entries.b;
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        entries.c = 0;
    }
}
