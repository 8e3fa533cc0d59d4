/*
 * Checks that both WeChat callback activities are already finishing after Robolectric runs them
 * through setup with an intent carrying only a command-type extra.
 */
package vip.qiaoyun.v5.app.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private static boolean startsAndFinishes(Class<? extends Activity> screen) {
        Intent fromWeChat = new Intent().putExtra("_wxapi_command_type", 1);
        // isFinishing() is true only if the activity called finish() during create, start or
        // resume.
        return Robolectric.buildActivity(screen, fromWeChat).setup().get().isFinishing();
    }

    @Test
    public void bothCallbackScreensTakeTheIntentAndClose() {
        assertTrue(startsAndFinishes(WXEntryActivity.class));
        assertTrue(startsAndFinishes(WXPayEntryActivity.class));
    }
}
