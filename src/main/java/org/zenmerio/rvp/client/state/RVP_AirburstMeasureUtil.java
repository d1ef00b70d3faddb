/*
 * Measures on the client the rounded distance from the local player to where a weapon's aim ray
 * first hits, for airburst fuse ranging. A ray of at most 1024 units is cast from the aim
 * context's origin along its rotation. In block-only mode a block hit is required, and the
 * weapon's HUD hit position replaces it when set. In entity mode, nearby entity boxes (or a
 * vehicle's named oriented boxes) replace the block hit when they are no farther away. Missing
 * inputs or no hit give 0.
 */
package org.zenmerio.rvp.client.state;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.zenmerio.rvp.util.RVP_NamedVehicleObbs;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;

/**
 * 客户端空爆引信测距使用的瞄准测量。它只读取组件准星/HUD 可见的数据，不创建服务端弹药实体。
 */
public final class RVP_AirburstMeasureUtil {

    /**
     * Caps the ray, so nothing beyond this range is ever measured.
     */
    private static final double MEASURE_RAY_LENGTH = 1024.0D;

    private RVP_AirburstMeasureUtil() {
    }

    /**
     * Defaults to block-only measurement.
     */
    public static int measureDistanceMeters(WeaponUnit workingWeaponUnit) {
        return measureDistanceMeters(workingWeaponUnit, false);
    }

    public static int measureDistanceMeters(WeaponUnit workingWeaponUnit, boolean includeEntities) {
        Player player = LocalVehiclePlayer.instance.getPlayer();
        if (workingWeaponUnit == null || player == null) {
            return 0;
        }

        AbstractVehicle vehicle = workingWeaponUnit.getVehicle();
        if (vehicle == null || !(vehicle.m_9236_() instanceof ClientLevel clientLevel)) {
            return 0;
        }

        AimContext aimContext = workingWeaponUnit.aimContext();
        if (aimContext == null || aimContext.from == null || aimContext.direction == null) {
            return 0;
        }

        Vec3 direction = VectorUtil.rotToVec(aimContext.direction.f_82470_, aimContext.direction.f_82471_);
        // Guards the normalize on the next lines against a zero-length direction.
        if (direction.m_82556_() < 1.0e-8D) {
            return 0;
        }

        Vec3 from = aimContext.from;
        Vec3 to = from.m_82549_(direction.m_82541_().m_82490_(MEASURE_RAY_LENGTH));
        BlockHitResult blockHit = clientLevel.m_45547_(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                vehicle
        ));

        // Null means the ray reached its end without touching a block collider.
        Vec3 best = blockHit.m_6662_() == HitResult.Type.BLOCK ? blockHit.m_82450_() : null;
        if (!includeEntities) {
            if (best == null) {
                return 0;
            }
            // A block hit must exist, but the reported point follows the HUD hit position, so the
            // number matches what the crosshair shows.
            Vec3 hudHitPos = workingWeaponUnit.weaponHitPos;
            if (hudHitPos != null) {
                best = hudHitPos;
            }
            // Distance is taken from the player's position, not the ray origin.
            return (int) Math.round(player.m_20182_().m_82554_(best));
        }

        // Shortening the ray to the block hit keeps entities behind a wall from being measured.
        if (best != null) {
            to = best;
        }
        // Squared distance, compared only against the squared distances below.
        double bestDistance = from.m_82557_(to);

        // 射线被方块截短后，实体命中只有不远于当前终点时才会取代结果。
        AABB searchBox = new AABB(from, to).m_82400_(1.0D);
        for (Entity entity : RVP_ClientWeaponTargets.entities(clientLevel)) {
            // Skips unpickable entities, spectators, sub-parts, anything sharing the firing
            // vehicle's root (the vehicle itself and its riders), and boxes outside the segment's
            // bounds grown by 1.
            if (!entity.m_6087_()
                    || entity.m_5833_()
                    || entity instanceof PartEntity<?>
                    || entity.m_20201_() == vehicle.m_20201_()
                    || !entity.m_20191_().m_82381_(searchBox)) {
                continue;
            }

            Vec3 currentHit = null;
            if (entity instanceof AbstractVehicle ve) {
                // Vehicles with named oriented boxes are hit-tested precisely; otherwise their
                // axis-aligned box is clipped.
                List<RVP_NamedVehicleObbs.Box> boxes = RVP_NamedVehicleObbs.collect(ve);
                if (!boxes.isEmpty()) {
                    RVP_NamedVehicleObbs.Hit hit = RVP_NamedVehicleObbs.raycast(boxes, from, to);
                    currentHit = hit == null ? null : hit.point();
                } else {
                    currentHit = ve.m_20191_().m_82371_(from, to).orElse(null);
                }
            } else {
                AABB entityBox = entity.m_20191_();
                // An origin already inside the box counts as a hit at distance 0.
                currentHit = entityBox.m_82390_(from) ? from : entityBox.m_82371_(from, to).orElse(null);
            }

            if (currentHit == null) {
                continue;
            }

            double distance = from.m_82557_(currentHit);
            // Using <= lets an entity win a tie with the block hit, and the nearest entity overall
            // wins.
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = currentHit;
            }
        }

        if (best == null) {
            return 0;
        }
        return (int) Math.round(player.m_20182_().m_82554_(best));
    }
}
