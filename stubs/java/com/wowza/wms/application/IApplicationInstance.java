// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.application;

import com.wowza.wms.stream.MediaStreamMap;
import com.wowza.wms.vhost.IVHost;

public interface IApplicationInstance {
    IApplication getApplication();

    String getName();

    WMSProperties getProperties();

    IVHost getVHost();

    MediaStreamMap getStreams();

    String getStreamStoragePath();
}
