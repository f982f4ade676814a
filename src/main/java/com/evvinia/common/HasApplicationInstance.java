package com.evvinia.common;

import com.wowza.wms.application.IApplicationInstance;

/**
 * Gives the web routes the application instance the module runs in.
 */
public interface HasApplicationInstance {
    IApplicationInstance getApplicationInstance();
}
