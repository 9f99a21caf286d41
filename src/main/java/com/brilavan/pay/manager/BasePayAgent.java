/*
 * Base of every pay agent. A subclass supplies its pay type, attribute, fee file name, init, pay
 * and activity-result handling, while this class keeps the init flag and the fee items.
 * initFeeInfo fills mFeeInfo from the asset named by getFeeInfoFileName. onPayFinish hands a
 * finished PayParams to the PayManagerImpl singleton, which passes it on to the game's listener.
 * The lifecycle hooks do nothing unless a subclass overrides them.
 */
package com.brilavan.pay.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.InputStream;

// What every pay agent shares: its init state, its fee items and the way its results reach the game
public abstract class BasePayAgent {
    private static final String TAG = "pay-manager";
    /**
     * Nothing in this class sets it to true, so it stays false until a subclass does; isInited
     * only reports it.
     */
    protected boolean mIsInited = false;
    protected FeeInfo mFeeInfo = new FeeInfo();

    public abstract int getPayType();

    public abstract int getPayAttribute();

    public abstract String getFeeInfoFileName();

    public abstract boolean init(Context context);

    public abstract void pay(Activity activity, PayParams params);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void reportUserGameInfo(String userId, String roleName, int roleLevel, String zoneId, String zoneName, String balance, int roleVipLevel, int i, String party);

    public boolean isInited() {
        return mIsInited;
    }

    // Reads the fee items from assets/getFeeInfoFileName(): false when the file is missing, broken or empty
    protected boolean initFeeInfo(Context context) {
        // try-with-resources closes the asset stream. The catch covers an asset that can't be
        // opened, bad XML and a non-numeric id or price alike, and each is logged and turned into
        // false.
        try (InputStream in = context.getAssets().open(getFeeInfoFileName())) {
            return mFeeInfo.load(in);
        } catch (Exception e) {
            Log.e(TAG, "fee file " + getFeeInfoFileName() + ": " + e);
            return false;
        }
    }

    protected void onInitFinish() {
        Log.i(TAG, "pay type " + getPayType() + " inited with " + mFeeInfo.getFeeItemList().size() + " fee items");
    }

    public void onNewIntent(Intent intent) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onPayFinish(PayParams params) {
        PayManagerImpl.getInstance().onPayFinish(params);
    }
}
