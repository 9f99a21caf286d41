package com.brilavan.core.kinetic.common.param;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.pay.manager.PayManagerImpl;

// The game's ids and the device's, as the pay agents report them
public class Utils {
    public static String get_appid() {
        return PayManagerImpl.getInstance().modifyMeta("vigame_appid");
    }

    public static String get_prjid() {
        return PayManagerImpl.getInstance().modifyMeta("vigame_prjid");
    }

    // The device id, "" when the device won't tell
    public static String get_imei() {
        try {
            TelephonyManager manager = (TelephonyManager) CoreManager.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String get_package_name() {
        return CoreManager.getInstance().getContext().getPackageName();
    }
}
