// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.stream.publish;

import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.stream.MediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An output stream of the application instance that plays a list of items: an item with a
 * positive length moves on to the next after that many seconds, back to the first when the list
 * repeats and to nothing after the last otherwise.
 */
public class Stream {
    private static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Stream clock");
        thread.setDaemon(true);
        return thread;
    });

    private final IApplicationInstance appInstance;
    private final MediaStream mediaStream;
    private final List<PlaylistItem> items = new ArrayList<>();
    private final List<IStreamActionNotify> listeners = new CopyOnWriteArrayList<>();
    private PlaylistItem currentItem;
    private boolean repeat;
    private boolean switchLog;
    private ScheduledFuture<?> itemEnd;

    private Stream(IApplicationInstance appInstance, String name) {
        this.appInstance = appInstance;
        this.mediaStream = new MediaStream(name, null);
        appInstance.getStreams().add(mediaStream);
    }

    public static Stream createInstance(IApplicationInstance appInstance, String name) {
        return new Stream(appInstance, name);
    }

    public String getName() {
        return mediaStream.getName();
    }

    public synchronized PlaylistItem getCurrentItem() {
        return currentItem;
    }

    public synchronized List<PlaylistItem> getPlaylist() {
        return new ArrayList<>(items);
    }

    public void addListener(IStreamActionNotify listener) {
        listeners.add(listener);
    }

    public void setSwitchLog(boolean switchLog) {
        this.switchLog = switchLog;
    }

    synchronized void open(List<PlaylistItem> playlist, boolean repeat) {
        items.clear();
        for (PlaylistItem item : playlist) {
            items.add(new PlaylistItem(item.getName(), item.start, item.length));
        }
        this.repeat = repeat;
        reindex();
        play(0);
    }

    public synchronized boolean addToPlaylist(int index, String name, int start, int length) {
        if (index < 0 || index > items.size()) {
            return false;
        }
        items.add(index, new PlaylistItem(name, start, length));
        reindex();
        return true;
    }

    /**
     * False for an index out of the list or for the item now playing.
     */
    public synchronized boolean removeFromPlaylist(int index) {
        if (index < 0 || index >= items.size() || items.get(index) == currentItem) {
            return false;
        }
        items.remove(index);
        reindex();
        return true;
    }

    /**
     * Moves delta items on from the one playing, around the ends of the list.
     */
    public synchronized void next(int delta) {
        if (!items.isEmpty()) {
            play(Math.floorMod((currentItem == null ? -1 : currentItem.getIndex()) + delta, items.size()));
        }
    }

    public synchronized void close() {
        play(-1);
        items.clear();
        appInstance.getStreams().remove(mediaStream);
    }

    private void reindex() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setIndex(i);
        }
    }

    private void play(int index) {
        if (itemEnd != null) {
            itemEnd.cancel(false);
        }
        PlaylistItem previous = currentItem;
        currentItem = index >= 0 && index < items.size() ? items.get(index) : null;
        if (previous != null) {
            listeners.forEach(listener -> listener.onPlaylistItemStop(this, previous));
        }
        if (currentItem == null) {
            return;
        }
        if (switchLog) {
            WMSLogger.getLogger(Stream.class).info("Stream " + getName() + " plays " + currentItem.getName());
        }
        PlaylistItem playing = currentItem;
        listeners.forEach(listener -> listener.onPlaylistItemStart(this, playing));
        // Only a positive length ends an item here, so an item of length -1 plays until next or
        // close even when it is VOD. The server's Stream moves on from a VOD item of length -1
        // once its file ends.
        if (playing.length > 0) {
            itemEnd = clock.schedule(() -> {
                synchronized (this) {
                    if (currentItem == playing) {
                        int nextIndex = playing.getIndex() + 1;
                        play(nextIndex < items.size() ? nextIndex : repeat ? 0 : -1);
                    }
                }
            }, playing.length, TimeUnit.SECONDS);
        }
    }
}
