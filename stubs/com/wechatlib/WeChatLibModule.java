package com.wechatlib;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WeChat's React Native library (login, share and pay), which is not served here: it
 * keeps the intents that it is handed.
 */
public class WeChatLibModule {
    public static final List<Intent> handledIntents = new ArrayList<>();

    public static void handleIntent(Intent intent) {
        handledIntents.add(intent);
    }
}
