/*
 * Activity that hands its launching intent to WeChatLibModule.handleIntent and then finishes at
 * once, showing no screen of its own.
 */
package com.aldeno.all.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.wechatlib.WeChatLibModule;

public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatLibModule.handleIntent(getIntent());
        finish();
    }

}
