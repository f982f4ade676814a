/*
 * Reacts to streams being published. When a source's name is a key in streamMappings, each output
 * stream mapped to it that still exists in the application properties gets a one-item live
 * playlist of that source three seconds later, on a timer of its own. ScissorWorker shares the map
 * and fills it as live items start on outputs. The other callbacks only log or do nothing.
 */
package com.evvinia.scissor;

import com.evvinia.common.ScissorSettings;
import com.wowza.wms.amf.AMFPacket;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.IMediaStreamActionNotify2;
import com.wowza.wms.stream.publish.Playlist;
import com.wowza.wms.stream.publish.Stream;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class StreamRestoreListener implements IMediaStreamActionNotify2 {
    private final WMSLogger logger;
    private final IApplicationInstance appInstance;

    private Map<String, Set<String>> streamMappings;

    public StreamRestoreListener(WMSLogger logger, ScissorSettings settings, IApplicationInstance appInstance,
                                 Map<String, Set<String>> streamMappings) {
        this.logger = logger;
        this.appInstance = appInstance;
        this.streamMappings = streamMappings;
    }

    public final void onPlay(IMediaStream stream, String streamName, double playStart, double playLength, int playReset) {
    }

    public final void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {

        IClient client = stream.getClient();

        // A publish that has a client is logged as RTMP, and one without a client as RTP.
        if (client != null) {
            log("Publishing RTMP stream " + streamName);
        } else {
            log("Publishing RTP stream " + streamName);
        }

        if (stream.getPublishFramerateVideo() > 0) {
            log("Stream data: publishFrameRateVideo = " + stream.getPublishFramerateVideo() + ", publishFrameRateAudio = "+ stream.getPublishBitrateAudio());
        }

        // A source with no recorded outputs is only logged.
        if (streamMappings.containsKey(streamName)) {
            Set<String> mappedStreams = streamMappings.get(streamName);
            log("Intended mapping found for " + streamName + ": " + mappedStreams);

            log("Trying to restore stream in 3 seconds");

            WMSProperties properties = this.appInstance.getProperties();

            for(String mappedStream : mappedStreams) {
                // Outputs no longer in the properties, for example after removePlaylist dropped
                // them, are skipped.
                if (properties.containsKey(mappedStream)) {
                    Stream targetStream = (Stream) properties.get(mappedStream);

                    // Each output gets its own Timer, and each Timer has its own thread until its
                    // task has run.
                    Timer timer = new Timer();

                    TimerTask task = new TimerTask() {
                        @Override
                        public final void run() {
                            log("Restoring output");

                            // The playlist is named after the output and is not stored in the
                            // properties; it is only opened on the stream.
                            Playlist wowzaPlaylist = new Playlist(mappedStream);

                            // -2 as start plays the source live, and -1 as length keeps it playing
                            // until it ends.
                            wowzaPlaylist.addItem(streamName, -2, -1);

                            wowzaPlaylist.open(targetStream);
                            // The task runs once, so its timer thread ends here.
                            timer.cancel();
                        }
                    };

                    // The task fires once, 3000 ms after this publish callback.
                    timer.schedule(task, 3000);
                }
            }
        }
    }

    public final void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
        this.log("onPauseRaw invoked in " + stream.getName());
    }

    public final void onSeek(IMediaStream stream, double location) {
    }

    public final void onStop(IMediaStream stream) {
    }

    public final void onPause(IMediaStream stream, boolean isPause, double location) {
    }

    public final void onPauseRaw(IMediaStream stream, boolean isPause, double location) {
        this.log("onPauseRaw invoked in " + stream.getName());
    }

    public final void onMetaData(IMediaStream stream, AMFPacket metaDataAMF) {
        // Logs the video and audio bitrates reported with each metadata packet.
        this.log("onMetaData Stream data: getPublishBitrateVideo = " + stream.getPublishBitrateVideo() + ", getPublishBitrateAudio = "+ stream.getPublishBitrateAudio());
    }

    private void log(String s) {
        logger.info(s);
    }
}
