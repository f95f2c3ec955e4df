package com.xiaomi.aiservice.autotest;

import androidx.databinding.e_2;

/**
 * The data binding mapper of the autotest module, which binds no layouts of its own.
 */
public class DataBinderMapperImpl extends e_2 {
}
