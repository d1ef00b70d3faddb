/*
 * Connects cockpit mesh rendering to the Accelerated Rendering library. The constructor probes by
 * reflection for the mesh constructor, a static non-final int COUNTER, addServerMesh and the
 * getAccelerated return type, and throws when any differs so the caller can fall back. wrap turns
 * an accelerated consumer into a DenseConsumer, which swaps large meshes for dense views cached in
 * the shared DenseViews and, during level rendering, first offers baked geometry to
 * RVP_SharedOpaqueMesh. withOwnshipLayer temporarily rebinds the fallback source so everything
 * submitted lands on one fixed layer of the world's accelerated source. When the acceleration gate
 * is off, wrap and withOwnshipLayer pass their input through unchanged.
 */
package org.zenmerio.rvp.client.compat.acceleratedrendering;

import com.github.argon4w.acceleratedrendering.compat.iris.buffers.IrisEntityAcceleratableBufferSource;
import com.github.argon4w.acceleratedrendering.core.CoreFeature;
import com.github.argon4w.acceleratedrendering.core.backends.buffers.IServerBuffer;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.IAcceleratedBufferSource;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.IAccelerationHolder;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.AcceleratedBufferBuilder;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.AcceleratedVertexConsumerWrapper;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.IAcceleratableBufferSource;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.IAcceleratedVertexConsumer;
import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.renderers.IAcceleratedRenderer;
import com.github.argon4w.acceleratedrendering.core.meshes.ServerMesh;
import com.github.argon4w.acceleratedrendering.features.entities.AcceleratedEntityRenderingFeature;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunk;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * RVP Accelerated Rendering 适配实现；只能在确认 AR 已加载后延迟加载。
 */
public final class RVP_AcceleratedMeshBridge implements RVP_AcceleratedMeshCompat.ConsumerWrapper {

    /**
     * The highest int, used as the layer index for every ownship buffer requested from the world's
     * parent source.
     */
    private static final int EODAS_OWNSHIP_LAYER = Integer.MAX_VALUE;

    /**
     * One cache is shared by every DenseConsumer this bridge creates, so a given mesh always maps
     * to the same dense view across wraps.
     */
    private final DenseViews denseViews = new DenseViews();
    private final BooleanSupplier accelerationAllowed;

    public RVP_AcceleratedMeshBridge() throws ReflectiveOperationException {
        this(RVP_AcceleratedMeshBridge::canAccelerate);
    }

    /**
     * Stores the gate, then checks the library's API shape; any mismatch throws
     * ReflectiveOperationException here instead of failing mid-render.
     */
    RVP_AcceleratedMeshBridge(BooleanSupplier accelerationAllowed) throws ReflectiveOperationException {
        this.accelerationAllowed = accelerationAllowed;
        ServerMesh.class.getConstructor(
                int.class, int.class, int.class, int.class, boolean.class, IServerBuffer.class);
        Field counter = ServerMesh.Builder.class.getField("COUNTER");
        // COUNTER must be a static, mutable int because DenseViews.select increments it directly
        // to give each dense view a fresh mesh id.
        if (counter.getType() != int.class
                || !Modifier.isStatic(counter.getModifiers())
                || Modifier.isFinal(counter.getModifiers())) {
            throw new NoSuchFieldException("AR mesh ID allocator changed");
        }
        AcceleratedVertexConsumerWrapper.class.getMethod(
                "addServerMesh", ServerMesh.class, int.class, int.class, int.class);
        if (IAccelerationHolder.class.getMethod("getAccelerated").getReturnType()
                != AcceleratedBufferBuilder.class) {
            throw new NoSuchMethodException("AR acceleration holder changed");
        }
    }

    @Override
    public boolean isPanelSource(MultiBufferSource source, MultiBufferSource expected) {
        // Matches only the Iris wrapper whose original and wrapped sources are both, by identity,
        // the expected source.
        return source instanceof IrisEntityAcceleratableBufferSource iris
                && iris.original() == expected
                && iris.wrapped() == expected;
    }

    @Override
    public void withOwnshipLayer(MultiBufferSource world, MultiBufferSource.BufferSource fallback,
                                 Runnable before, Runnable after, Runnable submit) {
        // If the gate is off, level rendering is not active, either source is not acceleratable,
        // or the world source cannot accelerate, submit runs with no rebinding.
        if (!accelerationAllowed.getAsBoolean()
                || !CoreFeature.isRenderingLevel()
                || !(world instanceof IAcceleratableBufferSource worldSource)
                || !(fallback instanceof IAcceleratableBufferSource localSource)
                || !worldSource.isBufferSourceAcceleratable()) {
            submit.run();
            return;
        }
        final var parent = worldSource.getBoundAcceleratedBufferSource().get();
        // Each buffer request through this lambda ignores its own before, after and layer
        // arguments and asks the parent with the caller's runnables and EODAS_OWNSHIP_LAYER.
        final IAcceleratedBufferSource ownshipLayer = (type, ignoredBefore, ignoredAfter, ignoredLayer) ->
                parent.getBuffer(type, before, after, EODAS_OWNSHIP_LAYER);
        // The previous binding is restored in finally, so the fallback source returns to it even
        // if submit throws.
        final var previous = localSource.getBoundAcceleratedBufferSource();
        localSource.bindAcceleratedBufferSource(() -> ownshipLayer);
        try {
            submit.run();
        } finally {
            localSource.bindAcceleratedBufferSource(previous);
        }
    }

