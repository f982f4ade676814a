// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.logging;

public class WMSLoggerFactory {
    public static WMSLogger getLogger(Class<?> clazz) {
        return WMSLogger.getLogger(clazz);
    }
}
