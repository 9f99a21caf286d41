package com.brilavan.core.kinetic.jni;

import com.brilavan.pay.manager.PayManagerImpl;

public class MmChnlManager {
    // The channel's login flag, null when unset
    public static String getCLogin() {
        return PayManagerImpl.getInstance().modifyMeta("vigame_clogin");
    }
}
