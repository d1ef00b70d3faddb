/*
 * Routes every client-only request from common code to the static client state, sound, effect or
 * screen holder that owns it, mostly as one-line delegations. Methods that ask about the local
 * player read LocalVehiclePlayer.instance and answer false when it is null or when the player is
 * off a vehicle. Virtual-missile targets and most particles go through the swappable parts field.
 * That field starts as a value that does nothing and returns null, so those calls are dropped
 * until installParts runs. A few methods combine sources: turn input passes through a chain of
 * handlers, and target height and target lookup each try one source before falling back to
 * another.
 */
package org.zenmerio.rvp.client.bridge;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.RVP_ClientSmallCaliberSound;
import org.zenmerio.rvp.client.RVP_ClientVehicleSound;
import org.zenmerio.rvp.client.firesupport.RVP_ClientPodFireSupportState;
import org.zenmerio.rvp.client.light.RVP_RocketTrailEmitter;
import org.zenmerio.rvp.client.particle.RVP_FlareTrailSmokeParticle;
import org.zenmerio.rvp.client.screen.RVP_TacticalMapScreen;
import org.zenmerio.rvp.client.state.RVP_ClientAircraftViewReset;
import org.zenmerio.rvp.client.state.RVP_ClientFocusLock;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.RVP_ClientOpticalSight;
import org.zenmerio.rvp.client.state.RVP_ClientRadarTargetHeights;
import org.zenmerio.rvp.client.state.RVP_ClientScopeTransition;
import org.zenmerio.rvp.client.state.RVP_ClientWeaponTargets;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteVehicleVisualState;
import org.zenmerio.rvp.client.visual.RVP_VehicleImpactSparkEffects;
import org.zenmerio.rvp.client.visual.cookoff.RVP_WreckCookoffController;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.network.S2COpticalSightState;
import org.zenmerio.rvp.network.S2CRadarTargetHeights;
import org.zenmerio.rvp.network.S2CSmallCaliberSound;
import org.zenmerio.rvp.network.S2CVehicleImpactSparks;
import org.zenmerio.rvp.network.S2CVehicleSound;
import org.zenmerio.rvp.network.S2CVirtualMissileTargets;
import org.zenmerio.rvp.network.S2CWreckDestructionState;
import org.zenmerio.rvp.util.RVP_RemoteVehicleViewPolicy;
import org.zenmerio.rvp.vehicle.RVP_OpticalWeaponUnit;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * The physical client's side of RVP_ClientActionsAccess: each call goes to the client state or
 * effect that owns it. The virtual-missile and particle calls go through Parts, which
 * RVP_ClientActionParts links in at client setup; until then they answer as a dedicated server
 * would.
 */
public final class RVP_ClientActions implements RVP_IClientActions {
    /**
     * Volatile, so parts installed at setup are seen by whichever thread calls in later. The
     * starting value is an anonymous Parts that keeps every default: the virtual-missile lookup
     * yields null and every particle call does nothing.
     */
    private static volatile Parts parts = new Parts() {
    };

    public RVP_ClientActions() {
    }

    /** The calls owned by the client parts that build later than this bridge: the virtual-missile
     * targets and the particle effects. */
    public interface Parts {
        /**
         * Every default drops the call, matching the starting value of parts.
         */
        default void acceptVirtualMissileTargets(S2CVirtualMissileTargets message) {
        }

        default @Nullable Entity virtualMissileTarget(int targetId) {
            // null makes resolveRemoteRadarTarget fall back to the remote vehicle proxy lookup.
            return null;
        }

        default void tickParticleProjectile(RVP_BaseBullet bullet) {
        }

        default void addScaledParticle(ParticleOptions particle, double x, double y, double z, float scale) {
        }

        default void addTrailSmokeParticle(double x, double y, double z, float scale) {
        }

        default void addRocketFlameTrailParticle(double x, double y, double z, double motionX, double motionY, double motionZ,
                                                 float scale, int holdTicks, int holdMinTicks, int fadeTicks,
                                                 int fadeRandomTicks, float alphaHoldRatio) {
        }

        default void addKeroseneBlackSmokeTrailParticle(double x, double y, double z, double motionX, double motionY,
                                                        double motionZ, float scale) {
        }

        default void addLaunchWashParticle(double x, double y, double z, float scale) {
        }
    }

    /** Links the client parts in; done once, at client setup. */
    public static void installParts(Parts clientParts) {
        // Rejects null with a NullPointerException naming clientParts. A later call replaces the
        // earlier parts, since the field is simply overwritten.
        parts = Objects.requireNonNull(clientParts, "clientParts");
    }

