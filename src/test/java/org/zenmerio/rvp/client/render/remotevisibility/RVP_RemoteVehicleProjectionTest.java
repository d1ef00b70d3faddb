/*
 * Checks the projection maths for drawing distant vehicles in an extra pass. It covers a plan
 * built from the world projection with near 256 and a given far plane, and depth transforms that
 * map NDC depth between the world and pass projections. It also covers keeping the previous
 * frame's far plane, and loaded vehicles that the server still reports as remote being left to the
 * remote renderer. ndcDepth projects a point straight ahead at view depth viewZ and divides z by
 * w, which is the value the transforms are compared against.
 */
package org.zenmerio.rvp.client.render.remotevisibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.compat.distanthorizons.RVP_DhProjectionMath;
import org.zenmerio.rvp.client.render.RVP_VehicleRender;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteVehicleVisualState;

import standin.StandInHost;
import standin.StandInVehicle;

class RVP_RemoteVehicleProjectionTest {
    /**
     * 70° vertical field of view, 16:9 aspect, with planes at 0.05 and 512: the world projection
     * that every test maps from.
     */
    private static final Matrix4f WORLD = new Matrix4f().setPerspective((float) Math.toRadians(70.0D), 16.0F / 9.0F, 0.05F, 512.0F);

    private static float ndcDepth(Matrix4f projection, float viewZ) {
        Vector4f clip = projection.transform(new Vector4f(0.0F, 0.0F, viewZ, 1.0F));
        return clip.z / clip.w;
    }

    @Test
    void depthCarriesBetweenTheWorldAndAPassProjectionAtTheSamePoint() {
        RVP_RemoteVehicleProjection.ProjectionPlan plan = RVP_RemoteVehicleProjection.plan(WORLD, 256.0F, 20_000.0F);
        RVP_RemoteVehicleProjection.DepthTransform toPass = RVP_RemoteVehicleProjection.depthTransform(WORLD, plan.offscreenProjection()).orElseThrow();
        RVP_RemoteVehicleProjection.DepthTransform toWorld = RVP_RemoteVehicleProjection.depthTransform(plan.offscreenProjection(), WORLD).orElseThrow();
        // -300 and -480 lie within both ranges, since the world reaches 512 and the pass starts at
        // 256, so both mappings can be checked at the same point.
        for (float z : new float[] {-300.0F, -480.0F}) {
            assertEquals(ndcDepth(plan.offscreenProjection(), z), toPass.apply(ndcDepth(WORLD, z)), 1.0E-3F);
            assertEquals(ndcDepth(WORLD, z), toWorld.apply(ndcDepth(plan.offscreenProjection(), z)), 1.0E-3F);
        }
        // An orthographic matrix gives no transform, so the Optional is empty.
        assertTrue(RVP_RemoteVehicleProjection.depthTransform(WORLD, new Matrix4f().setOrtho(-1, 1, -1, 1, 1, 10)).isEmpty());
    }

    @Test
    void aLaterPassReachesAtLeastAsFarAsTheOneBefore() {
        RVP_RemoteVehicleProjection.ProjectionPlan near = RVP_RemoteVehicleProjection.plan(WORLD, 256.0F, 4_000.0F);
        Matrix4f previous = RVP_RemoteVehicleProjection.plan(WORLD, 256.0F, 9_000.0F).offscreenProjection();
        // The 4000 plan takes over the 9000 far plane of the previous projection while keeping its
        // own near plane of 256.
        RVP_RemoteVehicleProjection.ProjectionPlan kept = RVP_RemoteVehicleProjection.retainFrameFarPlane(near, previous);
        assertEquals(9_000.0F, RVP_RemoteVehicleProjection.far(kept.offscreenProjection()), 1.0F);
        assertEquals(256.0F, RVP_RemoteVehicleProjection.near(kept.offscreenProjection()), 0.01F);
        // With no previous projection, the same plan object comes back.
        assertSame(near, RVP_RemoteVehicleProjection.retainFrameFarPlane(near, null));
    }

    @Test
    void aLoadedVehicleTheServerStillReportsAsRemoteIsLeftToTheRemoteRenderer() {
        StandInHost.get();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        StandInVehicle loaded = new StandInVehicle(StandInVehicle.TYPE, level);
        // 300 blocks out on x, the vehicle is loaded in the client level, yet the entry below
        // lists it as remote.
        loaded.m_146884_(new Vec3(300.0D, -60.0D, 0.0D));
        level.m_7967_(loaded);
        // The entry carries the vehicle's id, UUID and position in the current dimension, so the
        // remote state claims this loaded entity.
        RVP_ClientRemoteVehicleVisualState.accept(level, level.m_46472_().m_135782_(), List.of(new RVP_ClientRemoteVehicleVisualState.Entry(
                loaded.m_19879_(), loaded.m_20148_(), StandInVehicle.TYPE_ID, StandInVehicle.TYPE_ID, StandInVehicle.TYPE_ID,
                loaded.m_20182_(), Vec3.f_82478_, 0.0F, 0.0F)));
        RVP_VehicleRender<StandInVehicle> renderer = new RVP_VehicleRender<>(new EntityRendererProvider.Context(Minecraft.m_91087_().m_91290_()));
        assertTrue(RVP_RemoteVehicleVisualRenderer.ownsLoadedEntity(loaded));
        // m_5523_ returns false for the claimed vehicle, so the normal renderer does not draw it a
        // second time.
        assertFalse(renderer.m_5523_(loaded, null, 0.0D, 0.0D, 0.0D), "not drawn twice");
        // An empty list releases the claim.
        RVP_ClientRemoteVehicleVisualState.accept(level, level.m_46472_().m_135782_(), List.of());
        assertFalse(RVP_RemoteVehicleVisualRenderer.ownsLoadedEntity(loaded));
        level.removeEntity(loaded);
    }

    @Test
    void lightPassesReadTheInverseAndEmptyDepthOfAPerspectiveOnly() {
        RVP_DhProjectionMath.ProjectionAnalysis analysis = RVP_DhProjectionMath.analyzeFromProjection(WORLD).orElseThrow();
        assertEquals(1.0F, analysis.emptyDepth());
        // Projecting (1, 2, -30) and then applying the inverse gives view z -30 again after the
        // divide by w.
        Vector4f back = analysis.inverseProjection().transform(WORLD.transform(new Vector4f(1.0F, 2.0F, -30.0F, 1.0F)));
        assertEquals(-30.0F, back.z / back.w, 1.0E-2F);
        // An orthographic input is rejected here, just as it is by depthTransform.
        assertTrue(RVP_DhProjectionMath.analyzeFromProjection(new Matrix4f().setOrtho(-1, 1, -1, 1, 1, 10)).isEmpty());
    }
}
