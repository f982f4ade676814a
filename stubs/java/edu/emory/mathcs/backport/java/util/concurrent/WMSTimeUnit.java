// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package edu.emory.mathcs.backport.java.util.concurrent;

import java.util.concurrent.TimeUnit;

public enum WMSTimeUnit {
    MILLISECONDS(TimeUnit.MILLISECONDS);

    private final TimeUnit unit;

    WMSTimeUnit(TimeUnit unit) {
        this.unit = unit;
    }

    public TimeUnit toTimeUnit() {
        return unit;
    }
}
