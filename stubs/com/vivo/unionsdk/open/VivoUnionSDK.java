// Stand-in for the vivo union SDK (billing and sign-in, not rebuilt): one local account; every pay
// is answered unpaid (-1) unless a test's own call sets the next answer; paid orders stay unfinished until reported complete
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VivoUnionSDK {
    private static final String TAG = "VivoUnionSDK";
    private static final String LOCAL_OPEN_ID = "local-" + UUID.randomUUID();
    private static final Map<String, List<OrderResultInfo>> unfinishedOrders = new HashMap<>();
    private static VivoAccountCallback accountCallback;
    private static MissOrderEventHandler missOrderEventHandler;
    private static int nextPayCode = -1;

    public static void initSdk(Context context, String appId, boolean isDebug) {
        Log.i(TAG, "initSdk appId=" + appId);
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    // Signs in the local account; the callback comes on the activity's UI thread, as after a sign-in page
    public static void login(Activity activity) {
        Log.i(TAG, "login openId=" + LOCAL_OPEN_ID);
        final VivoAccountCallback callback = accountCallback;
        if (callback != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onVivoAccountLogin("local player", LOCAL_OPEN_ID, UUID.randomUUID().toString());
                }
            });
        }
    }

    // A test's own call: the answer code of the next payV2 (0 paid, -1 cancelled, -100 unknown, else failed)
    public static void setNextPayCode(int code) {
        nextPayCode = code;
    }

    public static void payV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback callback) {
        Map<String, String> params = payInfo.toMapParams();
        int code = nextPayCode;
        nextPayCode = -1;
        OrderResultInfo order = new OrderResultInfo(params.get("cpOrderNo"), "vivo" + System.nanoTime(), params.get("orderAmount"));
        Log.i(TAG, "payV2 " + params + " answer=" + code);
        if (code == 0 || code == -100) {
            addUnfinishedOrder(params.get("extUid"), order);
        }
        callback.onVivoPayResult(code, order);
    }

    // A paid order of this openId that is not reported complete yet; a test's own call may leave one
    public static void addUnfinishedOrder(String openId, OrderResultInfo order) {
        if (!unfinishedOrders.containsKey(openId)) {
            unfinishedOrders.put(openId, new ArrayList<OrderResultInfo>());
        }
        unfinishedOrders.get(openId).add(order);
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        missOrderEventHandler = handler;
    }

    public static void queryMissOrderResult(String openId) {
        List<OrderResultInfo> orders = unfinishedOrders.get(openId);
        Log.i(TAG, "queryMissOrderResult openId=" + openId + " orders=" + (orders == null ? 0 : orders.size()));
        if (missOrderEventHandler != null) {
            missOrderEventHandler.process(orders == null ? new ArrayList<OrderResultInfo>() : new ArrayList<>(orders));
        }
    }

    public static void reportOrderComplete(List<String> transNos, boolean isTransNo) {
        Log.i(TAG, "reportOrderComplete " + transNos);
        for (List<OrderResultInfo> orders : unfinishedOrders.values()) {
            for (int i = orders.size() - 1; i >= 0; i--) {
                if (transNos.contains(orders.get(i).getTransNo())) {
                    orders.remove(i);
                }
            }
        }
    }

    public static void exit(Activity activity, final VivoExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle("vivo")
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitConfirm();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onExitCancel();
                    }
                })
                .show();
    }

    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
        Log.i(TAG, "reportRoleInfo " + roleInfo);
    }
}
