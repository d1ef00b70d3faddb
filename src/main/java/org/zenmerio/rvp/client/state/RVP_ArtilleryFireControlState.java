/*
 * Holds one shared map-designated aim point and, on each aim tick, writes it into the seated
 * player's weapon unit as its hit position, but only while the selected primary weapon is an
 * artillery-map weapon. designate and clear set the point from the map, and applyAutomaticAim must
 * come after the vehicle's own aim update so that its write is the one that stays.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * The target designated on the artillery map. While an artillery-map weapon is selected, the
 * station's aim point follows it each tick instead of the mouse.
 */
public final class RVP_ArtilleryFireControlState {
    /**
     * Null means nothing is designated, and applyAutomaticAim then leaves the mouse aim alone.
     */
    private static Vec3 designatedTarget;

    private RVP_ArtilleryFireControlState() {
    }

    public static void designate(@Nullable Vec3 target) {
        designatedTarget = target;
    }

    public static @Nullable Vec3 getDesignatedTarget() {
        return designatedTarget;
    }

    public static void clear() {
        designatedTarget = null;
    }

    /** Runs after the vehicle mod's own aim tick; off a vehicle the designation is dropped. */
    public static void applyAutomaticAim(LocalVehiclePlayer local) {
        if (local == null || !local.onVehicle()) {
            designatedTarget = null;
            return;
        }
        Vec3 target = designatedTarget;
        WeaponUnit unit = local.getWeaponUnit();
        if (target == null || unit == null) return;
        RVP_WeaponBase weapon = RVP_WeaponResolveHelper.currentPrimaryRvp(unit);
        // Any other weapon keeps the mouse aim, but the designation stays stored and takes over
        // again once an artillery-map weapon is selected.
        if (weapon == null || !((RVP_WeaponData) weapon.getData()).getMiscData().isArtilleryMap()) return;
        // The previous hit position becomes the old one so the pair spans one tick; when there was
        // none, both become the target, so the aim never moves from a null point.
        unit.weaponHitPosO = unit.weaponHitPos == null ? target : unit.weaponHitPos;
        unit.weaponHitPos = target;
    }
}
