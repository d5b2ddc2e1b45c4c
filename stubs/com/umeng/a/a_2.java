/*
 * Stand-in for the analytics SDK's online-config agent, which the app calls as com.umeng.a.a_2 and
 * the served SDK lacks. There is no console here: the parameters are the ones stored locally for
 * the agent, and only a test's own call to setConfigParamForTest sets one.
 */
package com.umeng.a;

import android.content.Context;
import android.content.SharedPreferences;

public class a_2 {

    private static final a_2 agent = new a_2();

    /** The agent. */
    public static a_2 a() {
        return agent;
    }

    /** Refreshes the parameters from the console; with no console the stored ones stay. */
    public void a(Context context) {
    }

    public String getConfigParam(Context context, String key) {
        return params(context).getString(key, null);
    }

    public static void setConfigParamForTest(Context context, String key, String value) {
        params(context).edit().putString(key, value).commit();
    }

    private static SharedPreferences params(Context context) {
        return context.getSharedPreferences("online_config_stand_in", Context.MODE_PRIVATE);
    }
}
