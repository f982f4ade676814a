/*
 * Turns ScissorPlaylists into Wowza Playlists and plays them on named output streams. Each Stream
 * is stored in the application properties under its output name, and each Wowza playlist under the
 * playlist id. addPlaylist reuses or creates the output stream, copies the items across, and
 * either opens the playlist at once or schedules the opening on a shared Timer. removePlaylist
 * undoes this for one id, and stopTimer drops every pending start.
 */
package com.evvinia.scissor;

import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.stream.publish.Playlist;
import com.wowza.wms.stream.publish.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class ScissorPlaylistManager {

    private WMSLogger logger = WMSLoggerFactory.getLogger(ScissorPlaylistManager.class);

    private final IApplicationInstance appInstance;

    private final Optional<String> postUrl;

    private List<ScissorPlaylist> playlists = Collections.synchronizedList(new ArrayList<>());

    private Timer timer;

    /**
     * The pending start of each playlist with a start date, so removing the playlist cancels it.
     */
    private final Map<ScissorPlaylist, TimerTask> startTasks = new ConcurrentHashMap<>();

    public ScissorPlaylistManager(IApplicationInstance appInstance,
                                  Optional<String> postUrl) {
        this.appInstance = appInstance;
        this.timer = new Timer();
        this.postUrl = postUrl;
    }

    public final List<ScissorPlaylist> getPlaylists() {
        // Returns a copy, so callers can iterate it while playlists are added or removed.
        return new ArrayList<>(playlists);
    }

    public final void addPlaylist(ScissorPlaylist playlist) {
        // Items are normalized before the loop below reads their VOD flag, skip seconds, duration
        // and until-end flag.
        playlist.getItems().forEach(item -> item.normalize());

        playlists.add(playlist);

        // ScissorWorker uses the same property key for instruction outputs, so a stream created by
        // either one is reused here.
        Stream stream = (Stream) appInstance.getProperties().getProperty(playlist.getOutput());

        if (stream == null) {
            log("Starting up a new output stream " + playlist.getOutput());
            stream = Stream.createInstance(appInstance, playlist.getOutput());
            stream.setSwitchLog(true);
            this.appInstance.getProperties().put(playlist.getOutput(), stream);
            // The notifier is attached only when the stream is created, so a reused stream reports
            // against the playlist that created it.
            stream.addListener(new HttpPublishNotifier(playlist, postUrl));
        }

        log("Setting wowzastream on playlist object " + playlist.hashCode());

        playlist.setWowzaStream(stream);

        Playlist wowzaPlaylist = new Playlist(playlist.getId());
        wowzaPlaylist.setRepeat(playlist.isRepeat());

        log("playlist name is " + wowzaPlaylist.getName());

        this.appInstance.getProperties().setProperty(wowzaPlaylist.getName(), wowzaPlaylist);

        for (ScissorPlaylistItem item : playlist.getItems()) {
            // Live items get -2 as start, VOD items start at their skip seconds, and until-end
            // items get -1 as length.
            if (item.isVod())
                wowzaPlaylist.addItem(item.getName(), item.getSkipSeconds(), item.isUntilEnd() ? -1 : item.getDuration().intValue());
            else
                wowzaPlaylist.addItem(item.getName(), -2, item.isUntilEnd() ? -1 : item.getDuration().intValue());
        }

        if (playlist.getStart() == null) {
            log("yy Starting playlist " + playlist.getId() + " in stream " + stream.getName());

            wowzaPlaylist.open(stream);
        } else {
            log("scheduling playlist start at " + playlist.getStart());

            // At fire time the stream is looked up again, because removePlaylist may have closed
            // it and removed it from the properties after scheduling.
            TimerTask task = new TimerTask() {

                @Override
                public final void run() {
                    Stream stream = (Stream) appInstance.getProperties().getProperty(playlist.getOutput());

                    if (stream == null) {
                        log("Starting up a new output stream " + playlist.getOutput());

                        stream = Stream.createInstance(appInstance, playlist.getOutput());

                        appInstance.getProperties().put(playlist.getOutput(), stream);

                        stream.addListener(new HttpPublishNotifier(playlist, postUrl));

                        playlist.setWowzaStream(stream);
                    }

                    wowzaPlaylist.open(stream);
                }
            };

            // If the start date is already in the past, Timer runs the task right away.
            timer.schedule(task, playlist.getStart());
            startTasks.put(playlist, task);
        }
    }

    void log(String message) {
        logger.info(message);
    }

    public final void stopTimer() {
        // A cancelled Timer accepts no new tasks, so a later addPlaylist with a start date throws
        // IllegalStateException.
        timer.cancel();
    }

    /**
     * Removes only the first playlist with this id. It cancels its pending start, closes that
     * playlist's stream and removes the output from the properties, which affects any other
     * playlist on the same output.
     */
    public final boolean removePlaylist(String id) {
        for(final Iterator<ScissorPlaylist> iterator = playlists.iterator(); iterator.hasNext(); ) {
            ScissorPlaylist next = iterator.next();

            if (next.getId().equals(id)) {
                log("Removing playlist " + id);
                iterator.remove();
                TimerTask startTask = startTasks.remove(next);
                if (startTask != null) {
                    // Cancelling keeps a start that has not fired yet from opening the playlist on
                    // an output that is being closed.
                    startTask.cancel();
                }
                next.getWowzaStream().close();
                appInstance.getProperties().remove(next.getOutput());
                return true;
            }
        }

        log("Could not remove playlist " + id + ", it was not found by id");
        return false;
    }
}
