/*
 * Routes calls from code shared by both sides to client-only actions (optical sights, radar and
 * missile targeting, vehicle sounds, impact and trail particles, wreck effects and the
 * fire-support screen) through one static facade. A single implementation is picked once, when the
 * class is first initialized, and every static method forwards its arguments unchanged to it and
 * returns its result. On a client the work goes to RVP_ClientActions; on a dedicated server it
 * goes to the nested no-op, whose fixed return values are what shared code sees there. Callers
 * therefore never reference client classes directly and need no side check of their own.
 */
package org.zenmerio.rvp.client.bridge;

import java.io.Serializable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.network.S2COpticalSightState;
import org.zenmerio.rvp.network.S2CRadarTargetHeights;
import org.zenmerio.rvp.network.S2CSmallCaliberSound;
import org.zenmerio.rvp.network.S2CVehicleImpactSparks;
import org.zenmerio.rvp.network.S2CVehicleSound;
import org.zenmerio.rvp.network.S2CVirtualMissileTargets;
import org.zenmerio.rvp.network.S2CWreckDestructionState;
import org.zenmerio.rvp.vehicle.RVP_OpticalWeaponUnit;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * Final with only static members, so it acts purely as a namespace. Adding a client action means
 * adding a method to RVP_IClientActions, a forwarding method here, and an override in
 * NoopClientActions unless the interface supplies a default body, otherwise the nested class stops
 * compiling.
 */
public final class RVP_ClientActionsAccess {
    // Client dist gets the real implementation; dedicated server gets a no-op one.
    private static final RVP_IClientActions INSTANCE = DistExecutor.safeRunForDist(
            () -> (DistExecutor.SafeSupplier<RVP_IClientActions> & Serializable) RVP_ClientActions::new,
            () -> (DistExecutor.SafeSupplier<RVP_IClientActions> & Serializable) NoopClientActions::new);

    private RVP_ClientActionsAccess() {
    }

    /**
     * Like the other optical-sight calls and the radar-height calls, this has no override in
     * NoopClientActions. On a dedicated server the default body in RVP_IClientActions runs instead
     * of an empty stub.
     */
    public static boolean isLocalOpticalOperator(RVP_OpticalWeaponUnit station) {
        return INSTANCE.isLocalOpticalOperator(station);
    }

    public static void prepareOpticalSelection(WeaponUnit station) {
        INSTANCE.prepareOpticalSelection(station);
    }

    public static @Nullable Vec3 opticalDirectionFocus(WeaponUnit station, Vec3 eyePosition) {
        return INSTANCE.opticalDirectionFocus(station, eyePosition);
    }

    public static void acceptOpticalSightState(S2COpticalSightState message) {
        INSTANCE.acceptOpticalSightState(message);
    }

    public static Entity findInfraredTarget(WeaponUnit station, float halfAngle) {
        return INSTANCE.findInfraredTarget(station, halfAngle);
    }

    /**
     * The no-op returns false, so on a dedicated server no manual lock is ever reported as taken.
     */
    public static boolean tryManualRemoteVehicleLock(WeaponUnit station) {
        return INSTANCE.tryManualRemoteVehicleLock(station);
    }

    public static void refreshWeaponTarget(WeaponUnit station) {
        INSTANCE.refreshWeaponTarget(station);
    }

    public static boolean isRemoteVehicleTargetProxy(Entity target) {
        return INSTANCE.isRemoteVehicleTargetProxy(target);
    }

    /**
     * The server-side result is Double.NaN. Every ordered comparison with NaN is false, so a
     * caller comparing it against a height sees false either way; Double.isNaN is how to detect
     * that no height is known.
     */
    public static double remoteVehicleTargetHeight(Entity target) {
        return INSTANCE.remoteVehicleTargetHeight(target);
    }

    public static double remoteRadarHeight(Entity target) {
        return INSTANCE.remoteRadarHeight(target);
    }

    public static void acceptRadarTargetHeights(S2CRadarTargetHeights message) {
        INSTANCE.acceptRadarTargetHeights(message);
    }

    /**
     * The no-op returns false for any yaw and pitch, so whatever the caller does on false is what
     * happens on a dedicated server.
     */
    public static boolean handleVehiclePlayerTurn(double yawInput, double pitchInput) {
        return INSTANCE.handleVehiclePlayerTurn(yawInput, pitchInput);
    }

    public static void onFocusLockChanged(WeaponUnit station) {
        INSTANCE.onFocusLockChanged(station);
    }

