// Stand-in for ApricityUI's ImageAsyncHandler: background image loading (requests are only recorded here).
package com.sighs.apricityui.resource.async.image;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ImageAsyncHandler {
    public static final ImageAsyncHandler INSTANCE = new ImageAsyncHandler();
    private final Set<String> requested = ConcurrentHashMap.newKeySet();

    private ImageAsyncHandler() {
    }

    public void request(String path) {
        requested.add(path);
    }

    /** Host side: whether a load of the path was asked for. */
    public boolean wasRequested(String path) {
        return requested.contains(path);
    }
}
