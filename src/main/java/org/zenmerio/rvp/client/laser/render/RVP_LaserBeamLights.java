/*
 * Turns a beam's two endpoints into a pair of persistent laser lights in the screen light manager.
 * One light sits just ahead of the start and one sits at the end. Weapon lasers and DIRCM beams
 * share this path and differ only in beam id and colour. Each light's UUID is derived from the
 * beam id and the end name, so repeated calls update the same lights instead of adding new ones.
 */
package org.zenmerio.rvp.client.laser.render;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.zenmerio.rvp.client.laser.RVP_ClientLaserState;
import org.zenmerio.rvp.client.light.RVP_LightSourceType;
import org.zenmerio.rvp.client.light.RVP_ScreenLightManager;
import org.zenmerio.rvp.client.shader.RVP_NvgHandler;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.light.RVP_LightParameters;

/** 将武器激光束端点同步为 {@link RVP_ScreenLightManager} 的动态光照。 */
@OnlyIn(Dist.CLIENT)
public final class RVP_LaserBeamLights {
    /** 距相机 128 格以外的激光光源会被移除。 */
    private static final double MAX_LIGHT_DISTANCE_SQR = 128.0D * 128.0D;
    /**
     * The head light is placed 0.3 blocks along the beam from its start.
     */
    private static final double START_FORWARD_OFFSET = 0.3D;
    /** DIRCM 扫射激光颜色（橙红色）。 */
    private static final float DIRCM_RED = 1.0F;
    private static final float DIRCM_GREEN = 0.35F;
    private static final float DIRCM_BLUE = 0.10F;

    private RVP_LaserBeamLights() {
    }

    public static void updateLaser(RVP_ClientLaserState.LaserBeamKey key, UUID owner,
                                   Vec3 start, Vec3 end, float red, float green, float blue, float strength) {
        update(beamId("laser", key), owner, start, end, red, green, blue, strength);
    }

    /** DIRCM 扫射激光：从发射部件位置照射到目标。 */
    public static void updateDircm(int vehicleId, String boneName, UUID owner, Vec3 start, Vec3 end) {
        // For example, vehicle 42 with bone "laser" gives the id "ywzj_rvp:dircm:42:laser".
        update(beamId("dircm", vehicleId + ":" + boneName), owner, start, end,
                DIRCM_RED, DIRCM_GREEN, DIRCM_BLUE, 1.0F);
    }

    private static void update(String beamId, UUID owner,
                               Vec3 start, Vec3 end, float red, float green, float blue, float strength) {
        // Nothing is placed when the owner or an endpoint is missing, when screen lighting is off,
        // or when the light limit is zero or less.
        if (owner == null || start == null || end == null
                || !RVP_LightingConfig.screenEnabled() || RVP_LightingConfig.maxLights() <= 0) {
            return;
        }
        Vec3 delta = end.m_82546_(start);
        double lengthSqr = delta.m_82556_();
        // Non-finite or near-zero lengths are rejected before normalising, so the direction is
        // always defined.
        if (!Double.isFinite(lengthSqr) || lengthSqr < 1.0E-8D) {
            return;
        }

        Vec3 direction = delta.m_82541_();
        Vec3 head = start.m_82549_(direction.m_82490_(START_FORWARD_OFFSET));
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        boolean nightVision = RVP_NvgHandler.isActive();
        // The head light carries the beam direction as its axis; the tail gets none. Night vision
        // switches both lights to their night-vision parameter sets.
        upsert(lightKey(beamId, "head"), owner, head, camera, direction,
                nightVision
                        ? RVP_LightParameters.laserStartNightVision(red, green, blue, strength)
                        : RVP_LightParameters.laserStart(red, green, blue, strength));
        upsert(lightKey(beamId, "tail"), owner, end, camera, null,
                nightVision
                        ? RVP_LightParameters.laserEndNightVision(red, green, blue, strength)
                        : RVP_LightParameters.laserEnd(red, green, blue, strength));
    }

    private static void upsert(UUID key, UUID owner, Vec3 position, Vec3 camera, Vec3 axis,
                               RVP_LightParameters parameters) {
        // A light more than 128 blocks from the camera is removed rather than updated, so a beam
        // leaving range drops its light instead of leaving it stale.
        if (camera.m_82557_(position) > MAX_LIGHT_DISTANCE_SQR) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(key, RVP_LightSourceType.LASER);
            return;
        }
        RVP_ScreenLightManager.INSTANCE.upsertPersistent(
                key,
                owner,
                position,
                RVP_LightSourceType.LASER,
                parameters,
                axis
        );
    }

    private static String beamId(String kind, Object beam) {
        return "ywzj_rvp:" + kind + ":" + beam;
    }

    private static UUID lightKey(String beamId, String end) {
        // A name-based UUID is deterministic, so the same beam id and end always map to the same
        // light key.
        return UUID.nameUUIDFromBytes((beamId + ":" + end).getBytes(StandardCharsets.UTF_8));
    }
}
