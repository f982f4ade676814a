// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.transcoder.thumbnailer;

import com.wowza.wms.amf.AMFPacket;
import com.wowza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailerRequest {
    final int width;
    final int height;
    final List<AMFPacket> packets = new ArrayList<>();

    public ThumbnailerRequest(IMediaStream stream, int width, int height, int fitMode) {
        this.width = width;
        this.height = height;
    }

    public void addPacket(AMFPacket packet) {
        packets.add(packet);
    }
}
