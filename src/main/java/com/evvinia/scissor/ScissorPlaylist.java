/*
 * Data holder for a playlist bound to one output, with its items, a repeat flag, a start time and
 * the index of the current item. Each instance gets a random UUID id when it is constructed. The
 * live Wowza Stream it drives is kept in a transient field.
 */
package com.evvinia.scissor;

import com.evvinia.common.NotObfuscated;
import com.wowza.wms.stream.publish.Stream;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ScissorPlaylist implements NotObfuscated {
    private String id = UUID.randomUUID().toString();
    private String output;
    /**
     * Only getters exist for these fields, so no method of this class changes them after creation.
     */
    private boolean repeat;
    private Date start;
    private List<ScissorPlaylistItem> items;
    /**
     * Stays null until setCurrentItem is called.
     */
    private Integer currentItem;

    /**
     * Transient, so Java serialization and Gson both leave it out.
     */
    private transient Stream wowzaStream;

    public String getId() {
        return id;
    }

    public List<ScissorPlaylistItem> getItems() {
        return items;
    }

    public String getOutput() {
        return output;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public Date getStart() {
        return start;
    }

    public void setWowzaStream(Stream wowzaStream) {
        this.wowzaStream = wowzaStream;
    }

    public Stream getWowzaStream() {
        return wowzaStream;
    }

    public void setCurrentItem(Integer currentItem) {
        this.currentItem = currentItem;
    }

    public Integer getCurrentItem() {
        return currentItem;
    }
}
