package adapter;

import android.widget.ArrayAdapter;

public abstract class BaseListAdapter extends ArrayAdapter {

    /**
     * Subclasses get no context and layout resource 0 from this constructor.
     */
    protected BaseListAdapter() {
        super(null, 0);

    }

}
