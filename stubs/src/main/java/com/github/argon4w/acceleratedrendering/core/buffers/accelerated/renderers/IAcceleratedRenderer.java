// Stand-in for Accelerated Rendering's IAcceleratedRenderer: renders a context of type T (opaque here).
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated.renderers;

public interface IAcceleratedRenderer<T> {
}
