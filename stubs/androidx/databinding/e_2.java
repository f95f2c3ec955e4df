// Stand-in for androidx.databinding's DataBinderMapper (databinding-runtime is not served by the
// registry): a mapper lists in a() the mappers of the modules it depends on.
package androidx.databinding;

import java.util.ArrayList;
import java.util.List;

public abstract class e_2 {
    public List a() {
        return new ArrayList();
    }
}
