/*
 * Supplies the data-binding framework with two mapper instances: one from the base adapters
 * library and one from the autotest package, in that order.
 */
package com.xiaomi.aiservice;

import android.util.SparseIntArray;

import androidx.databinding.e_2;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends e_2 {
    static {
        new SparseIntArray(0);
    }

    @Override
    public final List a() {
        ArrayList arrayList = new ArrayList(2);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        arrayList.add(new com.xiaomi.aiservice.autotest.DataBinderMapperImpl());
        return arrayList;
    }
}
