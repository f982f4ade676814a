// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.stream;

import com.wowza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify {
    void onPauseRaw(IMediaStream stream, boolean isPause, double location);

    void onMetaData(IMediaStream stream, AMFPacket metaDataAMF);
}