    public static void beforeVehicleViewChange(boolean toScope, boolean toOperator) {
        INSTANCE.beforeVehicleViewChange(toScope, toOperator);
    }

    public static void acceptVirtualMissileTargets(S2CVirtualMissileTargets message) {
        INSTANCE.acceptVirtualMissileTargets(message);
    }

    public static @Nullable Entity resolveRemoteRadarTarget(int targetId) {
        return INSTANCE.resolveRemoteRadarTarget(targetId);
    }

    public static void acceptVehicleSound(S2CVehicleSound message) {
        INSTANCE.acceptVehicleSound(message);
    }

    public static void playVehicleReloadSound(AbstractVehicleWeapon<?> weapon) {
        INSTANCE.playVehicleReloadSound(weapon);
    }

    public static void acceptSmallCaliberSound(S2CSmallCaliberSound message) {
        INSTANCE.acceptSmallCaliberSound(message);
    }

    public static void acceptVehicleImpactSparks(S2CVehicleImpactSparks message) {
        INSTANCE.acceptVehicleImpactSparks(message);
    }

    public static void acceptWreckDestructionState(S2CWreckDestructionState message) {
        INSTANCE.acceptWreckDestructionState(message);
    }

    public static void tickParticleProjectile(RVP_BaseBullet bullet) {
        INSTANCE.tickParticleProjectile(bullet);
    }

    public static void preserveDestroyedVehicleWaterBubbles(AbstractVehicle vehicle) {
        INSTANCE.preserveDestroyedVehicleWaterBubbles(vehicle);
    }

    public static boolean shouldSuppressDestroyedVehicleBurning(AbstractVehicle vehicle) {
        return INSTANCE.shouldSuppressDestroyedVehicleBurning(vehicle);
    }

    public static void openFireSupportTerminal() {
        INSTANCE.openFireSupportTerminal();
    }

    /**
     * The no-op answers true for any profile, the only override in NoopClientActions that returns
     * true, so on a dedicated server this check filters out no profile.
     */
    public static boolean isFireSupportProfileAvailable(ResourceLocation profileId) {
        return INSTANCE.isFireSupportProfileAvailable(profileId);
    }

    public static void addScaledParticle(ParticleOptions particle, double x, double y, double z, float scale) {
        INSTANCE.addScaledParticle(particle, x, y, z, scale);
    }

    public static void addTrailSmokeParticle(double x, double y, double z, float scale) {
        INSTANCE.addTrailSmokeParticle(x, y, z, scale);
    }

    /**
     * The twelve arguments are passed on in the order received. When reordering parameters, keep
     * the facade, the interface and both implementations aligned, since several are same-typed
     * ints and doubles whose swap the compiler cannot catch.
     */
    public static void addRocketFlameTrailParticle(double x, double y, double z, double motionX, double motionY, double motionZ,
                                                   float scale, int holdTicks, int holdMinTicks, int fadeTicks,
                                                   int fadeRandomTicks, float alphaHoldRatio) {
        INSTANCE.addRocketFlameTrailParticle(x, y, z, motionX, motionY, motionZ, scale,
                holdTicks, holdMinTicks, fadeTicks, fadeRandomTicks, alphaHoldRatio);
    }

    public static void addKeroseneBlackSmokeTrailParticle(double x, double y, double z, double motionX, double motionY, double motionZ,
                                                          float scale) {
        INSTANCE.addKeroseneBlackSmokeTrailParticle(x, y, z, motionX, motionY, motionZ, scale);
    }

    public static void addLaunchWashParticle(double x, double y, double z, float scale) {
        INSTANCE.addLaunchWashParticle(x, y, z, scale);
    }

    /**
     * The missile, vectors and remainingBurnTicks are passed through as is; the facade does no
     * clamping or validation, so any range checks belong to the implementation.
     */
    public static void addRocketVolumeTrail(RVP_BaseBullet missile, Vec3 position, Vec3 exhaust, float scale, int remainingBurnTicks) {
        INSTANCE.addRocketVolumeTrail(missile, position, exhaust, scale, remainingBurnTicks);
    }

    public static void addRocketVolumeWash(RVP_BaseBullet missile, Vec3 position, float scale) {
        INSTANCE.addRocketVolumeWash(missile, position, scale);
    }

    public static boolean shouldSuppressTrailParticleNearHitlMissile(double x, double y, double z) {
        return INSTANCE.shouldSuppressTrailParticleNearHitlMissile(x, y, z);
    }

