/*
 * Gives the renderer one entry point to Accelerated Rendering that works whether or not that mod
 * is loaded. getWrapper loads the bridge class by name at most once, only when the mod is present,
 * and caches the result; each public method falls back to plain behaviour when it gets null.
 * wrapOpaqueMeshSource returns a buffer source that wraps only the cutout poly-mesh render type
 * for one texture, gated by client config and mesh size.
 */
package org.zenmerio.rvp.client.compat.acceleratedrendering;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.zenmerio.rvp.client.render.RVP_RenderTypes;
import org.zenmerio.rvp.config.RVP_ClientConfig;

/**
 * RVP 与 Accelerated Rendering 的桥接入口。
 *
 * <p>AR 已加载时通过反射延迟加载桥接实现；AR 未加载或接口不兼容时退回原有渲染。</p>
 */
public final class RVP_AcceleratedMeshCompat {

    /**
     * The default methods give the behaviour used when the bridge adds nothing: no panel match,
     * and submit runs directly.
     */
    public interface ConsumerWrapper {

        VertexConsumer wrap(VertexConsumer consumer, int minVertices);

        /**
         * 带共享绘制阈值的包装。默认忽略该阈值，直接使用普通包装。
         */
        default VertexConsumer wrap(VertexConsumer consumer, int minVertices, int sharedMinVertices) {
            return wrap(consumer, minVertices);
        }

        default boolean isPanelSource(MultiBufferSource source, MultiBufferSource expected) {
            return false;
        }

        default void withOwnshipLayer(MultiBufferSource world, MultiBufferSource.BufferSource fallback,
                                      Runnable before, Runnable after, Runnable submit) {
            submit.run();
        }
    }

    /**
     * The bridge is named by a string, so this class never links to it and the library's classes
     * load only when reflection asks for them.
     */
    private static final String BRIDGE_CLASS =
            "org.zenmerio.rvp.client.compat.acceleratedrendering.RVP_AcceleratedMeshBridge";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * initialized is set before the lookup, so a failed or skipped load is never retried and
     * wrapper stays null.
     */
    private static boolean initialized;
    private static ConsumerWrapper wrapper;

    private RVP_AcceleratedMeshCompat() {}

    /**
     * 用 AR 的 mesh-optimized 包装指定 RenderType 的顶点消费者。
     */
    public static MultiBufferSource wrapOpaqueMeshSource(MultiBufferSource source,
                                                         ResourceLocation texture,
                                                         int largestMeshVertices) {
        return wrapOpaqueMeshSource(source, texture, largestMeshVertices, false);
    }

    /**
     * @param unconditionalShared 启用时不要求最大 mesh 达到普通阈值，且共享绘制阈值为 0。
     */
    public static MultiBufferSource wrapOpaqueMeshSource(MultiBufferSource source,
                                                         ResourceLocation texture,
                                                         int largestMeshVertices,
                                                         boolean unconditionalShared) {
        // A missing texture or a disabled feature returns the source untouched.
        if (texture == null || !RVP_ClientConfig.isAcceleratedDenseMeshEnabled()) {
            return source;
        }
        int minVertices = RVP_ClientConfig.getAcceleratedDenseMinVertices();
        // With a threshold of 1000, a largest mesh of 800 vertices stays unwrapped unless
        // unconditionalShared is set.
        if (!unconditionalShared && largestMeshVertices < minVertices) {
            return source;
        }
        ConsumerWrapper active = getWrapper();
        if (active == null) {
            return source;
        }
        // Unconditional mode sets the shared threshold to 0, so any chunk size may be offered to
        // shared drawing while dense selection keeps minVertices.
        int sharedMinVertices = unconditionalShared ? 0 : minVertices;
        // The render type is fetched once and compared by identity in the lambda, so only requests
        // made with this exact instance are wrapped.
        RenderType cutoutMesh = RVP_RenderTypes.polyMeshCutout(texture);
        // Every buffer request goes to the original source, and a fresh wrapper is built on each
        // matching request.
        return type -> {
            VertexConsumer original = source.m_6299_(type);
            return type == cutoutMesh ? active.wrap(original, minVertices, sharedMinVertices) : original;
        };
    }

    /** 当前世界缓存是否正是 AR/Iris 控制的共享面板缓存。 */
    public static boolean isPanelSource(MultiBufferSource source, MultiBufferSource expected) {
        ConsumerWrapper bridge = getWrapper();
        return bridge != null && bridge.isPanelSource(source, expected);
    }

    /** 将自车瞬时覆盖提交到当前 AR 最末层；无 AR 时直接执行提交。 */
    public static void withOwnshipLayer(MultiBufferSource world, MultiBufferSource.BufferSource fallback,
                                        Runnable before, Runnable after, Runnable submit) {
        ConsumerWrapper bridge = getWrapper();
        if (bridge == null) {
            submit.run();
        } else {
            bridge.withOwnshipLayer(world, fallback, before, after, submit);
        }
    }

    private static ConsumerWrapper getWrapper() {
        if (!initialized) {
            initialized = true;
            // Without the mod, null is returned and stays cached, because initialized is already
            // true.
            if (!ModList.get().isLoaded("acceleratedrendering")) {
                return null;
            }
            try {
                Class<?> bridge = Class.forName(
                        BRIDGE_CLASS,
                        true,
                        RVP_AcceleratedMeshCompat.class.getClassLoader());
                wrapper = (ConsumerWrapper) bridge.getConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                LOGGER.warn("RVP mesh: AR dense 接口不可用，继续使用原有 SBM 渲染", e);
            }
        }
        return wrapper;
    }
}
