// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.stream;

import com.wowza.wms.amf.AMFPacket;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stream of the server: a source published on the runner (with a last key frame) or an output
 * made by Stream.createInstance (without one).
 */
public class MediaStream implements IMediaStream {
    private final String name;
    private final AMFPacket lastKeyFrame;
    private final WMSProperties properties = new WMSProperties();
    private final List<IMediaStreamActionNotify> clientListeners = new CopyOnWriteArrayList<>();

    public MediaStream(String name, AMFPacket lastKeyFrame) {
        this.name = name;
        this.lastKeyFrame = lastKeyFrame;
    }

    public String getName() {
        return name;
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public void addClientListener(IMediaStreamActionNotify listener) {
        clientListeners.add(listener);
    }

    public void removeClientListener(IMediaStreamActionNotify listener) {
        clientListeners.remove(listener);
    }

    public List<IMediaStreamActionNotify> getClientListeners() {
        return clientListeners;
    }

    public IClient getClient() {
        return null;
    }

    public double getPublishFramerateVideo() {
        return 0;
    }

    public int getPublishBitrateAudio() {
        return 0;
    }

    public int getPublishBitrateVideo() {
        return 0;
    }

    public AMFPacket getLastKeyFrame() {
        return lastKeyFrame;
    }
}
