// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.transcoder.util;

import java.util.Arrays;
import java.util.List;

public class TranscoderStreamUtils {
    private static final List<String> fitModes = Arrays.asList("letterbox", "stretch", "crop", "fit-width", "fit-height");

    /**
     * The mode's place among the fit modes, -1 for an unknown one.
     */
    public static int frameSizeFitModeToId(String fitMode) {
        return fitModes.indexOf(fitMode.toLowerCase());
    }
}
