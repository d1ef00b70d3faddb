/*
 * Checks the DIRCM beam renderer. Channel snapshots are put into RVP_DircmHudState for the tank,
 * one AFTER_ENTITIES render stage event is posted, and then two results are read back. The ribbon
 * vertices are taken from the tesselator's buffer and the lights from RVP_ScreenLightManager. The
 * light manager, HUD state and global light switch are singletons shared across tests, so teardown
 * clears them, leaves the tank and resets the switch.
 */
package org.zenmerio.rvp.client.laser.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.light.RVP_ScreenLightManager;
import org.zenmerio.rvp.client.state.RVP_DircmHudState;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import standin.StandInHost;
import standin.StandInVehicle;

/** DIRCM beams: an irradiating channel shines from its part to a live target, with a light at each end. */
class RVP_DircmBeamRendererTest {
    /**
     * Without this reset, leftover snapshots or lights, a seated player, or the enabled global
     * switch would change the counts in other tests.
     */
    @AfterEach
    void clear() {
        RVP_DircmHudState.clear();
        RVP_ScreenLightManager.INSTANCE.clear();
        StandInHost.get().leaveVehicle();
        StandInHost.get().command("/rvplight reset global enabled");
    }

    /**
     * Posts one render stage event with an empty pose stack, identity matrix and partial tick 1,
     * using the real camera so positions come out camera-relative.
     */
    private static void frame(Camera camera) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                new PoseStack(), new Matrix4f(), 1.0F, camera));
    }

    @Test
    void anIrradiatingChannelDrawsARibbonFromItsPartToTheTargetsCentreAndLightsBothEnds() {
        StandInHost host = StandInHost.get();
        host.enterVehicle("rvp_test:tank");
        // Screen lighting is off by default.
        host.command("/rvplight set global enabled 1");
        AbstractVehicle tank = LocalVehiclePlayer.instance.vehicle;
        Minecraft mc = Minecraft.m_91087_();
        StandInVehicle missile = new StandInVehicle(StandInVehicle.TYPE, mc.f_91073_);
        // The missile is placed 10, 20 and 30 blocks off the tank.
        missile.m_146884_(tank.m_20182_().m_82520_(10, 20, 30));
        mc.f_91073_.m_7967_(missile);
        // Both channels aim at the same missile, but only the turret's flag is true. Only one beam
        // may be drawn, so the launcher channel must produce no lights.
        RVP_DircmHudState.put(tank.m_19879_(), List.of(
                new RVP_DircmHudState.ChannelSnapshot("launcher", missile.m_19879_(), false),
                new RVP_DircmHudState.ChannelSnapshot("turret", missile.m_19879_(), true)));
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 cam = camera.m_90583_();
        // Lights are cleared and one tick is run before the frame, so the count holds only this
        // frame's lights.
        RVP_ScreenLightManager.INSTANCE.clear();
        host.tick(1);
        frame(camera);
        assertEquals(2, RVP_ScreenLightManager.INSTANCE.size(), "one beam: a head and a tail light");
        // The ribbon's ends straddle the turret's pivot and the target's box centre (camera-relative).
        List<double[]> ribbon = Tesselator.m_85913_().m_85915_().positions();
        Vec3 start = tank.getPartUnit("turret").orElseThrow().worldPivotPosition().m_82546_(cam);
        Vec3 end = missile.m_20191_().m_82399_().m_82546_(cam);
        for (int axis = 0; axis < 3; axis++) {
            assertEquals(axis == 0 ? start.f_82479_ : axis == 1 ? start.f_82480_ : start.f_82481_,
                    (ribbon.get(0)[axis] + ribbon.get(1)[axis]) / 2, 1e-4);
            assertEquals(axis == 0 ? end.f_82479_ : axis == 1 ? end.f_82480_ : end.f_82481_,
                    (ribbon.get(2)[axis] + ribbon.get(3)[axis]) / 2, 1e-4);
        }
        // A dead target ends the beam.
        RVP_ScreenLightManager.INSTANCE.clear();
        host.tick(1);
        missile.m_146870_();
        frame(camera);
        assertEquals(0, RVP_ScreenLightManager.INSTANCE.size());
    }
}
