/*
 * Adjusts client-side aim around LocalVehiclePlayer.tickAim. The HEAD hook snapshots weaponHitPos.
 * At TAIL, the snapshot is restored while HITL is active; otherwise a rocket impact point is
 * solved, smoothed through RVP_RocketCcipState, and written to both the player's weapon unit and
 * the rocket's own unit. The previous frame's point is kept as the interpolation start. A separate
 * TAIL hook hands the player to RVP_ArtilleryFireControlState for automatic aim. Unique fields
 * carry the CCIP chain (vehicle id, weapon id, last hit) and a short-lived artillery solve cache
 * across ticks.
 */
package org.zenmerio.rvp.mixin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.zenmerio.rvp.client.gui.RVP_RocketCcipOverlay;
import org.zenmerio.rvp.client.map.RVP_TacticalMapCache;
import org.zenmerio.rvp.client.state.RVP_ArtilleryFireControlState;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.RVP_RocketCcipScreenState;
import org.zenmerio.rvp.client.state.RVP_RocketCcipState;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.RVP_RocketBallistics;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileWeapon;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleRocketWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleRocket;

/**
 * RVP 对 {@link org.zenmerio.vehicle.vehicle.LocalVehiclePlayer} 的 client 侧瞄准修正。
 * <p>1) 火箭 CCIP：按火箭弹道求解命中点，平滑后覆写 {@code weaponUnit.weaponHitPos}。
 * <p>2) 炮兵地图：在 {@code tickAim} 末尾应用自动瞄准。
 */
@Mixin(value = LocalVehiclePlayer.class, remap = false)
public class LocalVehiclePlayerRocketAimMixin {

    /**
     * Snapshot taken at the head of each tickAim and read by the TAIL hook of the same call; it is
     * null when there is no weapon unit.
     */
    @Unique private Vec3 ywzj_rvp$weaponHitPosBeforeAim;
    @Unique private Vec3 ywzj_rvp$previousRocketCcipHit;
    @Unique private ResourceLocation ywzj_rvp$previousRocketWeaponId;
    /**
     * MIN_VALUE marks that no CCIP chain is active, so the first solved hit starts fresh with
     * previousHit equal to hit.
     */
    @Unique private int ywzj_rvp$previousRocketVehicleId = Integer.MIN_VALUE;
    @Unique private Vec3 ywzj_rvp$cachedArtilleryHit;
    /**
     * Tick of the last map-height artillery solve; together with the null weapon id below, the
     * initial value prevents reuse on the first solve.
     */
    @Unique private int ywzj_rvp$lastArtillerySolveTick = Integer.MIN_VALUE;
    @Unique private ResourceLocation ywzj_rvp$lastArtilleryWeaponId;

    @Inject(method = "tickAim", at = @At("HEAD"), remap = false)
    private void ywzj_rvp$capturePreviousRocketAim(CallbackInfo ci) {
        LocalVehiclePlayer self = (LocalVehiclePlayer) (Object) this;
        WeaponUnit weaponUnit = self.getWeaponUnit();
        ywzj_rvp$weaponHitPosBeforeAim = weaponUnit != null ? weaponUnit.weaponHitPos : null;
    }

