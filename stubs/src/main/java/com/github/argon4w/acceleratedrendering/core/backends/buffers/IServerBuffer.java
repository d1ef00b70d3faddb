// Stand-in for Accelerated Rendering's IServerBuffer: a GPU-side buffer (opaque here).
package com.github.argon4w.acceleratedrendering.core.backends.buffers;

public interface IServerBuffer {
}