    public static void addFlareTrailSmokeParticle(double x, double y, double z, float scale) {
        INSTANCE.addFlareTrailSmokeParticle(x, y, z, scale);
    }

    public static boolean isLocalOperatorInScopeView() {
        return INSTANCE.isLocalOperatorInScopeView();
    }

    public static void onHitlDetonation(int missileId) {
        INSTANCE.onHitlDetonation(missileId);
    }

    /**
     * Used on a dedicated server. Its void actions do nothing, and its entity lookups return null.
     * Its boolean queries return false except isFireSupportProfileAvailable, and
     * remoteVehicleTargetHeight returns NaN. Six facade methods have no override here and fall
     * back to the interface defaults: the optical-operator check, optical selection, optical
     * focus, the optical-state message, the remote radar height and the radar-height message.
     */
    private static final class NoopClientActions implements RVP_IClientActions {
        @Override
        public void onHitlDetonation(int missileId) {
        }

        @Override
        public Entity findInfraredTarget(WeaponUnit weaponUnit, float halfAngle) {
            return null;
        }

        @Override
        public boolean tryManualRemoteVehicleLock(WeaponUnit weaponUnit) {
            return false;
        }

        @Override
        public void refreshWeaponTarget(WeaponUnit weaponUnit) {
        }

        @Override
        public boolean isRemoteVehicleTargetProxy(Entity target) {
            return false;
        }

        @Override
        public double remoteVehicleTargetHeight(Entity target) {
            // NaN rather than zero, so an absent height cannot be mistaken for a real height of 0.
            return Double.NaN;
        }

        @Override
        public void onFocusLockChanged(WeaponUnit weaponUnit) {
        }

        @Override
        public void beforeVehicleViewChange(boolean toScope, boolean toOperator) {
        }

        @Override
        public boolean handleVehiclePlayerTurn(double yawInput, double pitchInput) {
            return false;
        }

        @Override
        public void acceptVirtualMissileTargets(S2CVirtualMissileTargets message) {
        }

        @Override
        public @Nullable Entity resolveRemoteRadarTarget(int targetId) {
            return null;
        }

        @Override
        public void acceptVehicleSound(S2CVehicleSound message) {
        }

        @Override
        public void playVehicleReloadSound(AbstractVehicleWeapon<?> weapon) {
        }

        @Override
        public void addRocketVolumeTrail(RVP_BaseBullet missile, Vec3 position, Vec3 exhaust, float scale, int remainingBurnTicks) {
        }

        @Override
        public void addRocketVolumeWash(RVP_BaseBullet missile, Vec3 position, float scale) {
        }

        @Override
        public void acceptSmallCaliberSound(S2CSmallCaliberSound message) {
        }

        @Override
        public void acceptVehicleImpactSparks(S2CVehicleImpactSparks message) {
        }

        @Override
        public void acceptWreckDestructionState(S2CWreckDestructionState message) {
        }

        @Override
        public void tickParticleProjectile(RVP_BaseBullet bullet) {
        }

        @Override
        public void preserveDestroyedVehicleWaterBubbles(AbstractVehicle vehicle) {
        }

        @Override
        public boolean shouldSuppressDestroyedVehicleBurning(AbstractVehicle vehicle) {
            return false;
        }

        @Override
        public void openFireSupportTerminal() {
        }

        @Override
        public boolean isFireSupportProfileAvailable(ResourceLocation profileId) {
            return true;
        }

        @Override
        public void addScaledParticle(ParticleOptions particle, double x, double y, double z, float scale) {
        }

        @Override
        public void addTrailSmokeParticle(double x, double y, double z, float scale) {
        }

        @Override
        public void addRocketFlameTrailParticle(double x, double y, double z, double motionX, double motionY, double motionZ,
                                               float scale, int holdTicks, int holdMinTicks, int fadeTicks,
                                               int fadeRandomTicks, float alphaHoldRatio) {
        }

        @Override
        public void addKeroseneBlackSmokeTrailParticle(double x, double y, double z, double motionX, double motionY, double motionZ,
                                                      float scale) {
        }

        @Override
        public void addLaunchWashParticle(double x, double y, double z, float scale) {
        }

        @Override
        public boolean shouldSuppressTrailParticleNearHitlMissile(double x, double y, double z) {
            return false;
        }

        @Override
        public void addFlareTrailSmokeParticle(double x, double y, double z, float scale) {
        }

        /**
         * Always false, since a dedicated server has no local player to be in a scope view.
         */
        @Override
        public boolean isLocalOperatorInScopeView() {
            return false;
        }
    }
}
