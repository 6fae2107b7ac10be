// Stand-in for com.huawei.hms.base.ui.LogUtil (HMS Core base SDK, not served here): logs an error
// through HMSLog; a message marked isNeedProguard is logged with every second character masked.
package com.huawei.hms.base.ui;

import com.huawei.hms.support.log.HMSLog;

public class LogUtil {

    public static void e(String tag, String msg, boolean isNeedProguard) {
        if (isNeedProguard && msg != null) {
            char[] masked = msg.toCharArray();
            for (int i = 1; i < masked.length; i += 2) {
                masked[i] = '*';
            }
            msg = new String(masked);
        }
        HMSLog.e(tag, msg);
    }
}
