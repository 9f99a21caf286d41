/*
 * Connects the game's payment manager to the vivo union SDK. init starts the SDK, loads the fee
 * table and installs the exit and privilege hooks. pay looks up the fee item, stores it in
 * currentParams and hands off to PrepayTask, which logs in when no open ID is stored, signs the
 * order and calls payV2. Results arrive through payCallback, onActivityResult or the missed-order
 * handler, and most end in onPayFinish, which clears payPending. Lifecycle hooks drive the rest:
 * resume schedules a missed-order query and a delayed login, and pause may start a watcher that
 * pulls the game back in front of vivo's UnionActivity.
 */
package com.brilavan.pay.vivo.agents;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pay.vivo.LogUtil;
import com.pay.vivo.SignUtil;
import com.qq.e.base.IInApp;
import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.common.utils.SPUtil;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.config.ConfigVigame;
import com.brilavan.core.kinetic.jni.MmChnlManager;
import com.brilavan.core.kinetic.jni.UmengNative;
import com.brilavan.pay.manager.BasePayAgent;
import com.brilavan.pay.manager.FeeInfo;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.pay.manager.PayParams;
import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VivoAgent extends BasePayAgent {
    public static final String TAG = "pay-vivo";
    /**
     * Returned unchanged by getPayAttribute, as PAYTYPE is by getPayType.
     */
    public static final int PAYATTR = 3;
    public static final int PAYTYPE = 107;

    public static final String PAYFILE = "feedata_vivo.xml";
    /**
     * Set by pay and cleared only by onPayFinish. onResume uses it to close a payment that is
     * still open after the activity comes back.
     */
    public Boolean payPending = false;
    /**
     * The order being paid. pay sets it before PrepayTask is built, because the task's constructor
     * and buildOrderNumber read it.
     */
    public PayParams currentParams = null;
    /**
     * Grows on each call to requestPhonePermissions and is never cleared here.
     */
    public List<String> permissionsToRequest = new ArrayList<String>();
    public boolean inPayFlow = false;
    public boolean threadStarted = false;
    public ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Static so the static watcher code can relaunch the game from the activity that was paused
     * when the watcher started.
     */
    public static Activity gameActivity;

    /**
     * Volatile because the login-delay thread in onResume reads it while the UI thread writes it
     * in onResume and onPause.
     */
    public volatile boolean inAppPaused = false;
    public boolean watcherStarted = false;

    /**
     * Thin wrapper over reportPayFinished so the nested watcher class can call it through
     * VivoAgent.
     */
    private static void reportFinishEvent(Boolean value, Integer flag) {
    	reportPayFinished(value, flag);
    }
    
    private static void relaunchGame(Activity activity) {
    	jumpToGame(activity);
    }

    /**
     * Restarts the configured game activity. SINGLE_TOP with CLEAR_TOP reuses an existing instance
     * and drops the activities above it, which removes the vivo screen from that task. If the
     * configured class name does not resolve, the jump is skipped and only a stack trace is
     * printed.
     */
    private static void jumpToGame(Activity activity) {
        try {
        	LogUtil.d(TAG, "topActivity: jump");
            Class gameActivityClass = Class.forName(ConfigVigame.getInstance().getGameOpenActivity());
            Intent intent = new Intent(activity, gameActivityClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Brings the game back to the front when vivo's UnionActivity is on top of one of the app's tasks
    public static class UnionActivityWatcher implements Runnable {
        
        /**
         * The activity whose ActivityManager is queried; the relaunch itself uses the static
         * gameActivity.
         */
        public Activity activity;
        /**
         * The SDK flag at the time the watcher started, sent with every finish event.
         */
        public int flag;
       
        public UnionActivityWatcher(Activity activity, int flag) {
            this.activity = activity;
            this.flag = flag;
        }
        
        /**
         * Walks this app's own tasks, which needs API 21 or later. When a task's top activity is
         * vivo's UnionActivity (checked only on API 23 or later), it logs a finish event with
         * value true and relaunches the game. The watcher runs every 1.5 seconds, so this repeats
         * on each tick for as long as that activity stays on top.
         */
        private void checkUnionActivity() {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                if (appTasks != null) {
                    ActivityManager.RecentTaskInfo taskInfo = null;
                    for (ActivityManager.AppTask task : appTasks) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            taskInfo = task.getTaskInfo();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (taskInfo != null && taskInfo.topActivity != null && 
                                "com.vivo.sdkplugin.core.compunctions.activity.UnionActivity".equals(taskInfo.topActivity.getClassName())
                                ) {
                                LogUtil.d(TAG, "displa vivo unionactivty = " + taskInfo.topActivity.getClassName());
                                VivoAgent.reportFinishEvent(true, this.flag);
                                VivoAgent.relaunchGame(VivoAgent.getGameActivity());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            try {
                LogUtil.d(TAG, "VivoRunnable looper");

                // If the first check throws, it is retried once. If the retry also throws, the
                // exception leaves run, and the scheduled executor then stops running this task.
                checkUnionActivity();
            } catch (Exception e) {
            	LogUtil.d(TAG, "Exception  e =" + e.getMessage());                
                checkUnionActivity();
            }
        }
    }
    
    @Override
    public int getPayType() {
        return PAYTYPE;
    }

    @Override
    public int getPayAttribute() {
        return PAYATTR;
    }

    @Override
    public String getFeeInfoFileName() {
        return PAYFILE;
    }

    /**
     * Only on API 23 or later, it collects phone-state and storage permissions that are not yet
     * granted and asks for them in one request with code 100. When both are already granted,
     * nothing is requested.
     */
    private void requestPhonePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(CoreManager.getInstance().getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (ContextCompat.checkSelfPermission(CoreManager.getInstance().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionsToRequest.size() > 0) {
                String[] permissions = new String[permissionsToRequest.size()];
                permissionsToRequest.toArray(permissions);
                ActivityCompat.requestPermissions(CoreManager.getInstance().getActivity(), permissions, 100);
            }
        }
    }
    /**
     * Maps SDK result codes to manager results: 0 becomes 0 (success) and the transaction number
     * is reported complete, -1 becomes 2 (cancelled), and any other code becomes 1 (failed). For
     * -100 it only starts a missed-order query and returns without calling onPayFinish, so
     * payPending stays set.
     */
    public VivoPayCallback payCallback = new VivoPayCallback() {
        @Override
        public void onVivoPayResult(int code, OrderResultInfo orderResultInfo) {
        	LogUtil.d(TAG, "CpOrderNumber: " + orderResultInfo.getCpOrderNumber() + " code = " + code);
            if(code == 0) {
                getCurrentParams().setPayResult(0);
                getCurrentParams().setReason("支付成功");
                List<String> orderNumbers = new ArrayList<>();
                orderNumbers.add(orderResultInfo.getTransNo());
                VivoUnionSDK.reportOrderComplete(orderNumbers, true);
            }else if(code == -1) {
            	LogUtil.d(TAG, "取消支付 -- price:" + (orderResultInfo != null ? orderResultInfo.getProductPrice() : "orderResultInfo为空"));
            	currentParams.setPayResult(2);
            	getCurrentParams().setReason("支付取消");
            }else if(code == -100) {
            	runQueryMissOrder();
            	return;
            }else {
            	LogUtil.d(TAG, "支付失败回调 -- price:" + (orderResultInfo != null ? orderResultInfo.getProductPrice() : "orderResultInfo为空"));
            	currentParams.setPayResult(1);
            	getCurrentParams().setReason("支付失败");
            }
            onPayFinish(getCurrentParams());
        }
    };

    /**
     * Starts VivoSdkManager with the app ID from metadata and installs three hooks on the manager:
     * opening the privilege page, the exit dialog, and, when enabled, the missed-order handler.
     */
    private void initVivoSdk(Context context) {
        String appId = PayManagerImpl.getInstance().modifyMeta("wb_vivo_app_id");
        LogUtil.d(TAG, " vivoagent vivo init appid =" + appId);
        VivoSdkManager.getInstance().init(context, appId);
        SPUtil.init(CoreManager.getInstance().getActivity());
        PayManagerImpl.getInstance().setVivoPrivilegeGameAgentCallback(new Runnable() {
            @Override
            public void run() {
                VivoAgent.this.openPrivilegePage();
            }
        });
        PayManagerImpl.getInstance().setOpenExitGameCallback(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because both exit paths show a dialog. Flag 1 uses the
                // manager's default exit. Otherwise vivo's exit dialog is shown; cancel does
                // nothing, and confirm finishes the activity, notifies the manager and ends the
                // process.
                CoreManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(VivoSdkManager.getInstance().getFlag() == 1) {
                            PayManagerImpl.getInstance().openDefaultExit();
                        }else {
                            VivoUnionSDK.exit(CoreManager.getInstance().getActivity(), new VivoExitCallback() {
                                @Override
                                public void onExitCancel() {
                                }

                                @Override
                                public void onExitConfirm() {
                                    if (CoreManager.getInstance().getActivity() != null) {
                                        CoreManager.getInstance().getActivity().finish();
                                    }
                                    PayManagerImpl.getInstance().onConfirmExitGame();
                                    System.exit(0);
                                }
                            });
                        }

                    }
                });
            }
        });
        // Registration failures, including Errors, are caught and logged, so init continues
        // without missed-order handling.
        if(VivoSdkManager.getInstance().isMissOrderEnabled()) {
            try {
                VivoUnionSDK.registerMissOrderEventHandler(context, new MissOrderEventHandler() {
                    @Override
                    public void process(List<OrderResultInfo> list) {
                        // Each recovered order is matched to the fee items by integer price, and
                        // every matching item is handled. Outside a pay flow, a fresh PayParams
                        // with result 0 is built from the item and delivered as inventory. Inside
                        // one, the current order is finished as a success. The transaction numbers
                        // of all non-null entries, matched or not, are then reported complete in
                        // one batch.
                        if(list != null && list.size() > 0) {
                            List<String> orderNumbers = new ArrayList<>();
                            for(int i = 0; i < list.size(); i++) {
                                LogUtil.d(TAG, "process: " + list.get(i).getCpOrderNumber());
                                if(list.get(i) != null) {
                                    if(!TextUtils.isEmpty(list.get(i).getProductPrice())) {
                                        for (FeeInfo.FeeItem item : getFeeInfo().getFeeItemList()) {
                                            if (item.getPrice() == Integer.parseInt(list.get(i).getProductPrice())) {
                                                if(!isInPayFlow()) {
                                                    PayParams params = new PayParams();
                                                    params.setPayId(item.getID());
                                                    params.setPayCode(item.getCode());
                                                    params.setPayPrice(item.getPrice());
                                                    params.setPayDesc(item.getDesc());
                                                    params.setPayResult(0);
                                                    PayManagerImpl.getInstance().onGotInventoryFinish(params);
                                                }else {
                                                    getCurrentParams().setPayResult(0);
                                                    getCurrentParams().setReason("支付成功");
                                                    onPayFinish(getCurrentParams());
                                                }
                                            }
                                        }
                                    }
                                    orderNumbers.add(list.get(i).getTransNo());
                                }
                            }
                            VivoUnionSDK.reportOrderComplete(orderNumbers, true);
                        }
                    }
                });
            }catch (Throwable e) {
                LogUtil.e(TAG, "vivo pay sdk registerMissOrderEventHandler error" + e);
            }
        }
    }

    @Override
    public boolean init(Context context) {
        if (isInited()) {
            return true;
        }
        // The agent is marked inited before the fee file loads. If initFeeInfo fails, this call
        // returns false, but any later call returns true at the check above without retrying.
        mIsInited = true;
        initVivoSdk(context);
        if (initFeeInfo(context)) {
            onInitFinish();
            return true;
        }
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A launch from the vivo game app, identified by the fromPackage extra, is passed to the
        // manager's privilege-game callback.
        if (intent != null && "com.vivo.game".equals(intent.getStringExtra("fromPackage"))) {
            PayManagerImpl.getInstance().doVivoPrivilegeGameCallback();
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    	LogUtil.d(TAG, "支付 -- onActivityResult");
        // Only request code 10086 is handled. pay_result true becomes result 0. A false result
        // with code 6001 becomes 2 (cancelled), and any other code becomes 1 (failed). Every
        // branch ends in onPayFinish.
        if (requestCode == 10086) {//支付标识码
            Bundle payInfo = data.getBundleExtra("pay_info");
            String transNo = payInfo.getString("transNo");//交易ID
            boolean payResult = payInfo.getBoolean("pay_result");
            String payResultCode = payInfo.getString("result_code");
            String payMsg = payInfo.getString("pay_msg");
            if (payResult) {
                currentParams.setPayResult(0);
                currentParams.setReason("支付成功");
                onPayFinish(currentParams);
                LogUtil.d(TAG, "支付成功 -- trans_no:" + transNo);
            } else {
                if ("6001".equals(payResultCode)) {
                	LogUtil.d(TAG, "取消支付 -- trans_no:" + transNo);
                    currentParams.setPayResult(2);
                    currentParams.setReason("支付取消");
                } else {
                	LogUtil.d(TAG, "支付失败 -- trans_no:" + transNo);
                    currentParams.setPayResult(1);
                    currentParams.setReason("支付失败");
                }
                onPayFinish(currentParams);
            }
        }
    }

    @Override
    public void pay(Activity activity, PayParams params) {
        // Permissions are requested and payPending is set before any check, so the error results
        // below also pass through onPayFinish, which clears the flag.
        requestPhonePermissions();
        int payResult;
        payPending = true;
        if (!isInited()) {
            // Not inited gives -2. A pay ID and price that match no fee item give -3.
            payResult = -2;
        } else {
            // The fee item must match both the ID and the price. Its code and description
            // overwrite those supplied by the caller.
            FeeInfo.FeeItem feeItem = mFeeInfo.getFeeItem(params.getPayId(), params.getPayPrice());
            if (feeItem != null) {
                params.setPayCode(feeItem.getCode());
                params.setPayDesc(feeItem.getDesc());
                currentParams = params;
                PrepayTask prepayTask = new PrepayTask();
                prepayTask.startPay();
                return;
            }
            payResult = -3;
        }
        params.setPayResult(payResult);
        onPayFinish(params);
    }

    /**
     * Parses the channel login switch. An empty or non-numeric value gives -1, so for example
     * "abc" yields -1 and "2" yields 2.
     */
    private int readLoginFlag() {
        String strValue = MmChnlManager.getCLogin();
        int loginOpen = -1;
        try {
            if (!TextUtils.isEmpty(strValue)) {
                loginOpen = Integer.parseInt(strValue);
            }
        } catch (Exception e) {
        }
        LogUtil.i(TAG, "loginOpen = " + loginOpen);
        return loginOpen;
    }

    private void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        if (activity instanceof IInApp) {
            inAppPaused = false;
        }
        // Only the first resume schedules a missed-order query, 8 seconds later on a Handler.
        if (++resumeCount == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runQueryMissOrder();
                }
            }, 8000);
        }
        if (!threadStarted) {
            threadStarted = true;
           
            // Counts 200 ms ticks only while the in-app activity is not paused, then logs in after
            // the 15th counted tick, about 3 seconds of unpaused time. Ticks spent paused still
            // sleep but are not counted. threadStarted keeps this to one thread for the agent's
            // lifetime.
            new Thread(new Runnable() {
                @Override
                public void run() {
                	int times = 0;
                	do {           
                		if (!isInAppPaused()) {
                			times++;
                		}
                		LogUtil.d(TAG, "mOnPause =" + isInAppPaused() + " times =" + times);
                		if (times < 15) {
                			sleepMillis(200);
                		}else {
                			break;
                		}
					} while (true);
                	loginVivoFor();
                }
            }).start();


        }
        // If a payment is still pending one second after the activity resumes, it is finished with
        // result -2 on the UI thread. A callback that arrives first clears payPending through
        // onPayFinish, and the recheck inside the Runnable then skips this.
        if (payPending) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        CoreManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (payPending && (getCurrentParams() != null)) {
                                    getCurrentParams().setPayResult(-2);
                                    onPayFinish(getCurrentParams());
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        if (activity instanceof IInApp) {
            inAppPaused = true;
        }
        startWatcher(activity);
    }

    /**
     * Starts at most once, and only when the SDK flag is 1. It records the activity for
     * relaunching, then runs the UnionActivityWatcher immediately and every 1.5 seconds after, and
     * installs the exit hook that stops it. If the scheduler is already shut down, it only logs a
     * false finish event. watcherStarted stays true in that case, so no later pause retries.
     */
    private void startWatcher(Activity activity) {
        int flag = VivoSdkManager.getInstance().getFlag();
        LogUtil.d(TAG, "isStart = " + watcherStarted + "  flag = " + flag);
        if (flag == 1 && !watcherStarted) {
            watcherStarted = true;
            gameActivity = activity;
            if(scheduler.isShutdown()) {
            	reportPayFinished(false, flag);
            	return;
            }
            scheduler.scheduleWithFixedDelay(new UnionActivityWatcher(gameActivity, flag), 0, 1500, TimeUnit.MILLISECONDS);
            registerExitCallback();
        }
    }
    /**
     * Counts onResume calls so the missed-order query is scheduled only on the first.
     */
    public int resumeCount = 0;

    /**
     * Returns an empty string when no open ID has been saved. PrepayTask treats that as "log in
     * first".
     */
    private String loadOpenId() {
        return MMKVUtils.getMMKV().getString("vivo_openid", "");
    }

    private void saveOpenId(String openId) {
    	MMKVUtils.getMMKV().putString("vivo_openid", openId);
    }

    /**
     * The query runs even with an empty open ID; the empty case is only logged.
     */
    private void queryMissOrder() {
        String openid = loadOpenId();
        if (TextUtils.isEmpty(openid)) {
        	LogUtil.i(TAG, "openId is empty");
        }
        VivoUnionSDK.queryMissOrderResult(openid);
    }

    @Override
    public void reportUserGameInfo(String userId, String roleName, int roleLevel, String zoneId, String zoneName, String balance, int roleVipLevel, int i, String party) {
        // Only the user ID, role level (as text) and role name reach vivo. The last two fields are
        // empty, and the other arguments are dropped.
        VivoRoleInfo roleInfo = new VivoRoleInfo(userId, "" + roleLevel, roleName, "","");
        VivoUnionSDK.reportRoleInfo(roleInfo);
    }

    @Override
    public void onPayFinish(PayParams params) {
        // Clearing the flag here makes every completion path end the pending check in onResume.
        payPending = false;
        super.onPayFinish(params);
    }
    /**
     * Builds and submits one vivo order for currentParams. appId, cpId and cpKey come from
     * manifest metadata when the task is created.
     */
    public class PrepayTask {
        public String appId = PayManagerImpl.getInstance().modifyMeta("wb_vivo_app_id");
        private String cpId = PayManagerImpl.getInstance().modifyMeta("wb_vivo_cp_id");
        public String cpKey = PayManagerImpl.getInstance().modifyMeta("wb_vivo_cp_key");
        public String cpOrderNo;
        public String vivoSignature;
        public ProgressDialog progressDialog;

        public PrepayTask() {
            // Order numbers of 64 characters or more are cut to their first 60 characters, so a
            // 70-character number keeps 60.
            cpOrderNo = buildOrderNumber();
            int maxLength = 64;
            if(cpOrderNo.length() >= maxLength) {
                cpOrderNo = cpOrderNo.substring(0, maxLength - 4);
            }
            double price = Double.parseDouble(formatPrice(getCurrentParams().getPayPrice())); // 元
            vivoSignature = null;
        }

        /**
         * Without a stored open ID, it registers an account callback and starts vivo login. A
         * successful login saves the open ID and calls startPay again, which then takes the
         * payment branch. Cancel or logout only log, so the order stays pending.
         */
        public void startPay() {
        	LogUtil.i(TAG, "openId=" + getOpenId());
            if (TextUtils.isEmpty(getOpenId())) {
            	VivoUnionSDK.registerAccountCallback(CoreManager.getInstance().getActivity(), new VivoAccountCallback() {
	                @Override
	                public void onVivoAccountLogin(String nickname, String openId, String authToken) {
	                    storeOpenId(openId);
	                    startPay();
	                }

	                @Override
	                public void onVivoAccountLoginCancel() {
	                	LogUtil.i(TAG, "登录取消回调->");
	                }

	                @Override
	                public void onVivoAccountLogout(int code) {
	                	LogUtil.i(TAG, "登录退出回调->logoutCode= " + code);
	                }
	            });
            	LogUtil.i(TAG, "VivoUnionSDK.login");
                VivoUnionSDK.login(CoreManager.getInstance().getActivity());
            } else {
                progressDialog = ProgressDialog.show(
                        CoreManager.getInstance().getContext(), "提示", "正在获取预支付订单...");
                // After a 500 ms progress dialog, it signs the same fields that go into
                // VivoPayInfo with cpKey. Any change to a field below must be made in both places,
                // or the signature will not match.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        String openid = getOpenId();
                        String notifyUrl = "https://callback.example/vivo/pay/callback";
                        HashMap<String, String> payExtInfos = new HashMap<>();
                        payExtInfos.put("appId", appId);
                        payExtInfos.put("cpOrderNumber", cpOrderNo);

                        // The price is sent as whole fen with no decimal point, so a price of 600
                        // is sent as "600".
                        payExtInfos.put("orderAmount", ""+getCurrentParams().getPayPrice());
                        payExtInfos.put("productDesc", getCurrentParams().getPayDesc());
                        payExtInfos.put("productName", getCurrentParams().getPayDesc());
                        payExtInfos.put("notifyUrl", notifyUrl);
                        // A JSONException only drops the fields not yet added. The object is still
                        // sent and signed.
                        JSONObject extInfoJson = new JSONObject();
                        try {
                            extInfoJson.put("appid", Utils.get_appid());
                            extInfoJson.put("pid", Utils.get_prjid());
                            extInfoJson.put("imei", Utils.get_imei());
                            extInfoJson.put("package", Utils.get_package_name());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        payExtInfos.put("extInfo", extInfoJson.toString());
                        vivoSignature = SignUtil.sign(payExtInfos, cpKey);
                        VivoPayInfo.Builder payInfoBuilder = new VivoPayInfo.Builder();
                        payInfoBuilder.setProductName(getCurrentParams().getPayDesc())//商品名字(必须)
                                .setProductDesc(getCurrentParams().getPayDesc())//商品描述(必须)
                                .setCpOrderNo(cpOrderNo)//订单号(必须)
                                .setNotifyUrl("https://callback.example/vivo/pay/callback")//回调URL(必须)
                                .setOrderAmount("" + getCurrentParams().getPayPrice())//支付金额，单位是分不能有小数(必须)
                                .setVivoSignature(vivoSignature)//签名信息(必须)
                                .setAppId(appId)
                                .setExtInfo(extInfoJson.toString())
                                .setExtUid(openid);
                        VivoPayInfo vivoPayInfo = payInfoBuilder.build();
                        LogUtil.e(TAG, vivoPayInfo.toMapParams().toString());
                        VivoUnionSDK.payV2(CoreManager.getInstance().getActivity(), vivoPayInfo, payCallback);
                    }
                }, 500);
            }
        }

        /**
         * Turns fen into a yuan string. 5 becomes "0.05", 45 becomes "0.45", 1234 becomes "12.34"
         * and 100 becomes "1.00". Zero or negative gives "0".
         */
        private String formatPrice(int payPrice) {
            String price = "";
            if (payPrice > 0 && payPrice < 10) {
                price = "0.0" + payPrice;
            } else if (payPrice >= 10 && payPrice < 100) {
                price = "0." + payPrice;
            } else if (payPrice < 100) {
                price = "0";
            } else {
                int yuan = payPrice / 100;
                int jiao = payPrice % 100 / 10;
                int fen = payPrice % 10;
                price = "" + yuan + "." + jiao + fen;
            }
            return price;
        }
    }


    /**
     * Joins the second-precision timestamp, the last 3 digits of the milliseconds and 4 random
     * digits, then appends the project ID and IMEI, each after an underscore, plus the user data
     * when present.
     */
    private String buildOrderNumber() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        long millis = System.currentTimeMillis();
        String millisStr = String.valueOf(millis);
        StringBuilder builder = new StringBuilder();
        builder.append(dateFormat.format(new Date(millis)));
        builder.append(millisStr.substring(millisStr.length() - 3, millisStr.length()));
        // Masking turns the random int into a non-negative long from 0 to 4294967295. %04d pads it
        // to at least 4 digits, and only the first 4 are kept, so 7 gives "0007" and 123456 gives
        // "1234".
        String random = String.format("%04d", new Random().nextInt() & 0xFFFFFFFFL);
        builder.append(random.substring(0, 4));
        builder.append("_" + Utils.get_prjid());
        builder.append("_" + Utils.get_imei());
        if(currentParams.getUserdata() != null && currentParams.getUserdata() != "") {
            builder.append("_" + currentParams.getUserdata());
        }
        return builder.toString();
    }

    /**
     * Starts vivo login only when the login switch is positive. A value of 0, a negative value, or
     * an unreadable value skips it and returns false.
     */
    private boolean loginVivo() {
        int loginOpen = readLoginFlag();
        if (loginOpen == -1) {
        	return false;
        }
        if (0 < loginOpen) {
        	LogUtil.i(TAG, "VivoUnionSDK.login");
			VivoUnionSDK.login(CoreManager.getInstance().getActivity());
			return true;
        }
        return false;
    }

    /**
     * Opens the vivo game center through a deep link that carries this app's package name, with an
     * extra start URI.
     */
    private void openPrivilegePage() {
        Activity activity = CoreManager.getInstance().getActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("vivogame://game.vivo.com/openjump?j_type=1&pkgName=" + activity.getPackageName() + "&t_from=Privilege_" + activity.getPackageName()));
        intent.putExtra("privilege_start_uri","game://fakegame.game.com");
        activity.startActivity(intent);
    }
    /**
     * On game exit it stops the watcher scheduler if it is running, then kills this process.
     */
    private void registerExitCallback() {
        PayManagerImpl.getInstance().setOnGameExitCallback(new Runnable() {
            @Override
            public void run() {
                if (scheduler != null && !scheduler.isShutdown()) {
                    LogUtil.d(TAG, "pay-vivo shutdown execute");
                    scheduler.shutdownNow();
                    scheduler = null;
                }
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
    }

    private String getOpenId() {
        return this.loadOpenId();
    }

    private void storeOpenId(String openId) {
        this.saveOpenId(openId);
    }

    private boolean loginVivoFor() {
    	return this.loginVivo();
    }
    
    private static Activity getGameActivity() {
    	return gameActivity;
    }
    
    private void runQueryMissOrder() {
    	queryMissOrder();
    }
    
    /**
     * Sends an analytics event. val is sent as "1" or "0", and flag as text, each only when not
     * null. The project ID is always added.
     */
    private static void reportPayFinished(Boolean val, Integer flag) {
    	HashMap<String, String> map = new HashMap<>();
    	if (val != null) {
        	map.put("val", val ? "1" : "0");			
		}
    	if (flag != null) {
        	map.put("flag", "" + flag);
		}
    	map.put("pid", Utils.get_prjid());  
    	UmengNative.event("s_via_finish", map);
    }
    
    private PayParams getCurrentParams() {
    	return this.currentParams;
    }
    
    private FeeInfo getFeeInfo() {
    	return this.mFeeInfo;
    }
    
    private boolean isInPayFlow() {
    	return this.inPayFlow;
    }
    
    private boolean isInAppPaused() {
    	return this.inAppPaused;
    }
}
