// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.stream;

import com.wowza.wms.amf.AMFPacket;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;

public interface IMediaStream {
    String getName();

    WMSProperties getProperties();

    void addClientListener(IMediaStreamActionNotify listener);

    void removeClientListener(IMediaStreamActionNotify listener);

    IClient getClient();

    double getPublishFramerateVideo();

    int getPublishBitrateAudio();

    int getPublishBitrateVideo();

    AMFPacket getLastKeyFrame();
}
