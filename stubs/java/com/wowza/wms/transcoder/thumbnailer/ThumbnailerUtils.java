// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.transcoder.thumbnailer;

import com.wowza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;

/**
 * Without media a thumbnail is a blank image of the asked size.
 */
public class ThumbnailerUtils {
    public static ThumbnailerResponse generateThumbnail(IVHost vhost, ThumbnailerRequest request) {
        return request.packets.isEmpty() ? null : new ThumbnailerResponse(request.width, request.height);
    }

    public static BufferedImage nativeImageToBufferedImage(ThumbnailerResponse response) {
        return new BufferedImage(response.width, response.height, BufferedImage.TYPE_INT_RGB);
    }
}
