// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.transcoder.thumbnailer;

public class ThumbnailerResponse {
    final int width;
    final int height;

    ThumbnailerResponse(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
