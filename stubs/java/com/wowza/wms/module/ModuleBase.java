// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.module;

import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;

public class ModuleBase {
    public WMSLogger getLogger() {
        return WMSLoggerFactory.getLogger(getClass());
    }
}
