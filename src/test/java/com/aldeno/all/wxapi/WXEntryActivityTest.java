/*
 * Checks that both WeChat callback activities are declared, so an explicit intent resolves to
 * them. It also checks that creating either one adds its exact launch intent to WeChatLibModule's
 * handled list and then finishes the activity.
 */
package com.aldeno.all.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.wechatlib.WeChatLibModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void wxEntryActivityHandsItsIntentOnAndFinishes() {
        assertHandsOnAndFinishes(WXEntryActivity.class);
    }

    @Test
    public void wxPayEntryActivityHandsItsIntentOnAndFinishes() {
        assertHandsOnAndFinishes(WXPayEntryActivity.class);
    }

    private static void assertHandsOnAndFinishes(Class<? extends Activity> callback) {
        Intent intent = new Intent().setClassName("com.aldeno.all", callback.getName())
                .putExtra("_wxapi_command_type", 5);
        // resolveActivity returns null for an undeclared activity, so a missing manifest entry
        // fails here with a NullPointerException.
        assertEquals(callback.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(callback, intent).create().get();
        List<Intent> handled = WeChatLibModule.handledIntents;
        // The static list grows across tests, so its last entry is the one this create added.
        // assertSame requires the very same object.
        assertSame(activity.getIntent(), handled.get(handled.size() - 1));
        assertTrue(activity.isFinishing());
    }
}
