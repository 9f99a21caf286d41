/*
 * Drives the example game through one run with no assertions. It only prints, so a reader can
 * follow the flow by eye.
 */
package com.brilavan.pay.vivo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brilavan.pay.manager.PayParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// The start: the example game pays for two fee items and an unknown id, reports a role, and prints what comes back
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    @Test
    public void play() {
        // Sends Robolectric's log to standard output, so the agent's and SDK's logs interleave
        // with the game: lines.
        ShadowLog.stream = System.out;
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        System.out.println("game: init " + game.inited);
        // Ids 1 and 2 carry their fee items' prices, while 99 matches no fee item.
        int[][] items = {{1, 600}, {2, 3000}, {99, 100}};
        for (int[] item : items) {
            PayParams params = new PayParams();
            params.setPayId(item[0]);
            params.setPayPrice(item[1]);
            game.agent.pay(game, params);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        game.agent.reportUserGameInfo("player-1", "hero", 12, "1", "zone 1", "0", 0, 0, "");
        // Ten seconds of looper time let delayed work posted by the agent run before the test
        // ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }
}
