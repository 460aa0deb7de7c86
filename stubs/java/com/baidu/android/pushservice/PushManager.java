/*
 * Stand-in for the push service SDK: records whether push work runs.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    private static volatile boolean working;

    private static volatile String apiKey;

    public static void startWork(Context context, int loginType, String key) {
        apiKey = key;
        working = true;
    }

    public static void stopWork(Context context) {
        working = false;
    }

    public static boolean isWorking() {
        return working;
    }

    /** The api key of the last startWork. */
    public static String getApiKey() {
        return apiKey;
    }
}
