/*
 * A test-side activity that plays the game. Creation wires it into CoreManager and PayManagerImpl
 * before the agent is built and inited. Every lifecycle and result call reaches the agent after
 * the platform's own handling. Its public fields let tests read the agent, the init result, and
 * each delivered or recovered PayParams in arrival order.
 */
package com.brilavan.pay.vivo.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.pay.manager.PayParams;
import com.brilavan.pay.vivo.agents.VivoAgent;
import com.qq.e.base.IInApp;

import java.util.ArrayList;
import java.util.List;

// The game's part, as a game that embeds the plug-in plays it: hands itself over, creates and inits
// the agent, forwards its lifecycle to it, hears each result and asks the framework to exit on back
public class ExampleGameActivity extends Activity implements IInApp, PayManagerImpl.PayResultListener {
    public VivoAgent agent;
    public boolean inited;
    public final List<PayParams> payResults = new ArrayList<>();
    public final List<PayParams> recoveredOrders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before init: CoreManager's context feeds PayManagerImpl.modifyMeta and the
        // dialogs, and it is null until set.
        CoreManager.getInstance().setActivity(this);
        // Set before init, because PayManagerImpl drops results while no listener is set.
        PayManagerImpl.getInstance().setPayResultListener(this);
        agent = new VivoAgent();
        inited = agent.init(this);
    }

    @Override
    public void onPayFinish(PayParams params) {
        System.out.println("game: pay id=" + params.getPayId() + " result=" + params.getPayResult() + " reason=" + params.getReason());
        payResults.add(params);
    }

    @Override
    public void onGotInventoryFinish(PayParams params) {
        System.out.println("game: recovered order id=" + params.getPayId() + " result=" + params.getPayResult());
        recoveredOrders.add(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        agent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        agent.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        agent.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        agent.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back alone never finishes the activity; finishing is left to the
        // exit flow.
        PayManagerImpl.getInstance().openExitGame();
    }
}
