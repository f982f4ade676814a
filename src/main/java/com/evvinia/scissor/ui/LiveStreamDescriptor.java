package com.evvinia.scissor.ui;

import com.evvinia.common.NotObfuscated;

import java.util.Set;

/**
 * One stream of the server as GET /scissor/streams lists it: whether an output plays it, the
 * outputs it is mapped to, and where its thumbnail is.
 */
public class LiveStreamDescriptor implements NotObfuscated {
    private final String name;
    private final boolean mapped;
    private final Set<String> outputs;
    private final String thumbnailUrl;

    public LiveStreamDescriptor(String name, boolean mapped, Set<String> outputs, String thumbnailUrl) {
        this.name = name;
        this.mapped = mapped;
        this.outputs = outputs;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getName() {
        return name;
    }
}
