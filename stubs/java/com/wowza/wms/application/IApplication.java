// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.application;

import com.wowza.wms.vhost.IVHost;

public interface IApplication {
    String getName();

    IVHost getVHost();

    String getConfigPath();
}
