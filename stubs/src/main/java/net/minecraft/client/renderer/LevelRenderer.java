// Stand-in for Minecraft's LevelRenderer (host): the world renderer; rebuilding does nothing. A frame posts Forge's
// RenderLevelStageEvent at each stage in order and draws the client entities in view through their renderers;
// drawing itself does nothing, and a GL call reached on the way is noted in the host's log.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

public class LevelRenderer {
    /** The packed light of block and sky light 15. */
    private static final int FULL_BRIGHT = 15728880;
    private ViewArea f_109469_;
    private int f_109438_ = -1;
    /** The camera position and section the terrain was last set up for, and whether all sections need an update. */
    private double f_109419_;
    private double f_109420_;
    private double f_109421_;
    private int f_109422_;
    private int f_109423_;
    private int f_109424_;
    private boolean f_194300_;

    /** allChanged */
    public void m_109818_() {
    }

    /** renderLevel: each stage in its order (AFTER_SKY ... AFTER_LEVEL) with the frame's pose and projection; before
     * AFTER_ENTITIES each entity of the client level in view (not the camera's own in first person) is drawn at its
     * place between ticks, full bright. */
    public void m_109599_(PoseStack pose, float partialTick, long finishTimeNano, boolean renderBlockOutline, Camera camera,
                          GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection) {
        // The game's renderLevel calls setupRender each frame before drawing the terrain, but this
        // one never calls it, so nothing injected at its head runs from here.
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 cam = camera.m_90583_();
        Frustum frustum = new Frustum(pose.m_85850_().m_252922_(), projection);
        frustum.m_113002_(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                EntityRenderDispatcher dispatcher = minecraft.m_91290_();
                MultiBufferSource buffers = minecraft.m_91269_().m_110104_();
                boolean firstPerson = minecraft.f_91066_.m_92176_().m_90612_();
                for (Entity entity : java.util.List.copyOf(minecraft.f_91073_.allEntities())) {
                    // Only first person keeps the camera's own entity out of this frame; the game
                    // also draws that entity when it is a living entity asleep.
                    if (entity == camera.m_90592_() && firstPerson
                            || !dispatcher.m_114397_(entity, frustum, cam.f_82479_, cam.f_82480_, cam.f_82481_)) {
                        continue;
                    }
                    Vec3 at = entity.m_20318_(partialTick);
                    float yaw = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
                    untilGl("entity " + entity.m_19879_(), () -> dispatcher.m_114384_(entity, at.f_82479_ - cam.f_82479_,
                            at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_, yaw, partialTick, pose, buffers, FULL_BRIGHT));
                }
            }
            untilGl(stage.name(), () -> MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, partialTick, camera)));
        }
    }

    /** This host has no OpenGL: a part of the frame that calls GL stops at that call, with a line in the log. */
    private static void untilGl(String part, Runnable draw) {
        try {
            draw.run();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError noGl) {
            if (!String.valueOf(noGl.getMessage()).contains("lwjgl")) {
                throw noGl;
            }
            standin.HostLog.print("[host] world frame: " + part + " stopped at a GL call (no GL in the stand-in)");
        }
    }

    /** setupRender: drawing stays plain (the mod's mixin injects at its head). */
    private void m_194338_(Camera camera, Frustum frustum, boolean capturedFrustum, boolean spectator) {
    }
}
