// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.stream.publish;

public interface IStreamActionNotify {
    void onPlaylistItemStart(Stream stream, PlaylistItem playlistItem);

    void onPlaylistItemStop(Stream stream, PlaylistItem playlistItem);
}
