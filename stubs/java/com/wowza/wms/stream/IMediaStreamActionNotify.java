// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.stream;

public interface IMediaStreamActionNotify {
    void onPlay(IMediaStream stream, String streamName, double playStart, double playLength, int playReset);

    void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

    void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

    void onPause(IMediaStream stream, boolean isPause, double location);

    void onSeek(IMediaStream stream, double location);

    void onStop(IMediaStream stream);
}
