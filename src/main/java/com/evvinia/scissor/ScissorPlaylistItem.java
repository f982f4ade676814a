/*
 * One entry of a playlist: a live or VOD source name with skip, duration, until-end and loop
 * options. normalize sets the vod flag, the name prefix and untilEnd from the name and the
 * duration, and must run before isUntilEnd is called.
 */
package com.evvinia.scissor;

import com.evvinia.common.NotObfuscated;

public class ScissorPlaylistItem implements NotObfuscated {

    private String id;
    private boolean vod;
    private String name;
    private int skipSeconds;
    private Integer duration;
    private Boolean untilEnd;
    private boolean loop;

    public boolean isVod() {
        return vod;
    }

    public String getName() {
        return name;
    }

    public int getSkipSeconds() {
        return skipSeconds;
    }

    public Integer getDuration() {
        return duration;
    }

    public boolean isUntilEnd() {
        // The Boolean is unboxed here, so if untilEnd was never set, this throws a
        // NullPointerException; normalize always sets it.
        return untilEnd;
    }

    public boolean isLoop() {
        return loop;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void normalize() {
        if (this.name == null) {
            throw new IllegalArgumentException("Playlist item name cannot be null");
        }

        // The extension test ignores letter case, but the prefix test does not. For example,
        // "Clip.MP4" becomes vod with the name "mp4:Clip.MP4", while "mp4:a.mp4" keeps its name.
        if (this.name.toLowerCase().endsWith(".mp4") || this.name.toLowerCase().endsWith(".flv")) {
            this.vod = true;
        }

        if (this.name.toLowerCase().endsWith(".mp4") && !this.name.startsWith("mp4:")) {
            this.name = "mp4:" + this.name;
        }

        if (this.name.toLowerCase().endsWith(".flv") && !this.name.startsWith("flv:")) {
            this.name = "flv:" + this.name;
        }

        // Any duration at all, including 0, makes untilEnd false; only a missing duration means
        // play until the end.
        if (this.duration == null) {
            this.untilEnd = true;
        } else {
            this.untilEnd = false;
        }
    }

}
