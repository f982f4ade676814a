/*
 * Keeps a ScissorPlaylist's current-item index in step with its Wowza output stream and, when a
 * POST URL is given, sends a JSON message for each item that starts. The start callback records
 * the index and hands the HTTP call to a thread pool, so the stream's callback does not wait on
 * the network. The stop callback resets the index to -1.
 */
package com.evvinia.scissor;

import com.google.gson.Gson;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.stream.publish.IStreamActionNotify;
import com.wowza.wms.stream.publish.PlaylistItem;
import com.wowza.wms.stream.publish.Stream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import us.monoid.web.Content;
import us.monoid.web.Resty;
import us.monoid.web.TextResource;

class HttpPublishNotifier implements IStreamActionNotify {

    /**
     * A cached pool starts threads as needed and reuses idle ones, so slow POSTs do not queue
     * behind each other.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private WMSLogger logger = WMSLoggerFactory.getLogger(HttpPublishNotifier.class);

    private final ScissorPlaylist playlist;
    private final Optional<String> postUrl;

    public HttpPublishNotifier(ScissorPlaylist playlist, Optional<String> postUrl) {
        this.playlist = playlist;
        this.postUrl = postUrl;
    }

    @Override
    public void onPlaylistItemStart(Stream stream, PlaylistItem playlistItem) {
        // The POST task posts this call's index, which a later stop or start does not change.
        final int index = stream.getCurrentItem().getIndex();
        playlist.setCurrentItem(index);

        logger.info("Starting item " + playlistItem.getName());

        if (postUrl.isPresent()) {
            executor.submit(() -> {

                Gson gson = new Gson();
                String json = null;
                try {
                    // The Wowza index is used directly on the Scissor items, which relies on both
                    // lists holding the items in the same order, as
                    // ScissorPlaylistManager.addPlaylist builds them.
                    ScissorPlaylistItem item = playlist.getItems().get(index);

                    // LinkedHashMap keeps the JSON keys in insertion order: event, stream,
                    // position, item.
                    Map<String, Object> messageDto = new LinkedHashMap<>();
                    messageDto.put("event", "playlistItemStart");
                    messageDto.put("stream", stream.getName());
                    messageDto.put("position", index);

                    messageDto.put("item", item);

                    json = gson.toJson(messageDto);

                    Resty resty = new Resty();

                    TextResource txt = resty.text(postUrl.get(), new Content("application/json; charset=utf-8", json.getBytes("UTF-8")));

                    // Only HTTP 200 counts as success; any other status is logged as a warning.
                    if (txt.status(HttpURLConnection.HTTP_OK)) {
                        logger.info("Message " + json + " successfully POSTed to HTTP publish URL");
                    } else {
                        logger.warn("Message POSTed to HTTP publish URL, but received HTTP " + txt.http().getResponseCode());
                    }
                }
                catch (IOException ex) {
                    logger.error("Error sending HTTP POST message " + json + ". Error: " + ex.getMessage());
                }

            });
        }
    }

    @Override
    public void onPlaylistItemStop(Stream stream, PlaylistItem playlistItem) {
        playlist.setCurrentItem(-1);
    }
}
