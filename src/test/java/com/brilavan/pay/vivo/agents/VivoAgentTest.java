/*
 * Checks VivoAgent end to end through ExampleGameActivity, reading results from the PayParams the
 * game receives and from Robolectric's log, looper and package-manager shadows. Most tests set
 * VivoUnionSDK's next answer with setNextPayCode, start a pay with the pay helper, advance the
 * main looper with idle, and then inspect what came back. Work that may finish off the main thread
 * is waited for with awaitLog or real sleeps.
 */
package com.brilavan.pay.vivo.agents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.pay.manager.FeeInfo;
import com.brilavan.pay.manager.PayParams;
import com.brilavan.pay.vivo.example.ExampleGameActivity;
import com.pay.vivo.SignUtil;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// The jobs of ../shared/JOBS.md, each through the example game as a game joins the plug-in, then the rules they rest on
@RunWith(RobolectricTestRunner.class)
public class VivoAgentTest {
    private ActivityController<ExampleGameActivity> controller;
    private ExampleGameActivity game;

    /**
     * setup runs create, start and resume, so each test begins with the agent already inited by
     * onCreate.
     */
    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        game = controller.get();
    }

    private void setMeta(String key, String value) throws Exception {
        // Writes into the package manager's stored application meta-data in place.
        // PayManagerImpl.modifyMeta rereads it on each call, so the change takes effect at once.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData.putString(key, value);
    }

    private PayParams pay(int id, int price) {
        PayParams params = new PayParams();
        params.setPayId(id);
        params.setPayPrice(price);
        game.agent.pay(game, params);
        return params;
    }

    /**
     * Moves the main looper's clock forward and runs every task posted for that span. For example,
     * idle(500) lets a pay answer arrive and its progress dialog close.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the latest matching message, not the first, or null when none matches.
     */
    private String lastLog(String tag, String start) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                found = item.msg;
            }
        }
        return found;
    }

    /**
     * Polls every 50 ms at most 100 times, so it gives up after about 5 s and then returns null.
     */
    private String awaitLog(String tag, String start) throws InterruptedException {
        for (int i = 0; i < 100 && lastLog(tag, start) == null; i++) {
            Thread.sleep(50);
        }
        return lastLog(tag, start);
    }

    /**
     * Builds the result intent that onActivityResult is expected to read: a pay_info bundle
     * holding the paid flag and a result code.
     */
    private Intent legacyResult(boolean paid, String code) {
        Bundle payInfo = new Bundle();
        payInfo.putBoolean("pay_result", paid);
        payInfo.putString("result_code", code);
        return new Intent().putExtra("pay_info", payInfo);
    }

    @Test
    public void initLoadsFeeItems() {
        assertTrue(game.inited);
        assertEquals("vivo_no_ads", pay(3, 1200).getPayCode());
    }

    @Test
    public void initOnceAndFailsWithoutFeeFile() {
        assertTrue(game.agent.init(game));
        assertEquals(1, ShadowLog.getLogsForTag("VivoUnionSDK").stream().filter(l -> l.msg.startsWith("initSdk")).count());
        // init must fail for an agent whose fee file can't be opened, because initFeeInfo turns
        // that into false.
        VivoAgent agent = new VivoAgent() {
            @Override
            public String getFeeInfoFileName() {
                return "missing.xml";
            }
        };
        assertFalse(agent.init(game));
    }

    @Test
    public void payLogsInSignsAndDeliversPaidResult() {
        VivoUnionSDK.setNextPayCode(0);
        PayParams params = new PayParams();
        params.setPayId(1);
        params.setPayPrice(600);
        // The long userdata checks that the cpOrderNo passed to payV2 still stays within 1 to 64
        // characters, as the regex below requires.
        params.setUserdata("userdata-long-enough-to-push-the-order-number-past-64-chars");
        game.agent.pay(game, params);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(game).getLastRequestedPermission().requestedPermissions);
        assertFalse(MMKVUtils.getMMKV().getString("vivo_openid", "").isEmpty());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        idle(500);
        assertFalse(progress.isShowing());
        String payV2 = lastLog("VivoUnionSDK", "payV2");
        assertTrue(payV2, payV2.matches(".*vivoSignature=[0-9a-f]{32}.*"));
        assertTrue(payV2, payV2.matches(".*cpOrderNo=[^,]{1,64},.*"));
        // The description comes from fee item 1, found by id 1 and price 600.
        assertEquals("60金币", params.getPayDesc());
        assertEquals(Collections.singletonList(params), game.payResults);
        assertEquals(0, params.getPayResult());
        assertEquals("支付成功", params.getReason());
        assertTrue(lastLog("VivoUnionSDK", "reportOrderComplete").matches("reportOrderComplete \\[vivo\\d+]"));
    }

    @Test
    public void payAnswersMapToResults() {
        VivoUnionSDK.setNextPayCode(-1);
        PayParams cancelled = pay(1, 600);
        idle(500);
        VivoUnionSDK.setNextPayCode(-7);
        PayParams failed = pay(1, 600);
        idle(500);
        assertEquals(2, cancelled.getPayResult());
        assertEquals("支付取消", cancelled.getReason());
        assertEquals(1, failed.getPayResult());
        assertEquals("支付失败", failed.getReason());
        // With -100 no pay result reaches the game, so it still holds two. The order for id 2 goes
        // to recoveredOrders instead.
        VivoUnionSDK.setNextPayCode(-100);
        pay(2, 3000);
        idle(500);
        assertEquals(2, game.payResults.size());
        assertEquals(2, game.recoveredOrders.get(0).getPayId());
    }

    @Test
    public void payWithoutInitOrFeeItemFails() {
        PayParams notInited = new PayParams();
        new VivoAgent().pay(game, notInited);
        assertEquals(-2, notInited.getPayResult());
        // Price 601 matches no fee item: item 1 costs 600, and getFeeItem needs an equal price
        // whenever the price asked is above 0.
        assertEquals(-3, pay(1, 601).getPayResult());
    }

    @Test
    public void pendingPayFinishesOnResume() throws Exception {
        PayParams params = pay(1, 600);
        // The pay is still unanswered when the game pauses and resumes. After 1.3 s of real time
        // and a run of the main looper, it must have finished exactly once, with -2.
        controller.pause().resume();
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-2, params.getPayResult());
        assertEquals(Collections.singletonList(params), game.payResults);
    }

    @Test
    public void loginOnStartFollowsChannelFlag() throws Exception {
        // The flag is changed after the @Before start, yet the log must show -1, so the log is
        // awaited rather than read at once. A second activity is then built so that a new start
        // runs with flag 1.
        setMeta("vigame_clogin", "-1");
        assertEquals("loginOpen = -1", awaitLog(VivoAgent.TAG, "loginOpen"));
        assertNull(lastLog(VivoAgent.TAG, "VivoUnionSDK.login"));
        setMeta("vigame_clogin", "1");
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        assertEquals("VivoUnionSDK.login", awaitLog(VivoAgent.TAG, "VivoUnionSDK.login"));
    }

    @Test
    public void missedOrderIsHandedToGameOnStart() {
        MMKVUtils.getMMKV().putString("vivo_openid", "player-1");
        // Price "3000" matches fee item 2, so the recovered order is expected with pay id 2,
        // marked paid and completed by its trans number.
        VivoUnionSDK.addUnfinishedOrder("player-1", new OrderResultInfo("cp-1", "trans-1", "3000"));
        idle(8000);
        assertEquals(1, game.recoveredOrders.size());
        assertEquals(2, game.recoveredOrders.get(0).getPayId());
        assertEquals(0, game.recoveredOrders.get(0).getPayResult());
        assertEquals("reportOrderComplete [trans-1]", lastLog("VivoUnionSDK", "reportOrderComplete"));
    }

    @Test
    public void legacyPayResultIsPaid() {
        PayParams params = pay(1, 600);
        game.onActivityResult(10086, 0, legacyResult(true, null));
        assertEquals(0, params.getPayResult());
        assertEquals("支付成功", params.getReason());
    }

    @Test
    public void legacyPayResultCodes() {
        PayParams params = pay(1, 600);
        // The same PayParams is answered twice and each result overwrites the last: 6001 gives 2,
        // and 4000 gives 1.
        game.onActivityResult(10086, 0, legacyResult(false, "6001"));
        assertEquals(2, params.getPayResult());
        game.onActivityResult(10086, 0, legacyResult(false, "4000"));
        assertEquals(1, params.getPayResult());
    }

    @Test
    public void privilegePageOpensFromVivoGame() {
        // A new intent whose fromPackage is com.vivo.game must make the agent open the vivo game
        // app's privilege page for this package.
        controller.newIntent(new Intent().putExtra("fromPackage", "com.vivo.game"));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("vivogame://game.vivo.com/openjump?j_type=1&pkgName=com.brilavan.pay.vivo&t_from=Privilege_com.brilavan.pay.vivo",
                started.getDataString());
    }

    @Test
    public void exitShowsVivoOrFrameworkDialog() throws Exception {
        // With wb_vivo_flag unset, the dialog titled vivo shows, so an exit callback must be set.
        // Cancelling it must close it without finishing the game.
        game.onBackPressed();
        AlertDialog vivoExit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("vivo", shadowOf(vivoExit).getTitle());
        vivoExit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(vivoExit.isShowing());
        assertFalse(game.isFinishing());
        setMeta("wb_vivo_flag", "1");
        game.onBackPressed();
        assertEquals("退出游戏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void watcherBringsGameBackFromUnionActivity() throws Exception {
        setMeta("wb_vivo_flag", "1");
        // The watcher looks for a fake app task whose top activity is vivo's UnionActivity once
        // the game pauses.
        ActivityManager.RecentTaskInfo taskInfo = new ActivityManager.RecentTaskInfo();
        taskInfo.topActivity = new ComponentName(game, "com.vivo.sdkplugin.core.compunctions.activity.UnionActivity");
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(taskInfo);
        shadowOf(game.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
        controller.pause();
        String event = awaitLog("MobclickAgent", "onEvent");
        // Stops the agent's scheduler so its task does not keep running after the test.
        game.agent.scheduler.shutdownNow();
        assertEquals("onEvent s_via_finish {val=1, flag=1, pid=20001}", event);
        assertEquals(ExampleGameActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void roleInfoIsReported() {
        game.agent.reportUserGameInfo("player-1", "hero", 12, "1", "zone 1", "0", 0, 0, "");
        // The expected log shows user id, level and role name first, and the two last fields come
        // out empty.
        assertEquals("reportRoleInfo VivoRoleInfo(player-1, 12, hero, , )", lastLog("VivoUnionSDK", "reportRoleInfo"));
    }

    @Test
    public void signUtilSignsSortedNonEmptyParams() {
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("c", "");
        // md5("a=1&b=2&" + md5("k")), worked out with md5sum
        assertEquals("b78fd3acead1737015dc5df9236fe3ad", SignUtil.sign(params, "k"));
    }

    @Test
    public void feeItemMatchesIdAndPriceAboveZero() throws Exception {
        FeeInfo feeInfo = new FeeInfo();
        feeInfo.load(new ByteArrayInputStream("<feedata><item id=\"1\" code=\"c1\" price=\"600\" desc=\"d1\"/></feedata>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("c1", feeInfo.getFeeItem(1, 600).getCode());
        assertEquals("c1", feeInfo.getFeeItem(1, 0).getCode());
        assertNull(feeInfo.getFeeItem(1, 601));
        assertNull(feeInfo.getFeeItem(2, 0));
    }
}
