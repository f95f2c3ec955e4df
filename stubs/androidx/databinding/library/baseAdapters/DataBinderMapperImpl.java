// Stand-in for the data binding library's generated baseAdapters mapper (databinding-runtime is not
// served by the registry); it maps no layouts.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.e_2;

public class DataBinderMapperImpl extends e_2 {
}
