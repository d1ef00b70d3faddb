/*
 * Rebuilds a laser beam on the client from a key held by RVP_ClientLaserState. It finds the
 * vehicle by entity id, then the weapon unit by part index, then the laser by weapon index. It
 * then asks RVP_WeaponAimInterpolation for the aim at partialTick and RVP_LaserRaycast for the
 * cast. Any missing link returns null, so that beam is not drawn this frame. The look comes from
 * visual, which reads the weapon's current charge.
 */
package org.zenmerio.rvp.client.laser;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumFireMode;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.laser.RVP_LaserBeam;
import org.zenmerio.rvp.weapon.laser.RVP_LaserRaycast;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * Turns an active laser into this frame's beam: from the station's muzzle along its aim at
 * partialTick, cast against blocks, entities and smoke as the server casts it, and how it looks.
 */
public final class RVP_ClientLaserBeamResolver {
    /** Reach of a laser whose data gives none (velocity x life), in blocks. */
    static final float DEFAULT_RANGE = 256.0F;
    /** The drawn beam starts this far in front of the muzzle, clear of the barrel. */
    static final double START_OFFSET = 0.5D;

    private RVP_ClientLaserBeamResolver() {
    }

    /**
     * What one call of resolve yields: the cast beam, its look, and the weapon data it was built
     * from.
     */
    public record ResolvedBeam(RVP_LaserBeam beam, LaserVisual visual, RVP_WeaponData data) {
    }

    /** The look of a beam: width in blocks, whether it pulses, its colour and how charged it is. */
    public record LaserVisual(float width, boolean pulsate, int rgb, float chargeRatio) {
        public float getWidth() {
            return width;
        }

        public boolean isPulsate() {
            return pulsate;
        }

        public float getChargeRatio() {
            return chargeRatio;
        }

        /** The colour with an alpha growing with the charge: 35% at none, full at a full charge. */
        public int toArgb(float ratio) {
            // The ratio is clamped to 0..1 first, so 2 gives full alpha and -1 gives 35%; for
            // example r = 0.5 gives round(255 x 0.675) = 172.
            float r = Math.max(0.0F, Math.min(1.0F, ratio));
            int alpha = Math.round(255.0F * (0.35F + 0.65F * r));
            // The mask keeps only the low 24 bits of rgb, so the computed alpha always replaces
            // any top byte it had.
            return alpha << 24 | (rgb & 0xFFFFFF);
        }
    }

    /** Null when the vehicle, station or laser is no longer on the client. */
    @Nullable
    public static ResolvedBeam resolve(Level level, RVP_ClientLaserState.LaserBeamKey key,
            RVP_ClientLaserState.ActiveLaser laser, float partialTick) {
        Entity entity = level.m_6815_(key.vehicleId());
        if (!(entity instanceof AbstractVehicle vehicle)) {
            return null;
        }
        WeaponUnit unit = null;
        // Only the first WeaponUnit whose index matches key.unitIndex() is used.
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (part instanceof WeaponUnit weaponUnit && part.getIndex() == key.unitIndex()) {
                unit = weaponUnit;
                break;
            }
        }
        RVP_WeaponBase weapon = unit == null ? null : findLaser(unit, key.weaponIndex());
        if (weapon == null) {
            return null;
        }
        RVP_WeaponData data = weapon.getData();
        // The aim is taken at partialTick, so the beam's start and heading follow the frame rather
        // than the last tick.
        AimContext aim = RVP_WeaponAimInterpolation.aimContext(unit, vehicle, partialTick);
        if (aim == null || aim.from == null || aim.direction == null) {
            return null;
        }
        Vec3 direction = VectorUtil.rotToVec(aim.direction.f_82470_, aim.direction.f_82471_);
        // For example, velocity 8 and life 40 give a 320-block reach; if either is zero or less,
        // the 256-block default is used.
        float range = data.getProjectileVelocity() > 0.0F && data.getLife() > 0
                ? data.getProjectileVelocity() * data.getLife() : DEFAULT_RANGE;
        RVP_LaserBeam beam = RVP_LaserRaycast.computeBeam(level, vehicle, shooter(unit, vehicle), aim.from, direction,
                range, START_OFFSET);
        return new ResolvedBeam(beam, visual(weapon), data);
    }

    @Nullable
    private static RVP_WeaponBase findLaser(WeaponUnit unit, int weaponIndex) {
        // Each weapon goes through RVP_LaserWeapons.asLaser, so a laser selected inside a
        // multi-weapon slot is matched by its own index, not the slot's.
        for (AbstractVehicleWeapon<?> weapon : unit.getIndexedWeapons()) {
            RVP_WeaponBase laser = RVP_LaserWeapons.asLaser(weapon);
            if (laser != null && laser.getIndex() == weaponIndex) {
                return laser;
            }
        }
        return null;
    }

    /** Whoever sits at the station, else the driver, else the local player: the cast ignores them. */
    private static LivingEntity shooter(WeaponUnit unit, AbstractVehicle vehicle) {
        if (unit.getOwner() != null) {
            return unit.getOwner();
        }
        return vehicle.getDriver() != null ? vehicle.getDriver() : Minecraft.m_91087_().f_91074_;
    }

    /** A red beam 0.2 blocks wide; charge-mode lasers pulse. */
    static LaserVisual visual(RVP_WeaponBase weapon) {
        RVP_WeaponData data = weapon.getData();
        int cap = data.getFireData().getChargeTick();
        // Only CHARGE-mode weapons with a positive charge tick count as charging; requiring cap >
        // 0 also keeps the division below from dividing by zero.
        boolean charging = cap > 0 && data.getFireData().getFireMode() == RVP_EnumFireMode.CHARGE;
        // While the trigger builds a new charge the beam fades with it; otherwise it is full.
        float ratio = charging && weapon.getChargeTickValue() > 0 ? Math.min(1.0F, weapon.getChargeTickValue() / (float) cap) : 1.0F;
        // For example, with a charge tick of 20 and 5 ticks charged the ratio is 0.25, and toArgb
        // then gives alpha round(255 x 0.5125) = 131.
        return new LaserVisual(0.2F, charging, 0xFF3020, ratio);
    }
}
