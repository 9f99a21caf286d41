package com.brilavan.core.common.utils;

import com.tencent.mmkv.MMKV;

public class MMKVUtils {
    // The default store, opened by SPUtil.init
    public static MMKV getMMKV() {
        return MMKV.defaultMMKV();
    }
}
