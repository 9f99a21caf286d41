package com.brilavan.pay.vivo.agents;

import android.content.Context;

import com.brilavan.pay.manager.PayManagerImpl;
import com.pay.vivo.LogUtil;
import com.vivo.unionsdk.open.VivoUnionSDK;

// Starts the vivo union SDK and reads the vivo switches of the manifest
public class VivoSdkManager {
    private static final VivoSdkManager INSTANCE = new VivoSdkManager();

    public static VivoSdkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        LogUtil.d(VivoAgent.TAG, "VivoUnionSDK.initSdk appId=" + appId);
        VivoUnionSDK.initSdk(context, appId, false);
    }

    // 1: the framework's exit dialog and the UnionActivity watcher; else vivo's exit dialog
    public int getFlag() {
        String flag = PayManagerImpl.getInstance().modifyMeta("wb_vivo_flag");
        return flag == null ? 0 : Integer.parseInt(flag);
    }

    public boolean isMissOrderEnabled() {
        return "1".equals(PayManagerImpl.getInstance().modifyMeta("wb_vivo_miss_order"));
    }
}
