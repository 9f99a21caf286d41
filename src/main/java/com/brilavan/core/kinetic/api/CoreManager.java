package com.brilavan.core.kinetic.api;

import android.app.Activity;
import android.content.Context;

// Holds the game's activity, which the game hands over when it starts
public class CoreManager {
    private static final CoreManager INSTANCE = new CoreManager();
    private Activity mActivity;

    public static CoreManager getInstance() {
        return INSTANCE;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    // The game's activity, so that dialogs can show on it
    public Context getContext() {
        return mActivity;
    }
}