    @Override
    public VertexConsumer wrap(VertexConsumer consumer, int minVertices) {
        return wrap(consumer, minVertices, minVertices);
    }

    @Override
    public VertexConsumer wrap(VertexConsumer consumer, int minVertices, int sharedMinVertices) {
        // The gate is checked on every wrap, so the result depends on the render phase at the
        // moment of wrapping.
        if (!accelerationAllowed.getAsBoolean()) {
            return consumer;
        }
        AcceleratedBufferBuilder builder = null;
        // A builder is taken directly, or from a holder only when the consumer reports itself
        // accelerated; otherwise the consumer is returned unchanged.
        if (consumer instanceof AcceleratedBufferBuilder direct) {
            builder = direct;
        } else if (consumer instanceof IAccelerationHolder holder
                && consumer instanceof IAcceleratedVertexConsumer accelerated
                && accelerated.isAccelerated()) {
            builder = holder.getAccelerated();
        }
        return builder == null
                ? consumer
                : (VertexConsumer) (Object) new DenseConsumer(builder, minVertices, sharedMinVertices, denseViews);
    }

    /**
     * Allowed when entity acceleration is enabled and its pipeline is in use, and the current
     * phase is level, hand, or GUI with GUI acceleration switched on.
     */
    private static boolean canAccelerate() {
        return AcceleratedEntityRenderingFeature.isEnabled()
                && AcceleratedEntityRenderingFeature.shouldUseAcceleratedPipeline()
                && (CoreFeature.isRenderingLevel()
                || CoreFeature.isRenderingGui()
                && AcceleratedEntityRenderingFeature.shouldAccelerateInGui()
                || CoreFeature.isRenderingHand());
    }

    /**
     * 为顶点数不低于阈值的 mesh 缓存一份 dense 视图。若上游 mesh 已显式要求 dense，则原样透传。
     */
    static final class DenseViews {
        /**
         * Weak keys let an entry go once the original mesh is unreachable; the view value holds
         * only the original's buffer, not the mesh itself.
         */
        private final Map<ServerMesh, ServerMesh> views = new WeakHashMap<>();

        ServerMesh select(ServerMesh mesh, int minVertices) {
            // Example with minVertices 1000: a 600-vertex mesh is returned as is, while a
            // 2000-vertex mesh gets one cached view with the same layer, size, offset and buffer,
            // forceDense set and a new id.
            if (mesh.forceDense() || mesh.size() < minVertices) {
                return mesh;
            }
            return views.computeIfAbsent(mesh, original -> new ServerMesh(
                    original.meshLayer(),
                    ServerMesh.Builder.COUNTER++,
                    original.size(),
                    original.offset(),
                    true,
                    original.meshBuffer()));
        }
    }

    /** 把原始 mesh 改写为 dense 视图，并在世界渲染中尝试共享不透明 mesh 绘制；其余仍由 AR 原生消费者处理。 */
    static final class DenseConsumer extends AcceleratedVertexConsumerWrapper {

        /**
         * delegate is the library's builder that receives all output; minVertices drives dense
         * selection and sharedMinVertices is handed to RVP_SharedOpaqueMesh.tryDraw.
         */
        private final VertexConsumer delegate;
        private final int minVertices;
        private final int sharedMinVertices;
        private final DenseViews denseViews;

        /**
         * Uses one threshold for both dense selection and shared drawing.
         */
        DenseConsumer(VertexConsumer delegate, int minVertices, DenseViews denseViews) {
            this(delegate, minVertices, minVertices, denseViews);
        }

        DenseConsumer(VertexConsumer delegate, int minVertices, int sharedMinVertices, DenseViews denseViews) {
            this.delegate = delegate;
            this.minVertices = minVertices;
            this.sharedMinVertices = sharedMinVertices;
            this.denseViews = denseViews;
        }

        protected VertexConsumer getDelegate() {
            return delegate;
        }

        public VertexConsumer decorate(VertexConsumer buffer) {
            return buffer;
        }

        @Override
        public <T> void doRender(IAcceleratedRenderer<T> renderer, T context,
                                 Matrix4f transform, Matrix3f normal,
                                 int light, int overlay, int color) {
            // Shared drawing is tried only for BakedGeometryChunk contexts during level rendering;
            // when tryDraw returns false, the normal accelerated path runs.
            if (context instanceof BakedGeometryChunk chunk
                    && CoreFeature.isRenderingLevel()
                    && RVP_SharedOpaqueMesh.tryDraw(
                            chunk, getRenderType(), transform, normal, light, overlay, color, sharedMinVertices)) {
                return;
            }
            super.doRender(renderer, context, transform, normal, light, overlay, color);
        }

        @Override
        public void addServerMesh(ServerMesh mesh, int color, int light, int overlay) {
            // Every mesh passes through select, so small or already-dense meshes reach the library
            // unchanged.
            super.addServerMesh(denseViews.select(mesh, minVertices), color, light, overlay);
        }

        /**
         * hash/equals 以原始目标顶点消费者为准。
         */
        @Override
        public boolean equals(Object other) {
            // Equality rests only on the delegate, so two wrappers of the same builder compare
            // equal even when their thresholds differ.
            return this == other
                    || other instanceof DenseConsumer that && delegate.equals(that.delegate);
        }

        @Override
        public int hashCode() {
            return delegate.hashCode();
        }
    }
}
