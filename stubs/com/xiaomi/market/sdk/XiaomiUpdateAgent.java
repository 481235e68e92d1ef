// Stand-in for the Xiaomi app-store update agent, which is not rebuilt here: it asks no server and
// always answers that no update is available, so nothing is shown.
package com.xiaomi.market.sdk;

import android.content.Context;
import android.util.Log;

public final class XiaomiUpdateAgent {

    private XiaomiUpdateAgent() {
    }

    public static void setCheckUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context) {
        Log.d("XiaomiUpdateAgent", "no update available");
    }
}
