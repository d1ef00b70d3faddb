/*
 * Builds client missile entities from server snapshots of virtual missiles and keeps them in step
 * with those snapshots. accept reconciles each snapshot entry into TARGETS by entity id, reusing
 * an instance only while its UUID still matches, and writes it into the local vehicle player's
 * serverEntities table. Ids missing from a snapshot are retired. The static TARGETS, level and
 * lastSnapshotTick are shared by accept, target, the tick handler and clear. The tick handler
 * clears everything once the client level changes or no snapshot has arrived for more than
 * SNAPSHOT_TIMEOUT_TICKS.
 */
package org.zenmerio.rvp.client.state;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientVirtualMissileVisualState;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.network.S2CVirtualMissileTargets;
import org.zenmerio.rvp.virtualflight.server.RVP_VirtualMissileTargets;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

/** Materializes server-positioned virtual missiles on the client. */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus =
        Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ClientVirtualMissileState {

    /**
     * Client missiles keyed by the server's entity id; after accept, only ids listed in that
     * snapshot remain.
     */
    private static final Map<Integer, RVP_MissileEntity> TARGETS = new HashMap<>();
    /**
     * Level the current TARGETS were built in; a different current level makes both accept and the
     * tick handler clear everything.
     */
    private static @Nullable ClientLevel level;
    private static long lastSnapshotTick;
    /**
     * With the last snapshot at tick 1000, the first tick start past 1020 (tick 1021) clears all
     * missiles.
     */
    private static final int SNAPSHOT_TIMEOUT_TICKS = 20;

    private RVP_ClientVirtualMissileState() {
    }

    /** Applies an authoritative server snapshot for the client-local player's vehicle view. */
    public static void accept(S2CVirtualMissileTargets message) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel current = minecraft.f_91073_;
        LocalVehiclePlayer player = LocalVehiclePlayer.instance;
        // Snapshots for another dimension, or arriving while there is no local vehicle player or
        // player, are dropped without touching any state.
        if (current == null || !current.m_46472_().m_135782_().equals(message.dimension()) ||
                player == null || player.getPlayer() == null) return;
        // Switching levels retires every missile of the old level before this snapshot is applied.
        if (level != current) clear();
        level = current;
        lastSnapshotTick = current.m_46467_();
        Set<Integer> active = new HashSet<>();
        for (var entry : message.entries()) {
            // Entries without a UUID tag are not marked active, so a missile already held under
            // that id is retired below.
            if (!entry.data().m_128403_("UUID")) continue;
            active.add(entry.entityId());
            RVP_MissileEntity missile = TARGETS.get(entry.entityId());
            LocalVehiclePlayer.ServerEntity serverEntry = player.serverEntities.get(entry.entityId());
            // An instance is reused only if it is live and carries the entry's UUID; otherwise a
            // new missile is created in the current level.
            if (missile == null || !missile.m_6084_() ||
                    !missile.m_20148_().equals(entry.data().m_128342_("UUID"))) {
                // Drop an old materialization immediately with the reference-safe reconciler.
                if (missile != null) retire(missile, false);
                missile = new RVP_MissileEntity(RVP_Entities.RVP_MISSILE.get(), current);
            }
            missile.m_20258_(entry.data());
            // The id is set after the tag load so the missile answers to the same id that TARGETS
            // and serverEntities use.
            missile.m_20234_(entry.entityId());
            missile.readData(entry.data());
            missile.setVirtualMidcourseTarget(true);
            RVP_ClientVirtualMissileVisualState.noteRadarUpdate(missile);
            missile.setVirtualMidcourseGroundHeight(entry.groundHeight());
            TARGETS.put(entry.entityId(), missile);
            // A real level entity with this id and the same UUID has the level's references to it
            // redirected onto the missile.
            Entity local = current.m_6815_(entry.entityId());
            if (local != null && local.m_20148_().equals(missile.m_20148_())) {
                RVP_VirtualMissileTargets.replaceReferences(current.m_104735_(), local, missile);
            }
            // The same redirect applies to the player's previous serverEntities entry, skipped
            // when that entry already holds this missile.
            if (serverEntry != null && serverEntry.entity != null &&
                    serverEntry.entity != missile && serverEntry.entity.m_20148_().equals(missile.m_20148_())) {
                RVP_VirtualMissileTargets.replaceReferences(current.m_104735_(),
                        serverEntry.entity, missile);
            }
            // A fresh ServerEntity is written on each snapshot, stamped with the player's current
            // f_19797_ value.
            LocalVehiclePlayer.ServerEntity replacement = new LocalVehiclePlayer.ServerEntity();
            replacement.entity = missile;
            replacement.updateTick = player.getPlayer().f_19797_;
            player.serverEntities.put(entry.entityId(), replacement);
        }
        // Iterates over a copy so removing from TARGETS inside the loop is allowed; ids the server
        // lists in restoredIds are retired with restoration.
        for (var entry : Map.copyOf(TARGETS).entrySet()) {
            if (!active.contains(entry.getKey())) {
                retire(entry.getValue(), message.restoredIds().contains(entry.getKey()));
                TARGETS.remove(entry.getKey());
            }
        }
    }

    /** Resolves the live client-side missile for the given entity id. */
    public static @Nullable Entity target(int entityId) {
        // Null when the id is unknown, the missile is no longer live, or it belongs to a level
        // other than the current client level.
        RVP_MissileEntity missile = TARGETS.get(entityId);
        return missile != null && missile.m_6084_() && missile.m_9236_() == Minecraft.m_91087_().f_91073_
                ? missile : null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only at tick start, and only while missiles are being held.
        if (event.phase != TickEvent.Phase.START || level == null) return;
        if (Minecraft.m_91087_().f_91073_ != level ||
                level.m_46467_() - lastSnapshotTick > SNAPSHOT_TIMEOUT_TICKS) clear();
    }

    /**
     * With restoration requested but no live level entity of the same id and UUID, the missile is
     * only demoted and kept, and its serverEntities entry is left alone. Otherwise references move
     * from the missile to the replacement, which is null when not restoring, and the missile is
     * discarded.
     */
    private static void retire(RVP_MissileEntity missile, boolean restoreAuthoritativeEntity) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // Replace UUID aliases before destroying any client-only render entity.
        Entity replacement = restoreAuthoritativeEntity && level != null ?
                level.m_6815_(missile.m_19879_()) : null;
        if (restoreAuthoritativeEntity && !(replacement != null && replacement.m_6084_() &&
                replacement.m_20148_().equals(missile.m_20148_()))) {
            // No matching live client entity to hand references back to; keep the missile as a plain entity.
            missile.setVirtualMidcourseTarget(false);
            missile.setVirtualMidcourseGroundHeight(null);
            return;
        }
        if (level != null && level == Minecraft.m_91087_().f_91073_) {
            RVP_VirtualMissileTargets.replaceReferences(
                    level.m_104735_(), missile, replacement);
        }
        // The two-argument remove drops the entry only if it still points at this missile, so a
        // newer entry under the same id survives.
        if (local != null) {
            LocalVehiclePlayer.ServerEntity entry = local.serverEntities.get(missile.m_19879_());
            if (entry != null && entry.entity == missile) {
                local.serverEntities.remove(missile.m_19879_(), entry);
            }
        }
        missile.m_142467_(Entity.RemovalReason.DISCARDED);
    }

    /**
     * Retires every missile without restoration; a null level also stops the tick handler from
     * acting.
     */
    public static void clear() {
        for (var missile : TARGETS.values()) retire(missile, false);
        TARGETS.clear();
        level = null;
    }
}
