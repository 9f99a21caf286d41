package com.brilavan.core.common.utils;

import android.content.Context;

import com.tencent.mmkv.MMKV;

// The framework keeps its preferences in MMKV: init opens it with the app's context
public class SPUtil {
    public static void init(Context context) {
        MMKV.initialize(context.getApplicationContext());
    }
}
