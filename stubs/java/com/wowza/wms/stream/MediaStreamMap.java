// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.stream;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The streams of an application instance. Changes take the write side of the list lock.
 */
public class MediaStreamMap {
    private final List<IMediaStream> streams = new CopyOnWriteArrayList<>();
    private final WMSReadWriteLock streamListLock = new WMSReadWriteLock();

    public WMSReadWriteLock getStreamListLock() {
        return streamListLock;
    }

    public List<IMediaStream> getStreams() {
        return new ArrayList<>(streams);
    }

    public IMediaStream getStream(String name) {
        return streams.stream().filter(s -> s.getName().equals(name)).findFirst().orElse(null);
    }

    public void add(IMediaStream stream) {
        change(() -> streams.add(stream));
    }

    public void remove(IMediaStream stream) {
        change(() -> streams.remove(stream));
    }

    private void change(Runnable change) {
        WMSLock writeLock = streamListLock.writeLock();
        writeLock.lock();
        try {
            change.run();
        } finally {
            writeLock.unlock();
        }
    }
}
