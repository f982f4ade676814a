// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.stream.publish;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
    private final String name;
    private final List<PlaylistItem> items = new ArrayList<>();
    private boolean repeat;

    public Playlist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addItem(String name, int start, int length) {
        items.add(new PlaylistItem(name, start, length));
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * The stream plays this playlist from its first item.
     */
    public void open(Stream stream) {
        stream.open(items, repeat);
    }
}
