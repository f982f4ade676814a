// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.stream.publish;

/**
 * A named item: start -2 is live, a VOD item starts at that second; a positive length is in
 * seconds, -1 plays until switched.
 */
public class PlaylistItem {
    private final String name;
    final int start;
    final int length;
    private int index;

    PlaylistItem(String name, int start, int length) {
        this.name = name;
        this.start = start;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }
}
