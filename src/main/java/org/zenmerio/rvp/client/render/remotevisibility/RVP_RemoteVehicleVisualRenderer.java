/*
 * Runs after entities are drawn each frame and renders the remote vehicle proxies the client state
 * lists, split by distance from the camera. Proxies nearer than the world projection's far plane
 * go straight into the level's buffers. The rest go to a single offscreen pass whose projection
 * reaches past the farthest of them; there mid-range proxies are drawn as models and the farthest
 * as grey quads. ownsLoadedEntity is a separate hook that reports a loaded vehicle as covered by
 * its proxy and keeps a set of such ids current on every call.
 */
package org.zenmerio.rvp.client.render.remotevisibility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteVehicleVisualState;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteViewDistance;
import org.zenmerio.rvp.config.RVP_CommonConfig;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Draws the vehicles the server reports beyond what the client has loaded. Proxies within the
 * world's far plane are drawn like any entity; farther ones go through the offscreen pass under a
 * projection reaching them, and the farthest are flat billboards. While the server still reports a vehicle as remote, its loaded entity
 * (if the client has one) is handed over to this renderer, so it is not drawn twice.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_RemoteVehicleVisualRenderer {
    /** Beyond this many blocks a vehicle is a flat billboard, too small to need its model. */
    static final double BILLBOARD_DISTANCE = 4096.0D;
    /** Ids of loaded vehicles this renderer has taken over. */
    private static final Set<Integer> HANDOVER = ConcurrentHashMap.newKeySet();

    private RVP_RemoteVehicleVisualRenderer() {
    }

    /**
     * True for a loaded vehicle the server still reports as remote; the local player's own
     * vehicle always stays native.
     */
    public static boolean ownsLoadedEntity(Entity entity) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity proxy = level == null || entity == null ? null
                : RVP_ClientRemoteVehicleVisualState.resolveTarget(level, entity.m_19879_());
        // Not owned when the proxy is the entity itself, the entity belongs to another level,
        // remote rendering is off, or the entity is the local player's vehicle.
        boolean owned = proxy != null && proxy != entity && entity.m_9236_() == level
                && RVP_CommonConfig.isRemoteVehicleRenderingEnabled()
                && !RVP_ClientRemoteViewDistance.isLocalVehicle(entity);
        // Each answer updates the handover set; a null entity changes nothing and is not owned.
        if (entity != null) {
            if (owned) {
                HANDOVER.add(entity.m_19879_());
            } else {
                HANDOVER.remove(entity.m_19879_());
            }
        }
        return owned;
    }

    /**
     * Empties the set of taken-over ids; ownsLoadedEntity refills it as entities are checked
     * again.
     */
    public static void clearHandover() {
        HANDOVER.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Only the AFTER_ENTITIES stage does any work, and only with a level present and remote
        // rendering enabled.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || level == null
                || !RVP_CommonConfig.isRemoteVehicleRenderingEnabled()) {
            return;
        }
        // Nothing to draw when the state lists no proxies.
        List<AbstractVehicle> proxies = RVP_ClientRemoteVehicleVisualState.targetEntities(level);
        if (proxies.isEmpty()) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 eye = camera.m_90583_();
        Matrix4f world = event.getProjectionMatrix();
        // The world far plane, read back from the projection, is the split between direct drawing
        // and the offscreen pass.
        float worldFar = RVP_RemoteVehicleProjection.far(world);
        List<AbstractVehicle> far = new ArrayList<>();
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        List<AbstractVehicle> billboards = new ArrayList<>();
        for (AbstractVehicle proxy : proxies) {
            double distance = proxy.m_20182_().m_82554_(eye);
            // Example with worldFar 512: a proxy at 300 is drawn now, one at 2000 goes to the
            // offscreen pass as a model, and one at 5000 becomes a billboard.
            if (distance < worldFar) {
                draw(proxy, eye, event.getPoseStack(), buffers, event.getPartialTick());
            } else if (distance < BILLBOARD_DISTANCE) {
                far.add(proxy);
            } else {
                billboards.add(proxy);
            }
        }
        // Submits the near proxies while the world projection is still in place, before the pass
        // swaps it.
        buffers.m_109911_();
        if (far.isEmpty() && billboards.isEmpty()) {
            return;
        }
        // One pass reaching from the world's far plane to just past the farthest proxy or billboard.
        List<AbstractVehicle> reached = new ArrayList<>(far);
        reached.addAll(billboards);
        // reached is not empty here, so the fallback to worldFar goes unused.
        double farthest = reached.stream().mapToDouble(proxy -> proxy.m_20182_().m_82554_(eye)).max().orElse(worldFar);
        // Near is half the world far plane, never below 0.05, so the pass overlaps the world's
        // range; far is 25% past the farthest proxy plus 16 blocks. With worldFar 512 and farthest
        // 5000, that gives near 256 and far 6266.
        RVP_RemoteVehicleProjection.ProjectionPlan plan = RVP_RemoteVehicleProjection.plan(world,
                Math.max(0.05F, worldFar * 0.5F), (float) farthest * 1.25F + 16.0F);
        // beginFrame comes before the frame's render call.
        RVP_RemoteWorldRenderPass.beginFrame();
        RVP_RemoteWorldRenderPass.render(world, plan, camera, () -> {
            for (AbstractVehicle proxy : far) {
                draw(proxy, eye, event.getPoseStack(), buffers, event.getPartialTick());
            }
            // Model proxies are submitted inside the pass, under its projection, before the
            // billboards are drawn.
            buffers.m_109911_();
            if (!billboards.isEmpty()) {
                drawBillboards(billboards, camera, event.getPartialTick());
            }
        });
    }

    /** Grey camera-facing quads sized to each vehicle, drawn over the world. */
    private static void drawBillboards(List<AbstractVehicle> proxies, Camera camera, float partialTick) {
        Vec3 eye = camera.m_90583_();
        Quaternionf facing = camera.m_253121_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        // The shader set above and this vertex format must match what each vertex below writes: a
        // position and a colour.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (AbstractVehicle proxy : proxies) {
            // The size comes from the cache, so a display's first measured width and height hold
            // for later frames.
            float half = RVP_RemoteVehicleBillboardManager.halfSize(proxy.getDisplayId(), proxy.m_20205_(), proxy.m_20206_());
            // Camera-relative position, since the quads are built around the eye.
            Vec3 at = proxy.m_20318_(partialTick).m_82546_(eye);
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0 to 3 are (-h,-h), (h,-h), (h,h) and (-h,h), going once around the
                // square; rotating by the camera's orientation turns the square to face the
                // viewer.
                Vector3f offset = new Vector3f(corner == 1 || corner == 2 ? half : -half, corner >= 2 ? half : -half, 0.0F).rotate(facing);
                builder.m_5483_(at.f_82479_ + offset.x, at.f_82480_ + offset.y, at.f_82481_ + offset.z)
                        .m_85950_(0.35F, 0.37F, 0.4F, 1.0F).m_5752_();
            }
        }
        // All billboards go out in one draw after the loop.
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * Draws one proxy with its ordinary entity renderer at its camera-relative position, pushing
     * and popping so the shared pose stack comes back as it was.
     */
    private static void draw(AbstractVehicle proxy, Vec3 eye, PoseStack poseStack, MultiBufferSource buffers, float partialTick) {
        Vec3 position = proxy.m_20318_(partialTick);
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_ - eye.f_82479_, position.f_82480_ - eye.f_82480_, position.f_82481_ - eye.f_82481_);
        // Uses the proxy's current yaw and a fixed packed light value.
        Minecraft.m_91087_().m_91290_().m_114382_(proxy).m_7392_(proxy, proxy.m_146908_(), partialTick, poseStack, buffers, 0xF000F0);
        poseStack.m_85849_();
    }
}