    /**
     * 在 {@code tickAim} 末尾按火箭弹道覆写 weaponUnit.weaponHitPos；
     * HITL 激活时恢复 tickAim 之前的命中点。
     */
    @Inject(method = "tickAim", at = @At("TAIL"), remap = false)
    private void ywzj_rvp$applyRocketBallisticAim(CallbackInfo ci) {
        LocalVehiclePlayer self = (LocalVehiclePlayer) (Object) this;
        WeaponUnit weaponUnit = self.getWeaponUnit();
        // Both the current and previous points are set to the snapshot, which undoes what tickAim
        // wrote this frame and leaves no interpolation; CCIP chain fields are left as they were.
        if (RVP_ClientHitlState.isActive() && ywzj_rvp$weaponHitPosBeforeAim != null) {
            if (weaponUnit != null) {
                weaponUnit.weaponHitPosO = ywzj_rvp$weaponHitPosBeforeAim;
                weaponUnit.weaponHitPos = ywzj_rvp$weaponHitPosBeforeAim;
            }
            return;
        }
        // Each bail-out while riding clears the CCIP state for the ridden vehicle, so a stale
        // chain is not resumed when a rocket is selected again.
        if (weaponUnit == null || weaponUnit.getCurrentWeapon().isEmpty()) {
            if (self.onVehicle()) {
                ywzj_rvp$clearRocketCcip(self.vehicle.m_19879_());
            }
            return;
        }
        AbstractVehicleWeapon<?> currentWeapon = RVP_WeaponResolveHelper.unwrap((AbstractVehicleWeapon) weaponUnit.getCurrentWeapon().get());
        if (currentWeapon == null || !RVP_RocketCcipOverlay.isBallisticRocketWeapon(currentWeapon, weaponUnit)) {
            if (self.onVehicle()) {
                ywzj_rvp$clearRocketCcip(self.vehicle.m_19879_());
            }
            return;
        }
        // The rocket's own unit receives the same hit as the player's unit later, so the turret
        // and the UI agree.
        WeaponUnit rocketWeaponUnit = currentWeapon.getWeaponUnit();
        if (rocketWeaponUnit == null) {
            if (self.onVehicle()) {
                ywzj_rvp$clearRocketCcip(self.vehicle.m_19879_());
            }
            return;
        }
        // Off a vehicle there is no vehicle id to key state on, so the method returns without
        // writing or clearing anything.
        if (!self.onVehicle()) {
            return;
        }
        AbstractVehicle vehicle = self.vehicle;

        // 求本帧原始命中点；炮兵地图武器无直接解时按地图高度求解，并在短时间内复用上次结果。
        Vec3 rawHit = null;
        ResourceLocation weaponId = null;
        // Only VehicleRocket and ROCKET-kind RVP_ProjectileWeapon are solved; any other weapon
        // leaves weaponId null and returns at the check below without writing.
        if ((Object) currentWeapon instanceof VehicleRocket rocket) {
            rawHit = RVP_RocketBallistics.computeWeaponImpact(vehicle.m_9236_(), rocketWeaponUnit, vehicle.m_20184_(), (VehicleRocketWeaponData) (Object) rocket.getData(), vehicle);
            weaponId = ((VehicleRocketWeaponData) (Object) rocket.getData()).getWeaponId();
        } else if (currentWeapon instanceof RVP_ProjectileWeapon weapon
                && ((RVP_WeaponData) weapon.getData()).getWeaponKind() == RVP_EnumWeaponKind.ROCKET) {
            Vec3 artilleryTarget = RVP_ArtilleryFireControlState.getDesignatedTarget();
            if (((RVP_WeaponData) weapon.getData()).getMiscData().isArtilleryMap() && artilleryTarget != null) {
                // With a designated target on an artillery-map weapon, the solve uses the target's
                // f_82480_ component as the reference height plus cached map heights.
                rawHit = RVP_RocketBallistics.computeArtilleryWeaponImpact(vehicle.m_9236_(), rocketWeaponUnit, vehicle.m_20184_(), (RVP_WeaponData) weapon.getData(), vehicle, artilleryTarget.f_82480_, RVP_TacticalMapCache::getCachedHeight);
            } else {
                rawHit = RVP_RocketBallistics.computeWeaponImpact(vehicle.m_9236_(), rocketWeaponUnit, vehicle.m_20184_(), (RVP_WeaponData) weapon.getData(), vehicle, 240);
                // The map-height fallback runs only when the direct solve gives null.
                if (rawHit == null && ((RVP_WeaponData) weapon.getData()).getMiscData().isArtilleryMap()) {
                    ResourceLocation artilleryWeaponId = ((RVP_WeaponData) weapon.getData()).getWeaponId();
                    // Reuse needs the same weapon id and a tick gap of 0 to 3; for example, a
                    // solve at tick 100 is reused on ticks 100 to 103 and recomputed on 104, while
                    // a negative gap forces a new solve.
                    boolean reuse = artilleryWeaponId != null && artilleryWeaponId.equals(ywzj_rvp$lastArtilleryWeaponId)
                            && vehicle.f_19797_ - ywzj_rvp$lastArtillerySolveTick >= 0
                            && vehicle.f_19797_ - ywzj_rvp$lastArtillerySolveTick < 4;
                    // A cached null is never reused, so a failed solve is retried on the next
                    // tick.
                    if (reuse && ywzj_rvp$cachedArtilleryHit != null) {
                        rawHit = ywzj_rvp$cachedArtilleryHit;
                    } else {
                        // The fallback takes the vehicle's m_20186_ as the reference height; the
                        // result is cached along with the tick and weapon id even when null.
                        rawHit = RVP_RocketBallistics.computeArtilleryWeaponImpact(vehicle.m_9236_(), rocketWeaponUnit, vehicle.m_20184_(), (RVP_WeaponData) weapon.getData(), vehicle, vehicle.m_20186_(), RVP_TacticalMapCache::getCachedHeight);
                        ywzj_rvp$lastArtillerySolveTick = vehicle.f_19797_;
                        ywzj_rvp$lastArtilleryWeaponId = artilleryWeaponId;
                        ywzj_rvp$cachedArtilleryHit = rawHit;
                    }
                }
            }
            weaponId = ((RVP_WeaponData) weapon.getData()).getWeaponId();
        }
        if (weaponId == null) return;
        // 对原始命中点做逐帧平滑。
        Vec3 hit = RVP_RocketCcipState.smooth(vehicle.m_19879_(), weaponId, vehicle.f_19797_, rawHit);
        if (hit == null) return;

        // The previous point is trusted only when the vehicle and weapon match the last written
        // chain; after a weapon switch, previousHit equals hit, so interpolation cannot sweep from
        // the other weapon's point.
        boolean sameCcipChain = vehicle.m_19879_() == ywzj_rvp$previousRocketVehicleId
                && weaponId.equals(ywzj_rvp$previousRocketWeaponId)
                && ywzj_rvp$previousRocketCcipHit != null;
        Vec3 previousHit = sameCcipChain ? ywzj_rvp$previousRocketCcipHit : hit;

        // 用同一个 hit 同时驱动 UI 与真实炮塔。
        weaponUnit.weaponHitPosO = previousHit;
        weaponUnit.weaponHitPos = hit;
        rocketWeaponUnit.weaponHitPosO = previousHit;
        rocketWeaponUnit.weaponHitPos = hit;
        // Stored for the sameCcipChain check on the next tick.
        ywzj_rvp$previousRocketCcipHit = hit;
        ywzj_rvp$previousRocketWeaponId = weaponId;
        ywzj_rvp$previousRocketVehicleId = vehicle.m_19879_();
    }

    @Inject(method = "tickAim", at = @At("TAIL"), remap = false)
    private void ywzj_rvp$applyArtilleryMapAim(CallbackInfo ci) {
        // Runs as its own hook, so the HITL early return in the rocket hook does not stop
        // automatic artillery aim.
        RVP_ArtilleryFireControlState.applyAutomaticAim((LocalVehiclePlayer) (Object) this);
    }

    @Unique
    private void ywzj_rvp$clearRocketCcip(int vehicleId) {
        // Drops the smoothing and screen state keyed by this vehicle and resets the chain fields
        // to their initial values.
        RVP_RocketCcipState.clear(vehicleId);
        RVP_RocketCcipScreenState.clear(vehicleId);
        ywzj_rvp$previousRocketCcipHit = null;
        ywzj_rvp$previousRocketWeaponId = null;
        ywzj_rvp$previousRocketVehicleId = Integer.MIN_VALUE;
    }
}
