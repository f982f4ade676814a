package com.evvinia.common;

import com.wowza.wms.application.IApplication;

/**
 * Gives the web routes the application the module runs in.
 */
public interface HasApplication {
    IApplication getApplication();
}
