/*
 * One shared instance carries the game's result listener and three single-slot callbacks. Each
 * setter replaces what was set before, and each runner does nothing while its slot is null. Agents
 * report through onPayFinish and onGotInventoryFinish, which reach the game only once
 * setPayResultListener has been called. modifyMeta and the default exit both go through
 * CoreManager, so the game must have handed over its activity before either is used.
 */
package com.brilavan.pay.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brilavan.core.kinetic.api.CoreManager;

// The framework's side of the pay agents: settings, results to the game, and the exit
public class PayManagerImpl {
    private static final PayManagerImpl INSTANCE = new PayManagerImpl();

    // How the game hears pay results and recovered orders
    public interface PayResultListener {
        void onPayFinish(PayParams params);

        void onGotInventoryFinish(PayParams params);
    }

    private PayResultListener mListener;
    private Runnable mVivoPrivilegeGameAgentCallback;
    private Runnable mOpenExitGameCallback;
    private Runnable mOnGameExitCallback;

    public static PayManagerImpl getInstance() {
        return INSTANCE;
    }

    public void setPayResultListener(PayResultListener listener) {
        mListener = listener;
    }

    // A <meta-data> value of the app's manifest, or null when unset
    public String modifyMeta(String key) {
        Context context = CoreManager.getInstance().getContext();
        try {
            // The manifest is read again on each call and nothing is cached, so a meta-data value
            // changed at run time is seen by the next call.
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Any value type is turned into text by String.valueOf, so an integer meta-data 1
            // comes back as "1".
            return meta == null || meta.get(key) == null ? null : String.valueOf(meta.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void onPayFinish(PayParams params) {
        if (mListener != null) {
            mListener.onPayFinish(params);
        }
    }

    public void onGotInventoryFinish(PayParams params) {
        if (mListener != null) {
            mListener.onGotInventoryFinish(params);
        }
    }

    public void setVivoPrivilegeGameAgentCallback(Runnable callback) {
        mVivoPrivilegeGameAgentCallback = callback;
    }

    public void doVivoPrivilegeGameCallback() {
        if (mVivoPrivilegeGameAgentCallback != null) {
            mVivoPrivilegeGameAgentCallback.run();
        }
    }

    public void setOpenExitGameCallback(Runnable callback) {
        mOpenExitGameCallback = callback;
    }

    // The game asks to exit: the pay agent's exit when it set one, else the framework's own
    public void openExitGame() {
        if (mOpenExitGameCallback != null) {
            mOpenExitGameCallback.run();
        } else {
            openDefaultExit();
        }
    }

    public void openDefaultExit() {
        final Activity activity = CoreManager.getInstance().getActivity();
        // The negative button has no listener, so choosing it only closes the dialog and the game
        // goes on.
        new AlertDialog.Builder(activity)
                .setTitle("退出游戏")
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                        onConfirmExitGame();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void setOnGameExitCallback(Runnable callback) {
        mOnGameExitCallback = callback;
    }

    /**
     * Runs after the player confirms in the default dialog, and whenever anything else calls it.
     */
    public void onConfirmExitGame() {
        if (mOnGameExitCallback != null) {
            mOnGameExitCallback.run();
        }
    }
}
