/*
 * Checks the CCIP ground marker by posting one world-render stage event with an identity matrix,
 * then collecting the vertex positions the marker writes into the shared Tesselator buffer.
 * Positions come out relative to the camera, so expected world values are rebuilt by adding the
 * camera position. The rocket's blast radius, the unit's hit position and loaded chunks under the
 * ring decide whether anything is drawn at all.
 */
package org.zenmerio.rvp.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.vehicle.entity.vehicle.TrackedVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import standin.StandInHost;

/** The CCIP ground marker: where the ring and the line stand and how large the ring is (drawing is the stand-in's). */
class RVP_CcipGroundMarkerOverlayTest {
    @AfterEach
    void leave() {
        RVP_HudFixture.leave();
        // Releases the two chunks the test loaded, since tickets are level state and would outlive
        // the test.
        Minecraft.m_91087_().f_91073_.removeChunkTicket(-1, 2);
        Minecraft.m_91087_().f_91073_.removeChunkTicket(0, 2);
    }

    /** The vertices the marker gives for one frame (identity projection), none when it draws nothing. */
    private static List<double[]> frame(Camera camera) {
        // The buffer is begun anew for each frame, so positions holds only that frame's vertices.
        // An empty list means the marker drew nothing.
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        buffer.m_231175_();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                new PoseStack(), new Matrix4f(), 1.0F, camera));
        return buffer.positions();
    }

    @Test
    void aGroundRocketsImpactOnTheGroundGetsARingOfItsBlastWidenedWithDistanceAndALine() {
        StandInHost.get();
        Minecraft mc = Minecraft.m_91087_();
        // The chunks under the ring are loaded.
        mc.f_91073_.addChunkTicket(-1, 2);
        mc.f_91073_.addChunkTicket(0, 2);
        WeaponUnit unit = RVP_HudFixture.seat(new TrackedVehicle(EntityType.f_147036_, mc.f_91073_), "launcher");
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 cam = camera.m_90583_();
        // The impact lies on the level's surface, 40 blocks off.
        int surface = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 40);
        Vec3 impact = new Vec3(0.5, surface, 40.5);
        unit.weaponHitPos = impact;
        RVP_HudFixture.weapon(unit, 0, RVP_EnumWeaponKind.ROCKET, "{}");
        assertEquals(0, frame(camera).size(), "a rocket without a blast has no marker");
        unit.weapons.clear();
        RVP_HudFixture.weapon(unit, 0, RVP_EnumWeaponKind.ROCKET,
                "{\"detonate_data\": {\"explosion_data\": {\"explode\": true, \"radius\": 4}}}");
        List<double[]> vertices = frame(camera);
        // The ring is 48 quads of 4 vertices (192), then 4 more for the line. The line's lower and
        // upper vertices are therefore at indices 192 and 193.
        assertEquals(48 * 4 + 4, vertices.size());
        double distance = cam.m_82554_(impact);
        // Ring: half the blast radius and 2% of the distance on screen, combined as sqrt(a^2 + b^2).
        double ring = Math.sqrt(2.0 * 2.0 + Math.pow(distance * 0.02, 2));
        double[] a = vertices.get(0);
        double[] d = vertices.get(3);
        // The first quad's vertices 0 and 3 average to the point lying ring blocks along +x from
        // the impact.
        assertEquals(impact.f_82479_ + ring, cam.f_82479_ + (a[0] + d[0]) / 2, 1e-3);
        assertEquals(surface + 0.08, cam.f_82480_ + a[1], 1e-3, "lifted over the surface");
        // Line: from the impact up 35% of the screen height at that distance (2·d·0.35 with m11 1).
        double[] bottom = vertices.get(192);
        double[] top = vertices.get(193);
        assertEquals(surface, cam.f_82480_ + bottom[1], 1e-3);
        assertEquals(distance * 0.7, top[1] - bottom[1], 1e-3);
        // Raising the hit 3 blocks puts it off the surface, and the marker then writes no
        // vertices.
        unit.weaponHitPos = impact.m_82520_(0, 3, 0);
        assertEquals(0, frame(camera).size(), "an impact off the ground has no marker");
    }
}
