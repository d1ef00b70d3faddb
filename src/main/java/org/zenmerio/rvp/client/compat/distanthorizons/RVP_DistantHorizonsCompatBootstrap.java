/*
 * Gates far-terrain work on Distant Horizons being present and switched on. That switch is read
 * through a reflective chain into its public API, and every failure counts as off. The terrain
 * query does not use Distant Horizons data: it marches along the ray over the client level's
 * MOTION_BLOCKING heightmap and returns an already completed future. Teardown of the far render
 * pass's GL objects is routed onto the render thread.
 */
package org.zenmerio.rvp.client.compat.distanthorizons;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;
import org.zenmerio.rvp.client.render.remotevisibility.RVP_RemoteWorldRenderPass;

/**
 * The optional Distant Horizons (mod id distanthorizons) side of the client: whether it draws far
 * terrain, terrain queries for the focus lock (answered from the level's surface heights), and
 * freeing the GL resources the far passes hold when the world goes away. Its API is reached by reflection, so the mod runs without it.
 */
public final class RVP_DistantHorizonsCompatBootstrap {
    public static final String MOD_ID = "distanthorizons";
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Blocks between samples along a terrain query ray. */
    private static final double RAY_STEP = 4.0D;
    /**
     * null until first asked; after that the answer, false included, is kept for the rest of the
     * run.
     */
    private static Boolean loaded;
    /**
     * Limits the failure warning to one log entry per run, while every failing call still returns
     * false.
     */
    private static boolean warned;

    private RVP_DistantHorizonsCompatBootstrap() {
    }

    private static boolean isLoaded() {
        if (loaded == null) {
            loaded = ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        }
        return loaded;
    }

    /** True while Distant Horizons is installed and its rendering is switched on. */
    public static boolean isDhRenderingEnabled() {
        if (!isLoaded()) {
            return false;
        }
        try {
            // DhApi.Delayed.configs.graphics().renderingEnabled().getValue()
            Class<?> delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            Object configs = delayed.getField("configs").get(null);
            // A null configs object counts as rendering switched off.
            if (configs == null) {
                return false;
            }
            Object graphics = invoke(configs, "graphics");
            // A null from graphics makes the next invoke throw NullPointerException, which the
            // catch turns into off. Only Boolean.TRUE counts as on, so a null or non-Boolean value
            // is off too.
            Object enabled = invoke(invoke(graphics, "renderingEnabled"), "getValue");
            return Boolean.TRUE.equals(enabled);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            if (!warned) {
                warned = true;
                LOGGER.warn("[RVP] 无法读取 Distant Horizons 渲染开关，按关闭处理", e);
            }
            return false;
        }
    }

    private static Object invoke(Object target, String name) throws ReflectiveOperationException {
        // getMethod finds public methods only, inherited ones included. setAccessible lets the
        // call go through when the object's runtime class is not public.
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    /** Far terrain exists to hit only while Distant Horizons draws it. */
    public static boolean canRaycastFocusTerrain() {
        return isDhRenderingEnabled();
    }

    /**
     * The first point along the ray below the terrain surface, within maxDistance blocks; the
     * future holds null when the ray hits nothing.
     */
    public static CompletableFuture<Vec3> raycastFocusTerrain(ClientLevel level, Vec3 origin, Vec3 direction, double maxDistance) {
        // Null arguments, or a direction that fails the 1.0E-12 check, complete at once with null.
        if (level == null || origin == null || direction == null || direction.m_82556_() < 1.0E-12D) {
            return CompletableFuture.completedFuture(null);
        }
        // All the work runs on the caller's thread; the future is already complete when it is
        // returned.
        return CompletableFuture.completedFuture(march(level, origin, direction.m_82541_(), maxDistance));
    }

    private static Vec3 march(ClientLevel level, Vec3 origin, Vec3 direction, double maxDistance) {
        // Samples every RAY_STEP blocks from the origin. Example: origin y 75, direction straight
        // down, surface 64. Samples at y 75, 71 and 67 stay above the surface; the sample at y 63
        // is at or below 64, so it counts as the hit. A negative maxDistance takes no sample and
        // gives null.
        for (double travelled = 0.0D; travelled <= maxDistance; travelled += RAY_STEP) {
            Vec3 point = origin.m_82549_(direction.m_82490_(travelled));
            int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(point.f_82479_), Mth.m_14107_(point.f_82481_));
            if (point.f_82480_ <= surface) {
                // The hit keeps the sample's x and z but takes the surface height as y, rather
                // than the sample's depth below it.
                return new Vec3(point.f_82479_, surface, point.f_82481_);
            }
        }
        return null;
    }

    /** Frees the far passes' GL objects, on the render thread. */
    public static void clearClientResources() {
        // GL objects must be freed on the thread that owns the context. From any other thread the
        // release is queued with recordRenderCall and runs later.
        if (RenderSystem.isOnRenderThread()) {
            RVP_RemoteWorldRenderPass.release();
        } else {
            RenderSystem.recordRenderCall(RVP_RemoteWorldRenderPass::release);
        }
    }
}
