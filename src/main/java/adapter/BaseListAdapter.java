package adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

public abstract class BaseListAdapter extends ArrayAdapter {

    /**
     * Subclasses pass their context; the layout resource is 0.
     */
    protected BaseListAdapter(Context context) {
        super(context, 0);

    }

}
