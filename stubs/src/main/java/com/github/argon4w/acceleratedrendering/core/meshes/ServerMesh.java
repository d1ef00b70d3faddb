// Stand-in for Accelerated Rendering's ServerMesh: a mesh stored in a server buffer, with its id allocator.
package com.github.argon4w.acceleratedrendering.core.meshes;

import com.github.argon4w.acceleratedrendering.core.backends.buffers.IServerBuffer;

public record ServerMesh(int meshLayer, int id, int size, int offset, boolean forceDense, IServerBuffer meshBuffer) {
    public static final class Builder {
        public static int COUNTER = 0;

        private Builder() {
        }
    }
}
