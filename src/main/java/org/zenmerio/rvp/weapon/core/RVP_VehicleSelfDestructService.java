/*
 * Runs when a carrier vehicle is destroyed: nearby clients are told the wreck is cooking off, then
 * each UAV the carrier deployed is self-destructed. selfDestruct hands four ordered steps to
 * RVP_SelfDestructSequence.execute: return riders, record the termination, deal the blast, then
 * discard the vehicle and close the deployment record. The blast hurts entities near the vehicle,
 * with damage falling off with distance and scaled by wall occlusion.
 */
package org.zenmerio.rvp.weapon.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CWreckDestructionState;
import org.zenmerio.rvp.uav.RVP_DeployableUavStateSavedData;
import org.zenmerio.rvp.uav.RVP_NativeUavReturnService;
import org.zenmerio.rvp.uav.RVP_UavTerminalEntitySavedData;
import org.zenmerio.rvp.weapon.effects.RVP_ExplosionWallOcclusion;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * What a destroyed vehicle takes with it: its wreck cooks off (nearby clients are told, so they
 * draw it), and the UAVs it deployed, which fly as its rounds, self-destruct. A self-destruct
 * first returns the UAV's operators outside the blast, then marks the UAV terminal so it never
 * comes back, blows it up and removes it.
 */
public final class RVP_VehicleSelfDestructService {
    public static final int COOK_OFF_TICKS = 200;
    public static final double COOK_OFF_VIEW_RANGE = 256.0D;
    public static final float BLAST_RADIUS = 4.0F;
    public static final float BLAST_DAMAGE = 40.0F;
    /** Damage type of the blast; the vehicle mod's explosion, which the explosion handlers know. */
    public static final String BLAST_DAMAGE_TYPE = "ywzj_vehicle.explosion";

    private RVP_VehicleSelfDestructService() {
    }

    public static void detonateOnCarrierDestroyed(AbstractVehicle carrier) {
        // Only the server acts; on a client level the call does nothing.
        if (!(carrier.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 wreck = carrier.m_20182_();
        S2CWreckDestructionState state = new S2CWreckDestructionState(carrier.m_19879_(), true, COOK_OFF_TICKS);
        // Sent to players within COOK_OFF_VIEW_RANGE of the wreck in the carrier's dimension, with
        // COOK_OFF_TICKS as the cook-off length.
        RVP_Network.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                wreck.f_82479_, wreck.f_82480_, wreck.f_82481_, COOK_OFF_VIEW_RANGE, level.m_46472_())), state);
        // The UAVs this vehicle deployed are the ones its deployment record still names.
        List<AbstractVehicle> deployed = new ArrayList<>();
        // Children are gathered first so the self-destructs, which can discard entities, do not
        // run inside the iteration over the level's entities.
        for (Entity entity : level.m_142646_().m_142273_()) {
            // The carrier itself, removed entities and vehicles the carrier's deployment record
            // does not name are skipped.
            if (entity instanceof AbstractVehicle child && child != carrier && !child.m_213877_()
                    && RVP_DeployableUavStateSavedData.getDeploymentOptionId(level, carrier.m_20148_(), child.m_20148_()) != null) {
                deployed.add(child);
            }
        }
        for (AbstractVehicle child : deployed) {
            selfDestruct(level, carrier.m_20148_(), child);
        }
    }

    /**
     * Self-destructs the vehicle; parent is the vehicle that deployed it, or null. False when it
     * is already self-destructing or its riders could not be returned yet.
     */
    public static boolean selfDestruct(ServerLevel level, @Nullable UUID parent, AbstractVehicle vehicle) {
        UUID id = vehicle.m_20148_();
        Vec3 center = vehicle.m_20182_();
        // The return mode depends on whether the UAV has a deploying parent.
        RVP_NativeUavReturnService.ReturnMode mode = RVP_NativeUavReturnService.classify(vehicle.uav, parent != null);
        // Riders are snapshotted now, against the vehicle's current position and the blast radius,
        // before any step runs.
        BooleanSupplier returnRiders = RVP_NativeUavReturnService.snapshotReturn(level, vehicle, center, BLAST_RADIUS);
        return RVP_SelfDestructSequence.execute(id,
                () -> RVP_NativeUavReturnService.returnForMode(mode, returnRiders, returnRiders),
                () -> {
                    RVP_UavTerminalEntitySavedData.get(level).markTerminal(id);
                    if (parent != null) {
                        // The parent's termination is opened here and only finished after the
                        // vehicle is discarded.
                        RVP_DeployableUavStateSavedData.beginTermination(level, parent, id, "self_destruct");
                    }
                    return true;
                },
                () -> blast(level, vehicle, center),
                () -> {
                    RVP_NativeUavReturnService.discardReturnedOperators(level, vehicle);
                    vehicle.m_146870_();
                    if (parent != null) {
                        RVP_DeployableUavStateSavedData.finishTermination(level, parent, id);
                    }
                });
    }

    /** Damage falls linearly to 0 at BLAST_RADIUS and is halved behind walls. */
    private static void blast(ServerLevel level, AbstractVehicle source, Vec3 center) {
        DamageSource damage = new DamageSource(BLAST_DAMAGE_TYPE, null, source);
        // Candidates are entities in the vehicle's bounding box grown by BLAST_RADIUS, other than
        // the vehicle, that pass the entity filter; the box corners reach past the radius, so the
        // distance check below trims them.
        for (Entity entity : level.m_6249_(source, source.m_20191_().m_82400_(BLAST_RADIUS), Entity::m_6084_)) {
            double distance = entity.m_20191_().m_82399_().m_82554_(center);
            if (distance <= BLAST_RADIUS) {
                // Distance runs from each entity's box centre to the vehicle position: at 1 block
                // the base is 40 * (1 - 1/4) = 30, and a wall factor of 0.5 makes it 15.
                float amount = (float) (BLAST_DAMAGE * (1.0D - distance / BLAST_RADIUS))
                        * RVP_ExplosionWallOcclusion.factorFor(level, center, entity);
                entity.m_6469_(damage, amount);
            }
        }
    }
}
