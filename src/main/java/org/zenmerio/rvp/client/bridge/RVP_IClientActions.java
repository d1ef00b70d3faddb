/*
 * Declares the full set of client-only calls common code can make: optical sight and focus, radar
 * and infrared targets, turn input, view changes, incoming sound, spark and wreck messages, fire
 * support, particles and HITL missiles. Only the first six methods carry defaults that suit a side
 * with no client. Every other method is abstract, so any implementation must supply all of them.
 */
package org.zenmerio.rvp.client.bridge;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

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
 * The client-only actions common code may ask for through RVP_ClientActionsAccess. The defaults
 * are what a dedicated server answers: nothing happens, no operator, no focus, no height.
 */
public interface RVP_IClientActions {
    /**
     * false: without a local client there is never a local optical operator.
     */
    default boolean isLocalOpticalOperator(RVP_OpticalWeaponUnit station) {
        return false;
    }

    default void prepareOpticalSelection(WeaponUnit station) {
    }

    /**
     * null means no focus point, so callers must handle it.
     */
    default @Nullable Vec3 opticalDirectionFocus(WeaponUnit station, Vec3 eyePosition) {
        return null;
    }

    default void acceptOpticalSightState(S2COpticalSightState message) {
    }

    /**
     * NaN stands for no height. Test it with Double.isFinite, since NaN compares false with every
     * number, itself included.
     */
    default double remoteRadarHeight(Entity target) {
        return Double.NaN;
    }

    default void acceptRadarTargetHeights(S2CRadarTargetHeights message) {
    }

    Entity findInfraredTarget(WeaponUnit station, float halfAngle);

    boolean tryManualRemoteVehicleLock(WeaponUnit station);

    void refreshWeaponTarget(WeaponUnit station);

    /**
     * In the client implementation, true only when the entity is the very object registered under
     * its id as a remote vehicle proxy.
     */
    boolean isRemoteVehicleTargetProxy(Entity target);

    /**
     * In the client implementation a finite radar height wins; a proxy without one falls back to
     * height above local ground.
     */
    double remoteVehicleTargetHeight(Entity target);

    /**
     * In the client implementation, true means one of the chained turn handlers took the input.
     */
    boolean handleVehiclePlayerTurn(double yawInput, double pitchInput);

    void onFocusLockChanged(WeaponUnit station);

    /**
     * toScope and toOperator describe the view being switched to; the client implementation passes
     * toOperator only to the aircraft view reset.
     */
    void beforeVehicleViewChange(boolean toScope, boolean toOperator);

    void acceptVirtualMissileTargets(S2CVirtualMissileTargets message);

    /**
     * In the client implementation, null when neither a virtual missile nor a remote proxy has
     * this id.
     */
    @Nullable Entity resolveRemoteRadarTarget(int targetId);

    void acceptVehicleSound(S2CVehicleSound message);

    void playVehicleReloadSound(AbstractVehicleWeapon<?> weapon);

    void acceptSmallCaliberSound(S2CSmallCaliberSound message);

    void acceptVehicleImpactSparks(S2CVehicleImpactSparks message);

    void acceptWreckDestructionState(S2CWreckDestructionState message);

    void tickParticleProjectile(RVP_BaseBullet bullet);

    void preserveDestroyedVehicleWaterBubbles(AbstractVehicle vehicle);

    boolean shouldSuppressDestroyedVehicleBurning(AbstractVehicle vehicle);

    void openFireSupportTerminal();

    boolean isFireSupportProfileAvailable(ResourceLocation profileId);

    void addScaledParticle(ParticleOptions particle, double x, double y, double z, float scale);

    void addTrailSmokeParticle(double x, double y, double z, float scale);

    void addRocketFlameTrailParticle(double x, double y, double z, double motionX, double motionY, double motionZ,
                                     float scale, int holdTicks, int holdMinTicks, int fadeTicks,
                                     int fadeRandomTicks, float alphaHoldRatio);

    void addKeroseneBlackSmokeTrailParticle(double x, double y, double z, double motionX, double motionY, double motionZ,
                                            float scale);

    void addLaunchWashParticle(double x, double y, double z, float scale);

    void addRocketVolumeTrail(RVP_BaseBullet missile, Vec3 position, Vec3 exhaust, float scale, int remainingBurnTicks);

    void addRocketVolumeWash(RVP_BaseBullet missile, Vec3 position, float scale);

    /**
     * true asks the caller to skip a trail particle at this position.
     */
    boolean shouldSuppressTrailParticleNearHitlMissile(double x, double y, double z);

    void addFlareTrailSmokeParticle(double x, double y, double z, float scale);

    boolean isLocalOperatorInScopeView();

    void onHitlDetonation(int missileId);
}
