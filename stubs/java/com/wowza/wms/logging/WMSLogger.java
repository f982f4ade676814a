// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.logging;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A log4j logger, made and kept in log4j's hierarchy under the class name.
 */
public class WMSLogger extends Logger {
    protected WMSLogger(String name) {
        super(name);
    }

    public static WMSLogger getLogger(Class clazz) {
        return (WMSLogger) LogManager.getLogger(clazz.getName(), WMSLogger::new);
    }
}