    /** The local player sits at this optical station. */
    @Override
    public boolean isLocalOpticalOperator(RVP_OpticalWeaponUnit station) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // The station is compared by identity, so a distinct WeaponUnit object never counts even
        // if it is equal. A null instance or a player off the vehicle gives false.
        return local != null && local.onVehicle() && local.getWeaponUnit() == station;
    }

    @Override
    public void prepareOpticalSelection(WeaponUnit station) {
        RVP_ClientOpticalSight.prepareSelection(station);
    }

    @Override
    public @Nullable Vec3 opticalDirectionFocus(WeaponUnit station, Vec3 eyePosition) {
        return RVP_ClientFocusLock.directionOnlyFocus(station, eyePosition);
    }

    @Override
    public void acceptOpticalSightState(S2COpticalSightState message) {
        RVP_ClientOpticalSight.receive(message);
    }

    @Override
    public double remoteRadarHeight(Entity target) {
        return RVP_ClientRadarTargetHeights.height(target);
    }

    @Override
    public void acceptRadarTargetHeights(S2CRadarTargetHeights message) {
        RVP_ClientRadarTargetHeights.receive(message);
    }

    @Override
    public Entity findInfraredTarget(WeaponUnit station, float halfAngle) {
        return RVP_ClientWeaponTargets.findInfraredTarget(station, halfAngle);
    }

    @Override
    public boolean tryManualRemoteVehicleLock(WeaponUnit station) {
        return RVP_ClientWeaponTargets.tryManualRemoteLock(station);
    }

    @Override
    public void refreshWeaponTarget(WeaponUnit station) {
        RVP_ClientWeaponTargets.refreshStationLock(station);
    }

    @Override
    public boolean isRemoteVehicleTargetProxy(Entity target) {
        // A target counts as a proxy only when two things hold: m_9236_ returns a ClientLevel, and
        // looking the target's id up in that level gives back this very object. null targets and
        // targets in any other kind of level give false.
        return target != null && target.m_9236_() instanceof ClientLevel level
                && RVP_ClientRemoteVehicleVisualState.resolveTarget(level, target.m_19879_()) == target;
    }

    /** The server's radar height when it has one; a remote proxy falls back to the local ground. */
    @Override
    public double remoteVehicleTargetHeight(Entity target) {
        double radar = RVP_ClientRadarTargetHeights.height(target);
        // Example: a radar height of 12.5 is returned as is. A NaN radar height on a proxy gives
        // the height above local ground instead. On a non-proxy, the non-finite value is passed
        // straight through to the caller.
        if (Double.isFinite(radar) || !isRemoteVehicleTargetProxy(target)) return radar;
        return RVP_RemoteVehicleViewPolicy.heightAboveGround(target);
    }

    /** HITL first, then the sight parts. */
    @Override
    public boolean handleVehiclePlayerTurn(double yawInput, double pitchInput) {
        // Short-circuits: the first handler that returns true takes the input, and the later ones
        // are never asked. HITL steering therefore wins over the optical sight, which wins over
        // the focus lock, which wins over the scope transition. false means no handler took the
        // input.
        return RVP_ClientHitlState.handleTurn(yawInput, pitchInput)
                || RVP_ClientOpticalSight.tryHandleTurn(yawInput, pitchInput)
                || RVP_ClientFocusLock.tryHandleTurn(yawInput, pitchInput)
                || RVP_ClientScopeTransition.tryHandleTurn(yawInput, pitchInput);
    }

    @Override
    public void onFocusLockChanged(WeaponUnit station) {
        RVP_ClientFocusLock.onFocusLockChanged(station);
    }

    @Override
    public void beforeVehicleViewChange(boolean toScope, boolean toOperator) {
        // The scope transition is told first and sees only toScope; toOperator reaches only the
        // aircraft view reset.
        RVP_ClientScopeTransition.beforeViewChange(toScope);
        RVP_ClientAircraftViewReset.beforeViewChange(toScope, toOperator);
    }

    @Override
    public void acceptVirtualMissileTargets(S2CVirtualMissileTargets message) {
        // Dropped until installParts links the parts in.
        parts.acceptVirtualMissileTargets(message);
    }

    /** A virtual missile first, else a remote vehicle proxy. */
    @Override
    public @Nullable Entity resolveRemoteRadarTarget(int targetId) {
        Entity virtual = parts.virtualMissileTarget(targetId);
        // A virtual missile wins when it and a remote proxy share an id. Before installParts the
        // lookup always goes to the proxy, using the level in f_91073_. The result is null when
        // neither source knows the id.
        return virtual != null ? virtual : RVP_ClientRemoteVehicleVisualState.resolveTarget(Minecraft.m_91087_().f_91073_, targetId);
    }

    @Override
    public void acceptVehicleSound(S2CVehicleSound message) {
        RVP_ClientVehicleSound.accept(message);
    }

    @Override
    public void playVehicleReloadSound(AbstractVehicleWeapon<?> weapon) {
        RVP_ClientVehicleSound.playReload(weapon);
    }

    @Override
    public void acceptSmallCaliberSound(S2CSmallCaliberSound message) {
        RVP_ClientSmallCaliberSound.accept(message);
    }

    @Override
    public void acceptVehicleImpactSparks(S2CVehicleImpactSparks message) {
        RVP_VehicleImpactSparkEffects.accept(message);
    }

    @Override
    public void acceptWreckDestructionState(S2CWreckDestructionState message) {
        RVP_WreckCookoffController.accept(message);
    }

    @Override
    public void tickParticleProjectile(RVP_BaseBullet bullet) {
        parts.tickParticleProjectile(bullet);
    }

    @Override
    public void preserveDestroyedVehicleWaterBubbles(AbstractVehicle vehicle) {
        RVP_WreckCookoffController.preserveWaterBubbles(vehicle);
    }

    @Override
    public boolean shouldSuppressDestroyedVehicleBurning(AbstractVehicle vehicle) {
        return RVP_WreckCookoffController.suppressesBurning(vehicle);
    }

    @Override
    public void openFireSupportTerminal() {
        // Hands a newly built RVP_TacticalMapScreen to m_91152_, so every opening gets a new
        // screen object.
        Minecraft.m_91087_().m_91152_(new RVP_TacticalMapScreen());
    }

    @Override
    public boolean isFireSupportProfileAvailable(ResourceLocation profileId) {
        return RVP_ClientPodFireSupportState.INSTANCE.isProfileAvailable(profileId);
    }

    @Override
    public void addScaledParticle(ParticleOptions particle, double x, double y, double z, float scale) {
        // This and the particle calls up to addLaunchWashParticle do nothing until installParts
        // has run.
        parts.addScaledParticle(particle, x, y, z, scale);
    }

    @Override
    public void addTrailSmokeParticle(double x, double y, double z, float scale) {
        parts.addTrailSmokeParticle(x, y, z, scale);
    }

    @Override
    public void addRocketFlameTrailParticle(double x, double y, double z, double motionX, double motionY, double motionZ,
                                            float scale, int holdTicks, int holdMinTicks, int fadeTicks,
                                            int fadeRandomTicks, float alphaHoldRatio) {
        parts.addRocketFlameTrailParticle(x, y, z, motionX, motionY, motionZ, scale,
                holdTicks, holdMinTicks, fadeTicks, fadeRandomTicks, alphaHoldRatio);
    }

    @Override
    public void addKeroseneBlackSmokeTrailParticle(double x, double y, double z, double motionX, double motionY, double motionZ,
                                                   float scale) {
        parts.addKeroseneBlackSmokeTrailParticle(x, y, z, motionX, motionY, motionZ, scale);
    }

    @Override
    public void addLaunchWashParticle(double x, double y, double z, float scale) {
        parts.addLaunchWashParticle(x, y, z, scale);
    }

    @Override
    public void addRocketVolumeTrail(RVP_BaseBullet missile, Vec3 position, Vec3 exhaust, float scale, int remainingBurnTicks) {
        // Without a resolved weapon config there is no effects data to read, so no trail is
        // emitted.
        if (missile.getResolvedWeaponConfig() == null) return;
        // A remote clone's presentation comes from the server's own snapshots, so it is trusted.
        RVP_RocketTrailEmitter.emit(missile, missile.getResolvedWeaponConfig().getEffectsData(), position, exhaust,
                scale, remainingBurnTicks, missile.isRemoteVisualClone());
    }

    @Override
    public void addRocketVolumeWash(RVP_BaseBullet missile, Vec3 position, float scale) {
        RVP_RocketTrailEmitter.wash(missile, position, scale);
    }

    @Override
    public boolean shouldSuppressTrailParticleNearHitlMissile(double x, double y, double z) {
        return RVP_ClientHitlState.shouldSuppressParticleNearActiveMissile(x, y, z);
    }

    @Override
    public void addFlareTrailSmokeParticle(double x, double y, double z, float scale) {
        Minecraft mc = Minecraft.m_91087_();
        // Built here directly rather than through parts, so it works before installParts. It is
        // skipped while f_91073_ is null, because the particle is made against that value.
        if (mc.f_91073_ != null) mc.f_91061_.m_107344_(RVP_FlareTrailSmokeParticle.of(mc.f_91073_, x, y, z, scale));
    }

    @Override
    public boolean isLocalOperatorInScopeView() {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // True only while the player is on a vehicle and the view type is SCOPE; a null instance
        // gives false.
        return local != null && local.onVehicle() && local.viewType == LocalVehiclePlayer.ViewType.SCOPE;
    }

    @Override
    public void onHitlDetonation(int missileId) {
        RVP_ClientHitlState.onDetonation(missileId);
    }
}
